/*
 * Binds comment objects to recycled list rows, showing author, text, age and a source icon.
 * Instagram comments that carry a thumbnail URL get a taller image loaded through Picasso, and the
 * Instagram text when present. The age is measured against the device clock shifted by the offset
 * given to setServerTimeOffset, so that offset should be set before rows are bound. Only the
 * Instagram-with-thumbnail rows report themselves as enabled for clicks.
 */
package se.evtetra.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;

import se.evtetra.R;
import se.evtetra.api.model.Comment;
import se.evtetra.util.Util;

public class CommentAdapter extends ArrayAdapterExt<Comment> {

	private Context mContext;
	/**
	 * Subtracted from the device clock before computing a comment's age; it stays 0 until set, so
	 * the raw device time is used.
	 */
	private long mServerTimeOffset;
	
	private int mDefaultHeight;
	private int mIconHeight;
	private int mPadding;
	private int mPaddingBottom;
	
	public CommentAdapter(Context context) {
		super(context, R.layout.list_item_comment, android.R.id.text1);
		init(context);				
	}
	
	public CommentAdapter(Context context, List<Comment> objects) {
		super(context, R.layout.list_item_comment, android.R.id.text1, objects);
		init(context);		
	}

	public CommentAdapter(Context context, Comment[] objects) {
		super(context, R.layout.list_item_comment, android.R.id.text1, objects);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		
		// init vars
		mDefaultHeight = context.getResources().getDimensionPixelSize(R.dimen.comment_default_image_height);
		mIconHeight = context.getResources().getDimensionPixelSize(R.dimen.comment_instagram_image_height);				
		mPadding = context.getResources().getDimensionPixelSize(R.dimen.comment_padding);
		mPaddingBottom = context.getResources().getDimensionPixelSize(R.dimen.comment_padding_bottom);
	}
	
	public void setServerTimeOffset(long offset) {
		mServerTimeOffset = offset;
	}
	
	/**
	 * Inserts a collection of comments at the top of the adapter
	 * 
	 * @param collection
	 */
	public void insertAll(Collection<? extends Comment> collection) {
		if (collection == null) 
			return;
		
		// iterate comments and insert contiguously
		for (Comment c : collection) {
			// Each insert at index 0 pushes the earlier ones down, so a collection [A, B, C] ends
			// up at the top as C, B, A, followed by the items already present.
			insert(c, 0);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder h = null;
		if (convertView == null) {
			// inflate view
			convertView = getInflater().inflate(R.layout.list_item_comment, null);

			// init holder
			h = new Holder();
			h.img = (ImageView) convertView.findViewById(R.id.img);
			h.txtTime = (TextView) convertView.findViewById(R.id.txt_time);
			h.txtUsername = (TextView) convertView.findViewById(R.id.txt_username);
			h.txtComment = (TextView) convertView.findViewById(R.id.txt_comment);

			// tag holder
			convertView.setTag(h);
		}

		// get holder
		if (h == null) {
			// Reached with h still null only for a recycled row, whose holder was stored as its
			// tag when it was first inflated.
			h = (Holder) convertView.getTag();
		}

		// get item
		Comment item = getItem(position);
		
		// set views
		h.txtUsername.setText(item.getDisplayName());
		h.txtComment.setText(item.getText());
		// The age in milliseconds is (device now - offset) - posted time; for example now 10000,
		// offset 2000 and posted 5000 give 3000.
		h.txtTime.setText(Util.formatCommentData(mContext, item, System.currentTimeMillis() - mServerTimeOffset - item.getPostedTimestamp()));

		// A thumbnail still loading for the comment this row showed before must not land here.
		Picasso.with(getContext()).cancelRequest(h.img);

		// set source
		String source = item.getSource();
		// The representative flag is checked first, so it wins over any source, and the source
		// names are matched without regard to case.
		if (item.isFromChannelRepresentative())
			h.img.setImageResource(R.drawable.ic_comment_internal2);
		else if ("TWITTER".equalsIgnoreCase(source))
			h.img.setImageResource(R.drawable.ic_comment_twitter);
		else if ("FACEBOOK".equalsIgnoreCase(source))
			h.img.setImageResource(R.drawable.ic_comment_facebook);
		else if ("INSTAGRAM".equalsIgnoreCase(source))
			h.img.setImageResource(R.drawable.ic_comment_instagram);
		else
			h.img.setImageResource(R.drawable.ic_comment_internal);

		// set instagram image
		boolean useInstagramImage = "INSTAGRAM".equals(source) && item.getAdditionalData() != null && item.getAdditionalData().getUrlThumbnail() != null;
		
		// configure image height
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) h.img.getLayoutParams();
		// Rows are recycled, so the height is reset on every bind in both directions; a row that
		// last held an Instagram thumbnail would otherwise keep the taller size.
		lp.height = useInstagramImage ? mIconHeight : mDefaultHeight;
		h.img.requestLayout(); 

		// quick load image
		if (useInstagramImage) {
			// The Instagram icon stays as the placeholder until the thumbnail arrives, and the
			// earlier cancelRequest keeps an older load from replacing it.
			Picasso.with(getContext()).load(item.getAdditionalData().getUrlThumbnail()).placeholder(R.drawable.ic_comment_instagram).into(h.img);

			// set text with instagram text if available, fallback to normal text
			h.txtComment.setText(item.getAdditionalData().getText() != null ? 
					item.getAdditionalData().getText() : item.getText());
		}

		// set item background
		convertView.setBackgroundResource(
				position % 2 == 1 ? R.drawable.bg_listitem_comment_even : R.drawable.bg_listitem_comment_odd);

		// set padding
		convertView.setPadding(mPadding, mPadding, mPadding, mPaddingBottom);

		// request layout
		convertView.requestLayout();

		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returns false because isEnabled differs per row, which tells the list to ask about each
		// position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Comment item = getItem(position);
		// The same test that picks the thumbnail in getView, so exactly the rows showing an
		// Instagram image can be clicked.
		return "INSTAGRAM".equals(item.getSource()) && 
				item.getAdditionalData() != null &&
				item.getAdditionalData().getUrlThumbnail() != null;
	}

	/**
	 * Holds widgets for a view
	 */
	static class Holder {
		public TextView txtTime;
		public ImageView img;
		public TextView txtUsername;
		public TextView txtComment;
	}
}
