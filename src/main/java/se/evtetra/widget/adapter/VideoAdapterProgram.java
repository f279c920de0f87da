/*
 * Binds videos for a program page: an episode number heading, the description, an air date line, a
 * ribbon and a poster requested at the list image width. The air date label chooses a future or
 * past wording by comparing the timestamp with the device clock.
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
import se.evtetra.api.model.Video;
import se.evtetra.util.RibbonHelper;
import se.evtetra.util.Util;

/**
 * Video program adapter
 */
public class VideoAdapterProgram extends ArrayAdapterExt<Video> {

	/**
	 * Pixel width passed to Util.getImageUrlWithSize for each poster.
	 */
	private int mImageWidth;
	
	public VideoAdapterProgram(Context context) {
		super(context, R.layout.list_item_video_program, android.R.id.text1);
		init(context);
	}
	
	public VideoAdapterProgram(Context context, List<Video> objects) {
		super(context, R.layout.list_item_video_program, android.R.id.text1, objects);
		init(context);
	}

	public VideoAdapterProgram(Context context, Video[] objects) {
		super(context, R.layout.list_item_video_program, android.R.id.text1, objects);
		init(context);
	}
	
	private void init(Context context) {
		mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.list_image_width);
		
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		if (convertView == null) {
			// inflate view
			convertView = getInflater().inflate(R.layout.list_item_video_program, null);

			// init holder
			h = new Holder();
			h.txtShowName = (TextView) convertView.findViewById(R.id.info_show_name);
			h.txtEpisodeDescription = (TextView) convertView.findViewById(R.id.info_episode_description);
			h.txtAirDate = (TextView) convertView.findViewById(R.id.info_episode_air_date);
			h.imgShowGraphic = (ImageView) convertView.findViewById(R.id.info_show_graphic);
			h.premiumRibbon = (ImageView) convertView.findViewById(R.id.premium_ribbon);

			// tag holder
			convertView.setTag(h);
		}

		// get holder
		if (h == null) {
			// Reached with h still null only for a recycled row, whose holder sits in its tag.
			h = (Holder) convertView.getTag();
		}
		
		// An episode number of 0 leaves the heading empty; any other number goes into
		// title_episode_format.
		final Video item = getItem(position);		

		// show and episode name
		if (item.getEpisodeNumber() == 0)
			h.txtShowName.setText("");
		else
			h.txtShowName.setText(getContext().getString(R.string.title_episode_format, item.getEpisodeNumber()));
		
		h.txtEpisodeDescription.setText(item.getTitle());

		RibbonHelper.setRibbon(h.premiumRibbon, item);
		
		Picasso.with(getContext()).load(Util.getImageUrlWithSize(item.getPosterUrl(), mImageWidth))
				.placeholder(android.R.color.transparent).into(h.imgShowGraphic);
		
		// Set after the title above, so this view ends up showing the description.
		h.txtEpisodeDescription.setText(item.getDescription());
		// A timestamp of 0 gives an empty line; otherwise a timestamp later than now picks the
		// future label, and the text reads "label: formatted date".
		h.txtAirDate.setText(item.getShownOnTvDateTimestamp() == 0
				? ""
				: getContext().getString(
						// contextual episode information
						item.getShownOnTvDateTimestamp() > System.currentTimeMillis() ?
								R.string.flow_info_broadcast_future_date_title :
								R.string.flow_info_broadcast_date_title) + ": "
								+ Util.formatDate(item.getShownOnTvDateTimestamp()));
		return convertView;
	}
	
	@Override
	protected String itemToString(Video item) {
		// A null item falls back to the superclass text.
		return item != null ? item.getTitle() : super.itemToString(item);
	}
	
	/**
	 * Holds widgets for a view
	 */
	static class Holder {
		public TextView txtShowName;
		public TextView txtEpisodeDescription;
		public ImageView imgShowGraphic;
		public ImageView premiumRibbon;
		public TextView txtAirDate;
	}
}
