/*
 * Builds the navigation drawer: a row of channel chooser buttons above a list of menu entries. The
 * entry list is created in onAttach, before any view exists, and onCreateView binds it to the
 * list. updateMenu rewrites entry titles and visibility from the login, premium and
 * current-channel state, and runs on resume and on each login or logout event. Taps on list
 * entries open dialogs or links. Taps on channel buttons mark the button, close the drawer and
 * switch the channel after a short delay.
 */
package se.evtetra.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.evtetra.R;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.app.dialog.CustomerServiceDialog;
import se.evtetra.app.dialog.InfoDialog;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.UserManager;
import se.evtetra.stat.GAHelper;
import se.evtetra.widget.ChannelChooserButton;
import se.evrato.droidkit.util.Util;

public class MenuFragment extends BaseFragment
		implements
			UserManager.UserEventListener,
			AdapterView.OnItemClickListener,
			View.OnClickListener {

	/**
	 * Bound in onCreateView to the adapter built in onAttach.
	 */
	private ListView mListview;
	private MenuAdapter mMenuAdapter;
	/**
	 * Created in onCreate from the activity; MenuAdapter.getView inflates its rows with it.
	 */
	private LayoutInflater mInflater;
	/**
	 * Holds all three chooser buttons, hidden ones included, so updateSelectedChannel can walk
	 * them; cleared on each onCreateView so a recreated view does not keep stale buttons.
	 */
	private ArrayList<ChannelChooserButton> mChannelButtons = new ArrayList<ChannelChooserButton>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_menu, null);
		ChannelChooserButton btn;
		mChannelButtons.clear();

		// buttonIds and channels are parallel arrays: index i pairs a layout button with its
		// channel.
		int[] buttonIds = new int[]{R.id.btn_kanal5, R.id.btn_kanal9,
				R.id.btn_kanal11};
		final ChannelManager.Channel[] channels = new ChannelManager.Channel[]{
				ChannelManager.Channel.KANAL5, ChannelManager.Channel.KANAL9,
				ChannelManager.Channel.KANAL11};

		// Set by OR-ing isActive over the channels, so it is true as soon as at least one channel
		// is active, and the chooser strip is then shown.
		boolean multichannel = false;
		ChannelChooserButton lastVisibleButton = null;

		final int paddingTopBottom = getResources().getDimensionPixelSize(
				R.dimen.padding_default_xlarge);

		for (int i = 0; i < buttonIds.length; i++) {
			btn = (ChannelChooserButton) root.findViewById(buttonIds[i]);
			btn.setChannel(channels[i]);
			btn.setOnClickListener(this);
			btn.setChecked(false);
			btn.setSelected(false);
			// Inactive channels are hidden with GONE, so they take no space and are skipped when
			// picking the last visible button.
			btn.setVisibility(channels[i].isActive() ? View.VISIBLE : View.GONE);
			if (channels[i].isActive()) {
				// Each visible button gets the divider background; the button that ends up last
				// has it removed after the loop.
				btn.setBackgroundResource(R.drawable.divider_navdrawer_vertical);
				btn.setPadding(0, paddingTopBottom, 0, paddingTopBottom);
				lastVisibleButton = btn;
			}
			mChannelButtons.add(btn);
			multichannel |= channels[i].isActive();
		}

		// The last visible button gets no divider below it
		if (lastVisibleButton != null) {
			lastVisibleButton.setBackgroundDrawable(null);
		}

		// Null selects whatever channel ChannelManager reports as current.
		updateSelectedChannel(null);

		root.findViewById(R.id.channel_chooser).setVisibility(
				multichannel ? View.VISIBLE : View.GONE);

		mListview = (ListView) root.findViewById(R.id.listview);

		mListview.setAdapter(mMenuAdapter);
		mListview.setOnItemClickListener(this);

		return root;

	}

	/**
	 * Checks and selects only the button whose channel matches channel; null means the current
	 * channel.
	 */
	private void updateSelectedChannel(ChannelManager.Channel channel) {

		// The comparisons below use ==, which for enum constants is identity.
		if (channel == null) {
			channel = ChannelManager.getCurrentChannel();
		}

		for (ChannelChooserButton btn : mChannelButtons) {
			btn.setChecked(btn.getChannel() == channel);
			btn.setSelected(btn.getChannel() == channel);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so login and logout events reach the fragment
		// only while it is resumed.
		UserManager.addUserEventListener(this);
		// Refreshes titles in case the session or channel changed while paused.
		updateMenu();
	}

	@Override
	public void onPause() {
		super.onPause();
		UserManager.removeUserEventListener(this);
	}

	@Override
	public void onUserLoggedIn() {
		updateMenu();
	}

	@Override
	public void onUserLoginError(String reason) {

	}

	@Override
	public void onUserLoggedOut() {
		updateMenu();
	}

	/**
	 * The adapter only rebuilds its visible list in notifyDataSetChanged, so that call must stay
	 * after every setVisible and title change below.
	 */
	private void updateMenu() {
		ChannelManager.Channel channel = ChannelManager.getCurrentChannel();
		NavMenuItem item = mMenuAdapter.getMenuItemById(R.id.nav_drawer_login);
		if (item != null) {
			// With a session the login entry reads as the user's page instead.
			item.setTitleResId(UserManager.hasSession()
					? R.string.nav_drawer_my_page
					: R.string.nav_drawer_login);
		}
		item = mMenuAdapter.getMenuItemById(R.id.nav_drawer_about_premium);
		if (item != null) {
			// The premium info entry is hidden for premium subscribers.
			item.setVisible(!UserManager.isPremiumSubscriber());
		}

		item = mMenuAdapter.getMenuItemById(R.id.nav_drawer_about_play);
		if (item != null) {
			// KANAL5 and KANAL9 get their own titles; any other value, null included, falls
			// through to the Kanal 11 title.
			item.setTitleResId(channel == ChannelManager.Channel.KANAL5
					? R.string.nav_drawer_about_kanal_5_play
					: channel == ChannelManager.Channel.KANAL9
							? R.string.nav_drawer_about_kanal_9_play
							: R.string.nav_drawer_about_kanal_11_play);
		}

		mMenuAdapter.notifyDataSetChanged();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(getActivity());

		// Entries are added in display order. The no-argument NavMenuItem is a divider, and the
		// entries with a 0 drawable get the plain row layout.
		mMenuAdapter = new MenuAdapter(activity);
		mMenuAdapter.add(new NavMenuItem());
		mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_login,
				R.string.nav_drawer_login, R.drawable.ic_nav_user));
		mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_bigbrother,
				R.string.nav_drawer_bigbrother, R.drawable.ic_menu_external));
		mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_em_qual,
				R.string.nav_drawer_em_qual, R.drawable.ic_menu_external));
		mMenuAdapter.add(new NavMenuItem());
		mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_about_premium,
				R.string.nav_drawer_about_premium, 0));
		mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_about_play,
				R.string.nav_drawer_about_kanal_5_play, 0));
		mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_customer_service,
				R.string.nav_drawer_customer_service, 0));
		mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_rate,
				R.string.nav_drawer_rate_app, 0));

		// The settings and debug entries are added only when Util.isDebuggable reports a
		// debuggable build.
		if (Util.isDebuggable(activity)) {
			mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_settings,
					R.string.nav_drawer_settings, 0));
			mMenuAdapter.add(new NavMenuItem(R.id.nav_drawer_debug,
					R.string.nav_drawer_debug, 0));
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position counts only visible entries, because the adapter's getItem reads its visible
		// list.
		NavMenuItem item = mMenuAdapter.getItem(position);
		final Activity activity = getActivity();
		// Dividers have id 0 and match no case, so tapping one falls to default and does nothing.
		switch (item.getId()) {
			case R.id.nav_drawer_about_play :

				// Most dialog entries act only when hosted by PlayActivity; under any other
				// activity the tap does nothing.
				if (activity instanceof PlayActivity) {
					((PlayActivity) activity).pauseVideo();
					((PlayActivity) activity).showDialog(PlayActivity.DIALOG_ABOUT);
					GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_ABOUT_PLAY);
				}

				break;
			case R.id.nav_drawer_about_premium :

				if (activity instanceof PlayActivity) {
					((PlayActivity) activity).showDialog(PlayActivity.DIALOG_PREMIUM_INFO);
					GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_ABOUT_PREMIUM);
				}

				break;
			case R.id.nav_drawer_customer_service :

				// Customer service pauses video only in PlayActivity but opens its dialog under
				// any activity.
				if (activity instanceof PlayActivity) {
					((PlayActivity) activity).pauseVideo();
				}

				GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_SUPPORT);
				new CustomerServiceDialog(getActivity()).show();
				break;
			case R.id.nav_drawer_login :

				if (activity instanceof PlayActivity) {
					((PlayActivity) activity).pauseVideo();
					GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_LOG_IN);
					((PlayActivity) activity).showDialog(PlayActivity.DIALOG_SETTINGS);
				}

				break;

			case R.id.nav_drawer_bigbrother :
				// The link opens in whatever app handles ACTION_VIEW for the URL.
				String url = getResources()
						.getString(
								R.string.program_view_custom_link_bigbrother);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				break;

			case R.id.nav_drawer_em_qual :
				String qualUrl = getResources()
						.getString(
								R.string.program_view_custom_link_emkval);
				Intent qualIntent = new Intent(Intent.ACTION_VIEW);
				qualIntent.setData(Uri.parse(qualUrl));
				startActivity(qualIntent);
				break;

			case R.id.nav_drawer_debug :

				if (activity instanceof PlayActivity) {
					((PlayActivity) activity).pauseVideo();
					((PlayActivity) activity).showDialog(PlayActivity.DIALOG_DEBUG);
				}
				break;
			case R.id.nav_drawer_settings :

				if (activity instanceof PlayActivity) {
					((PlayActivity) activity).pauseVideo();
					GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_SETTINGS);
					((PlayActivity) activity).showDialog(PlayActivity.DIALOG_VIDEO_SETTINGS);
				}
				break;
			case R.id.nav_drawer_rate :
				GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_YOUR_THOUGHTS);
				final Dialog dialog = new InfoDialog(
						getActivity(),
						R.string.nav_drawer_rate_app,
						ChannelManager.Resources.Strings.getRateAppDescription(),
						R.string.dialog_rate_app_button,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Uses the fragment's current activity at the moment the button is
								// pressed.
								se.evtetra.util.Util.sendFeedback(MenuFragment.this.getActivity());
							}
						});

				dialog.show();
				break;

			default :

				break;
		}
	}

	/**
	 * One drawer entry: either a divider (no-argument constructor) or an entry with an id, a title
	 * resource and an optional icon given as a resource id or a Drawable.
	 */
	class NavMenuItem {
		private int mTitleResId;
		private int mDrawableResId;
		private Drawable mDrawable;
		private int mId;
		/**
		 * Starts true; setVisible takes effect in the list only after the adapter's
		 * notifyDataSetChanged.
		 */
		public boolean mVisible = true;
		public boolean mIsDivider;

		public NavMenuItem() {
			mIsDivider = true;
		}

		public NavMenuItem(int id, int titleResId, int drawableResId) {
			mId = id;
			mTitleResId = titleResId;
			mDrawableResId = drawableResId;
		}

		public NavMenuItem(int id, int titleResId, Drawable drawable) {
			mId = id;
			mTitleResId = titleResId;
			mDrawable = drawable;
		}

		public int getTitleResId() {
			return mTitleResId;
		}

		public void setTitleResId(int titleResId) {
			this.mTitleResId = titleResId;
		}

		public int getDrawableResId() {
			return mDrawableResId;
		}

		public void setDrawableResId(int drawableResId) {
			this.mDrawableResId = drawableResId;
		}

		public Drawable getDrawable() {
			return mDrawable;
		}

		public void setDrawable(Drawable drawable) {
			this.mDrawable = drawable;
		}

		public boolean isDivider() {
			return mIsDivider;
		}

		public int getId() {
			return mId;
		}

		public void setVisible(final boolean visible) {
			mVisible = visible;
		}

		public boolean isVisible() {
			return mVisible;
		}
	}

	/**
	 * Keeps every added entry in the underlying ArrayAdapter but exposes only visible ones through
	 * getCount and getItem, and indexes entries by id for updateMenu.
	 */
	class MenuAdapter extends ArrayAdapter<NavMenuItem> {

		private static final int VIEW_TYPE_ITEM = 0;
		/**
		 * Chosen when an entry has a Drawable or a nonzero drawable resource; for example the
		 * login entry with ic_nav_user is type 1, while about_premium with 0 is type 0.
		 */
		private static final int VIEW_TYPE_ITEM_WITH_ICON = 1;
		private static final int VIEW_TYPE_DIVIDER = 2;
		private static final int VIEW_TYPE_COUNT = 3;
		/**
		 * Keyed by entry id. The dividers share id 0, so each later divider replaces the earlier
		 * one under that key.
		 */
		private SparseArrayCompat<NavMenuItem> mIdMap = new SparseArrayCompat<NavMenuItem>();
		// Visible items only; rebuilt in notifyDataSetChanged()
		private ArrayList<NavMenuItem> mActiveObjects = new ArrayList<NavMenuItem>();

		public MenuAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// ListView hands back convertView only from a row of the same view type, so a
			// non-divider row reuses a view inflated from its own layout.
			NavMenuItem item = getItem(position);
			final int type = getItemViewType(position);

			if (convertView == null) {
				convertView = mInflater
						.inflate(type == VIEW_TYPE_DIVIDER
								? R.layout.list_divider_medium
								: type == VIEW_TYPE_ITEM_WITH_ICON
										? R.layout.list_item_nav_menu
										: R.layout.list_item_nav_menu_light,
								null);
			}

			if (!item.isDivider()) {
				TextView tv = (TextView) convertView;
				tv.setText(item.getTitleResId());

				if (type == VIEW_TYPE_ITEM_WITH_ICON) {
					// A set Drawable wins over the resource id; with neither, no left icon is
					// drawn.
					tv.setCompoundDrawablesWithIntrinsicBounds(
							item.getDrawable() != null
									? item.getDrawable()
									: item.getDrawableResId() != 0
											? getResources().getDrawable(item
													.getDrawableResId())
											: null, null, null, null);
				}

				tv.invalidate();
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			NavMenuItem item = getItem(position);
			return (item.isDivider())
					? VIEW_TYPE_DIVIDER
					: (item.getDrawable() != null || item.getDrawableResId() != 0)
							? VIEW_TYPE_ITEM_WITH_ICON
							: VIEW_TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		public NavMenuItem getMenuItemById(int id) {
			return mIdMap.get(id, null);
		}

		@Override
		public void add(NavMenuItem object) {
			// An entry added while visible shows at once; visibility changes after adding need
			// notifyDataSetChanged.
			mIdMap.put(object.getId(), object);
			if (object.isVisible()) {
				mActiveObjects.add(object);
			}
			super.add(object);
		}

		@Override
		public void clear() {
			mIdMap.clear();
			super.clear();
		}

		@Override
		public void notifyDataSetChanged() {
			mActiveObjects.clear();
			// Reads super's count and items because this class's getCount and getItem already
			// return the filtered list.
			for (int i = 0; i < super.getCount(); i++) {
				NavMenuItem item = super.getItem(i);
				if (item.isVisible()) {
					mActiveObjects.add(item);
				}
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mActiveObjects.size();
		}

		@Override
		public NavMenuItem getItem(int position) {
			return mActiveObjects.get(position);
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ChannelChooserButton) {
			final ChannelChooserButton btn = (ChannelChooserButton) v;
			ChannelManager.Channel channel = btn.getChannel();
			// Only ids equal to KANAL5, KANAL9 or KANAL11 are tracked; any other channel id sends
			// no event.
			if(channel.getId().compareTo("KANAL5") == 0){
				GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_CH_5);
			}else if(channel.getId().compareTo("KANAL9") == 0){
				GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_CH_9);
			}else if(channel.getId().compareTo("KANAL11") == 0){
				GAHelper.trackMenuPage(getActivity(), GAHelper.MenuEvents.CLICK_CH_11);
			}
			// The button is marked at once, before the channel itself changes.
			updateSelectedChannel(btn.getChannel());
			if(getActivity() instanceof PlayActivity){
				((PlayActivity)getActivity()).closeNavDrawer();
			}
			// Switch channel after the drawer has started closing, with the activity of the tap:
			// the fragment may be detached by then.
			final Activity activity = getActivity();
			// 320 ms after the tap, the channel is set, the whole window's view tree is
			// invalidated so views redraw, and the menu titles follow the new channel.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ChannelManager.setCurrentChannel(activity,
							btn.getChannel());
					se.evtetra.util.Util.invalidateViewTree(activity.getWindow().getDecorView());
					updateMenu();
				}
			}, 320L);
		}
	}
}
