/*
 * Builds a program schedule list from live events. addAll copies and reverses the incoming events,
 * drops every event before the first active one, and inserts a header marker right after that
 * first event when more events follow. Two view types keep headers and events apart: a header
 * inflates a logo text row, and an event row shows its time span, title and logo, styled as
 * playing, next or later. The "next" label depends on that layout of active event, then header,
 * then the following event.
 */
package se.evtetra.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.evtetra.R;
import se.evtetra.api.model.LiveEvent;
import se.evtetra.manager.ChannelManager;
import se.evtetra.util.Util;

/**
 * Adapter for the Program Schedule page of live streams. 
 */
public class LiveEventAdapter extends ArrayAdapterExt<LiveEvent> {
	
	private static final int VIEW_TYPE_REGULAR = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	/**
	 * Must cover both values getItemViewType can return, 0 for events and 1 for the header.
	 */
	private static final int VIEW_TYPE_COUNT = 2;
	
	private int mImageWidth;
	
	public LiveEventAdapter(Context context) {
		super(context, R.layout.list_item_live_event, android.R.id.text1);
		init(context);
	}
	
	public LiveEventAdapter(Context context, List<LiveEvent> objects) {
		super(context, R.layout.list_item_live_event, android.R.id.text1);
		addAll(objects);
		init(context);
	}

	public LiveEventAdapter(Context context, LiveEvent[] objects) {
		super(context, R.layout.list_item_live_event, android.R.id.text1, objects);
		init(context);
	}
	
	private void init(Context context) {
		mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.list_image_width);	
	}
	
	@Override
	public void addAll(Collection<? extends LiveEvent> collection) {
		// Works on a copy, so the reversal and removals never change the caller's collection.
		List<LiveEvent> objects = new ArrayList<LiveEvent>(collection);
		
		// Reverse list so we can reorder the items
		Collections.reverse(objects);
		
		// Remove all items that are before the current item
		Iterator<LiveEvent> iter = objects.iterator();
		// Stops at the first active event; if none is active, every item is removed and the
		// adapter gets nothing. For example reversed [X inactive, Y active, Z] becomes [Y, Z].
		while (iter.hasNext()) {
			LiveEvent le = iter.next();
			if (le.isActive()) {
				break;
			}
			iter.remove();
		}
		
		// If we have a 'future' item, than add in a header to the list
		if (objects.size() > 1) objects.add(1, new LiveEventHeader());
		
		// Continuing the example, [Y, Z] is added as [Y, header, Z]; a single remaining event gets
		// no header.
		super.addAll(objects);
	}
	
	@Override
	public void addAll(LiveEvent ... items) {
		// Routes varargs through the collection version so they get the same reversal, trimming
		// and header.
		addAll(Arrays.asList(items));
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	@Override
    public int getItemViewType(int position) {
		// The header is recognised only by its marker class, not by any field.
		return (getItem(position) instanceof LiveEventHeader) ? VIEW_TYPE_HEADER : VIEW_TYPE_REGULAR;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		
		// Determine the view type
		int viewType = getItemViewType(position);
		View view = null;
		if (viewType == VIEW_TYPE_REGULAR) {
			if (convertView == null) {
				// inflate view
				convertView = getInflater().inflate(R.layout.list_item_live_event, null);

				// init holder
				h = new Holder();
				h.txtTitle = (TextView) convertView.findViewById(R.id.info_event_title);
				h.txtShowTitle = (TextView) convertView.findViewById(R.id.info_show_title);
				h.img = (ImageView) convertView.findViewById(R.id.info_show_graphic);
				
				// tag holder
				convertView.setTag(h);
			}

			// get holder
			if (h == null) {
				h = (Holder) convertView.getTag();
			}

			// get item
			LiveEvent item = getItem(position);
			// The row after the active event and the header is labelled as next.
			LiveEvent itemPrev = ((position - 1) > 0) ? getItem(position - 2) : null;
			// The lookup runs only from position 2, skipping the header; with [active, header, Z],
			// position 2 reads position 0, which is active, so Z is marked as next.
			boolean isNext = (itemPrev == null) ? false : (itemPrev.isActive());
			boolean isActive = item.isActive();
			
			// set selected item
			convertView.setSelected(isActive);
			
			// set title
			String title = String.format("%s-%s", item.getStartTimeText(), item.getEndTimeText());
			// The active row shows the now-playing string instead of its times; the next row
			// prefixes its time span, such as "start-end".
			h.txtTitle.setText(isActive ? getContext().getString(R.string.feed_now_playing) : (isNext ? 
					String.format("%s - %s", getContext().getString(R.string.feed_next), title) : title));
			h.txtTitle.setTextColor(isActive ? getContext().getResources().getColor(R.color.text_lightest) : getContext().getResources().getColor(R.color.text_lightest_translucent));
			// A shadow radius of 1 gives the active title a shadow, and 0 removes it from recycled
			// rows.
			h.txtTitle.setShadowLayer(isActive ? 1f : 0f, 0f, 1f, getContext().getResources().getColor(R.color.info_bar_title_shadow_inverse));

			// set show title
			h.txtShowTitle.setText(item.getTitle());
			h.txtShowTitle.setTextColor(isActive ? getContext().getResources().getColor(R.color.text_darkest) : getContext().getResources().getColor(R.color.text_light_translucent));
			
			// set item background to highlight the playing statically
			convertView.setBackgroundResource(isActive ? R.drawable.bg_listitem_video_selected : R.drawable.bg_listitem_video);
			
			// set graphic
			ImageView iv = h.img;
			// The active row shows the wide channel logo rather than the event's own logo.
			Picasso p = Picasso.with(getContext());
			(isActive ? 
					p.load(ChannelManager.Resources.Drawables.getWideChannelLogo()) :
					p.load(Util.getImageUrlWithSize(item.getWhiteLogoUrl(), mImageWidth)))
					.placeholder(android.R.color.transparent).into(iv, new Callback() {
				@Override
				public void onSuccess() {
					// Alpha is set once the image has loaded, because only then does the view hold
					// the loaded drawable; 255 is opaque and 128 roughly half.
					iv.getDrawable().setAlpha(isActive ? 255 : 128);
				}

				@Override
				public void onError() {
					// nothin
				}
			});
			
			view = convertView;
		} else {
			// A header row is inflated anew on each call rather than reusing convertView.
			TextView header = (TextView) getInflater().inflate(R.layout.list_item_future_broadcasts, null);
			header.setCompoundDrawablesWithIntrinsicBounds(ChannelManager.Resources.Drawables.getNavMenuLogo(), 0, 0, 0);
			view = header;
		}

		return view;
	}
	
	/**
	 * All headers shall be disabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Every event row stays clickable; only header positions are refused.
		return getItemViewType(position) != VIEW_TYPE_HEADER;
	}
	
	/**
	 * Holds widgets for a view
	 */
	static class Holder {
		TextView txtTitle;
		TextView txtShowTitle;
		ImageView img;
	}
	
	/**
	 * Marker entry with no data of its own, placed into the item list to stand for the header row.
	 */
	class LiveEventHeader extends LiveEvent { }	
}
