/*
 * Binds videos to recycled rows: program name, title, an episode line, a ribbon and a poster
 * requested at the list image width. The episode line comes from getEpisodeInfo, a hook that
 * subclasses override to change only that text. itemToString gives the title for each video.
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
 * Video adapter
 */
public class VideoAdapter extends ArrayAdapterExt<Video> {

	/**
	 * Pixel width passed to Util.getImageUrlWithSize when asking for each poster.
	 */
	private int mImageWidth;
	
	public VideoAdapter(Context context) {
		super(context, R.layout.list_item_video, android.R.id.text1);
		init(context);
	}
	
	public VideoAdapter(Context context, List<Video> objects) {
		super(context, R.layout.list_item_video, android.R.id.text1, objects);
		init(context);
	}

	public VideoAdapter(Context context, Video[] objects) {
		super(context, R.layout.list_item_video, android.R.id.text1, objects);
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
			convertView = getInflater().inflate(R.layout.list_item_video, null);

			// init holder
			h = new Holder();
			h.txtShowName = (TextView) convertView.findViewById(R.id.info_show_name);
			h.txtEpisodeDescription = (TextView) convertView.findViewById(R.id.info_episode_description);
			h.txtEpisodeInfo = (TextView) convertView.findViewById(R.id.info_episode_info);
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

		final Video item = getItem(position);
		// A video without a program would throw here, so every item needs getProgram() to return a
		// value.
		h.txtShowName.setText(item.getProgram().getName());
		h.txtEpisodeDescription.setText(item.getTitle());
		h.txtEpisodeInfo.setText(getEpisodeInfo(item));
		
		RibbonHelper.setRibbon(h.premiumRibbon, item);
		
		String posterUrl = item.getPosterUrl();
		// The transparent placeholder clears the old poster while the new one loads, and Picasso
		// replaces any earlier request made into the same view.
		Picasso.with(getContext()).load(Util.getImageUrlWithSize(posterUrl, mImageWidth)).placeholder(android.R.color.transparent).into(h.imgShowGraphic);
		return convertView;
	}
	
	/**
	 * Default text built from season and episode numbers; subclasses replace it.
	 */
	protected String getEpisodeInfo(Video item) {
		return Util.formatSeasonEpisodeText(getContext(), item.getSeasonNumber(), item.getEpisodeNumber());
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
		public TextView txtEpisodeInfo;
		public ImageView imgShowGraphic;
		public ImageView premiumRibbon;
	}
}
