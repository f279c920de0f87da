/*
 * Binds VideoArticle items to list rows. Each row shows the article's title and body, a premium
 * ribbon chosen from the paired video, and a poster that Picasso loads asynchronously at a width
 * read from resources. Rows are recycled through a Holder kept as the view's tag, so the
 * findViewById lookups run only when a new row is inflated.
 */
package se.evtetra.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import se.evtetra.R;
import se.evtetra.api.model.Article;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.VideoArticle;
import se.evtetra.util.RibbonHelper;
import se.evtetra.util.Util;

public class VideoArticleAdapter extends ArrayAdapterExt<VideoArticle> {

    static class Holder {
        public TextView txtShowName;
        public TextView txtEpisodeDescription;
        public ImageView imgPoster;
        public ImageView premiumRibbon;
    }

    /**
     * Pixel width from R.dimen.list_image_width, set by init in every constructor and passed to
     * Util.getImageUrlWithSize when requesting posters.
     */
    private int mImageWidth;

    public VideoArticleAdapter(Context context) {
        super(context, R.layout.list_item_video, android.R.id.text1);
        init(context);
    }

    public VideoArticleAdapter(Context context, List<VideoArticle> objects) {
        super(context, R.layout.list_item_video, android.R.id.text1, objects);
        init(context);
    }

    public VideoArticleAdapter(Context context, VideoArticle[] objects) {
        super(context, R.layout.list_item_video, android.R.id.text1, objects);
        init(context);
    }

    private void init(Context context) {
        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.list_image_width);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null for a recycled convertView so the tag lookup below fills it; a freshly
        // inflated row gets its holder in the branch above.
        Holder holder = null;

        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_item_video_article, null);

            holder = new Holder();
            holder.txtShowName = (TextView) convertView.findViewById(R.id.info_show_name);
            holder.txtEpisodeDescription = (TextView) convertView.findViewById(R.id.info_episode_description);
            holder.premiumRibbon = (ImageView) convertView.findViewById(R.id.premium_ribbon);
            holder.imgPoster = (ImageView) convertView.findViewById(R.id.info_show_graphic);

            // Storing the holder as the tag is what lets a later recycled row skip the four
            // findViewById calls.
            convertView.setTag(holder);
        }

        if (holder == null)
            holder = (Holder) convertView.getTag();

        Article article = getItem(position).getArticle();
        Video video = getItem(position).getVideo();

        holder.txtShowName.setText(article.getTitle());
        holder.txtEpisodeDescription.setText(article.getBody());

        // Runs on every bind, recycled rows included, with the video paired with this article.
        RibbonHelper.setRibbon(holder.premiumRibbon, video);

        // The transparent placeholder blanks the poster while loading, so a recycled row does not
        // show the previous item's image in the meantime.
        Picasso
            .with(getContext())
            .load(Util.getImageUrlWithSize(article.getMainImageUrl(), mImageWidth))
            .placeholder(android.R.color.transparent)
            .into(holder.imgPoster);

        return convertView;
    }
}
