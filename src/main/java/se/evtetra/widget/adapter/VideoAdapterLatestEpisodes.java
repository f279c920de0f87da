/*
 * Variant of VideoAdapter whose episode line shows when the video was on TV, joining the prefix
 * and the time with a space when both are set. When either one is missing, it falls back to the
 * season and episode text.
 */
package se.evtetra.widget.adapter;

import android.content.Context;

import java.util.List;

import se.evtetra.api.model.Video;

/**
 * Customize episode info text based on shownOnTvPrefix and shownOnTvTime fields.
 */
public class VideoAdapterLatestEpisodes extends VideoAdapter {

	Context mContext = null;
	
	public VideoAdapterLatestEpisodes(Context context) {
		super(context);
		mContext = context;
	}
	
	public VideoAdapterLatestEpisodes(Context context, List<Video> objects) {
		super(context, objects);
		mContext = context;
	}

	public VideoAdapterLatestEpisodes(Context context, Video[] objects) {
		super(context, objects);
		mContext = context;
	}
	
	@Override
	protected String getEpisodeInfo(Video item) {
		// Both parts must be non-null; prefix P and time T give "P T".
		return item.getShownOnTvPrefix() != null && item.getShownOnTvTime() != null
				?  item.getShownOnTvPrefix() + " " + item.getShownOnTvTime()
				:	super.getEpisodeInfo(item);
	}
}
