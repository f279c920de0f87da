/*
 * Lists programs with name, a live or episode-count line, a ribbon and a sized logo. setTextFilter
 * switches the adapter into a filtered mode: it copies the matching items into mItems, and while a
 * filter is set getCount and getItem read from that copy. getView then highlights the first match
 * of the filter inside each name.
 */
package se.evtetra.widget.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.evtetra.R;
import se.evtetra.api.model.Program;
import se.evtetra.app.PlayApplication;
import se.evtetra.util.RibbonHelper;
import se.evtetra.util.Util;

public class ProgramAdapter extends ArrayAdapterExt<Program> {

	private int mImageWidth;
	
	/**
	 * Filled only inside setTextFilter, so items added later stay hidden while filtered until
	 * setTextFilter is called again.
	 */
	private ArrayList<Program> mItems = new ArrayList<Program>();
	private int mHighlightColor = PlayApplication.getInstance().getResources().getColor(R.color.search_edit_text_hilight);
	private String mFilter;

	public ProgramAdapter(Context context) {
		super(context, R.layout.list_item_video, android.R.id.text1);
		init(context);
	}

	public ProgramAdapter(Context context, List<Program> objects) {
		super(context, R.layout.list_item_video, android.R.id.text1, objects);
		init(context);
	}

	public ProgramAdapter(Context context, Program[] objects) {
		super(context, R.layout.list_item_video, android.R.id.text1, objects);
		init(context);
	}

	private void init(Context context) {
		mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.list_image_width);
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.list_item_live_event, null);

			Holder h = new Holder();
			h.poster = (ImageView) convertView.findViewById(R.id.info_show_graphic);
			h.ribbon = (ImageView) convertView.findViewById(R.id.premium_ribbon);
			h.description = (TextView) convertView.findViewById(R.id.info_show_title);
			h.title = (TextView) convertView.findViewById(R.id.info_event_title);
			convertView.setTag(h);
		}

		Holder h = (Holder) convertView.getTag();
		final Program item = getItem(position);

		// highlight result
		if (mFilter != null) {
			SpannableString ss = new SpannableString(item.getName());
			String lower = item.getName().toLowerCase(Locale.getDefault());
			// Matches on the lowercased name, and only the first occurrence is highlighted; name
			// "Nyheter" with filter "het" gives i = 2 and a span over characters 2 to 5.
			int i = lower.indexOf(mFilter);
			if (i >= 0) {
				ss.setSpan(new BackgroundColorSpan(mHighlightColor), i, i + mFilter.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			h.title.setText(ss);
		} else {
			h.title.setText(item.getName());
		}

		// Live programs show a fixed string instead of their playable episode count.
		if (Util.isProgramLiveStreaming(item))
			h.description.setText(getContext().getString(R.string.search_item_live_streaming));
		else 
			h.description.setText(getContext().getString(R.string.search_item_episode_count, item.getPlayableMobileEpisodesCount()));
		
		RibbonHelper.setRibbon(h.ribbon, item);
		
		Picasso.with(getContext()).load(Util.getImageUrlWithSize(item.getWhiteLogoUrl(), mImageWidth)).placeholder(android.R.color.transparent).into(h.poster);
		return convertView;
	}
	
	@Override
	protected String itemToString(Program item) {
		return item != null ? item.getName() : super.itemToString(item);
	}
	
	class Holder {
		ImageView poster;
		ImageView ribbon;
		TextView title;
		TextView description;
	}
	
	public void setTextFilter(String filter) {
		if (filter != null && filter.trim().length() != 0) {
			// The filter is trimmed and lowercased, so "  Het " becomes "het"; a null or
			// whitespace-only filter takes the branch that clears it.
			mFilter = filter.trim().toLowerCase();
			mItems.clear();
			// Calls the super methods to scan the full list, since the overrides would read the
			// old filtered copy.
			for (int i=0; i<super.getCount(); i++) {
				if (super.getItem(i).getName().toLowerCase().contains(mFilter)) {
					mItems.add(super.getItem(i));
				}
			}
			notifyDataSetChanged();
		} else {
			mFilter = null;
			notifyDataSetChanged();
		}
	}

	public String getTextFilter() {
		return mFilter;
	}

	@Override
	public int getCount() {
		// Filtered mode is keyed on mFilter alone, so clearing it brings back the full list at
		// once.
		return mFilter != null ? mItems.size() : super.getCount();
	}

	@Override
	public Program getItem(int position) {
		return mFilter != null ? mItems.get(position) : super.getItem(position);
	}
}
