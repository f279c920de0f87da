/*
 * Main screen of the app: it hosts the video player, a navigation drawer, three tabs of content
 * (flow, program search, live feed) and the app's managed dialogs, and it switches between a
 * portrait layout with tabs and a fullscreen landscape player. Content list clicks open info
 * dialogs or the program view, and those lead to playVideo and then to PlayerBase.setVideo. Player
 * callbacks come back through the listener interfaces and drive a handler loop that reports the
 * playback position to the server and reacts to a premium lock answer. onCreate may finish the
 * activity early when no channel config exists; mPlayer stays null in that case, and the later
 * lifecycle methods check it to skip their work. onResume starts the connectivity receiver, the
 * sync loop, NFC dispatch and orientation tracking, and onPause undoes them.
 */
package se.evtetra.app.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBarDrawerToggle;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.android.debug.hv.ViewServer;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.drm.Widevine;
import se.evtetra.api.listener.CancelableResponseListener;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.LiveEvent;
import se.evtetra.api.model.Program;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.VideoArticle;
import se.evtetra.api.model.response.MobileConfig;
import se.evtetra.api.model.response.SyncResponse;
import se.evtetra.api.model.response.importantteaser.ImportantTeaser;
import se.evtetra.app.activity.common.OnOrientationChangeListener;
import se.evtetra.app.activity.common.SearchableTabActivity;
import se.evtetra.app.activity.common.sherlock.actionbar.ActionBarSingleRowTabs;
import se.evtetra.app.dialog.AboutDialog;
import se.evtetra.app.dialog.AboutPremiumDialog;
import se.evtetra.app.dialog.BetaNoticeDialog;
import se.evtetra.app.dialog.DebugDialog;
import se.evtetra.app.dialog.EpisodeInfoDialog;
import se.evtetra.app.dialog.ErrorPlayingDialog;
import se.evtetra.app.dialog.ImportantVideoInfoDialog;
import se.evtetra.app.dialog.LoginDialog;
import se.evtetra.app.dialog.NoStreamsDialog;
import se.evtetra.app.dialog.PremiumLockDialog;
import se.evtetra.app.dialog.SettingsDialog;
import se.evtetra.app.dialog.UnsupportedPollDialog;
import se.evtetra.app.dialog.VideoSettingsDialog;
import se.evtetra.app.fragment.ImportantTeaserIndicatorFragment;
import se.evtetra.app.fragment.MenuFragment;
import se.evtetra.constants.Extras;
import se.evtetra.content.common.OnListContentItemClickListener;
import se.evtetra.content.find.FindProgramsView;
import se.evtetra.content.find.ProgramView;
import se.evtetra.content.flow.FlowLayout;
import se.evtetra.content.flow.LatestEpisodesView;
import se.evtetra.content.flow.ResumePlaybackView;
import se.evtetra.content.flow.TipsView;
import se.evtetra.content.live.LiveEventView;
import se.evtetra.content.live.LiveView;
import se.evtetra.events.ProgramEvent;
import se.evtetra.events.SeasonEvent;
import se.evtetra.events.VideoEvent;
import se.evtetra.graphics.drawable.CrossfadeDrawable;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.LiveStreamManager;
import se.evtetra.manager.ServerTimeManager;
import se.evtetra.manager.UserManager;
import se.evtetra.stat.ComScore;
import se.evtetra.stat.GAHelper;
import se.evtetra.stat.StreamSensePuppet;
import se.evtetra.stat.Tracker;
import se.evtetra.stat.TrackingHelper;
import se.evtetra.stat.view.VisiblePageTracker;
import se.evtetra.util.AdStore;
import se.evtetra.util.ErrorCodes;
import se.evtetra.util.Util;
import se.evtetra.util.VideoDebug;
import se.evtetra.util.WindowOrientationListener;
import se.evtetra.widget.K5DrawerLayout;
import se.evtetra.widget.LineupBackgroundLinearLayout;
import se.evtetra.widget.ViewAnimatorUtil;
import se.evtetra.widget.video.player.PlayerBase;
import se.evtetra.widget.video.player.PlayerClipFrame;
import se.evtetra.widget.video.player.PlayerControls;
import se.evtetra.widget.video.player.PlayerState;
import se.evtetra.widget.video.player.VideoSequence;
import se.evtetra.widget.video.player.internal.ShakeDetector;
import se.evtetra.widget.video.player.listener.OnControlAttachListener;
import se.evtetra.widget.video.player.listener.OnErrorPlayingListener;
import se.evtetra.widget.video.player.listener.OnNoStreamErrorListener;
import se.evtetra.widget.video.player.listener.OnPlayerStateChangeListener;
import se.evtetra.widget.video.player.listener.OnUserVideoActionListener;
import se.evtetra.widget.video.player.listener.OnVideoChangeListener;
import se.evrato.droidkit.app.MainThreadHandlerRunnable;
import se.evrato.droidkit.util.Logger;
import se.evrato.droidkit.widget.CustomFontTextView;

/**
 * Implements the player, user, channel, dialog and orientation listener interfaces itself, so
 * those components call straight back into this activity rather than into separate listener
 * objects.
 */
@SuppressLint("NewApi")
public class PlayActivity extends SearchableTabActivity implements OnControlAttachListener, OnVideoChangeListener, UserManager.UserEventListener, OnPlayerStateChangeListener, View.OnClickListener, OnUserVideoActionListener, OnNoStreamErrorListener, SettingsDialog.OnVideoSettingChangeListener, OnOrientationChangeListener, OnErrorPlayingListener, LiveStreamManager.OnLiveVideoListener, ChannelManager.ChannelChangeListener, PlayerClipFrame.ClipAllowedCallback {

    /**
     * Most recently created instance, set in onCreate. The static helpers setResetOnDialogDismiss
     * and resetVideo act on it only when it is non-null.
     */
    private static PlayActivity sInstance;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; each id maps
     * to one dialog class there.
     */
    public static final int DIALOG_LOGIN = 0;
    public static final int DIALOG_SETTINGS = 1;
    public static final int DIALOG_PREMIUM_LOCK = 2;
    public static final int DIALOG_NO_STREAMS = 3;
    public static final int DIALOG_ABOUT = 4;
    public static final int DIALOG_ERROR_PLAYING = 5;
    public static final int DIALOG_BETA_NOTICE = 6;
    public static final int DIALOG_DEBUG = 7;
    public static final int DIALOG_UNSUPPORTED_POLL = 8;
    public static final int DIALOG_PREMIUM_INFO = 9;
    public static final int DIALOG_VIDEO_SETTINGS = 10;

    private static final boolean SHOW_LOGO_IN_PORTRAIT = false;

    private static final boolean GLOBAL_ACTION_BAR_PROGRESS = false;

    /**
     * 1000 * 60 * 15 = 900000 ms, which is 15 minutes. onResume forces a full content refresh only
     * when the activity was paused for longer than this.
     */
    private static final int MIN_TIME_BEFORE_FORCE_REFRESH_ALL_ON_RESUME = 1000 * 60 * 15;

    /**
     * Passed as clearFirst by onRefreshTriggered, so a manual refresh empties the visible lists
     * before they reload.
     */
    private static final boolean CLEAR_CONTENT_ON_MANUAL_REFRESH = true;

    // Developer feature: Controlled by switches intended to be enabled for
    // development / testing
    public static final boolean DEBUG_FORCE_LINEUP = false;

    // Flag indicates if double tap should be enabled
    public static final boolean DOUBLE_TAP_ENABLED = true;

    private static final boolean DOUBLE_TAP_SYSTEM_UI_SHOW_EMULATES_TAP = true;

    /**
     * Key under which the main player state is saved when the feed tab or a login takes over the
     * player, and later restored when leaving the feed or logging out.
     */
    private static final String PLAYER_STATE_ID_MAIN = "main";

    /** Window flags used to hide the system bars in landscape (fullscreen + layout in screen). */
    private static final int FULLSCREEN_LAYOUT_FLAGS = WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

    /**
     * Created in onCreate, enabled or disabled by updateRotationSettings, and disabled in onPause.
     */
    private WindowOrientationListener mOrientationListener;

    // Dialogs
    private NoStreamsDialog mNoStreamsDialog;
    /**
     * Created fresh in onCreateDialog with the current mPremiumLockMessage; the dialog is not
     * cancelable, so the user has to act on it.
     */
    private PremiumLockDialog mPremiumLockDialog;
    /**
     * Built on first use in onCreateDialog and reused after that.
     */
    private ErrorPlayingDialog mErrorPlayingDialog;
    private BetaNoticeDialog mBetaNoticeDialog;
    private UnsupportedPollDialog mUnsupportedPollDialog;
    private VideoSettingsDialog mVideoSettingsDialog;
    /**
     * Set when the settings dialog is first created; updateNavigation cancels it on a switch to
     * landscape.
     */
    private Dialog mSettingsDialog;

    // State
    private boolean mSearchExpanded = false;
    /**
     * Records whether the program item was expanded when landscape collapsed it, so that portrait
     * can expand it again.
     */
    private boolean mSearchItemExpanded = false;
    /**
     * Read by the no-streams dialog's dismiss listener. When false, that dismissal keeps the
     * current video and sets the flag to true, so the next dismissal resets the player.
     */
    private boolean mResetVideoOnDialogDismiss;
    /**
     * Message from the last sync answer that carried the premium lock error code. It is read when
     * DIALOG_PREMIUM_LOCK is built, and showDialog builds a managed dialog only the first time
     * unless it is removed.
     */
    private String mPremiumLockMessage = null;
    /**
     * Three-frame crossfade drawables for the action bar icon and logo; updateChannelBranding
     * selects frame 0, 1 or 2 to match the current channel.
     */
    private CrossfadeDrawable mAbIcon;
    private CrossfadeDrawable mAbLogo;

    // Views
    private FindProgramsView mFindProgramsView;
    /**
     * Content views looked up in onCreate; refreshContentViews and clearContentViews act on them
     * as a group.
     */
    private LiveView mLiveView;
    private ProgramView mProgramView;
    private LiveEventView mLiveEventView;
    private FlowLayout mFlowContent;
    private TextView mUsingCustomServerView;
    /**
     * Search field inside mFindProgramsView. Its text change listener feeds onSearchTextChanged,
     * which filters the program list.
     */
    private EditText mFindProgramsText;

    // Animator flippers
    private ViewFlipper mFlipperOrientation;
    /**
     * Flippers that pick the visible child with ViewAnimatorUtil.setDisplayedChildById:
     * orientation picks the landscape player or the portrait tree, search picks the tabs, the
     * search list or the program view, tabs picks flow or live, and live picks the list or one
     * event.
     */
    private ViewFlipper mFlipperSearch;
    private ViewFlipper mFlipperTabs;
    private ViewFlipper mFlipperLive;

    /**
     * Flow page at index PAGE_FLOW_NOW_PLAYING; onVideoChanged fills it through updateEpisodeInfo.
     */
    private View mNowPlayingView;

    /**
     * Currently selected tab; many branches compare it with mTabFlow, mTabSearch and mTabFeed by
     * identity.
     */
    private ActionBar.Tab mTabCurrent;

	/**
	 * Tab that was current before the last real change. A reselection of the same tab leaves it as
	 * it was.
	 */
	private ActionBar.Tab mPrevTab = null;

    private PlayerBase mPlayer;

    /**
     * Two variants of the episode dialog, a full one and a slim one. The slim one opens from list
     * clicks.
     */
    private EpisodeInfoDialog mEpisodeInfoDialog;
    private EpisodeInfoDialog mEpisodeInfoDialogSlim;
    /**
     * Stays true while a dialog is only hidden for landscape, so updateNavigation can show it
     * again in portrait. The cancel listeners and the watch button clear it.
     */
    private boolean mEpisodeInfoDialogVisible = false;
    /**
     * Records which variant was showing when landscape hid it, so portrait shows the same one
     * again.
     */
    private boolean mEpisodeInfoDialogIsSlim = true;
    /**
     * Video whose info dialog was last opened from a list; updateNavigation uses it to show the
     * dialog again.
     */
    private Video mEpisodeInfo;

    /**
     * Full and slim variants of the important-video dialog; their cancel listeners clear
     * mImportantVideoInfoDialogVisible.
     */
    private ImportantVideoInfoDialog mImportantVideoInfoDialog;
    private ImportantVideoInfoDialog mImportantVideoInfoDialogSlim;
    private boolean mImportantVideoInfoDialogVisible;

    private ImportantTeaserIndicatorFragment mImportantVideoTeaserFragment;

    private boolean mReExpandSearchWhenItemCollapsed = false;

    /**
     * Tab objects created in prepareTabs. Identity comparison with these decides flipper children,
     * player pausing and network banner display.
     */
    private ActionBar.Tab mTabFlow;
    private ActionBar.Tab mTabSearch;
    private ActionBar.Tab mTabFeed;
    /**
     * Last tab passed to onVideoTabChanged. It starts as the first tab, which is mTabFlow.
     */
    private ActionBar.Tab mLastVideoTab;
    private MenuItem mSearchItemMenuItem;
    private MenuItem mLiveEventMenuItem;
    private MenuItem mCloseMenuItem;
    private MenuItem mRefreshMenuItem;
    private MenuItem mCommentMenuItem;
    private MenuItem mSettingsMenuItem;
    private MenuItem mAboutMenuItem;
    private MenuItem mDebugMenuItem;

	/**
	 * Handler for the position sync loop. Each message may start a sync request, and the next
	 * message is queued either at once or from that request's callbacks.
	 */
	private Handler mSyncHandler;
	/** True between onResume and onPause: an answer to a sync in flight keeps the loop going only then. */
	private boolean mSyncResumed;

	/**
	 * Grace period in milliseconds, read from resources, that onErrorPlaying adds to a live
	 * video's end timestamp before it gives up on the stream.
	 */
	private long mLiveStreamEndAllowRetryOffset;

    private MenuFragment mMenuFragment;

    private K5DrawerLayout mDrawerLayout;

    private ResumePlaybackView mResumePlaybackView;

    private ShakeDetector mShakeDetector;

	private SettingsObserver mSettingsObserver;

	/** Set when the activity was started via a video link */
	private boolean mStartedFromKanal5Protocol = false;

	/** Used to prepare the flow only on the first post resume of this instance. */
	private boolean mFirstPostResume = true;

	/**
	 * Id of a video requested through a view link. onUserLoggedIn starts it and resets this to 0;
	 * 0 means no video is pending.
	 */
	private long mStartVideoAfterLogin;

	/**
	 * Whether the default rotation of the device is a landscape rotation.
	 * Used to shift the rotation to orientation mapping.
	 */
	private boolean mDefaultOrientationLandscape = false;

	/**
	 * Determines if we've ever been in a landscape orientation, in order to
	 * decide if we want to display the "rotate to show menu" hint.
	 */
	private boolean mHasBeenInLandscape = false;

	//-< Inner Class >--------------------------------------
	class MyWindowOrientationListener
    extends WindowOrientationListener
		{
		/**
		 * The orientations array describes which requested orientation each
		 * display rotation maps to
		 */
		int[] orientations = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };

	    //-[  MyWindowOrientationListener ]----------------
	    public MyWindowOrientationListener(Context context)
	        {
	    	// Forward
	    	super(context);
	        
	        } // MyWindowOrientationListener( ... )
		
	    //=< Event Handlers >=======================================
	    
		//-[ onProposedRotationChanged ]---------------------
		@Override
		public void onProposedRotationChanged(int rotation) {
			// A rotation outside 0..3 releases any requested orientation.
			int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

			// Only rotations 0 to 3 index the table; any other value keeps
			// SCREEN_ORIENTATION_UNSPECIFIED and so releases the requested orientation.
			if (rotation >= 0
					&& rotation < orientations.length) {

				// Recomputed on each proposed rotation, because the natural orientation is derived
				// from the current display rotation and configuration.
				mDefaultOrientationLandscape = isDefaultOrientationLandscape();
				// On a device whose natural orientation is landscape, the table is shifted by one.
				// Rotation 0 gives index (0+1)%4=1, which is LANDSCAPE, and rotation 3 gives
				// (3+1)%4=0, which is PORTRAIT. A natural-portrait device maps rotation 1 straight
				// to LANDSCAPE.
				orientation = orientations[(rotation + (mDefaultOrientationLandscape ? 1: 0)) % orientations.length];
				// The hint needs all of these: a natural-landscape device, a tablet, a landscape
				// result, and no earlier landscape seen by this instance. Because
				// mHasBeenInLandscape is set below on any landscape result, the hint shows at most
				// once per activity instance.
				if (mDefaultOrientationLandscape 
						&& !mHasBeenInLandscape
						&& Util.isTablet(PlayActivity.this)
						&& (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
								|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE))
					{
					// First landscape rotation on a landscape-default tablet:
					// show a hint that rotating shows the menu
					final Toast hint = Toast.makeText(PlayActivity.this,
							R.string.rotate_to_show_menu, Toast.LENGTH_SHORT);
					hint.show();
					// Calls show again on each one-second tick and when the two seconds run out,
					// so the short toast stays on screen across that span instead of fading after
					// one showing.
					new CountDownTimer(/* millisInFuture */2000,/* countDownInterval */ 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							hint.show();
						}
	
						@Override
						public void onFinish() {
							hint.show();
						}
					}
					.start();
				} // if()
			} // if (rotation >= ... )

			// Recorded for both landscape directions, including rotations that did not show the
			// hint.
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
				{
				mHasBeenInLandscape = true;
				} // if

			isDefaultOrientationLandscape();

			// Applies the mapped orientation. It overrides the sensor choice until the next
			// proposal, or until onPause sets UNSPECIFIED.
			setRequestedOrientation(orientation);
		
	        } // onProposedRotationChanged(int)

		}//MyWindowOrientationListener
	
    //-------------------------------------------------------------------------

	private static final long DEFAULT_TRACK_PAGE_DELAY_MILLIS = 200;
	/**
	 * Tap timing used by onTap and onDoubleTap. A second tap within 30 ms of the last one is
	 * ignored as a duplicate, a gap of 30 to 180 ms counts as a double tap, and a longer gap is a
	 * new single tap.
	 */
	private static final long DOUBLE_TAP_MAX_DELAY_MILLIS = 180;
	private static final long DOUBLE_TAP_MIN_DELAY_MILLIS = 30;

	/**
	 * Re-runs updateNavigation with the current configuration. The portrait branch of
	 * updateNavigation posts to it up to five times, 100 ms apart.
	 */
	private Handler mNavigationUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateNavigation(getResources().getConfiguration());
		}
	};
	/**
	 * Last value passed to setSystemUiHidden. onSystemUiVisibilityChange treats system bars
	 * appearing as a tap only while this is true and the screen is landscape.
	 */
	private boolean mHideSystemUi = false;
	/**
	 * Wall-clock times in milliseconds of the last single tap, the last handled double tap and the
	 * last time the system bars appeared. All start at 0, so the first event always clears its
	 * minimum gap.
	 */
	private long mLastTap = 0;
	private long mLastDoubleTap = 0;
	private long mLastSystemUiDisplay = 0;
	/** Set when the activity was started from an NFC beam. */
	private boolean mStartedFromBeam = false;

    //-------------------------------------------------------------------------

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            boolean isConnected;
            boolean isNoConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER,false);
            NetworkInfo currentNetworkInfo =
                intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo otherNetworkInfo =
                intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

            // Failover broadcasts are skipped, and the next broadcast without that flag settles
            // the state. Otherwise the device counts as connected when the no-connectivity extra
            // is false and either network info is connected or connecting. For example, a current
            // network that is disconnected with another one connecting gives true.
            if (!isFailover) {
                isConnected = !isNoConn && ((currentNetworkInfo != null && currentNetworkInfo.isConnectedOrConnecting())
                        || (otherNetworkInfo != null && otherNetworkInfo.isConnectedOrConnecting()));

                onConnectivityChanged(isConnected);
                }
		}
	};

    /**
     * Lock taken by onConnectivityChanged, so the receiver and onResume do not interleave their
     * updates of the banners and player controls.
     */
    private final Object mConnectivityLock = new Object();

    //-------------------------------------------------------------------------

    private final Object mLock = new Object();

	public void reportDevice() {
	}

	public PlayActivity() {
        super(false);
        }

    //-----------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Request the indeterminate progress window feature
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // requestWindowFeature has to run before super.onCreate and setContentView, or the window
        // feature cannot be requested.
        super.onCreate(savedInstanceState);

        // Registration lets EventBus deliver ProgramEvent, SeasonEvent and VideoEvent to the
        // onEvent methods below. onDestroy unregisters.
        EventBus.getDefault().register(this);

        sInstance = this;

        ////////////////////////////
        // Early abort before inflating the screens
		if (!ChannelManager.isChannelConfigUpdated()) {

			// With no updated channel config in ChannelManager and none in the saved state, the
			// activity cannot build its screens, so it hands over to StartActivity.
			// onSaveInstanceState stores the config under this key so that a recreated activity
			// takes the restore path below instead.
			if (savedInstanceState == null
					|| !savedInstanceState.containsKey(Extras.CHANNEL_CONFIG)) {
				// No channel config is available; finish and go via
				// StartActivity instead.
				finish();

				// Only the action and data of a VIEW intent are copied over, so a link to a video
				// is not lost on the way through StartActivity.
				final Intent discardedStartIntent = new Intent(this,
						StartActivity.class);

				// Forward a "view" intent to the StartActivity so that the
				// requested video is still loaded
				final Intent original = getIntent();
				if (original != null && Intent.ACTION_VIEW.equals(original.getAction())) {
					Uri data = original.getData();
					if (data != null) {
						discardedStartIntent.setAction(Intent.ACTION_VIEW);
						discardedStartIntent.setData(data);
					} // if
				}// if
				startActivity(discardedStartIntent);
				// onDestroy skips its teardown for this instance, so it leaves the bus here.
				EventBus.getDefault().unregister(this);
				return;
			}

			// Restores the config saved by onSaveInstanceState, so the recreated activity can go
			// on without StartActivity.
			ChannelManager.updateChannelConfig((MobileConfig) savedInstanceState.getSerializable(Extras.CHANNEL_CONFIG));
			
		}// if

		mLiveStreamEndAllowRetryOffset = getResources().getInteger(R.integer.live_stream_end_allow_retry_offset);

		// Built before the views exist. It only proposes orientations once updateRotationSettings
		// enables it.
		mOrientationListener = new MyWindowOrientationListener(this);

		// Paired with terminate in onDestroy; that teardown runs only when mPlayer was set.
		Widevine.INSTANCE.initialize();

        Tracker.DEFAULT.startSession();

        setContentView(R.layout.activity_play);

        // From here on mPlayer is non-null. onStart, onResume, onPostResume, onPostCreate and
        // onDestroy use mPlayer == null to recognise an instance that returned early above.
        mPlayer = (PlayerBase)findViewById(R.id.player_base);
        mConnectionErrorView = findViewById(R.id.network_error);

        mDrawerLayout = (K5DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle links the action bar home button to the drawer. onPostCreate syncs its state
        // and onOptionsItemSelected passes items to it first.
        mDrawerToggle = new ActionBarDrawerToggle(this, getSupportActionBar(),
                mDrawerLayout, R.drawable.ic_navigation_drawer, R.string.app_name, R.string.app_name);

        mImportantVideoTeaserFragment = (ImportantTeaserIndicatorFragment) getSupportFragmentManager().findFragmentById(R.id.live_program_indicator);

        Resources r = getResources();
        // Frame order must match updateChannelBranding, where mode 0, 1 and 2 select the first,
        // second and third drawable.
        mAbLogo = new CrossfadeDrawable(new Drawable[] {
                r.getDrawable(R.drawable.ic_ab_logo),
                r.getDrawable(R.drawable.ic_ab_logo_kanal9),
                r.getDrawable(R.drawable.ic_ab_logo_kanal11)
        });
        mAbIcon = new CrossfadeDrawable(new Drawable[] {
                r.getDrawable(R.drawable.ic_ab_icon),
                r.getDrawable(R.drawable.ic_ab_icon_kanal9),
                r.getDrawable(R.drawable.ic_ab_icon_kanal11)
        });

        getSupportActionBar().setLogo(mAbLogo);
        getSupportActionBar().setIcon(mAbIcon.getActive());
        // Branding is applied here so the action bar shows the right channel at once, and again
        // near the end of onCreate after handleIntent may have switched the channel.
        updateChannelBranding();

        // Removed again in onDestroy; onChannelChanged resets the player and content whenever the
        // channel changes.
        ChannelManager.addChannelChangeListener(this);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                mDrawerToggle.onDrawerStateChanged(newState);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                // Playback pauses as soon as the drawer starts to slide, so the video does not
                // play behind the opening menu; a lineup that is only requested is paused too.
                if (slideOffset > 0f && (mPlayer.isPlaying() || mPlayer.isInOrLineupRequested())) {
                    mPlayer.pause(false);
                }

                // Keeps the drawer drawn above the player surface during the slide, and the layout
                // pass makes that order take effect.
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerToggle.onDrawerOpened(drawerView);

                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
                // Runs off the main thread for 2000 ms and calls postInvalidate about every 10 ms,
                // roughly 200 redraws, so the drawer keeps being redrawn over the player after it
                // opens. postInvalidate is the invalidate call meant for use from outside the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long refreshUntil = SystemClock.elapsedRealtime() + 2000;
                        while (SystemClock.elapsedRealtime() < refreshUntil) {
                            SystemClock.sleep(10);
                            if (mDrawerLayout != null) mDrawerLayout.postInvalidate();
                        }
                    }
                }).start();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerToggle.onDrawerClosed(drawerView);
                // The clip frame's clipping depends on drawer visibility through isClipAllowed, so
                // it is redrawn once the drawer is gone.
                mPlayerClipFrame.invalidate();

                // On the search tab nothing resumes. On the flow tab, a paused player in lineup
                // mode resumes with the default call and any other state resumes with false.
                if (mTabCurrent != mTabSearch) {
                    if (mPlayer.isPaused() && mPlayer.isInLineupMode() && mTabCurrent == mTabFlow) {
                        mPlayer.resume();
                    } else if (mTabCurrent == mTabFlow) {
                        mPlayer.resume(false);
                    }
                }
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        mMenuFragment = new MenuFragment();
        t.replace(R.id.menu_frame, mMenuFragment);
        t.commit();

        // Passing Boolean.FALSE picks the Boolean overload of the progress setter.
        setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

        mUsingCustomServerView = (TextView)findViewById(R.id.custom_server_bar);

        mFindProgramsView = (FindProgramsView)findViewById(R.id.content_search);
        mFindProgramsView.setOnContentItemClickListener(new OnProgramListContentItemClickListener());
        mFindProgramsText = (EditText)mFindProgramsView.findViewById(R.id.edt_search);
        mFindProgramsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null CharSequence is forwarded as null rather than as an empty string.
                onSearchTextChanged(s != null ? s.toString() : null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        //Collapse keyboard when presses search key
        mFindProgramsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the keyboard and drops focus on any editor action. Returning false still
                // lets the default action handling run.
                Util.hideKeyboard(v);
                v.clearFocus();

                return false;
            }
        });

        mFindProgramsText.setVisibility(View.VISIBLE);

        mLiveView = (LiveView)findViewById(R.id.content_live);
        // Clicks on live events set the event on mLiveEventView and expand the live event action
        // item.
        mLiveView.setOnContentItemClickListener(new OnLiveEventListContentItemClickListener());

        mFlowContent = ((FlowLayout)findViewById(R.id.content_flow));
        View landscapePlayer = findViewById(R.id.player_landcape);
        mLineupLandscapeBackground = (LineupBackgroundLinearLayout)landscapePlayer.findViewById(R.id.controls_anchor);

        // The flow layout receives the player's mode changes, for example when the player enters
        // or leaves lineup mode.
        mPlayer.setOnModeChangeListener(mFlowContent);

        mResumePlaybackView = (ResumePlaybackView)findViewById(R.id.resume_playback);
        // The resume button is handled by onClick, which restarts the saved video at its saved
        // position.
        mResumePlaybackView.findViewById(R.id.btn_resume_playback).setOnClickListener(this);

        mEpisodeInfoDialog = new EpisodeInfoDialog(this, false);
        // Cancelling with back or an outside touch clears the visible flag, so a later switch to
        // portrait does not show the dialog again.
        mEpisodeInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mEpisodeInfoDialogVisible = false;
            }
        });
        mEpisodeInfoDialogSlim = new EpisodeInfoDialog(this, true);
        mEpisodeInfoDialogSlim.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mEpisodeInfoDialogVisible = false;
            }
        });

        // Same pattern as the episode dialogs: each variant clears
        // mImportantVideoInfoDialogVisible when cancelled.
        mImportantVideoInfoDialog = new ImportantVideoInfoDialog(this, false);
        mImportantVideoInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mImportantVideoInfoDialogVisible = false;
            }
        });
        mImportantVideoInfoDialogSlim = new ImportantVideoInfoDialog(this, true);
        mImportantVideoInfoDialogSlim.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mImportantVideoInfoDialogVisible = false;
            }
        });

        // Clicks on latest episodes remember the video in mEpisodeInfo, so the dialog can be shown
        // again after rotation, and open the slim dialog.
        OnListContentItemClickListener<Video> latestEpisodeClickListener = new OnListContentItemClickListener<Video>() {
            @Override
            public void onListContentItemClick(AdapterView<?> parent, View view, int position, long itemId, final Video item) {
                mEpisodeInfo = item;
                showEpisodeInfoDialog(item, true);
            }
        };

        // Tips wrap a video; the wrapped video is remembered and shown the same way as a
        // latest-episode click.
        OnListContentItemClickListener<VideoArticle> tipsClickListener = new OnListContentItemClickListener<VideoArticle>() {
            @Override
            public void onListContentItemClick(AdapterView<?> parent, View view, int position, long itemId,
                    VideoArticle item) {
                mEpisodeInfo = item.getVideo();
                showEpisodeInfoDialog(item.getVideo(), true);
            }
        };

        mProgramView = (ProgramView)findViewById(R.id.content_search_item);
        mProgramView.setPlayActivity(this);

        mLiveEventView = (LiveEventView)findViewById(R.id.content_live_event);
        mLiveEventView.setParentActivity(this);

        // Flow pages are addressed by index: 0 is now playing (PAGE_FLOW_NOW_PLAYING), 1 is latest
        // episodes and 2 is tips.
        LatestEpisodesView latestEpisodesView = (LatestEpisodesView)mFlowContent.getPageView(1);
        latestEpisodesView.setOnContentItemClickListener(latestEpisodeClickListener);

        mNowPlayingView = mFlowContent.getPageView(PAGE_FLOW_NOW_PLAYING);

        TipsView tipsView = (TipsView)mFlowContent.getPageView(2);
        tipsView.setOnContentItemClickListener(tipsClickListener);

        // The player reports control attachment, video changes, play state, missing streams, play
        // errors and user actions back to this activity.
        mPlayer.setOnControlsAttachedListener(this);
        mPlayer.setOnVideoChangeListener(this);
        mPlayer.setOnPlayStateChanged(this);
        mPlayer.setOnNoStreamErrorListener(this);
        mPlayer.setOnErrorPlayingListener(this);
        mPlayer.setOnUserActionListener(this);

        // The clip frame asks isClipAllowed, which refuses single-clip mode while the left drawer
        // is visible.
        mPlayerClipFrame = (PlayerClipFrame) findViewById(R.id.player_clip_frame);
        mPlayerClipFrame.setPlayer(mPlayer);
        mPlayerClipFrame.setClipAllowedCallback(this);

        // Resumed and paused together with the activity in onResume and onPause.
        mShakeDetector = new ShakeDetector(this, mPlayer);

        mFlipperOrientation = (ViewFlipper)findViewById(R.id.play_flipper_orientation);
        mFlipperSearch = (ViewFlipper)findViewById(R.id.play_flipper_search);
        mFlipperTabs = (ViewFlipper)findViewById(R.id.play_flipper_tabs);
        mFlipperLive = (ViewFlipper)findViewById(R.id.play_flipper_live);
        
        // Display size captured at creation. onSystemUiVisibilityChange compares the live size
        // against it in both orientations to see whether hiding the navigation bar actually freed
        // space.
        Display display = getWindowManager().getDefaultDisplay();
        mDisplayHeightOriginal = display.getHeight();
        mDisplayWidthOriginal  = display.getWidth();

        // First call moves mCurrentOrientation off UNDEFINED and applies the layout for the
        // starting orientation.
        updateNavigation(getResources().getConfiguration());

        getSupportActionBar().setDisplayShowTitleEnabled(true);

        UserManager.addUserEventListener(this);
        AdStore.start();
        // The listener is added before start, so a login event raised during start still reaches
        // onUserLoggedIn.
        UserManager.start();

        // Hides the action bar progress spinner that the content views may have shown.
        mContentViewProgressHandler.sendEmptyMessage(0);

        // Sync period in milliseconds, read from resources; every re-queued sync message waits
        // this long.
        mSyncInterval = getResources().getInteger(R.integer.sync_request_interval);
        mSyncHandler = new Handler() {
			// Position and duration sent with the last sync. They start at -1 so the first real
			// values always differ.
			private long mPrevSyncPosition = -1;
			private long mPrevSyncDuration = -1;
			
            @Override
            public void handleMessage(final Message msg) {
            	
                // Without a sequence, duration falls back to the last sent value, so the duration
                // check below fails and no request goes out.
                final VideoSequence sequence = mPlayer.getVideoSequence();
                Video video = sequence != null ? sequence.getVideo() : null;
                long position = mPlayer.getCurrentPosition();
				long duration = sequence != null ? sequence.getPlaybackDuration()
						: mPrevSyncDuration;

                // A request goes out only when there is a video and both position and duration
                // changed since the last one. Otherwise the message is queued again after
                // mSyncInterval. After a request, the next message comes only from its callbacks,
                // and only while mSyncResumed is true, which stops the loop after onPause.
                if (video != null && mPrevSyncPosition != position && mPrevSyncDuration != duration) {
                    final Handler handler = this;

                    // On error the loop continues while resumed and the playback token is cleared,
                    // so the next sync goes out without one.
                    Communicator.User.sync(new ResponseListener<SyncResponse>() {
                        @Override
                        public void onError(RequestFuture<?> request, Throwable cause) {
                            if (mSyncResumed) {
                                handler.sendEmptyMessageDelayed(0, mSyncInterval);
                            }
                            PLAYBACK_TOKEN = null;
                        }

                        @Override
                        public void onResponse(RequestFuture<?> request, SyncResponse response) {
                            // The token from each answer replaces the stored one and is sent back
                            // with the next sync and with saveLastVideoPosition.
                            if (response != null && response.getPlaybackToken() != null) {
                            	PLAYBACK_TOKEN = response.getPlaybackToken();
                            } else {
                            	PLAYBACK_TOKEN = null;
                            }

                            Logger.d(PlayActivity.class, "PremiumLock Error code: " + (response != null ? response.getErrorCode() : null));
                            // The premium lock code pauses playback, refreshes the media controls
                            // so they show the paused state, and opens the non-cancelable premium
                            // lock dialog with the server's message.
                            if (response != null && ErrorCodes.DOMINATION_ERROR.equals(response.getErrorCode())) {
                                mPremiumLockMessage = response.getMessage();
                                mPlayer.pause();
                                mPlayer.updateMediaControls();
                                showDialog(DIALOG_PREMIUM_LOCK);
                            } // if

                            // queue a new message after the delay to keep the sync going
                            if (mSyncResumed) {
                                handler.sendEmptyMessageDelayed(0, mSyncInterval);
                            }
                        }
                    }, sequence.getAutoStart(), video.getId(), position, duration, PLAYBACK_TOKEN);
                                
                    // Recorded when the request is sent, not when it succeeds, so a failed sync is
                    // not repeated for the same position.
                    mPrevSyncPosition = position;
                    mPrevSyncDuration = duration;
                } else {
                    // Nothing changed or there is no video, so the loop just waits one more
                    // interval.
                    this.sendEmptyMessageDelayed(0, mSyncInterval);
                }
            }
        };

		// The beam API used below needs API 14. On older devices mNfcAdapter stays null and all
		// NFC code is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		}

		if (mNfcAdapter != null) {
            // Builds the beam payload when another device asks for it, as "videoId:positionMs",
            // for example "123:45000". Without a video it sends "0:0", which processIntent on the
            // receiving side ignores because the id is not above 0.
            mNfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
                @Override
                public NdefMessage createNdefMessage(NfcEvent event) {
                    String message = String.format("%d:%d",
                            mPlayer.getVideo() != null ? mPlayer.getVideo().getId() : 0L,
                            mPlayer.getVideo() != null ? mPlayer.getCurrentPosition() : 0
                    );

                    // A single MIME record carrying the app's beam type; onResume filters
                    // foreground dispatch on the same type.
                    return new NdefMessage(
                            new NdefRecord[] {
                                    createMimeRecord("application/se.evtetra.android.beam.video", message.getBytes())
                            });
                }
            }, this);
        }

        // Also process the current intent
        handleIntent(getIntent());

        UserManager.reportDeviceString();

        // The poll dialog pauses playback, and its dismiss listener in onCreateDialog resumes it.
        if (UserManager.shouldDisplayUnsupportedDevicePoll(getApplicationContext())) {
            mPlayer.pause(true);
            showDialog(DIALOG_UNSUPPORTED_POLL);
        }

        // ViewServer is registered only in debuggable builds; onDestroy and onResume use the same
        // check.
        if (se.evrato.droidkit.util.Util.isDebuggable(getApplicationContext())) {
            ViewServer.get(this).addWindow(this);
        }

        updateChannelBranding();

        TrackingHelper.configureAppMeasurement(this);

        // The player asks this before playing, so playback is refused while the left drawer is
        // even partly visible.
        mPlayer.setPlayPreventer(new PlayerBase.PlayPreventer() {
            @Override
            public boolean isAllowedToPlay() {
                return !mDrawerLayout.isDrawerVisible(Gravity.LEFT);
            }
        });

		// Observes the system rotation settings and applies them once at once; onDestroy
		// unregisters it.
		mSettingsObserver = new SettingsObserver(new Handler());
		mSettingsObserver.observe();
    }

	/**
	 * Handles VIEW intents from onCreate and onNewIntent. The URI host can pick a channel, and the
	 * path selects a video or, in the debug form, a raw stream.
	 */
	protected void handleIntent(Intent intent) {
        // mPlayer must be set, because the video path schedules player calls.
        if (mPlayer != null && intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
			if (uri != null) {
				List<String> segments = uri.getPathSegments();
				if (segments != null && !segments.isEmpty()) {
                    // An unknown host gives null and leaves the current channel unchanged.
                    ChannelManager.Channel channel = ChannelManager.Channel.getChannelForUrlSchemaHost(uri.getHost());
                    if (channel != null) {
                        ChannelManager.setCurrentChannel(this, channel);
                    }

					try {
                        // Only the exact form "video/<id>" starts a video, for example path
                        // /video/123 giving segments [video, 123]. A non-numeric id throws
                        // NumberFormatException, which the catch below logs.
                        if (segments.size() == 2 && "video".equalsIgnoreCase(segments.get(0))) {
                            mStartedFromKanal5Protocol = true;
                            final long videoId = Long.parseLong(segments.get(1));
                            // Kept so onUserLoggedIn can start the same video again once a session
                            // exists.
                            mStartVideoAfterLogin = videoId;
                            // Waits 1000 ms before pausing, setting the video and switching the
                            // player mode, then collapses the resume-playback view.
                            new Handler() {
                                @Override
                                public void handleMessage(final Message msg) {
                                    mPlayer.pause(false);
                                    mPlayer.setVideo(videoId, 0, true, false);
                                    mPlayer.onModeChanged(0);
									if (mResumePlaybackView != null) {
										mResumePlaybackView.expand(false);
                                    } // if()
                                } // handleMessage(Message)
                            }.sendEmptyMessageDelayed(0, 1000);
                        } else if (segments.size() >= 1 && "debugVideo".equalsIgnoreCase(segments.get(0))) {
                            String streamUrl;
                            boolean drmEncoded;

                            if (segments.size() >= 2 && "drm".equalsIgnoreCase(segments.get(1))) {
                                // Drops the "//<host>/debugVideo/" prefix from the scheme-specific
                                // part, with "drm/" in the DRM form. A shorter part throws and is
                                // logged by the catch below.
                                streamUrl = uri.getSchemeSpecificPart().substring(uri.getAuthority().length() + 18);
                                drmEncoded = true;
                            } else {
                                streamUrl = uri.getSchemeSpecificPart().substring(uri.getAuthority().length() + 14);
                                drmEncoded = false;
                            }

                            Uri streamUri = Uri.parse(streamUrl);
                            if (streamUri != null) {
                                // Registers the stream with the debug helper together with whether
                                // it is DRM encoded.
                                VideoDebug.INSTANCE.setStream(streamUrl, drmEncoded);
                            }
                        }
					} catch (Exception e) {
						Logger.w(this, "Unable to parse uri: " + uri);
					}
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
		// An early-finished instance has a null mPlayer, already left EventBus in onCreate, and
		// never registered the rest, so the teardown below is skipped.
		super.onDestroy();

        if (mPlayer == null) {
            return;
		}

		// Releases, in the order they were acquired, the DRM, tracker, listener, observer, ad and
		// user services started in onCreate.
		Widevine.INSTANCE.terminate();

		Tracker.DEFAULT.stopSession();

        UserManager.removeUserEventListener(this);
        ChannelManager.removeChannelChangeListener(this);
        getContentResolver().unregisterContentObserver(mSettingsObserver);

        AdStore.stop();
        UserManager.stop();

        EventBus.getDefault().unregister(this);

        if (se.evrato.droidkit.util.Util.isDebuggable(getApplicationContext())) {
			ViewServer.get(this).removeWindow(this);
        }
    }

    @Override
    protected synchronized void onPostResume() {
        super.onPostResume();
        if (mPlayer != null) {
            ((ActionBarSingleRowTabs)getSupportActionBar()).setShowHideAnimationEnabled(false);
            // The flow is prepared only on the first post-resume of this instance, and not at all
            // when a beam already set a video.
            if (mFirstPostResume) {
                mFirstPostResume = false;
                if (!mStartedFromBeam) {
                    prepareFlow();
                }
            }
        }
    }

    /**
     * With showLineupAtStartup true the player starts in lineup mode; the other branch would load,
     * lazily, the video of the first option of the next flow.
     */
    private void prepareFlow() {
        boolean showLineupAtStartup = true;
        if (showLineupAtStartup) {
            mPlayer.startLineUpMode();
        } else {
            mPlayer.setVideo(new Callable<Video>() {
                @Override
                public Video call() throws Exception {
                    return Communicator.Flow.next(null).get().getOptions().get(0).getVideo();
                }
            }, 0, true, false, true);
        }
    }

	/**
	 * Reacts to system bar changes while the UI is hidden in landscape. It re-hides the bars after
	 * the media controller goes away and turns hiding off when it gains no space.
	 */
	private boolean onSystemUiVisibilityChange(int visibility) {
		switch (visibility) {

		// Bars shown: the media controller appears, and two delayed checks wait for it to close
		// before updateNavigation hides the bars again.
		case View.SYSTEM_UI_FLAG_VISIBLE:
			mPlayer.showMediaController();
			// Update the navigation once the media controller has disappeared.
			mUiVisibilityHandler.sendEmptyMessageDelayed(0,
					getResources().getInteger(
							R.integer.fullscreen_ui_hide_delay_millis));
			// Keeps re-posting itself every 50 ms while the controller is still shown and calls
			// updateNavigation once it is gone.
			new MainThreadHandlerRunnable(getResources().getInteger(
					R.integer.fullscreen_ui_hide_delay_millis)) {
				@Override
				public void run() {
					if (!mPlayer.isMediaControllerShown()) {
						Logger.d("TEST2", "no controls");
						updateNavigation(getResources().getConfiguration());

					} else {
						// Recursive call
						runDelayed(50);
					}
				}
			};

			// In landscape with hidden UI, bars appearing is treated as a tap, unless they
			// appeared less than 180 ms after the previous time. For example, displays at 1000 and
			// 1100 ms give one tap; the time is updated on every display.
			if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE
					&& mHideSystemUi) {
				long time = System.currentTimeMillis();
				if (time - mLastSystemUiDisplay > 180) {
					Logger.i("TAP", "PlayActivity : onSystemUiVisibilityChange");
					onTap();
				}
				mLastSystemUiDisplay = time;
			}
			break;

		// If the display size, checked in either orientation, equals the original size, hiding the
		// navigation bar freed nothing. Hiding for landscape is then turned off for good, and the
		// bars are made visible with the listener removed.
		case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			if ((width == mDisplayWidthOriginal && height == mDisplayHeightOriginal)
					|| (height == mDisplayWidthOriginal && width == mDisplayHeightOriginal)) {
				mHideSystemUiInLandscape = false;
				mPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				mPlayer.setOnSystemUiVisibilityChangeListener(null);
			}
			break;

		default:
			break;
		}

		return false;

	}

	/**
	 * Drops any pending controller check, then hides or shows the system bars through the player
	 * view.
	 */
	protected void setSystemUiHidden(final boolean hide) {
		mUiVisibilityHandler.removeMessages(0);
		mHideSystemUi = hide;
		if (hide) {

			// Hiding needs mHideSystemUiInLandscape, which onSystemUiVisibilityChange can clear,
			// and API 11 for setSystemUiVisibility.
			if (mPlayer != null && mHideSystemUiInLandscape
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mPlayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						PlayActivity.this.onSystemUiVisibilityChange(visibility);
					}

				});

				// API 19 and up use immersive mode with both bars hidden. API 14 to 18 hide only
				// the navigation bar, and API 11 to 13 fall back to low-profile mode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					mPlayer.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE);

				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

				} else {
					mPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

				}
			}
		} else {
			// Showing restores visible bars and removes the listener, so later visibility changes
			// no longer count as taps.
			if (mPlayer != null
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				mPlayer.setOnSystemUiVisibilityChangeListener(null);
			}
		}
	}

    //=< Tab Handling >======================================
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // One header view serves as the action view of both collapsible items, the program item
        // and the live event item, and its title is reset on each expand.
        final View itemView = getLayoutInflater().inflate(R.layout.headline_item, null);
        final TextView itemTitle = (TextView)itemView.findViewById(android.R.id.title);

        // Program item: expanding shows the program view, and collapsing returns to the search
        // list. Callers set the program on mProgramView before expanding, because the title is
        // read from it.
        mSearchItemMenuItem = menu.add(getString(R.string.action_bar_search))
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                itemTitle.setText(mProgramView.getProgram().getName());

                ViewAnimatorUtil.setDisplayedChildById(mFlipperSearch, R.id.content_search_item);

                // The drawer is locked closed while a program is open and unlocked again on
                // collapse.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mDrawerLayout.setEnabled(false);

                trackPageView();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Pending program requests are cancelled so their answers do not land in a view
                // that is being hidden.
                mProgramView.cancelRequests();

                ViewAnimatorUtil.setDisplayedChildById(mFlipperSearch, R.id.content_search);
                getSupportActionBar().setNavigationMode(getDefaultNavigationMode());

                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mDrawerLayout.setEnabled(true);

                // Calls ensureVisible at once and then every 40 ms until 400 ms have passed, about
                // ten calls, so the tab strip stays visible while the action bar settles after the
                // collapse.
                final long startTime = SystemClock.elapsedRealtime();

                new Handler() {
							@Override
							public void handleMessage(Message msg) {
                        ((ActionBarSingleRowTabs)getSupportActionBar()).ensureVisible();
                        if (SystemClock.elapsedRealtime() - startTime <= 400) {
										sendEmptyMessageDelayed(0, 40);
									}
								}//handleMessage(Message)
            }.sendEmptyMessage(0);

                return true;
            }
        }).setActionView(itemView).setVisible(false);

        mSearchItemMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Live event item: expanding swaps the search item for the comment item, switches the
        // action bar to standard navigation and shows the event view.
        mLiveEventMenuItem = menu.add("").setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setSearchItemVisible(false);
                setCommentItemVisible(true);

                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mDrawerLayout.setEnabled(false);

                itemTitle.setText(mLiveEventView.getEvent().getTitle());
                ViewAnimatorUtil.setDisplayedChildById(mFlipperLive, R.id.content_live_event);

                trackPageView();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
				// While a comment is being written, collapsing acts as the close button and
				// returns false, so the item stays expanded.
				if (mLiveEventView.isInCommentMode()) {
                    onOptionsItemSelected(mCloseMenuItem);
					return false;

                } else {
                    // Normal collapse: search comes back, comment and close are hidden, the live
                    // list is shown and the drawer is unlocked.
                    setSearchItemVisible(true);
                    setCommentItemVisible(false);

                    mCloseMenuItem.setVisible(false);
                    ViewAnimatorUtil.setDisplayedChildById(mFlipperLive, R.id.content_live);

                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mDrawerLayout.setEnabled(true);

					collapseSearch();
                    return true;
                }
            }
        }).setActionView(itemView).setVisible(false);
        mLiveEventMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Refresh is always shown; close and comment stay hidden until the live event item needs
        // them.
        mRefreshMenuItem = menu.add(getString(R.string.action_bar_refresh));
        mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mRefreshMenuItem.setIcon(R.drawable.ic_ab_refresh);
        mRefreshMenuItem.setVisible(true);

        mCloseMenuItem = menu.add(getString(R.string.action_bar_close)).setIcon(R.drawable.ic_ab_close);
        mCloseMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mCloseMenuItem.setVisible(false);

        mCommentMenuItem = menu.add(getString(R.string.action_bar_comment)).setIcon(R.drawable.ic_ab_comment);
        mCommentMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mCommentMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items go to the drawer toggle first, which consumes the home button. Anything not
        // matched below goes to the superclass.
        boolean handled = true;
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            if(item == mSettingsMenuItem) {
                mPlayer.pause();
                showDialog(DIALOG_SETTINGS);
            } else if(item == mAboutMenuItem) {
                mPlayer.pause();
                showDialog(DIALOG_ABOUT);
            } else if(item == mFeedbackMenuItem) {
                mPlayer.pause();
                Util.sendFeedback(this);
            } else if(item == mDebugMenuItem) {
                mPlayer.pause();
                showDialog(DIALOG_DEBUG);
            } else if(item == mCommentMenuItem) {
                mLiveEventView.onOptionsItemPostCommentSelected();
                if(mLiveEventView.isInCommentMode()){
                    mCommentMenuItem.setIcon(R.drawable.ic_ab_send);
                    mCommentMenuItem.setTitle(R.string.action_bar_send);

                    mCloseMenuItem.setVisible(true);
                }
            } else if(item == mCloseMenuItem) {
                mLiveEventView.closePostCommentView();
                mCommentMenuItem.setIcon(R.drawable.ic_ab_comment);
                mCommentMenuItem.setTitle(R.string.action_bar_comment);

                mCloseMenuItem.setVisible(false);
            } else if(item == mRefreshMenuItem) {
                onRefreshTriggered();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    public MenuItem getCloseMenuItem() {
        return mCloseMenuItem;
    }

    /**
     * False before the menu has been created, while mSearchItemMenuItem is still null.
     */
    private boolean isSearchItemExpanded() {
        return mSearchItemMenuItem != null && mSearchItemMenuItem.isActionViewExpanded();
	}

    /**
     * Stores the re-expand flag before collapsing; the menu item itself may not exist yet.
     */
    private void collapseSearchItem(boolean reExpandSearch) {
        mReExpandSearchWhenItemCollapsed = reExpandSearch;
        if (mSearchItemMenuItem != null) {
            mSearchItemMenuItem.collapseActionView();
        }
    }

    private void expandSearchItem() {
        if (mSearchItemMenuItem != null) {
            mSearchItemMenuItem.expandActionView();
        }
    }

    /**
     * The comment item is shown only when asked for and a user session exists. Hiding it always
     * resets it to the comment icon and title.
     */
    public void setCommentItemVisible(boolean visible) {
        visible = visible && UserManager.hasSession();
        mCommentMenuItem.setVisible(visible);


        if(!visible) {
            mCommentMenuItem.setIcon(R.drawable.ic_ab_comment);
            mCommentMenuItem.setTitle(R.string.action_bar_comment);
        }
    }

    public void expandLiveEventItem() {
        if(mLiveEventMenuItem != null)
            mLiveEventMenuItem.expandActionView();
    }

    public void collapseLiveEventItem() {
        if(mLiveEventMenuItem != null)
            mLiveEventMenuItem.collapseActionView();
    }

    @Override
	public void onTabSelected(ActionBar.Tab tab) {
        Logger.d("VIDEO", "Tab selected: " + tabName(tab) + "; prev: " + tabName(mTabCurrent));
        // The previous tab is captured before the fields change, so the change-only block below
        // also skips reselection.
        final ActionBar.Tab prevTab = mTabCurrent;
        // Reselecting the current tab leaves mPrevTab unchanged.
        if (tab != mTabCurrent) {
            mPrevTab = mTabCurrent;
            mTabCurrent = tab;
        } // if

        if (tab != mLastVideoTab && tab == mTabFlow) {
            mLastVideoTab = tab;
            onVideoTabChanged(tab);
        }

        // Flow and feed both show the tab container, with flow or live inside it; search replaces
        // the container with the search list.
        if (tab == mTabFlow) {
            ViewAnimatorUtil.setDisplayedChildById(mFlipperSearch, R.id.play_flipper_tabs);
            ViewAnimatorUtil.setDisplayedChildById(mFlipperTabs, R.id.content_flow);
        } else if (tab == mTabFeed) {
            ViewAnimatorUtil.setDisplayedChildById(mFlipperTabs, R.id.play_flipper_live);
            ViewAnimatorUtil.setDisplayedChildById(mFlipperSearch, R.id.play_flipper_tabs);
        } else if (tab == mTabSearch) {
            ViewAnimatorUtil.setDisplayedChildById(mFlipperSearch, R.id.content_search);
        }

        // Only on a real tab change: hide the keyboard, record a page view, update the network
        // banner (never shown on flow) and close the drawer.
        if (tab != prevTab) {
            if (mFindProgramsText != null) {
                Util.hideKeyboard(mFindProgramsText);
            }

            trackPageView();
            if (tab == mTabFlow) {
                showNetworkErrorView(false);
            } else {
                showNetworkErrorView(!Util.isConnectionAvailable(this));
            }
            closeNavDrawer();
        }
    }

    /**
     * Feed saves the main player state and then resets the player. Any other tab resets and
     * restores that saved state.
     */
    private void onVideoTabChanged(ActionBar.Tab tab) {
        if (tab != null) {
            if (tab == mTabFeed) {
                mPlayer.savePlayerState(PLAYER_STATE_ID_MAIN);
                mPlayer.resetVideo();
            } else {
                mPlayer.resetVideo();
                mPlayer.restorePlayerState(PLAYER_STATE_ID_MAIN);
            } //if
            Logger.d("VIDEO", "onVideoTabChanged: prev: " + mPrevTab + "; current: " + tab);
        } // if
    }

    @Override
	protected List<ActionBar.Tab> prepareTabs() {
        final List<ActionBar.Tab> tabs = new ArrayList<>();

        tabs.add(mTabFlow = getSupportActionBar().newTab());
        tabs.add(mTabSearch = getSupportActionBar().newTab());
        mTabSearch.setText(R.string.tab_find);
        tabs.add(mTabFeed = getSupportActionBar().newTab());

        mTabFlow.setText(R.string.tab_flow);
        mTabFeed.setText(R.string.tab_feed);

        mTabCurrent = tabs.get(0);
        mLastVideoTab = mTabCurrent;
        return tabs;
    } // prepareTabs()

    protected void updateNavigation(final Configuration config, final boolean forceUpdateDelayed)
    	{
    	} // updateNavigation(Configuration, boolean)

	/**
	 * Returns the orientation last applied by updateNavigation, or UNDEFINED before its first
	 * call.
	 */
	public int getOrientation() {
		return mCurrentOrientation;
		} // getOrientation()


    @Override
    protected void updateNavigation(final Configuration config) {
        super.updateNavigation(config);

        // Parallel tracking of orientation state changes.
        int prevOrientation = mCurrentOrientation;
        // mCurrentOrientation starts UNDEFINED, so the first call always reports a change, with
        // UNDEFINED as the old value.
        if (config.orientation != prevOrientation) {
        	mCurrentOrientation = config.orientation;
        	onOrientationChanged(prevOrientation, mCurrentOrientation);
        	if (mPlayer != null) mPlayer.onOrientationChanged(prevOrientation, mCurrentOrientation);
		}//if

		// A new update replaces any queued repeat from the portrait branch.
		mNavigationUpdateHandler.removeMessages(0);

		// Landscape hides the action bar, makes the window fullscreen, hides the system bars and
		// shows the landscape player.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d("TEST2", "updating navigation");

            // The assignment inside the condition records whether search was open, so portrait can
            // open it again.
            if (mSearchExpanded = isSearchExpanded()) {
                collapseSearch();
            }

            if (mSearchItemExpanded = isSearchItemExpanded()) {
                collapseSearchItem(false);
            }

            getSupportActionBar().hide();
            getWindow().setFlags(FULLSCREEN_LAYOUT_FLAGS, FULLSCREEN_LAYOUT_FLAGS); // Fullscreen
            setSystemUiHidden(true);
            ViewAnimatorUtil.setDisplayedChildById(mFlipperOrientation, R.id.player_landcape);

            // Episode dialogs are hidden, not dismissed, and the variant is remembered.
            // mEpisodeInfoDialogVisible stays true, so portrait shows the same variant again.
            if (mEpisodeInfoDialog != null && mEpisodeInfoDialog.isShowing()) {
                mEpisodeInfoDialogIsSlim = false;
                mEpisodeInfoDialog.hide();
            }
            if (mEpisodeInfoDialogSlim != null && mEpisodeInfoDialogSlim.isShowing()) {
                mEpisodeInfoDialogIsSlim = true;
                mEpisodeInfoDialogSlim.hide();
            }

            if (mSettingsDialog != null) {
                mSettingsDialog.cancel();
            }

            // In landscape the logo shows and the media controls are enabled only while connected.
            if (mPlayer != null) {
                mPlayer.setLogoHidden(false);
                mPlayer.setMediaControlsEnabled(Util.isConnectionAvailable(this));
            }

            // Resets the repeat counter, so the next portrait switch gets its full set of repeats.
            mPortraitNavigationUpdates = 0;

        } else {
            // Portrait undoes each landscape step and restores search, the program item and any
            // hidden episode dialog.
            getSupportActionBar().show();
            getWindow().clearFlags(FULLSCREEN_LAYOUT_FLAGS);
			setSystemUiHidden(false);
			
            ViewAnimatorUtil.setDisplayedChildById(mFlipperOrientation, R.id.play_flipper_search_container);

            if (mSearchExpanded) {
                expandSearch();
            }

            if (mSearchItemExpanded) {
                expandSearchItem();
            }

            if (mEpisodeInfoDialogVisible && mEpisodeInfo != null) {
                showEpisodeInfoDialog(mEpisodeInfo, mEpisodeInfoDialogIsSlim);
            }

            // In portrait the player hides its logo and its media controls are disabled.
            if (mPlayer != null) {
                mPlayer.setLogoHidden(true);
                mPlayer.setMediaControlsEnabled(false);
            }

            // Queues up to five repeats 100 ms apart. Each one re-enters this method and counts
            // up, so the portrait layout is re-applied for about half a second after the switch.
            if (mPortraitNavigationUpdates < 5) {
                mNavigationUpdateHandler.sendEmptyMessageDelayed(0, 100);
				mPortraitNavigationUpdates++;
			}
		}

        ((ActionBarSingleRowTabs)getSupportActionBar()).ensureVisible();
    }

    @Override
	public void onNewIntent(final Intent intent) {
        // Storing the new intent lets onResume see an NDEF action that arrived through foreground
        // dispatch.
        setIntent(intent);
        handleIntent(intent);
        }

    @Override
    protected void onSearchCollapsed() {
        ViewAnimatorUtil.setDisplayedChildById(mFlipperSearch, R.id.play_flipper_tabs);
        trackPageView();

        // Fires the search editor action on the base class's search field after collapsing.
        mSearchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    protected void onSearchExpanded() {
        ViewAnimatorUtil.setDisplayedChildById(mFlipperSearch, R.id.content_search);
        trackPageView();
    }

    @Override
    protected void onSearchTextChanged(String searchText) {
        mFindProgramsView.setTextFilter(searchText);
    }


    @Override
    public void onPlayerControlsAttached(PlayerControls controls) {
        // While controls are attached, the volume keys adjust the music stream that the video
        // plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The feed tab keeps the player paused. Elsewhere it resumes only when connected and the
        // drawer is not visible.
        if (mTabCurrent == mTabFeed) {
            mPlayer.pause(false);
        } else {
            if (Util.isConnectionAvailable(this) && !mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
                mPlayer.resume(false);
            } // if
        }

        // The screen stays on while controls are attached and may sleep again after they detach.
        mPlayer.setKeepScreenOn(true);
        Logger.d("VIDEO", "onPlayerControlsAttached, prevTab: " + tabName(mPrevTab) + "; currTab: " + tabName(mTabCurrent));
    } //onPlayerControlsAttached(PlayerControls)


    @Override
    public void onPlayerControlsDetached() {
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        // Detaching pauses playback and restores the default volume stream.
        mPlayer.pause(false);
        mPlayer.setKeepScreenOn(false);
        Logger.d("VIDEO", "onPlayerControlsDetached, prevTab: " + tabName(mPrevTab) + "; currTab: " + tabName(mTabCurrent));
    } //onPlayerControlsDetached()


    /**
     * Name used only in log lines; any tab that is not one of the three gives "Unknown".
     */
    private String tabName(ActionBar.Tab tab) {
        return tab == mTabFeed ? "Feed" : tab == mTabFlow ? "Flow" : tab == mTabSearch ? "Search" : "Unknown";
    } //tabName(Tab)


	@Override
	public void styleSingleRowTabTextView(final ActionBar.Tab tab, final TextView textView) {
    	CustomFontTextView.Style.applyStyle(textView, R.style.ActionbarTabTextStyle);

		} // styleSingleRowTabTextView(Tab, TextView)

    //=< Video Flow >===============================
    public void onEvent(ProgramEvent event) {
        // -1 means no season, so openProgramView leaves the program view's season unchanged.
        openProgramView(event.ProgramLinkid, -1);
        } // onEvent(ProgramEvent)

    public void onEvent(SeasonEvent event) {
        openProgramView(event.programId, event.seasonNum);
        } // onEvent(SeasonEvent)


    /**
     * Shows a progress dialog, fetches the program, and on success opens it in the program view.
     * Every outcome dismisses the dialog.
     */
    private void openProgramView(long programLinkId, final int seasonNum) {
        final ProgressDialog dialog = new ProgressDialog(this);
        // show can throw BadTokenException when the window is gone; it is swallowed so the request
        // still goes out.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) { 	}

        dialog.setCancelable(false);
        // setContentView is called after show, so the progress layout replaces the default dialog
        // content.
        dialog.setContentView(R.layout.dialog_progress);

        Communicator.getProgram(programLinkId, new CancelableResponseListener<Program>() {
            @Override
            public void onResponse(RequestFuture<?> request, Program response) {
                if (dialog != null) {
                    dialog.dismiss();
                } //if

                collapseSearch();
                // The season is set before the program, so setProgram finds the chosen season
                // already in place.
                if (seasonNum != -1) {
					mProgramView.setSeason(seasonNum);
				} // if

                mProgramView.setProgram(response);

                // Expanding after setProgram lets the item's title read the new program's name.
                expandSearchItem();

                // Requests portrait; the orientation listener's next proposal or onPause replaces
                // this.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public void onError(RequestFuture<?> request, Throwable cause) {
                if (dialog != null) {
                    dialog.dismiss();
                } // if
            }

            @Override
            public void onCancelled(RequestFuture<?> request, Throwable cause) {
                if (dialog != null) {
                    dialog.dismiss();
                } // if
            } // onCancelled
            
        });
    } //openProgramView(long, int) 

    @Override
    public void onVideoChanged(Video newVideo, Video prevVideo) {
    	// A new video clears any error view left from the previous one.
    	mPlayer.showErrorView(false);
        
    	Tracker.DEFAULT.trackPlayVideo(newVideo);

        updateEpisodeInfo(mNowPlayingView, newVideo);
    } // onVideoChanged(Video, Video)

    /**
     * Shows one of the two episode dialogs for a video, with a watch button that plays the video
     * on the flow tab.
     */
    public void showEpisodeInfoDialog(final Video item, boolean isSlim) {

        // Make sure to update bool that determines if the dialog is
        // visible. This is needed when rotating device.
        mEpisodeInfoDialogVisible = true;

        // isSlim chooses the dialog variant; both are reused between calls.
        final EpisodeInfoDialog dialog = isSlim ? mEpisodeInfoDialogSlim : mEpisodeInfoDialog;

        dialog.updateEpisodeInfo(item);

        // The listener is set again on each call, so it refers to the item shown this time.
        dialog.setOnWatchEpisodeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mEpisodeInfoDialogVisible = false;
                // Plays from the start, jumps the flow to the now-playing page and selects the
                // flow tab 100 ms later.
                playVideo(item, /* seekTo */0, true);
                mFlowContent.setCurrentPage(PAGE_FLOW_NOW_PLAYING);
                new Handler() {
							@Override
							public void handleMessage(Message msg) {
                        getSupportActionBar().selectTab(mTabFlow);
                    }
                }.sendEmptyMessageDelayed(0, 100);
            }
        });

        if (item != null) {
            item.getTitle();
        }

        dialog.show();
    } //showEpisodeInfoDialog(Video, boolean) 

    /**
     * Same as showEpisodeInfoDialog, but for an important teaser with its own pair of dialogs.
     */
    public void showImportantVideoInfoDialog(final ImportantTeaser item, boolean isSlim) {

        // Make sure to update bool that determines if the dialog is
        // visible. This is needed when rotating device.
        mImportantVideoInfoDialogVisible = true;

        final ImportantVideoInfoDialog dialog = isSlim ? mImportantVideoInfoDialogSlim : mImportantVideoInfoDialog;
        dialog.updateInfo(item);

        dialog.setOnWatchEpisodeClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Watching does anything only when the teaser's live-playable wait has timed out
                // and it carries a nonzero video id; otherwise the click just closes the dialog.
                if (item.getLivePlayableVideoWithTimeout().hasTimedOut()) {
                    if (item.getLivePlayableVideoWithTimeout().getVideoId() != 0) {

                        mEpisodeInfoDialogVisible = false;
                        playVideo(item.getVideo().getId(), /* seekTo */0, true);
                        mFlowContent.setCurrentPage(PAGE_FLOW_NOW_PLAYING);
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                getSupportActionBar().selectTab(mTabFlow);
                            }
                        }.sendEmptyMessageDelayed(0, 100);
                    }
                }
            }
        });

        if (item != null) {
            item.getTitle();
        }

        dialog.show();
    } //showImportantVideoInfoDialog(ImportantTeaser, boolean)


    /**
     * Fills the info fields of a page when it has them; pages without info_show_name are left
     * alone.
     */
    private void updateEpisodeInfo(View v, Video newVideo) {
        if (v.findViewById(R.id.info_show_name) != null) {

            ViewGroup containerContent = (ViewGroup)v.findViewById(R.id.container_content);

            // Swaps the progress view for the content once data is available.
            containerContent.setVisibility(View.VISIBLE);
            v.findViewById(R.id.container_progress).setVisibility(View.GONE);

            ((TextView)v.findViewById(R.id.info_show_name)).setText(newVideo.getProgram().getName());
            ((TextView)v.findViewById(R.id.info_episode_info)).setText(Util.formatSeasonEpisodeText(
            		this, newVideo.getSeasonNumber(), newVideo.getEpisodeNumber()));
            ((TextView)v.findViewById(R.id.info_episode_title)).setText(newVideo.getTitle());
            ((TextView)v.findViewById(R.id.info_episode_description)).setText(newVideo.getDescription());
            ((TextView)v.findViewById(R.id.info_episode_runtime)).setText(Util.formatDuration(newVideo.getLength()));
            ((TextView)v.findViewById(R.id.info_episode_broadcast_date)).setText(Util.formatDate(newVideo.getShownOnTvDateTimestamp()));
            // A zero broadcast timestamp hides the broadcast date row.
            v.findViewById(R.id.container_broadcast_date).setVisibility(newVideo.getShownOnTvDateTimestamp() == 0 ? View.GONE : View.VISIBLE);

            // A zero playable-until timestamp means no last date, so that row is hidden and its
            // text is left as it was.
            final boolean hasLastDate = newVideo.getPlayableUntilTimestamp() != 0;
            if (hasLastDate) {
                ((TextView)v.findViewById(R.id.info_episode_last_date)).setText(Util.formatDate(newVideo.getPlayableUntilTimestamp()));
            }
            v.findViewById(R.id.container_available_until).setVisibility(hasLastDate ? View.VISIBLE : View.GONE);

            // The subtitle row's colour depends on whether the last date row is shown, so the
            // stripes keep alternating.
            v.findViewById(R.id.container_closed_caption_available).setBackgroundColor(getResources().getColor(
                    hasLastDate ? R.color.bg_alternate : R.color.bg_base));
            ((TextView)v.findViewById(R.id.info_episode_closed_caption_available)).setText(newVideo.hasSubtitle() ? R.string.yes : R.string.no);

            // The logo is requested at the list image width, with a transparent placeholder while
            // it loads.
            int imgWidth = getResources().getDimensionPixelSize(R.dimen.list_image_width);
            ImageView img = (ImageView)v.findViewById(R.id.info_show_graphic);
            Picasso.with(this).load(Util.getImageUrlWithSize(newVideo.getProgram().getWhiteLogoUrl(), imgWidth))
                    .placeholder(android.R.color.transparent).into(img);

            // Alternate the background colors of the visible rows
            boolean dark = false;
            // Visible rows from child 2 up to, but not including, the last child alternate
            // colours, starting with bg_alternate. For example, with children 2, 3 and 4 visible
            // they get alternate, base and alternate, and a hidden row is skipped without breaking
            // the pattern.
            for (int i = 2; i < containerContent.getChildCount() - 1; i++) {
				View childContent = containerContent.getChildAt(i);
				if (childContent.getVisibility() == View.VISIBLE) {
                    childContent.setBackgroundColor(getResources().getColor(dark ? R.color.bg_base : R.color.bg_alternate));
                    dark = !dark;
				} // if
			} // for
		} // if
	} // updateEpisodeInfo(View, Video)

    /**
     * Called by showDialog the first time an id is shown; after that the platform reuses the
     * dialog until it is removed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_LOGIN:
                dialog = new LoginDialog(this);
                break;

            case DIALOG_SETTINGS:
                mSettingsDialog = new SettingsDialog(this);
                dialog = mSettingsDialog;
                break;

            case DIALOG_PREMIUM_LOCK:
                // The message is taken at the moment of creation.
                mPremiumLockDialog = new PremiumLockDialog(this, mPremiumLockMessage);
                mPremiumLockDialog.setCancelable(false);
                dialog = mPremiumLockDialog;
                break;

            case DIALOG_NO_STREAMS:
                dialog = getNoStreamsDialog();
                break;

            case DIALOG_ABOUT:
                dialog = new AboutDialog(this);
                break;

            case DIALOG_ERROR_PLAYING:
                if (mErrorPlayingDialog == null) {
                    mErrorPlayingDialog = new ErrorPlayingDialog(this);
                }
                dialog = mErrorPlayingDialog;
                break;

            case DIALOG_BETA_NOTICE:
                if (mBetaNoticeDialog == null) {
                    mBetaNoticeDialog = new BetaNoticeDialog(this);
                    // Dismissing the beta notice resumes playback.
                    mBetaNoticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mPlayer.resume(true);
                        }
                    });
                }
                dialog = mBetaNoticeDialog;
                break;

            case DIALOG_DEBUG:
                dialog = new DebugDialog(this);
                break;

            case DIALOG_UNSUPPORTED_POLL:
                if (mUnsupportedPollDialog == null) {
                    mUnsupportedPollDialog = new UnsupportedPollDialog(this);
                    mUnsupportedPollDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mPlayer.resume(true);
                        }
                    });
                }
                dialog = mUnsupportedPollDialog;
                break;

            case DIALOG_PREMIUM_INFO:
                dialog = new AboutPremiumDialog(this);
                break;

            case DIALOG_VIDEO_SETTINGS:
                // This activity is passed as the setting change listener, so a change reloads the
                // video through onVideoSettingChanged.
                mVideoSettingsDialog = new VideoSettingsDialog(this, this);
                dialog = mVideoSettingsDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    } //onCreateDialog(int) 

    @Override
	@Deprecated 
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Both overloads end in the three-argument one, so the no-streams setup runs each time the
        // dialog is shown.
        onPrepareDialog(id, dialog, null);
    } //onPrepareDialog(int, Dialog)

    @Override
	@Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog); // makes this activity the dialog's owner
        switch (id) {
            // The login button is offered only for a link start without a session. The flag is
            // then cleared, so only the first no-streams dialog after a link shows it.
            case DIALOG_NO_STREAMS:
            	Log.d("NOSTREAMS", "StartedFromProtocol: " + mStartedFromKanal5Protocol);
                NoStreamsDialog noStreamsDialog = (NoStreamsDialog) dialog;
                noStreamsDialog.showLoginPremiumButton(mStartedFromKanal5Protocol && !UserManager.hasSession());
                mStartedFromKanal5Protocol = false;
                break;
            default:
                break;
        } //switch(id)
    } //onPrepareDialog(int, Dialog, Bundle)

    @Override
    public void onUserLoggedIn() {
        // Cached answers are cleared, so content reloads with the new session's rights.
        Communicator.clearCache();
        // Reset google analytics custom dimensions
        GAHelper.updateCustomDimensions(this);

        // The comment item appears only if a live event is open.
        setCommentItemVisible(mLiveEventMenuItem != null && mLiveEventMenuItem.isActionViewExpanded());

        refreshContentViews(true);

        mImportantVideoTeaserFragment.setVisible(false);
        mImportantVideoTeaserFragment.update();

        // A video pending from a link starts now and the pending id is cleared. Otherwise the
        // resume view and the current video are refreshed.
        if (mStartVideoAfterLogin != 0) {
            mPlayer.pause(false);
            mPlayer.setVideo(mStartVideoAfterLogin, 0, true, false);
            mPlayer.onModeChanged(0);
            mStartVideoAfterLogin = 0;
        } else {
            mResumePlaybackView.update();
            mPlayer.updateVideo();
        }

        // On the feed tab the main state is saved and the player is reset, as when the feed tab is
        // selected.
        if (mTabCurrent == mTabFeed) {
            mPlayer.savePlayerState(PLAYER_STATE_ID_MAIN);
            mPlayer.resetVideo();
        }
    }

    @Override
    public void onUserLoginError(String reason) {
        // Nothing to do here..
    }

    @Override
    public void onUserLoggedOut() {
        // Reset google analytics custom dimensions
        GAHelper.updateCustomDimensions(this);

    	// Logout clears cached answers, hides commenting and force-reloads all content.
    	Communicator.clearCache();
        setCommentItemVisible(false);
        refreshContentViews(true);

        mImportantVideoTeaserFragment.setVisible(false);
        mImportantVideoTeaserFragment.update();

        // Restore the main player state if in feed mode
        if (mTabCurrent == mTabFeed) {
            // Without a saved main state the player falls back to a paused lineup.
            if (mPlayer.hasPlayerState(PLAYER_STATE_ID_MAIN)) {
                mPlayer.restorePlayerState(PLAYER_STATE_ID_MAIN, true);
            } else {
                mPlayer.resetVideo();
                mPlayer.startLineUpMode(true);
                mPlayer.pause();
            } // if()
        } // if()

        // A premium video can no longer be played; go back to the lineup
        if (mPlayer.getVideo() != null && mPlayer.getVideo().isPremium()) {
            mPlayer.resetVideo();
            mPlayer.startLineUpMode(true);
        } else {
            mPlayer.updateVideo();
        } // if

        // Refreshes the resume view and drops any video still pending from a link.
        mResumePlaybackView.update();
		mStartVideoAfterLogin = 0;
    } // onUserLoggedOut()

    /**
     * Refreshes every content view without clearing it first.
     */
    protected void refreshContentViews(boolean force) {
        refreshContentViews(force, /*onlyVisibleViews*/false, /*clearFirst*/false);
    } //refreshContentViews(boolean) 

    /**
     * With onlyVisibleViews, only views currently shown are touched; clearFirst empties them
     * before refreshing.
     */
    protected void refreshContentViews(boolean force, boolean onlyVisibleViews, boolean clearFirst) {
        if (!mPlayer.isShown()) {
        } // if()

        if (!onlyVisibleViews || mFlowContent.isShown()) {
            if (clearFirst) {
                mFlowContent.clear(onlyVisibleViews);
            } // if()
            mFlowContent.refresh(force);
        } // if()

        if (!onlyVisibleViews || mLiveView.isShown()) {
            if (clearFirst) {
                mLiveView.clear();
            } // if()
            mLiveView.refresh(force);
        } // if()

        // Clearing search also empties the search text, resets the filter, hides the keyboard and
        // drops focus.
        if (!onlyVisibleViews || mFindProgramsView.isShown()) {
            if (clearFirst) {
                mFindProgramsView.clear();
                mFindProgramsText.setText("");
                onSearchTextChanged("");

                Util.hideKeyboard(mFindProgramsText);
                mFindProgramsText.clearFocus();
            } // if()
            mFindProgramsView.refresh(force);
        } // if()

        // The program view is refreshed but never cleared here.
        if (!onlyVisibleViews || mProgramView.isShown()) {
        	mProgramView.refresh(force);
        } // if()
        

        // Ensure that the progress gets dismissed even if we didnt't refresh the content at all
        if (force) {
            mContentViewProgressHandler.sendEmptyMessage(0);
        } // if()

        // Shows a banner naming the debug server while one is in use and hides it otherwise.
        if (mUsingCustomServerView != null) {
            if (Communicator.isUsingDebugServer(this)) {
                mUsingCustomServerView.setVisibility(View.VISIBLE);
                mUsingCustomServerView.setText(String.format("%s%s",
                        getString(R.string.custom_server_using_server), Communicator.getDebugServer(this)));
            } else {
                mUsingCustomServerView.setVisibility(View.GONE);
            }
        }
    } //refreshContentViews(boolean, boolean, boolean)

    /**
     * True while any of the flow, live or search views is loading; the program and live event
     * views are not checked.
     */
    public boolean isContentViewsLoading() {
        return mFlowContent.isLoading() || mLiveView.isLoading() || mFindProgramsView.isLoading();
    }

    /**
     * A program click records the analytics event, closes search and shows the program, setting it
     * before the item expands so the title is right.
     */
    private final class OnProgramListContentItemClickListener implements OnListContentItemClickListener<Program> {

        @Override
        public void onListContentItemClick(AdapterView<?> parent, View view, int position, long itemId,
                final Program item) {
            GAHelper.trackProgramPage(PlayActivity.this, GAHelper.ProgramPageEvents.CLICK_OPEN_PROGRAM);
            collapseSearch();
            mProgramView.setProgram(item);
            expandSearchItem();
            } // onListContentItemClick(...)

    } //OnProgramListContentItemClickListener

    /**
     * A live event click sets the event before expanding, because the expand listener reads its
     * title.
     */
    private final class OnLiveEventListContentItemClickListener implements OnListContentItemClickListener<LiveEvent> {

        @Override
        public void onListContentItemClick(AdapterView<?> parent, View view, int position, long itemId,
                final LiveEvent item) {
            mLiveEventView.setEvent(item);
            expandLiveEventItem();
        } //onListContentItemClick(AdapterView<?>, View, int, long, LiveEvent)

    } //OnLiveEventListContentItemClickListener


    @Override
    public void onVideoStarted(Video video, long seekTimeMillis) {
		Logger.d("PlayActivity", "Video started");
		// Posts an immediate sync message, so the new position is reported at once.
		mSyncHandler.sendEmptyMessage(0);
    } 

    @Override
    public void onVideoPaused(Video video, VideoSequence videoSequence, long seekTimeMillis) {
		Logger.d("PlayActivity", "Video paused: " + video.getId() + ":" + seekTimeMillis);
		// Saves the position right away when playback pauses.
		saveLastVideoPosition(video, videoSequence, seekTimeMillis);
    } 

    @Override
    public void onVideoStopped(Video video, long seekTimeMillis) {
		Logger.d("PlayActivity", "Video stopped");
		mSyncHandler.sendEmptyMessage(0);

    }

    @Override
    public void onVideoResumed(Video video, long seekTimeMillis) {
		Logger.d("PlayActivity", "Video resumed");
	}

    //-----------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // The player's onStart runs only for an instance that completed onCreate.
        super.onStart();
        if (mPlayer != null) {
        	mPlayer.onStart();
        } // if()
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        // The player is stopped before super.onStop.
        if (mPlayer != null) {
            mPlayer.onStop();
        } // if()
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Read by onResume to decide whether the pause was long enough to force a refresh.
        mLastPauseTimeMillis = SystemClock.elapsedRealtime();

        // Undoes the registerReceiver call in onResume.
        unregisterReceiver(mConnReceiver);

        LiveStreamManager.INSTANCE.stopTracking(this);

        if (mPlayer != null) {
        	mPlayer.onPause();
        	mPlayer.pause();
        	Logger.d("PlayActivity", "Video paused: " + (mPlayer != null && mPlayer.getVideo() != null ? mPlayer.getVideo().getId() : " NONE ") + ":" + mPlayer.getCurrentPosition());
        	// The position saved is the main stream position, not getCurrentPosition as logged
        	// above.
        	saveLastVideoPosition(mPlayer.getVideo(), mPlayer.getVideoSequence(), mPlayer.getMainStreamPosition());
        } // if()

        mShakeDetector.onPause();

        // The queued sync is removed and the flag cleared, so requests still in flight do not
        // re-queue the loop.
        mSyncHandler.removeMessages(0);
        mSyncResumed = false;

        if (mNfcAdapter != null) {
        	mNfcAdapter.disableForegroundDispatch(this);
        } // if()

        // Orientation tracking stops and any requested orientation is released while the activity
        // is in the background.
        mOrientationListener.disable();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

	@Override
	protected void onResume() {
		super.onResume();
        if (mPlayer != null) {
            mPlayer.onResume();

        	// The current state is applied before registering, so the banners are right even
        	// before a broadcast comes in.
        	onConnectivityChanged(isConnectionAvailable());
			registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			mShakeDetector.onResume();
			// The flag is set before the first message, so the sync callbacks keep the loop going.
			mSyncResumed = true;
			mSyncHandler.sendEmptyMessage(0);

			// On the first resume mLastPauseTimeMillis is 0, so almost any uptime exceeds 900000
			// ms and forces a refresh. After a 20-minute pause, 1200000 > 900000 also forces one;
			// after 5 minutes the refresh is not forced.
			refreshContentViews(SystemClock.elapsedRealtime() - mLastPauseTimeMillis > MIN_TIME_BEFORE_FORCE_REFRESH_ALL_ON_RESUME);

            mStartedFromBeam = false;

            // An NDEF intent is handled once: processIntent plays it, and an empty intent replaces
            // it.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
                mStartedFromBeam = true;
                processIntent(getIntent());
                // A beam is played once; later resumes go on from where the player is.
                setIntent(new Intent());
            }

			// Foreground dispatch sends matching NDEF messages to this activity while it is
			// resumed. FLAG_ACTIVITY_SINGLE_TOP makes them arrive through onNewIntent on this
			// instance.
			if (mNfcAdapter != null) {
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, getClass())
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

				// Setup an intent filter for all MIME based dispatches
				IntentFilter ndef = new IntentFilter(
						NfcAdapter.ACTION_NDEF_DISCOVERED);
				try {
					// Only the app's own beam MIME type is matched, the same type that
					// createNdefMessage sends.
					ndef.addDataType("application/se.evtetra.android.beam.video");
				} catch (IntentFilter.MalformedMimeTypeException e) {
					throw new RuntimeException("fail", e);
				} // try/catch
				IntentFilter[] intentFiltersArray = new IntentFilter[] { ndef, };
				String[][] techList = new String[][] { new String[] { NfcF.class
						.getName() } };

				mNfcAdapter.enableForegroundDispatch(this, pendingIntent,
						intentFiltersArray, techList);

			} // if()

            if (mPlayer != null) {
                int orientation = getResources().getConfiguration().orientation;
                // Controls are enabled only when not in portrait and when connected, the same rule
                // onConnectivityChanged applies.
                mPlayer.setMediaControlsEnabled(!(orientation == Configuration.ORIENTATION_PORTRAIT || !Util.isConnectionAvailable(this)));
            }

			LiveStreamManager.INSTANCE.beginTracking(this);

			mContentViewProgressHandler.sendEmptyMessage(0);

            if (se.evrato.droidkit.util.Util.isDebuggable(getApplicationContext())) {
        		ViewServer.get(this).setFocusedWindow(this);
        	} // if()

            // Re-apply the rotation settings when orientation can be detected
            if (mOrientationListener.canDetectOrientation()) {
                updateRotationSettings();
            } // if()

		} // if
    } // onResume()

    /**
     * Reports a position once, without a listener, only when there is a video, a sequence and a
     * session. It sends the playback token from the last sync.
     */
    protected void saveLastVideoPosition(Video video, VideoSequence videoSequence, long position) {
    	if (video != null && videoSequence != null && UserManager.hasSession()) {
        	Communicator.User.sync(
        			null,
                    videoSequence.getAutoStart(),
        			video.getId(), 
        			position,
                    videoSequence.getPlaybackDuration(),
                    PLAYBACK_TOKEN);
    	} // if()
	} // saveLastVideoPosition(Video, VideoSequence, long)

    @Override
    public void onClick(View v) {
    	final int id = v.getId();
        
        switch (id) {
            // Restarts the saved video at its saved position, with the position cast to int, and
            // collapses the resume view.
            case R.id.btn_resume_playback:
                ResumePlaybackView resumeView = mResumePlaybackView;
                if (resumeView.getVideoInfo() != null) {
                    mPlayer.setVideo(resumeView.getVideoInfo().getVideo(),
                            (int)resumeView.getVideoInfo().getPosition(), true, false, false);
                    mResumePlaybackView.expand(false);
                    GAHelper.trackPlaybackResume(this, resumeView.getVideoInfo().getVideo().getId());
                }
                break;
            default:
                break;
        } //switch(id)
    } //onClick(View)

    /**
     * Sets, on the current instance, whether the next no-streams dismissal resets the player.
     */
    public static void setResetOnDialogDismiss(boolean doReset) {
        if (sInstance != null) {
            sInstance.mResetVideoOnDialogDismiss = doReset;
        }
    }

    /**
     * Resets the player, hides its error view and returns it to lineup mode.
     */
    public static void resetVideo() {
        if (sInstance != null) {
            sInstance.mPlayer.resetVideo();
            sInstance.mPlayer.showErrorView(false);
            sInstance.mPlayer.startLineUpMode();
        }
    }

    /**
     * Built once. Its dismiss listener resets the video unless the reset flag is false; in that
     * case it only sets the flag back to true. For example, setResetOnDialogDismiss(false) before
     * showing keeps the video for that one dismissal.
     */
    private NoStreamsDialog getNoStreamsDialog() {
        if (mNoStreamsDialog == null) {
            mNoStreamsDialog = new NoStreamsDialog(this);
            mNoStreamsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mResetVideoOnDialogDismiss) {
                        resetVideo();
                    } else {
                        mResetVideoOnDialogDismiss = true;
                    }
                }
            });
        }
        return mNoStreamsDialog;
    }

    @Override
    public void onNoStreamError(List<String> reasonsForNoStreams) {

        // A null list only skips the logging; it is still passed on to the dialog.
        if (reasonsForNoStreams != null) {
            for (String reason : reasonsForNoStreams) {
                Logger.d(PlayActivity.class, "reasonsForNoStreams: " + reason);
            }
        }

    	NoStreamsDialog dialog = getNoStreamsDialog();
    	dialog.setReasons(reasonsForNoStreams);

        // The link flag survives only for premium videos, so onPrepareDialog offers login only in
        // that case. mPlayer.getVideo() must not be null here.
        mStartedFromKanal5Protocol = mPlayer.getVideo().isPremium() && mStartedFromKanal5Protocol;
        // showDialog can throw, for example while the activity is going away; the exception is
        // printed and no dialog is shown.
        try {
            showDialog(PlayActivity.DIALOG_NO_STREAMS);
        } catch (Exception e) {
            e.printStackTrace();
        } // try/catch()
    } //onNoStreamError()

    
    /**
     * Rotation lock toggled from the player. While set, updateRotationSettings disables the
     * orientation listener.
     */
    private boolean mVideoRotationLocked;
    
    @Override
    public boolean onVideoRotationLockToggled() {
    	// Flips the lock, applies it at once and reports the new state to the player.
    	mVideoRotationLocked = !mVideoRotationLocked;
    	updateRotationSettings();
        return mVideoRotationLocked;
    } //onVideoRotationLockToggled()

    @Override
    public boolean isVideoRotationLockEnabled() {
        return mVideoRotationLocked;
    } //isVideoRotationLockEnabled()

	/**
	 * Closes any open program view and search, shows the flow content and sets the video at
	 * position 0 with autoplay.
	 */
	public void playVideo(Video video, int seekTimeMillis, boolean autoplay) {

        if(isSearchItemExpanded()) {
            collapseSearchItem(false);
            collapseSearch();
            ViewAnimatorUtil.setDisplayedChildById(mFlipperTabs, R.id.content_flow);

        }
        mPlayer.setVideo(video, /* seekTo */0, true, false, false);
    } //playVideo(Video, int, boolean)

    /**
     * Shows a progress dialog, fetches the video for the event's id and plays it; an error only
     * dismisses the dialog.
     */
    public void onEvent(VideoEvent event) {
        final ProgressDialog dialog = new ProgressDialog(this);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) { }

        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_progress);

        Communicator.getVideo(this, event.programLinkId, new ResponseListener<Video>() {
            @Override
            public void onResponse(RequestFuture<?> request, Video response) {
                if (dialog != null) {
                    dialog.dismiss();
                } //if
                playVideo(response,  /* seekTo */0, true);
            }

            @Override
            public void onError(RequestFuture<?> request, Throwable cause) {
                if (dialog != null) {
                    dialog.dismiss();
                } // if
            }
        });
    }//onEvent(VideoEvent)

	/**
	 * Closes an open program view, selects the flow tab and sets the video by id at position 0.
	 */
	public void playVideo(long videoId, int seekTimeMillis, boolean autoplay) {
        if(isSearchItemExpanded()) {
            collapseSearchItem(false);
            collapseSearch();

        }

        getSupportActionBar().selectTab(mTabFlow);
        mPlayer.setVideo(videoId, /* seekTo */0, true, false);
        
    } //playVideo(long, int, boolean)


    private void trackPageView() {
        trackPageView(DEFAULT_TRACK_PAGE_DELAY_MILLIS);
    } //trackPageView()


    /**
     * Debounces page tracking: each call drops the pending message and posts a new one. Calls at
     * 0, 100 and 250 ms with the 200 ms default give a single track at 450 ms.
     */
    private void trackPageView(long delayMillis) {
        mPageTrackHandler.removeMessages(0);

        if (delayMillis > 0) {
            mPageTrackHandler.sendEmptyMessageDelayed(0, delayMillis);
        } else {
            mPageTrackHandler.sendEmptyMessage(0);
        } //if
    } //trackPageView(long) 

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape the menu key is consumed so no menu opens over the fullscreen player.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Landscape taps: a tap 30 to 180 ms after the last single tap is a double tap; otherwise it
     * becomes the new single tap and clicks the current popup. With taps at 0, 100 and 150 ms, the
     * second and third both count as double because mLastTap stays at 0, and onDoubleTap ignores
     * the third one.
     */
    public void onTap() {
        Log.d("Volume", "onTap()");
        long time = System.currentTimeMillis();
        if (time - mLastTap > DOUBLE_TAP_MIN_DELAY_MILLIS) {
            if (DOUBLE_TAP_ENABLED
                    && time - mLastTap <= DOUBLE_TAP_MAX_DELAY_MILLIS) {
                onDoubleTap();
            } else {
                mLastTap = time;
                mPlayer.clickCurrentPopup();
            }
        }

    }

    /**
     * Handles at most one double tap per 180 ms and forwards it as an ad click when the player has
     * a clickable ad.
     */
    public void onDoubleTap() {
        long time = System.currentTimeMillis();
        if (time - mLastDoubleTap > DOUBLE_TAP_MAX_DELAY_MILLIS) {
            mLastDoubleTap = time;

            if (mPlayer != null && mPlayer.isAdClickable()) {
                mPlayer.onAdClick();
            }
        }
    } // onDoubleTap()

    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// In landscape every ACTION_DOWN counts as a tap before normal dispatch; the event is
		// still passed on.
		if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE
				&& ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Logger.i("TAP", "PlayActivity : dispatchTouchEvent");

			onTap();
		} // if()

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Polls every 50 ms until the media controller is hidden, then runs updateNavigation to hide
	 * the bars again. setSystemUiHidden removes its pending message.
	 */
	private Handler mUiVisibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            if (!mPlayer.isMediaControllerShown()) {
                Logger.d("TEST2", "no controls");
                updateNavigation(getResources().getConfiguration());
                removeMessages(0);
            } else {
                sendEmptyMessageDelayed(0, 50);
            }
        }
    };
    /**
     * Starts true and is cleared when hiding the navigation bar gains no space; no code here sets
     * it back.
     */
    private boolean mHideSystemUiInLandscape = true;
	private Handler mPageTrackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			VisiblePageTracker.trackPage();
		}// handleMessage(...)
	};
    /**
     * UNDEFINED until the first updateNavigation, which is why that first call always reports a
     * change.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
	private long mLastPauseTimeMillis = 0;
    private int mSyncInterval;
    /**
     * Static, so every instance shares the token from the latest sync answer; it is null after a
     * failed sync or an answer without a token.
     */
    private static String PLAYBACK_TOKEN = null;
    private NfcAdapter mNfcAdapter = null;
	/**
	 * Values read from system settings by updateRotationSettings under mLock.
	 */
	private int mUserRotation;
	private boolean mUserRotationLocked;
	private PlayerClipFrame mPlayerClipFrame;
	private MenuItem mFeedbackMenuItem;
	private ActionBarDrawerToggle mDrawerToggle;
	private View mConnectionErrorView;
	private LineupBackgroundLinearLayout mLineupLandscapeBackground;
	/**
	 * Display height and width captured in onCreate for the size check in
	 * onSystemUiVisibilityChange.
	 */
	private int mDisplayHeightOriginal;
	private int mDisplayWidthOriginal;
	static final int PAGE_FLOW_NOW_PLAYING = 0;
	/**
	 * Number of delayed portrait repeats already queued; updateNavigation stops at 5 and resets
	 * the count in landscape.
	 */
	private int mPortraitNavigationUpdates;

	// Policy: a clip is allowed in multi clip mode, or while the drawer is not visible
	@Override
	public boolean isClipAllowed(boolean multiClipMode) {
		return multiClipMode || !mDrawerLayout.isDrawerVisible(Gravity.LEFT);

	} // isClipAllowed(boolean)

	/** Determines if the default (natural) orientation of the device is landscape. */
	public boolean isDefaultOrientationLandscape() {
        // Natural orientation is landscape when the display is at rotation 0 or 180 but reports
        // landscape, or at 90 or 270 but reports portrait. A tablet at rotation 0 in landscape
        // gives true; a phone at rotation 90 in landscape gives false.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int landscapeOrientation = getResources().getConfiguration().orientation;

		return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) 
				&& landscapeOrientation == Configuration.ORIENTATION_LANDSCAPE) 
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) 
				&& landscapeOrientation == Configuration.ORIENTATION_PORTRAIT);
		
	} // isDefaultOrientationLandscape()

    //-----------------------------------------------------------------

	private final Handler mContentViewProgressHandler = new ContentViewProgressHandler(
			this);

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive.
	 */
	private static class ContentViewProgressHandler extends Handler {

		private final WeakReference<PlayActivity> mWeakPlayActivity;

		public ContentViewProgressHandler(final PlayActivity playActivity) {
			mWeakPlayActivity = new WeakReference<PlayActivity>(playActivity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final PlayActivity activity = mWeakPlayActivity.get();

			// Hides the action bar progress spinner.
			activity.setSupportProgressBarIndeterminateVisibility(false);

			// Drops other queued messages, so a burst of posts hides the spinner once.
			removeMessages(0);
		}
	} // ContentViewProgressHandler

    //----------------------------------------------- INNER CLASS

    class SettingsObserver extends ContentObserver {
        SettingsObserver(Handler handler) {
            super(handler);
        }

		/**
		 * Watches the accelerometer rotation, user rotation and one further system setting key,
		 * and applies the current values once at once.
		 */
		void observe() {
            ContentResolver resolver = getContentResolver();
            resolver.registerContentObserver(Settings.System.getUriFor(
                    Settings.System.ACCELEROMETER_ROTATION), false, this);
            resolver.registerContentObserver(Settings.System.getUriFor(
                    Settings.System.USER_ROTATION), false, this);
			resolver.registerContentObserver(Settings.System.getUriFor(
					"fancy_rotation_anim"), false, this);
            updateRotationSettings();
        } // observe()


		@Override
		public void onChange(boolean selfChange) {
            // Any change to a watched setting re-reads all of them and updates the orientation
            // listener.
            updateRotationSettings();
        } // onChange(boolean)
    } // SettingsObserver

	/**
	 * Opens the left drawer or closes it; a drawer that is only partly visible counts as closed
	 * and opens.
	 */
	public void toggleNavDrawer() {
		if (mDrawerLayout != null) {
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    }

	public void closeNavDrawer() {
		// Closes the drawer when it is even partly visible.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);


        // An instance that returned early from onCreate has no toggle to sync.
        if (mPlayer != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes the change to the toggle, then locks the drawer closed in landscape and unlocks
        // it in portrait.
        mDrawerToggle.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerLayout.setEnabled(false);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerLayout.setEnabled(true);
        }
    }

    @Override
	public void onBackPressed() {
		// Back in landscape clears the video rotation lock and requests portrait instead of
		// leaving; in portrait it closes a visible drawer first.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mVideoRotationLocked = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(mDrawerLayout != null && mDrawerLayout.isDrawerVisible(Gravity.LEFT)){
            mDrawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			super.onBackPressed();
		}
	}

	public void pauseVideo() {
		mPlayer.pause(false);
	}

	@Override
	public void onErrorPlaying() {
        Video video = mPlayer.getVideo();
        // Falls back to the device clock when no server time is known.
        Long serverTime = ServerTimeManager.INSTANCE.getServerTimeMillis();
        if(serverTime == null) {
            serverTime = System.currentTimeMillis();
        }

        // Shows the error or retries, unless this is a live video that has been playing, has a
        // nonzero end time, and server time is past that end plus mLiveStreamEndAllowRetryOffset;
        // then it goes back to lineup. For example, with end 1000000 and an offset of 60000,
        // server time 1070000 gives lineup and 1050000 does not.
        if (video != null && (!mPlayer.isLiveVideo() || !mPlayer.hasMainStreamBeenPlaying() || video.getLiveEndTimestamp() == 0 || serverTime <= video.getLiveEndTimestamp() + mLiveStreamEndAllowRetryOffset)) {
            // A live video with a saved pre-error state gets one restore attempt after 1000 ms
            // while no retry has been made; every other case shows the error view.
            if (mPlayer.isLiveVideo() && mPlayer.hasPreErrorState() && !mPlayer.isErrorRetryAttempted()) {
                mPlayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPlayer.restorePreErrorState();
                    }
                }, 1000);
            } else {
                mPlayer.showErrorView(true);
            }
        } else {
            mPlayer.startLineUpMode();
        }

    }

    @Override
    public void onVideoSettingChanged() {
        Video video = null;
        // Reloads the current video at its main stream position, so a changed setting takes effect
        // without losing the place.
        if (mPlayer != null) {
            video = mPlayer.getVideo();
        }
        if(video != null) {
	        int pos = mPlayer.getMainStreamPosition();
    		mPlayer.setVideo(video, pos, true, true, false);
        }
    }

    @Override
    public void onVideoViewStateChanged(int oldState, int newState) {

    }

    @Override
	public void onOrientationChanged(int oldOrientation, int newOrientation) {

    } // onOrientationChanged(int, int)


	@Override
	public void onLiveVideoChanged(Video video) {
    } // onLiveVideoChanged(Video)

	@Override
	public void onLiveVideoUpdated(Video video) {
	} // onLiveVideoUpdated(Video)

	protected void showNetworkErrorView(boolean show) {
		if (mConnectionErrorView != null) {
            // The banner shows only if requested and the current tab is not flow. When shown,
            // content is padded by resume_playback_height.
            mConnectionErrorView.setVisibility(show && mTabCurrent != mTabFlow ? View.VISIBLE : View.GONE);
            View toPad = findViewById(R.id.play_flipper_search_container);
            if (toPad != null) {
                toPad.setPadding(0, !show ? 0 :
                        getResources().getDimensionPixelSize(R.dimen.resume_playback_height), 0, 0);
            }
            toPad.requestLayout();
			// Raises the banner above its siblings and lays it out again after the padding change.
			mConnectionErrorView.bringToFront();
			mConnectionErrorView.requestLayout();
		} // if
	} // showNetworkErrorView(bool)

	/**
	 * Updates under mConnectivityLock: the content banner (off the flow tab), the player's own
	 * overlay, the player's connectivity state and the media controls.
	 */
	protected void onConnectivityChanged(boolean connected) {
        synchronized (mConnectivityLock) {
            showNetworkErrorView(mTabCurrent != mTabFlow && !connected);
            mPlayer.showNetworkErrorView(!connected);
            mPlayer.onConnectivityChanged(connected);

            int orientation = getResources().getConfiguration().orientation;
            mPlayer.setMediaControlsEnabled(!(orientation == Configuration.ORIENTATION_PORTRAIT || !connected));

            // A reconnect triggers a non-forced refresh; losing the connection leaves content as
            // it is.
            if (connected) {
                refreshContentViews(false);
            }
        }

    } // onConnectivityChanged(boolean)

    /**
     * Clears flow, search and live content without refreshing it.
     */
    public void clearContentViews() {
        mFlowContent.clear();
        mFindProgramsView.clear();
        mLiveView.clear();
    }

    protected void onRefreshTriggered() {
        // Refresh goes to the program view if it is shown, else the live event view, else the
        // visible content views with clearing.
        if (mProgramView.isShown()) { 
            mProgramView.refresh(true);

        } else if (mLiveEventView.isShown()) { 
            mLiveEventView.refresh();

        } else {
            refreshContentViews(true, /* onlyVisibleViews */true, /* clearFirst */CLEAR_CONTENT_ON_MANUAL_REFRESH);
        }
    }

    public boolean isConnectionAvailable() {
        return Util.isConnectionAvailable(this);
    }

	//--< Volume/Orientation/Lock Handling >------------------------------------------------------------------------------

	private void updateRotationSettings() {
		ContentResolver resolver = getContentResolver();
		synchronized (mLock) {
			// A missing USER_ROTATION setting defaults to ROTATION_0.
			mUserRotation = Settings.System.getInt(resolver,
					Settings.System.USER_ROTATION, Surface.ROTATION_0);
			// An ACCELEROMETER_ROTATION of 0 means auto-rotate is off, which counts as a user
			// lock.
			mUserRotationLocked = Settings.System.getInt(resolver,
					Settings.System.ACCELEROMETER_ROTATION, 0) == 0;

			// The listener runs only with neither a video lock nor a system lock. With a system
			// lock, the user's fixed rotation is applied once through the same mapping; a video
			// lock alone keeps the current requested orientation.
			if (!mVideoRotationLocked && !mUserRotationLocked) {
                mOrientationListener.enable();
            } else {
				mOrientationListener.disable();
				if (mUserRotationLocked) {
					mOrientationListener
							.onProposedRotationChanged(mUserRotation);
				}
			}

		}

	}




	@Override
	public void onChannelChanged(final ChannelManager.Channel previous, final ChannelManager.Channel current) {
        // A channel change updates the branding, stops playback, updates the stats helpers,
        // force-reloads all content with clearing, hides the teaser and leaves the player paused
        // in a fresh lineup.
        updateChannelBranding();

        // Update player branding
        mPlayer.updateChannelBranding();

        mPlayer.stopPlayback();

        StreamSensePuppet.onChannelChanged();
        StreamSensePuppet.updateChannelParams();

        ComScore.setBasePixelUrl(ChannelManager.getCurrentChannel().getComscoreUrl());
        GAHelper.updateCustomDimensions(this);

        mProgramView.refresh(true);
        refreshContentViews(true, false, true);

        mImportantVideoTeaserFragment.setVisible(false);
        mImportantVideoTeaserFragment.update();

        mPlayer.clearLineup();
        mPlayer.resetVideo();
        mPlayer.startLineUpMode(true);
        mPlayer.pause(false);
	}

    private void updateChannelBranding() {
        ChannelManager.Channel channel = ChannelManager.getCurrentChannel();

        // Mode 0, 1 or 2 selects the matching frame in mAbLogo and mAbIcon; any channel other than
        // the first two gives mode 2.
        int mode = 0;
        if (ChannelManager.getCurrentChannel() == ChannelManager.Channel.KANAL5) {
            mode = 0;
        } else if (channel == ChannelManager.Channel.KANAL9) {
            mode = 1;
        } else {
            mode = 2;
        }
        mAbLogo.setActive(mode);
        mAbIcon.setActive(mode);
        // The icon is set again because setActive alone does not replace the action bar icon.
        getSupportActionBar().setIcon(mAbIcon.getActive());

        if (mFlowContent != null) {
            mFlowContent.updateLineupBackground();
        }

        // Landscape lineup backgrounds are rebuilt per channel with their alignments, then
        // redrawn.
        if (mLineupLandscapeBackground != null) {
            mLineupLandscapeBackground.clearBackgrounds();
            switch (channel) {
                case KANAL5:
                    mLineupLandscapeBackground.addBackground(getResources().getDrawable(R.drawable.lineup_room_landscape_left), LineupBackgroundLinearLayout.Alignment.LEFT);
                    mLineupLandscapeBackground.addBackground(getResources().getDrawable(R.drawable.lineup_room_landscape_right), LineupBackgroundLinearLayout.Alignment.RIGHT);
                    mLineupLandscapeBackground.addBackground(getResources().getDrawable(R.drawable.lineup_room_landscape_middle), LineupBackgroundLinearLayout.Alignment.FILL_EMPTY);
                    break;
                case KANAL9:
                    mLineupLandscapeBackground.addBackground(getResources().getDrawable(R.drawable.lineup_room_landscape_bg_kanal9), LineupBackgroundLinearLayout.Alignment.FILL);
                    mLineupLandscapeBackground.addBackground(getResources().getDrawable(R.drawable.lineup_room_landscape_left_kanal9), LineupBackgroundLinearLayout.Alignment.LEFT);
                    mLineupLandscapeBackground.addBackground(getResources().getDrawable(R.drawable.lineup_room_landscape_logo_kanal9), LineupBackgroundLinearLayout.Alignment.RIGHT);
                    break;
                case KANAL11:
                    mLineupLandscapeBackground.addBackground(getResources().getDrawable(R.drawable.lineup_room_landscape_bg_kanal11), LineupBackgroundLinearLayout.Alignment.FILL);
                    mLineupLandscapeBackground.addBackground(getResources().getDrawable(R.drawable.lineup_room_landscape_left_kanal11), LineupBackgroundLinearLayout.Alignment.LEFT);
                    break;
                default:
                    break;
            }
            mLineupLandscapeBackground.invalidate();
        }
    }

    public boolean isStartedFromViewIntent() {
		// True after a video link or a beam start; onRestoreInstanceState then skips restoring the
		// saved player.
		return mStartedFromKanal5Protocol || mStartedFromBeam;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the player state only when a sequence is loaded, and the channel config whenever
        // one exists, so onCreate can rebuild without StartActivity.
        PlayerState playerState = mPlayer.savePlayerState("current");
        if (playerState.videoSequence != null) {
            outState.putParcelable(Extras.PLAYER_STATE, playerState);
        }
        if (ChannelManager.getChannelConfig() != null) {
            outState.putSerializable(Extras.CHANNEL_CONFIG, ChannelManager.getChannelConfig());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Outside link and beam starts, a saved non-lineup state is restored and played after 1000
        // ms.
        if (!isStartedFromViewIntent()) {
            final PlayerState playerState = savedInstanceState.getParcelable(Extras.PLAYER_STATE);
            if (playerState != null && !playerState.inLineup) {
                mPlayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPlayer.restorePlayerStateAndPlay(playerState);
                    }
                }, 1000);
            }
        }
    }

    /*
        Beam related stuff below
     */

    private void processIntent(Intent intent) {
        // Only the first record of the first NDEF message is read.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage msg = (NdefMessage) rawMsgs[0];

        // The payload is decoded with the default charset into the "videoId:positionMs" text built
        // by createNdefMessage.
        final String beamMessage = new String(msg.getRecords()[0].getPayload());
        if (beamMessage != null && beamMessage.contains(":")) {
            // With a limit of 2, "123:45000" splits into "123" and "45000". A non-numeric part
            // throws and is logged below.
            String[] videoData = beamMessage.split(":", 2);

            try {
                final long videoId = Long.parseLong(videoData[0]);
                final int seekTime = Integer.parseInt(videoData[1]);

                Logger.d("Beam", "Videoid: " + videoId + "; seekTime: " + seekTime);
                // Ids of 0 or below, such as the "0:0" sent without a video, are ignored.
                if (videoId > 0) {
                    new Handler() {
                        @Override
                        public void handleMessage(final Message msg) {
                            mPlayer.setVideo(videoId, seekTime, true, false);
                        }
                    };
                    // The same video only seeks; any other video is loaded at the beamed position.
                    Video video = mPlayer.getVideo();
                    if (video != null && video.getId() == videoId) {
                        mPlayer.seekTo(seekTime);
                    } else {
                        mPlayer.setVideo(videoId, seekTime, true, false);
                    }
                }
            } catch (NumberFormatException e) {
                Logger.e(PlayActivity.class, "Unable to parse beam data.");
            }
        }
    }

    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        // The MIME type is encoded as US-ASCII, the id is empty, and TNF_MIME_MEDIA marks the
        // record type as a MIME type.
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(
                NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
        }

	@Override
	public boolean onSearchRequested() {
		// After the default search request, the search tab is selected.
		boolean ret = super.onSearchRequested();
		getSupportActionBar().selectTab(mTabSearch);
		return ret;
	}
}//PlayActivity
