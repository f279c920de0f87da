/*
 * Plays a video as a sequence of main-stream and ad segments inside a view that follows a viewport
 * supplied by attached PlayerControls, and switches to a lineup mode that offers the next flow
 * videos at a squeeze point or at the end. A video enters through the setVideo overloads and is
 * fetched on EXECUTOR by preLoadVideo. It is wrapped in a VideoSequence and passed to loadVideo,
 * which waits for the first segment list and calls playNext or playCurrent. playSegment and
 * setStream then put a stream URL into the main PlayVideoView. Afterwards, main-thread handlers
 * drive progress, cue points, mode changes and the lineup countdown. The shared mLineUp future is
 * only touched under mLineUpLock.
 */
package se.evtetra.widget.video.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.GetVideo;
import se.evtetra.api.drm.Widevine;
import se.evtetra.api.http.HttpHelper;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.flow.Next;
import se.evtetra.api.model.response.subtitles.Subtitles;
import se.evtetra.app.activity.common.OnOrientationChangeListener;
import se.evtetra.events.ProgramEvent;
import se.evtetra.events.SeasonEvent;
import se.evtetra.events.VideoEvent;
import se.evtetra.manager.ChannelManager;
import se.evtetra.stat.GAHelper;
import se.evtetra.stat.StreamSensePuppet;
import se.evtetra.stat.Tracker;
import se.evtetra.util.StreamChooser;
import se.evtetra.util.Time;
import se.evtetra.util.Util;
import se.evtetra.widget.K5AnimatedVisibilityLayout;
import se.evtetra.widget.video.player.internal.AbsPlayer;
import se.evtetra.widget.video.player.internal.PlayMediaController;
import se.evtetra.widget.video.player.internal.PlayVideoView;
import se.evtetra.widget.video.player.internal.ShakeDetector;
import se.evtetra.widget.video.player.internal.VideoController;
import se.evtetra.widget.video.player.internal.VideoView;
import se.evtetra.widget.video.player.listener.OnControlAttachListener;
import se.evtetra.widget.video.player.listener.OnErrorPlayingListener;
import se.evtetra.widget.video.player.listener.OnLoadingChangeListener;
import se.evtetra.widget.video.player.listener.OnNoStreamErrorListener;
import se.evtetra.widget.video.player.listener.OnPlayerStateChangeListener;
import se.evtetra.widget.video.player.listener.OnUserVideoActionListener;
import se.evtetra.widget.video.player.listener.OnVideoChangeListener;
import se.evtetra.widget.video.player.listener.PlayerListener;
import se.evrato.droidkit.app.MainThreadHandlerRunnable;
import se.evrato.droidkit.util.Logger;
import se.evrato.droidkit.util.concurrent.SupportAsyncTask;
import se.evrato.droidkit.widget.CustomFontTextView;

public class PlayerBase extends AbsPlayer implements PlayerListener, ShakeDetector.OnShakeListener, OnOrientationChangeListener, OnModeChangeListener {

	/**
	 * Both ends of the position window passed to seq.seek by the playback tick are moved by this
	 * amount: previous position 59900 and current 60100 become a window from 59850 to 60050.
	 */
	private static final long CUEPOINT_OFFSET_MILLIS = -50;
	/**
	 * Length of the lineup countdown when no squeeze point drives it; getMode returns to default
	 * once this much unstopped time has passed since the countdown started.
	 */
	public static final int LINEUP_TIME_MILLIS = 10000;
	public static final int LINEUP_TIME_FORCE_MILLIS_SKIP = LINEUP_TIME_MILLIS + 5000;
	public static final int LINEUP_TIME_FORCE_MILLIS_SHORT = 250;
	public static final int LINEUP_REQUEST_PRE_SQUEEZEPOINT_MILLIS = 5000; // make requests to lineup this many millis before actual squeezepoint
	private static final boolean USE_MULTIPLE_VIDEO_VIEWS = false;
	/**
	 * Period of the playback tick. The tick shortens its delay when the current segment ends
	 * sooner, and each tracked playback increment is capped at twice this value (400 ms).
	 */
	private static final long PLAYBACK_UPDATE_RATE_MILLIS = 200;
	/**
	 * When setStream reuses the URI already in the view, the view only seeks back if its position
	 * differs from the last playing position by more than this.
	 */
	private static final long RESUME_POSITION_TOLERANCE_MILLIS = 500;
	/**
	 * Period of the mode tick. It is shortened only to land on an approaching squeeze point.
	 */
	private static final long MODE_UPDATE_RATE_MILLIS = 1000;

	/**
	 * Longest wait in loadVideo for the first segment list; after it the preroll task returns null
	 * and playback goes on anyway.
	 */
	private static final long PREROLL_TIMEOUT_MILLIS = 5000;
	/**
	 * Longest wait for the subtitle future; on timeout or failure the subtitle view receives null.
	 */
	private static final long SUBTITLES_TIMEOUT_MILLIS = 6000;

	private static final String PREF_HD_ENABLED = "pref_hd_enabled";
	private static final boolean PREF_HD_ENABLED_DEFAULT = true;
	/**
	 * Older boolean subtitle preference. It is read only to seed PREF_SUBTITLES_MODE when that key
	 * is absent, and it is still written whenever subtitles are toggled.
	 */
	private static final String PREF_SUBTITLES_ENABLED_DEPRECATED = "pref_subtitles_enabled";
	private static final boolean SUBTITLES_ENABLED_DEPRECATED_DEFAULT = false;
	private static final String PREF_SUBTITLES_MODE = "pref_subtitles_mode";
	/**
	 * Milliseconds a popup stays up before the runnable posted by showPopup hides it.
	 */
	private static final int POPUP_SHOW_TIME = 4000;

	/**
	 * Persisted subtitle preference, stored as its int. isSubtitlesEnabled adds 1 for an
	 * international program and turns subtitles on at a sum of 2, so AUTO means on only for such
	 * programs.
	 */
	public enum SubtitleMode {
		ALWAYS_OFF(0), AUTO(1), ALWAYS_ON(2);
		private final int mInt;

		private SubtitleMode(int i) {
			mInt = i;
		}

		public int toInt() {
			return mInt;
		}

		/**
		 * Turns a stored int back into a mode. Any unknown value, such as 5 or -1, falls to AUTO,
		 * so a corrupt preference never disables subtitles outright.
		 */
		public static SubtitleMode fromInt(int subMode) {
			final SubtitleMode subtitleMode;
			switch (subMode) {
			case 0:
				subtitleMode = ALWAYS_OFF;
				break;
			case 2:
				subtitleMode = ALWAYS_ON;
				break;
			case 1:
			default:
				subtitleMode = AUTO;
				break;
			}
			return subtitleMode;
		}
	}

	/**
	 * Layout that VideoFrame uses for the main video view. The field defaults to CENTER_INSIDE,
	 * which falls through to the plain FrameLayout layout.
	 */
	public enum ScaleType {
		CENTER_CROP, CENTER_INSIDE, FIT_XY
	}

	/**
	 * Consulted only when a freshly prepared stream with no resume position is about to start; a
	 * false answer makes it start paused instead.
	 */
	public interface PlayPreventer {
		public boolean isAllowedToPlay();
	}

	/**
	 * Cached pool shared by all players, used for video futures, preload, preroll and subtitle
	 * tasks.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Maps an activity window to the player attached to it. Weak keys let a closed window be
	 * collected, and every access synchronizes on the map.
	 */
	private static final WeakHashMap<Window, PlayerBase> sForWindow = new WeakHashMap<Window, PlayerBase>();
	private String mCountdownTextFormat;
	/**
	 * Popup last loaded into the popup views; clicks act on it even while it is fading out.
	 */
	private Video.Popup mCurrentPopup;
	private IntentFilter mErrorHandlingFilter;
	private ErrorHandlingReceiver mErrorHandlingReceiver;

	private View mErrorPlayingRetryView;
	private View mErrorPlayingSwitchView;
	private ViewGroup mErrorPlayingView;
	private TextView mInfo;
	/**
	 * Runs the lineup countdown tick (what 0) while lineup is active.
	 */
	private Handler mLineUpHandler;
	private ViewGroup mLoadingView;
	private int mLogoPadding;
	/**
	 * Runs the one-second mode tick created in prepareHandlersAndListeners.
	 */
	private Handler mModeChangedHandler;
	private ViewGroup mNetworkErrorView;
	private OnErrorPlayingListener mOnErrorPlayingListener;
	private ViewGroup mOverlay;
	private PlayPreventer mPlayPreventer;
	/**
	 * Runs the 200 ms playback tick; it must exist before seekTo or reviveHandlers is called.
	 */
	private Handler mPlaybackUpdateHandler;
	private PlayerControls mPlayerControls;
	private TextView mPopupButton;
	private View mPopupCloseButton;
	private Handler mPopupHandler;
	private K5AnimatedVisibilityLayout mPopupView;
	/**
	 * Video id that a retry reloads; -1 means there is no retry state.
	 */
	private long mPreErrorVideo;
	private ImageView mResumeButton;
	/**
	 * Position where a user seek on the main stream started, used to report the pause point and as
	 * the start of the cue-point window.
	 */
	private int mSeekFromMillis;
	/**
	 * Target of the current or last user seek, also set when a prepared stream resumes from a
	 * saved position.
	 */
	private int mSeekToMillis;
	private SubtitleMode mSubtitleMode;
	private SubtitleView mSubtitleView;
	private TextView mTitle;
	private CustomFontTextView mUpcomingText;
	private VideoFrame mVideoFrame;
	private FrameLayout.LayoutParams mVideoLayout;
	private ImageView mVideoLogo;
	private PlayVideoView mVideoViewMain;
	private PlayVideoView mVideoViewRoll;
	private IntentFilter mViewportSavingFilter;
	private ViewportSavingBroadcastReceiver mViewportSavingReceiver;
	private Handler mUpdateOverlayVisibilityHandler = new UpdateOverlayVisibilityHandler(PlayerBase.this);
	private Toast mShakeToast = null;
	/**
	 * Pause state kept when there is nothing real to pause: no video loaded, or lineup mode.
	 */
	private boolean mFakePaused = false;
	/**
	 * Segment given to the previous setStream; the next prepared stream uses it to report how far
	 * an ad got.
	 */
	private VideoSegment mLastSegment = null;
	
	/**
	 * Snapshots made by savePlayerState, keyed by the caller's id; entries stay until
	 * clearPlayerState removes them.
	 */
	private HashMap<String, PlayerState> mPlayerStates = new HashMap<String, PlayerState>();

	private ScaleType mScaleType = ScaleType.CENTER_INSIDE;

	private int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;

	private View mShakeView = null;
	private Future<Subtitles> mSubtitleFuture = null;
	/**
	 * Whether the position moved since the previous playback tick. isLoading treats a playing
	 * non-live video whose position stalled as loading.
	 */
	private boolean mLastPlaybackPositionChanged = false;

	private boolean mLastLoading = false;
	/**
	 * Position seen on the latest playback tick, playing or not.
	 */
	private long mLastPlaybackPositionMillis = 0;
	/**
	 * Position seen on the latest tick while playing. setStream also sets it to the start offset,
	 * and a newly prepared stream resumes from it.
	 */
	private long mLastPlayingPositionMillis = 0;
	/**
	 * Main-stream position last seen while it played. It is reported as the main position while an
	 * ad plays.
	 */
	private int mLastMainStreamPosMillis = 0;
	/**
	 * Position the main stream starts from in playSegment. It is also the mark playback must pass
	 * before cue-point checks resume.
	 */
	private int mSavedMainStreamPosMillis = 0;
	/**
	 * Position at which skipToLineupRoom brings lineup forward; 0 means no tweak.
	 */
	private long mTweakLineupPosMillis = 0;
	/**
	 * Elapsed-realtime end of the tweak window; 0 means no tweak.
	 */
	private long mTweakLineupUntilMillis = 0;
	private VideoSequence mVideoSequence = null;

	private OnControlAttachListener mOnControlsAttachedListener = null;
	private OnPlayerStateChangeListener mOnPlayerStateChangeListener = null;
	private OnUserVideoActionListener mOnUserVideoActionListener = null;

	private OnVideoChangeListener mOnVideoChangeListener = null;
	private OnLoadingChangeListener mOnLoadingChangeListener = null;
	private OnNoStreamErrorListener mOnNoStreamErrorListener = null;
	private PlayMediaController mMediaController = null;

	private boolean mSeeking = false;

	private SupportAsyncTask<Void, Void, List<VideoSegment>> mPrerollLoadAsyncTask = null;

	private SupportAsyncTask<Void, Void, Video> mPreVideoLoadAsyncTask = null;

	private SupportAsyncTask<Void, Void, Subtitles> mSubtitleFetchAsyncTask = null;
	private boolean mPaused = false;
	/**
	 * Set after a segment switch or resume; while true, the playback tick skips cue-point checks
	 * until the main stream passes mSavedMainStreamPosMillis.
	 */
	private boolean mAwaitPlayPastSavedPosition = false;

	/**
	 * Unused by the shown code; prepared callbacks are set directly on the video view in
	 * setStream.
	 */
	private Handler mOnPreparedHandler = null;

	private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
	
	/**
	 * Guards mLineUp, which the UI thread replaces while background tasks read it.
	 */
	private final Object mLineUpLock = new Object();
	/**
	 * Pending or finished request for the next flow options. null means none has been made, and
	 * shouldRequestLineup only asks while it is null.
	 */
	private Future<Next> mLineUp = null;

	/**
	 * Id of the loaded video, or -1 after resetVideo. preLoadVideo compares against it to choose
	 * between seeking in place and building a new sequence.
	 */
	private long mLastVideoId = -1;
	/**
	 * Elapsed-realtime start of the lineup countdown; -1 means the clock is not running. It is
	 * pushed forward while the clock is stopped, so stopped time is not counted.
	 */
	private long mLineUpStartTime = -1;
	/**
	 * Time of the previous countdown reading, used to measure how long the clock was stopped.
	 */
	private long mLineUpLastTime = -1;
	/**
	 * True from setVideo until the preload task delivers, so default mode does not start a flow
	 * video during a load.
	 */
	private boolean mPendingVideo = false;
	private boolean mCurrentVideoHasBeenPlaying = false;
	private boolean mMainStreamHasBeenPlaying = false;
	/**
	 * Set when a lineup option is chosen or the countdown runs out; onModeChanged(MODE_DEFAULT)
	 * then plays the next flow item and clears it.
	 */
	private boolean mLineupItemSelected = false;
	/**
	 * Title views found in lineup controls; they are collected but not updated in the shown code.
	 */
	private HashSet<TextView> mLineUpTitleTextViews = null;
	/**
	 * Views whose text shows the countdown. Lineup mode adds the controls' countdown and the first
	 * option's countdown.
	 */
	private HashSet<TextView> mLineUpCountdownTextViews = null;

	private OnModeChangeListener mOnModeChangeListener = null;

	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = -7695699240558660500L;
		{
			put("User-Agent", HttpHelper.USER_AGENT);
		}
	};
	private boolean mMutedByUser = false;
	/**
	 * Reused Date that holds the end time of the current segment, used only in the debug log.
	 */
	private final Date mNextCuePoint = new Date();

	/**
	 * Whether the lineup clock was stopped at the previous reading; that interval is then skipped
	 * as well.
	 */
	private boolean mLineUpClockStopped = false;

	/**
	 * Position of the previous popup check; a cue point shows only when it falls after this value
	 * and before the current position.
	 */
	private long mPrevCheck = 0;

	/**
	 * While true, addOnLayoutChangeListener drops the listener, which is done during control
	 * attach callbacks.
	 */
	private boolean mIgnoreLayoutChangeListeners = false;

	/**
	 * Controls seen by the last updateControls call. They are held weakly, so a collected controls
	 * view counts as a change.
	 */
	private WeakReference<PlayerControls> mPrevControls = new WeakReference<PlayerControls>(null);

	/**
	 * Reused buffer for this view's location in the window, read by updateViewport.
	 */
	private final int[] mBaseLocation = new int[2];

	/**
	 * Mode last applied by onModeChanged; MODE_UNSPECIFIED until the first call, which refreshMode
	 * checks for.
	 */
	private int mLastModeChange = MODE_UNSPECIFIED;

	/**
	 * Set by the playback tick while the main stream has not yet passed the saved position;
	 * isLoading then reports loading.
	 */
	private boolean mAwaitingPosition = false;

	/**
	 * Segment current when a user seek started; cue handling after the seek only runs if it was a
	 * main-stream segment.
	 */
	private VideoSegment mSeekFromSegment = null;

	/**
	 * Last value passed to setMediaControlsEnabled, reapplied when the controller is rebuilt.
	 */
	private boolean mMediaControlsEnabled = true;

	private boolean mHideLogo = false;

	/**
	 * Compared against the current segment before showing the shake hint.
	 */
	private VideoSegment mLastShakeableSegment = null;


	private int[] mLocationOnScreen = new int[2];

	/**
	 * Set when the connection drops with a video loaded, so the next connection restores playback
	 * or starts lineup.
	 */
	private boolean mErrorConnectionLost = false;

	private int mPreErrorPosition = 0;

	private boolean mPreErrorPaused = false;

	private boolean mErrorRetryAttempted = false;

	/**
	 * Number of videos auto-started from the flow since the last reset; it is passed to the
	 * GAHelper flow and lineup events.
	 */
	private int mFlowCounter = 0;

	public PlayerBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PlayerBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayerBase(Context context) {
		super(context);
		init();
	}

	/**
	 * Builds the child views in drawing order: the video frame with the main video, subtitles and
	 * resume button, then loading, error, upcoming text, network error, logo, shake hint and
	 * popup. Layers sharing mVideoLayout are positioned together by updateViewport. It then
	 * migrates the subtitle preference and finally creates the handlers.
	 */
	private void init() {
		mCurrentOrientation = getResources().getConfiguration().orientation;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mVideoFrame = new VideoFrame(getContext());
		mVideoViewMain = new BasePlayVideoView(getContext());
		mVideoViewRoll = new BasePlayVideoView(getContext());
		mSubtitleView = new SubtitleView(getContext(), this);
		mLineUpTitleTextViews = new HashSet<TextView>();
		mLineUpCountdownTextViews = new HashSet<TextView>();

		// The shake hint is inflated without a parent and added further down, centred at the top
		// and initially GONE.
		mShakeView = LayoutInflater.from(getContext()).inflate(R.layout.toast_shake, null);

		mLoadingView = new FrameLayout(getContext());
		inflater.inflate(R.layout.video_loading, mLoadingView);
		// mLastLoading is false here, so the loading layer starts invisible.
		mLoadingView.setVisibility(mLastLoading ? View.VISIBLE : View.INVISIBLE);

		mErrorPlayingView = (ViewGroup)inflater.inflate(R.layout.video_error, null);
		mErrorPlayingView.setBackgroundColor(Color.BLACK);
		mErrorPlayingView.setVisibility(View.INVISIBLE);
		mErrorPlayingSwitchView = mErrorPlayingView.findViewById(R.id.txt_error_desc);
		mErrorPlayingRetryView = mErrorPlayingView.findViewById(R.id.btn_error_view_retry);
		if (mErrorPlayingRetryView != null) {
			mErrorPlayingRetryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					restorePreErrorState();
				}
			});
		}
		mNetworkErrorView = (ViewGroup)inflater.inflate(R.layout.video_network_error, null);
		if (mNetworkErrorView != null) {
			mNetworkErrorView.setBackgroundColor(Color.BLACK);
			mNetworkErrorView.setVisibility(View.INVISIBLE);
		}

		// Zero-sized until updateViewport copies the controls' viewport into it; the frame and
		// overlay layers share this one instance.
		mVideoLayout = new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT);

		mVideoFrame.addView(mVideoViewMain, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mVideoFrame.addView(mSubtitleView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mResumeButton = new ImageView(getContext());
		mResumeButton.setImageResource(R.drawable.ic_play_portrait);
		mVideoFrame.addView(mResumeButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mResumeButton.setVisibility(View.INVISIBLE);

		mUpcomingText = (CustomFontTextView)LayoutInflater.from(getContext()).inflate(R.layout.lineup_upcoming_text, null);

		addView(mVideoFrame, mVideoLayout);
		addView(mLoadingView, mVideoLayout);
		addView(mErrorPlayingView, mVideoLayout);

		if (mUpcomingText != null) {
			addView(mUpcomingText, mVideoLayout);
		}

		if (mNetworkErrorView != null) {
			addView(mNetworkErrorView, mVideoLayout);
		}

		mVideoLogo = new ImageView(getContext());
		updateChannelBranding();
		// The same padding goes on top and right. updateViewport later adds letterbox padding to
		// mLogoPadding.
		int paddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.video_logo_padding);
		int paddingRight = paddingTop;
		mLogoPadding = paddingTop;
		mVideoLogo.setPadding(0, paddingTop, paddingRight, 0);
		addView(mVideoLogo, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		// If the mode key is absent it is seeded from the deprecated boolean: false gives AUTO (1)
		// and true gives ALWAYS_ON (2). The result is written back, so later starts read the int
		// directly.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int subtitleMode = prefs.getInt(PREF_SUBTITLES_MODE,
				!prefs.getBoolean(PREF_SUBTITLES_ENABLED_DEPRECATED, SUBTITLES_ENABLED_DEPRECATED_DEFAULT) ? SubtitleMode.AUTO.toInt() : SubtitleMode.ALWAYS_ON.toInt());
		mSubtitleMode = SubtitleMode.fromInt(subtitleMode);
		SharedPreferences.Editor editor = prefs.edit()//
				.putInt(PREF_SUBTITLES_MODE, subtitleMode);
		// apply writes in the background from API 9 on; older devices fall back to the blocking
		// commit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}

		mCountdownTextFormat = getContext().getString(R.string.lineup_countdown_format);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mShakeView.setVisibility(View.GONE);
		addView(mShakeView, params);

		mPopupView = new K5AnimatedVisibilityLayout(getContext());
		inflater.inflate(R.layout.popup, mPopupView);
		addView(mPopupView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mPopupView.setVisibilityNoAnimation(View.GONE);
		mTitle = (TextView) mPopupView.findViewById(R.id.popup_title);
		mInfo = (TextView) mPopupView.findViewById(R.id.popup_info);
		mPopupCloseButton = mPopupView.findViewById(R.id.popup_close);
		mPopupCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePopup();
			}
		});
		// On pre-KitKat landscape the close button is hidden and the whole popup acts as its
		// button, with clickCurrentPopup as an outside trigger.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			mPopupCloseButton.setVisibility(View.GONE);
		} else {
			mPopupCloseButton.setVisibility(View.VISIBLE);
		}
		mPopupButton = (TextView) mPopupView.findViewById(R.id.popup_button);

		mPopupView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickedPopup(mCurrentPopup);
			}
		});

		prepareHandlersAndListeners();
	}

	/**
	 * Acts only in the pre-KitKat landscape case, and only while a popup is visible, matching the
	 * popup layout that has no close button.
	 */
	public void clickCurrentPopup() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			if (mCurrentPopup != null && mPopupView != null && mPopupView.getVisibility() == View.VISIBLE) {
				clickedPopup(mCurrentPopup);
			}
		}
	}

	/**
	 * Routes by link type. Video, Program and Season post an EventBus event carrying ids parsed
	 * from the popup's strings; any other type opens the popup URL in an ACTION_VIEW activity. A
	 * null popup or a null URL does nothing.
	 */
	private void clickedPopup(Video.Popup popup) {
		if (popup != null) {
			if ("Video".equals(popup.getLinkType())) {
				VideoEvent event = new VideoEvent();
				event.programLinkId = Integer.valueOf(popup.getLinkId());
				EventBus.getDefault().post(event);
			} else if ("Program".equals(popup.getLinkType())) {
				ProgramEvent event = new ProgramEvent();
				event.ProgramLinkid = Integer.valueOf(popup.getLinkId());
				EventBus.getDefault().post(event);
			} else if ("Season".equals(popup.getLinkType())) {
				SeasonEvent event = new SeasonEvent();
				event.programLinkId = Integer.valueOf(popup.getLinkId());
				event.programId = Integer.valueOf(popup.getProgramId());
				event.seasonNum = Integer.valueOf(popup.getSeasonNumber());
				EventBus.getDefault().post(event);
			} else {
				if (popup.getUrl() != null) {
					final Uri uri = Uri.parse(popup.getUrl());
					if (uri != null) {
						final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
						getContext().startActivity(browserIntent);
					}
				}
			}
		}
	}

	/**
	 * Each call fills the views, shows the popup on top and schedules a hide after POPUP_SHOW_TIME
	 * (4000 ms) on a new Handler.
	 */
	private void showPopup(Video.Popup popup) {
		setPopup(popup);
		mPopupView.setVisibility(View.VISIBLE);
		mPopupView.bringToFront();
		mPopupHandler = new Handler();
		mPopupHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				hidePopup();
			}
		}, POPUP_SHOW_TIME);
	}

	private void setPopup(Video.Popup popup) {
		mTitle.setText(popup.getText());
		mInfo.setText(popup.getInfoText());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			mPopupCloseButton.setVisibility(View.GONE);
			// In this layout the button text is replaced by a resource telling the user how to
			// follow the popup.
			mPopupButton.setText(R.string.popup_click_below_kitkat);
		} else {
			mPopupCloseButton.setVisibility(View.VISIBLE);
			mPopupButton.setText(popup.getButtonText());
		}
		mCurrentPopup = popup;
	}

	private void hidePopup() {
		if (mPopupView != null) {
			mPopupView.setVisibility(View.GONE);
		}
	}

	/**
	 * Connects error and completion callbacks to both video views and creates the three
	 * main-looper handlers. On completion the current segment records it first, and then playNext
	 * advances to the next segment or the flow.
	 */
	private void prepareHandlersAndListeners() {
		MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				VideoSegment seg = getVideoSegment();
				if (seg != null) {
					seg.onCompletion();
				}
				playNext(true, true);
			}
		};

		// Action names carry the package name as prefix; onStart registers the receivers with a
		// permission.
		mErrorHandlingFilter = new IntentFilter(getContext().getPackageName() + ".ACTION_VIDEO_ERROR");
		mErrorHandlingReceiver = new ErrorHandlingReceiver();

		mViewportSavingFilter = new IntentFilter(getContext().getPackageName() + ".ACTION_SAVE_VIEWPORT");
		mViewportSavingReceiver = new ViewportSavingBroadcastReceiver();

		mVideoViewMain.setOnErrorListener(mErrorHandlingReceiver);
		mVideoViewRoll.setOnErrorListener(mErrorHandlingReceiver);

		mVideoViewMain.setOnCompletionListener(onCompletionListener);
		mVideoViewRoll.setOnCompletionListener(onCompletionListener);

		// Playback tick. It reschedules itself only while the view is shown, so it stops when
		// hidden until reviveHandlers or onVisibilityChanged restarts it.
		mPlaybackUpdateHandler = new Handler(Looper.getMainLooper()) {

			private long mLastPlaybackTimeUpdateMillis = 0;

			public void handleMessage(Message msg) {
				if (isShown()) { // stop updating when not even shown
					int logoVisibility = getLogoVisibility();
					if (mVideoLogo.getVisibility() != logoVisibility) {
						mVideoLogo.setVisibility(logoVisibility);
					}

					Video video = getVideo();
					// The first tick that sees playback marks the video, and the main stream if it
					// is current, as having played. These flags decide retry availability and the
					// end-of-video check in default mode.
					if (video != null && isPlaying() && !mCurrentVideoHasBeenPlaying) {
						mCurrentVideoHasBeenPlaying = true;
						if (!mMainStreamHasBeenPlaying && isMainStream()) {
							mMainStreamHasBeenPlaying = true;
						}
					}

					long nextUpdateDelayMillis = PLAYBACK_UPDATE_RATE_MILLIS;
					final int curPos = mVideoViewMain.getCurrentPosition();
					final long lastPlayingPos = mLastPlayingPositionMillis;

					// The stall flag compares with the previous tick's position, paused or not;
					// isLoading reads it.
					mLastPlaybackPositionChanged = curPos != mLastPlaybackPositionMillis;
					mLastPlaybackPositionMillis = curPos;
					if (isPlaying()) {
						mLastPlayingPositionMillis = curPos;
						if (isMainStream()) {
							mLastMainStreamPosMillis = curPos;
							// While the main stream plays, every tick refreshes the retry state
							// with the current video, position and pause state.
							savePreErrorState();
						}
					}

					boolean awaitingPosition = false;

					boolean loading = isLoading();
					VideoSequence seq = getVideoSequence();
					// Progress work runs only while the main view plays and is not seeking, and
					// either is not loading or is only waiting for the saved position.
					if (seq != null && (!loading || mAwaitingPosition) && mVideoViewMain.isPlaying() && !isSeeking()) {

						long now = SystemClock.elapsedRealtime();
						// Adds the real time between ticks, capped at 400 ms, so a tick delayed by
						// a hidden view or a stall adds little. The first tick after a gap only
						// sets the baseline.
						if (mLastPlaybackTimeUpdateMillis != 0) {
							seq.trackPlaybackTimeMillis(Math.min(now - mLastPlaybackTimeUpdateMillis, PLAYBACK_UPDATE_RATE_MILLIS * 2));
						}
						mLastPlaybackTimeUpdateMillis = now;

						if (isMainStream()) {
							final long curMillis = getCurrentPosition();
							// Time to the end of the current segment, never negative. A segment at
							// 60000 lasting 30000 with the position at 85000 gives 5000, and the
							// next cue time is 85000 + 5000 + 1.
							final long spanMillis = Math.max(getSegmentTimeRemaining(curMillis), 0);
							final long nextMillis = curMillis + spanMillis + 1;
							mNextCuePoint.setTime(nextMillis);
							VideoSegment seg = getVideoSegment();
							float watchedRatio = seg != null ? seg.getWatchedRatio() : 0;
							final float progressRatio = getSegmentWatchedPercentage(curMillis);

							// wait until playback has passed the saved position
							if (!mAwaitPlayPastSavedPosition || curPos > mSavedMainStreamPosMillis) {
								final String debugMsg = "Time left in segment: T-" + String.format("%.02f", spanMillis / 1000f) + " s @ " + Time.SIMPLE_FORMAT.format(mNextCuePoint) //
										+ " [ " //
										+ (seg != null ? (String.format("%.02f", 100f * watchedRatio) + "%") : "?") + " watched " //
										+ ", " //
										+ (String.format("%.02f", 100f * progressRatio)) + "% progress ] ";

								// Integer division makes this true on every tick from 20000 to
								// 20999 ms, so the 20-second event is sent on each tick in that
								// second.
								if ((curMillis / 1000 == 20L)) {
                                    GAHelper.trackFlow(getContext(), getFlowCounter(),(seg != null ? seg.getSequenceIndex() + 1 : 0), GAHelper.FlowProgress.SECONDS_20, getVideo().getId());
                                }

								// Each quarter mark matches a 1% band of the segment. For a 30000
								// ms segment the band is 300 ms, so one or two 200 ms ticks fall
								// inside it.
								if (progressRatio >= 0.25f && progressRatio < 0.26f) {
                                    GAHelper.trackFlow(getContext(), getFlowCounter(), (seg != null ? seg.getSequenceIndex() + 1 : 0), GAHelper.FlowProgress.PERCENT_25, getVideo().getId());
								} else if (progressRatio >= 0.5f && progressRatio < 0.51f) {
                                    GAHelper.trackFlow(getContext(), getFlowCounter(),(seg != null ? seg.getSequenceIndex() + 1 : 0), GAHelper.FlowProgress.PERCENT_50, getVideo().getId());
								} else if (progressRatio >= 0.75f && progressRatio < 0.76f) {
                                    GAHelper.trackFlow(getContext(), getFlowCounter(),(seg != null ? seg.getSequenceIndex() + 1 : 0), GAHelper.FlowProgress.PERCENT_75, getVideo().getId());
								}
								// Popups are switched by a boolean resource. Checking here, after
								// the saved position is passed, keeps popups from firing during a
								// resume.
								if (getContext().getResources().getBoolean(R.bool.popups_enabled)) {
									checkShowPopups(curMillis, getVideo());
								}
								Logger.v(PlayerBase.class, debugMsg);

								// Reaching this point means the saved position was passed, so the
								// wait flag is cleared before looking for a boundary.
								mAwaitPlayPastSavedPosition = false;

								// The list length is read before seq.seek, because the ad
								// completion event reports the length of the list that just
								// finished.
								final int previousListLength = seq.getCurrentSegmentsListLength();
								// Asks the sequence for the segment covering the window from the
								// last playing position to the current one. A change is acted on
								// only when an ad is on either side and the view is not still
								// seeking to a position; main-to-main changes play through in the
								// same stream.
								final VideoSegment next = seq.seek(lastPlayingPos + CUEPOINT_OFFSET_MILLIS, curPos + CUEPOINT_OFFSET_MILLIS);
								if (next != null && next != seg && seg != null && (!seg.isMainStream() || !next.isMainStream()) && !mVideoViewMain.isAwaitingPosition()) {

									// The main position is saved so the main stream restarts there
									// after the ad, and cue checks pause until playback passes it
									// again.
									mSavedMainStreamPosMillis = curPos;
									mAwaitPlayPastSavedPosition = true;
									if ((seg == null || seg instanceof MainVideoSegment) && next instanceof AdVideoSegment) {
										GAHelper.trackAdStart(getContext(), 0, seg != null ? seg.getSequenceIndex() + 1 : 0, seq.getCurrentSegmentsListLength());
									} else if (seg instanceof AdVideoSegment && next instanceof MainVideoSegment) {
										GAHelper.trackAdCompletion(getContext(), 0, next.getSequenceIndex(), previousListLength);
									}
									playSegment(next, true, false);
									// Returns without rescheduling. setStream, reached through
									// playSegment, calls reviveHandlers, which restarts the tick.
									return;
								}
							} else {
								// Not yet past the saved position: mAwaitingPosition goes true
								// below, so the player reports loading meanwhile.
								awaitingPosition = true;
							}

							// If the segment ends before the next regular tick, the tick is moved
							// to land on its end; 120 ms left gives a 120 ms delay.
							if (spanMillis < PLAYBACK_UPDATE_RATE_MILLIS) {
								nextUpdateDelayMillis = spanMillis;
							}
						}
					} else {
						mLastPlaybackTimeUpdateMillis = 0;
					}
					mAwaitingPosition = awaitingPosition;

					// Removing pending messages first keeps exactly one tick queued, even when
					// reviveHandlers also posts one.
					removeMessages(0);
					sendEmptyMessageDelayed(0, nextUpdateDelayMillis);
				}
			}
		};

		mPlaybackUpdateHandler.sendEmptyMessage(0);

		// Mode tick. It compares getMode with the mode seen on the previous tick. Entering lineup
		// goes through startLineUpMode; any other change stops the countdown messages and applies
		// the new mode.
		mModeChangedHandler = new Handler() {
			// Initialized when the handler is built, so the first comparison is against the mode
			// at construction time.
			private int mLastMode = getMode();
			public void handleMessage(Message msg) {
				Logger.d(PlayerBase.class, "handleMessage");
				if (mModeChangedHandler!=null && isShown()) {

					int newMode = getMode();

					if (mLastMode != newMode) {
						if (newMode == MODE_LINEUP) {
							startLineUpMode();
						} else {
							mLineUpHandler.removeMessages(0);
							onModeChanged(newMode);
						}

					}
					mLastMode = newMode;

					final Video video = getVideo();

					// Starts the flow request shortly before the squeeze point, so options are
					// ready when lineup opens. Without a current video it asks with the last
					// loaded id.
					if (shouldRequestLineup()) {
						synchronized (mLineUpLock) {
							mLineUp = Communicator.Flow.next(null,
									video != null ? video.getId() : mLastVideoId);
						}
					}

					long nextDelayMillis = MODE_UPDATE_RATE_MILLIS;
					// Moves the next tick onto an approaching squeeze point: squeeze 300000 and
					// position 299400 give a 600 ms delay instead of 1000.
					if (video != null && isMainStream()) {
						final long nowMillis = getCurrentPosition();
						final long squeezePointMillis = video.getSqueezePoint();
						final long diff = (squeezePointMillis - nowMillis);
						Logger.d(PlayerBase.class, "nowMillis: " + nowMillis + "; squeeze: " + squeezePointMillis + "; diff: " + diff);
						if (squeezePointMillis > 0 && (diff) > 0 && diff < MODE_UPDATE_RATE_MILLIS) {
							nextDelayMillis = diff;
						}
					}

					removeMessages(0);
					sendEmptyMessageDelayed(0, nextDelayMillis);
				}
			}
		};
		mModeChangedHandler.sendEmptyMessageDelayed(0, MODE_UPDATE_RATE_MILLIS);

		// Lineup countdown tick. It keeps running while lineup is active or was the last applied
		// mode, and stops once time runs out.
		mLineUpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (isInOrLineupRequested()) {
						final int timeleft = getLineupTimeLeftSeconds();

						Logger.d("lineuphandler", "countdown: " + timeleft);

						// Refreshes every 500 ms, half the display step, so each shown second
						// changes within half a second of its boundary.
						if (timeleft > 0 && isShown()) {
							updateLineupTimeLeft(timeleft);
							removeMessages(msg.what);
							sendEmptyMessageDelayed(msg.what, 500);
						} else {
							Logger.d("lineuphandler", "DONE: playing next");
                            GAHelper.trackLineUpRoom(getContext(), getFlowCounter(), false);
							removeMessages(msg.what);
							mLineupItemSelected = true;
							onModeChanged(MODE_DEFAULT);
						}
					}
					break;
				}
			}
		};
	}

    /**
     * Shows the first event cue point that lies strictly between the previous check and the
     * current position, then records the position. With 200 ms ticks, a cue at 45000 is caught on
     * the tick that moves from 44900 to 45100. At most one popup appears per tick.
     */
    private void checkShowPopups(long currMillis, Video video) {
        List<Video.CuePoint> cuePoints = video.getEventCuePoints();
        Log.d("PlayerBase - CheckPopup ", "CP size: " + Integer.toString(cuePoints.size()));
        for (int i = 0; i < cuePoints.size(); i++) {
            Video.CuePoint cuePoint = cuePoints.get(i);
            if (cuePoint.getPosition() > mPrevCheck && cuePoint.getPosition() < currMillis) {
                showPopup(cuePoint.getPopup());
                //No more than 1 will appear at one time.
                break;
            }
        }
        mPrevCheck = currMillis;
    }

	/**
	 * If the main stream never played, the retry state is cleared, so the error view offers no
	 * retry. Playback then stops, the error listener is told, and the video is reset.
	 */
	public void triggerPlaybackError() {
		if (!mMainStreamHasBeenPlaying) {
			clearPreErrorState();
		}
		stopPlayback();
		mOnErrorPlayingListener.onErrorPlaying();
		resetVideo();
	}

	/**
	 * Each countdown view may carry its own format in its tag. A SpannedString is turned into
	 * HTML, formatted with the seconds, and parsed back after one wrapping paragraph is removed. A
	 * String is used as the format directly, and anything else falls back to the resource format.
	 */
	private void updateLineupTimeLeft(int seconds) {
		if (mLineUpCountdownTextViews != null) {
			final Iterator<TextView> iterator = mLineUpCountdownTextViews.iterator();
			while (iterator.hasNext()) {
				final TextView tv = iterator.next();
				if (tv != null) {

					Object tag = tv.getTag();
					final String strSeconds = Integer.toString(seconds);
					final CharSequence text;
					if (tag != null && tag instanceof SpannedString) {
						final String html = String.format(Html.toHtml((SpannedString) tag), strSeconds);
						// The regex strips the outer <p> that Html.toHtml wraps around the text,
						// so reparsing does not add paragraph spacing.
						text = Html.fromHtml(html.trim().replaceAll("<p[^\\>]*>(.*)<\\/p>", "$1").trim());
					} else {
						if (!(tag != null && tag instanceof String)) {
							tag = mCountdownTextFormat;
						}
						text = String.format((String) tag, strSeconds);
					}
					tv.setText(text);
				}
			}
		}
	}

	/**
	 * Returns the seconds left in lineup. It has two modes: time to the video's end when a squeeze
	 * point exists, otherwise a 10-second stoppable clock.
	 */
	private int getLineupTimeLeftSeconds() {
		final int seconds;

		Video video = getVideo();
		// With a squeeze point the countdown is the time left in the video: length 600000 and
		// position 592500 give ceil(7.5) = 8.
		if (video != null && userAllowedToWatchCurrentVideo() && video.getSqueezePoint() > 0 && video.getLength() >= video.getSqueezePoint()) {
			seconds = (int) Math.ceil((video.getLength() - getLastValidPosition()) / 1000f);
		} else {
			final long now = SystemClock.elapsedRealtime();

			boolean stopClock = false;
			// The clock stops while there is no viewport, the view is hidden, or there is no video
			// while paused during lineup.
			if (mLineUpStartTime > -1 && (getViewport() == null || !isShown() || video == null && (mFakePaused || mPaused) && isInOrLineupRequested())) {
				stopClock = true;
			}

			// While stopped, and for the interval right after a stop, the start time moves forward
			// by the time since the last reading, so the elapsed span does not grow.
			if (stopClock || mLineUpClockStopped) {
				mLineUpStartTime += now - mLineUpLastTime;
			}

			mLineUpClockStopped = stopClock;
			mLineUpLastTime = now;
			// Without a squeeze point, 3200 ms elapsed gives ceil(6800 / 1000) = 7. The min keeps
			// a start time pushed into the future from showing more than 10.
			seconds = (int) Math.ceil(Math.min(LINEUP_TIME_MILLIS, LINEUP_TIME_MILLIS - (now - mLineUpStartTime)) / 1000f);
		}
		return seconds;
	}

	public boolean isInOrLineupRequested() {
		// Also true when lineup was the last applied mode, even after getMode has turned to
		// default.
		return isInLineupMode() || mLastModeChange == MODE_LINEUP;
	}

	public boolean isInLineupMode() {
		return getMode() == MODE_LINEUP;
	}

	/**
	 * While the media controller is showing, its last valid position is used instead of the view's
	 * current position.
	 */
	public int getLastValidPosition() {
		final VideoController controller = mMediaController;
		if (controller != null && controller.isShowing()) {
			return controller.getLastValidPosition();
		}
		return getCurrentPosition();
	}

	/**
	 * A user not allowed to watch is always in lineup. On a main stream that is not seeking,
	 * passing the squeeze point or the tweaked position also means lineup. Otherwise the mode is
	 * default when the lineup clock has not started, has run more than 10 s, or a video is loaded
	 * and not at its end.
	 */
	@Override
	public int getMode() {
		int mode = MODE_LINEUP;
		final Video video = getVideo();
		if (userAllowedToWatchCurrentVideo()) {
			final long nowMillis = SystemClock.elapsedRealtime();
			if (video != null && isMainStream() && !isSeeking()) {
				final long squeezePointMillis = video.getSqueezePoint();
				final long cur = getLastValidPosition();
				// Once the tweak window has expired and playback has passed the tweak position,
				// that position follows playback, so the cur >= tweak test below keeps holding.
				if (nowMillis > mTweakLineupUntilMillis && cur > mTweakLineupPosMillis && mTweakLineupPosMillis > 0 && mTweakLineupUntilMillis > 0) {
					mTweakLineupPosMillis = cur;
				}
				if ((squeezePointMillis > 0 && (cur > squeezePointMillis || (mTweakLineupPosMillis > 0 && cur >= mTweakLineupPosMillis)))) {
					return mode;
				}
			}
			if (mLineUpStartTime > -1 && video != null && getCurrentPosition() < video.getLength()) {
				mode = MODE_DEFAULT;
			} else if (mLineUpStartTime <= -1 || nowMillis - mLineUpStartTime > LINEUP_TIME_MILLIS) {
				mode = MODE_DEFAULT;
			}
		}
		return mode;
	}

	/**
	 * Both clock fields start at now, so the first reading shows the full 10 seconds.
	 */
	private void startLineUpHandlers() {
		mLineUpStartTime = mLineUpLastTime = SystemClock.elapsedRealtime();
		mLineUpHandler.sendEmptyMessage(0);
	}

	/**
	 * With false, only the mode changes, and the countdown starts later when lineup options are
	 * shown.
	 */
	public void startLineUpMode(boolean startHandlers) {
		if (startHandlers) {
			startLineUpHandlers();
		}
		onModeChanged(MODE_LINEUP);
	}

	public void startLineUpMode() {
		startLineUpMode(false);
	}

	/**
	 * Brings lineup earlier. With skipPos 120000 and threshold 5000 the tweak position is 115000,
	 * kept only if it lies before the real squeeze point, and the window ends 5 s from now.
	 * Nothing changes when the video has no squeeze point.
	 */
	public void skipToLineupRoom(long skipPosMillis, long skipThresholdMillis) {
		final Video video = getVideo();
		if (video != null) {
			final long origSqueezePoint = video.getSqueezePoint();
			final long tweakedSqueezePoint = skipPosMillis - skipThresholdMillis;
			if (origSqueezePoint > 0 && tweakedSqueezePoint < origSqueezePoint) {
				mTweakLineupPosMillis = tweakedSqueezePoint;
				mTweakLineupUntilMillis = SystemClock.elapsedRealtime() + skipThresholdMillis;
			}
		}
	}

	/**
	 * True once the main stream plays within 5000 ms of the squeeze point, or of the end when
	 * there is none: squeeze 300000 gives 295000. It holds only while mLineUp is null, so one
	 * request is made until the field is cleared.
	 */
	public boolean shouldRequestLineup() {
		final Video video = getVideo();
		if (video != null && isMainStream() && !isSeeking() && mLineUp == null) {
			long squeezePointMillis = video.getSqueezePoint() > 0 ? video.getSqueezePoint() : video.getLength();
			squeezePointMillis -= LINEUP_REQUEST_PRE_SQUEEZEPOINT_MILLIS;
			if (squeezePointMillis > 0 && getCurrentPosition() > squeezePointMillis) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for a finished, uncancelled request; a request that failed with an exception still
	 * counts.
	 */
	public boolean hasLineup() {
		synchronized (mLineUpLock) {
			return mLineUp != null && mLineUp.isDone() && !mLineUp.isCancelled();
		}
	}

	/**
	 * Returns the first controls in this window that report a viewport, or null if none do.
	 */
	@Override
	public PlayerControls getControls() {
		PlayerControls target = null;
        for (PlayerControls controls : controlSet()) {
            final Rect viewport = controls.getViewport();
            if (viewport != null) {
                target = controls;
                break;
            }
        }
        return target;
    }

    @Override
    public Rect getViewport() {
        PlayerControls controls = getControls();
        return controls != null ? controls.getViewport() : null;
    }

	public void setOnControlsAttachedListener(OnControlAttachListener listener) {
		mOnControlsAttachedListener = listener;
	}

	/**
	 * Layout-change listeners added during these callbacks are dropped through the flag. The new
	 * controls are also passed to every controls object in the window, including themselves.
	 */
	@Override
	public void onPlayerControlsAttached(PlayerControls controls) {
		mPlayerControls = controls;
		mIgnoreLayoutChangeListeners = true;
		final OnControlAttachListener listener = mOnControlsAttachedListener;
		updateMediaControls();
		if (listener != null) {
			listener.onPlayerControlsAttached(controls);
		}
		for (PlayerControls ctrls : controlSet()) {
			ctrls.onPlayerControlsAttached(controls);
		}
		mIgnoreLayoutChangeListeners = false;
	}

	/**
	 * Drops listeners while the flag set in onPlayerControlsAttached is on.
	 */
	@Override
	public void addOnLayoutChangeListener(OnLayoutChangeListener listener) {
		if (!mIgnoreLayoutChangeListeners) {
			super.addOnLayoutChangeListener(listener);
		}
	}

	/**
	 * Any exception from showing or hiding the controller is only logged.
	 */
	public void showMediaController(boolean show) {
		try {
			MediaController controller = mMediaController;
			if (controller != null) {
				if (!show) {
					controller.hide();
				} else {
					controller.show();
				}
			}
		} catch (Exception e) {
			Logger.w("TEST", "failed to update mediacontrols visibility, error: " + e);
		}
	}

	public void showMediaController() {
		showMediaController(true);
	}

	public void hideMediaController() {
		showMediaController(false);
	}

	public void toggleMediaController() {
		showMediaController(!isMediaControllerShown());
	}

	public boolean hasMediaController() {
		return mMediaController != null;
	}

	public boolean isMediaControllerShown() {
		PlayMediaController controller = mMediaController;
		return controller != null && controller.isShowing();
	}

	/**
	 * Disables media controls, which drops the controller, then informs the listener and every
	 * controls object.
	 */
	@Override
	public void onPlayerControlsDetached() {
		final OnControlAttachListener listener = mOnControlsAttachedListener;
		setMediaControlsEnabled(false);
		if (listener != null) {
			listener.onPlayerControlsDetached();
		}
		for (PlayerControls controls : controlSet()) {
			controls.onPlayerControlsDetached();
		}
	}

	/**
	 * Fires attach or detach only when the controls with a viewport differ from the last ones
	 * seen; called at the start of every viewport update.
	 */
	protected void updateControls() {
		PlayerControls controls = getControls();

		if (controls != mPrevControls.get()) {
			mPrevControls = new WeakReference<PlayerControls>(controls);
			if (controls != null) {
				onPlayerControlsAttached(controls);
			} else {
				onPlayerControlsDetached();
			}
		}
	}

	@Override
	public void updateViewport() {
		updateViewport(true);
	}

	/**
	 * Places the video frame and the loading and error layers over the controls' viewport,
	 * converting it to this view's coordinates: a viewport top of 300 in the window with this view
	 * at 100 gives a top margin of 200. With requestLayout false only the params are set.
	 */
	@Override
	public void updateViewport(boolean requestLayout) {
		updateControls();
		Logger.d("LAYOUT", "updateViewport()");
		final int offsetX = 0;
		final int offsetY = 0;
		getLocationInWindow(mBaseLocation);
		final Rect viewport = getViewport();
		if (viewport != null) {
			mVideoLayout.setMargins(viewport.left - mBaseLocation[0] + offsetX, viewport.top - mBaseLocation[1] + offsetY, 0, 0);
			mVideoLayout.width = viewport.width() + offsetX;
			mVideoLayout.height = viewport.height() + offsetY;
			mVideoFrame.setLayoutParams(mVideoLayout);
			if (requestLayout) {
				mVideoFrame.requestLayout();
			}

			mLoadingView.setLayoutParams(mVideoLayout);
			if (requestLayout) {
				mLoadingView.requestLayout();
			}
			
			mErrorPlayingView.setLayoutParams(mVideoLayout);
			if (requestLayout) {
				mErrorPlayingView.requestLayout();
			}
			if (mNetworkErrorView != null) {
				mNetworkErrorView.setLayoutParams(mVideoLayout);
				if (requestLayout) {
					mNetworkErrorView.requestLayout();
				}
			}
			// Pushes the logo into the picture when the video is letterboxed. A 1080x1920 view
			// showing 1920x1080 video gives a height of 607.5 and extra padding of (int)1312.5 / 2
			// = 656.
			int extraPadding = 0;
			if (mVideoViewMain.isPlaying()) {
				final float videoProp = (mVideoViewMain.getVideoHeight() / (mVideoViewMain.getVideoWidth() * 1.0f));
				final float videoHeight = getWidth() * videoProp;
				extraPadding = (int) (getHeight() - videoHeight) / 2;
			}

			mVideoLogo.setPadding(0, mLogoPadding + extraPadding, mLogoPadding, extraPadding);
		}
		updateShakeToast();
	}

	/**
	 * Posts updateViewport through MainThreadHandlerRunnable instead of running it inline; used
	 * after size and mode changes.
	 */
	public void updateViewportDelayed() {
		new MainThreadHandlerRunnable() {
			@Override
			public void run() {
				Logger.d("LAYOUT", "PlayerBase -> updateViewPortDelayed -> MainThreadHandlerRunnable -> run() -> updateViewPort()");
				PlayerBase.this.updateViewport();
			}
		}.go();
	}

	/**
	 * Reapplies the last mode, for example after controls change; it does nothing before the first
	 * mode change.
	 */
	public void refreshMode() {
		if (mLastModeChange != MODE_UNSPECIFIED) {
			onModeChanged(mLastModeChange);
		}
	}

	/**
	 * Applies a mode to every controls object in the window. Lineup fills each controls' option
	 * list from the flow request; default may start the next flow video. Listeners are told last.
	 */
	@Override
	@SuppressLint("InflateParams")
	public void onModeChanged(final int mode) {
		mLastModeChange = mode;

		// Lineup leaves the background transparent; other modes paint it with the viewport colour.
		setBackgroundColor(mode == MODE_LINEUP ? Color.TRANSPARENT : getContext().getResources().getColor(R.color.player_viewport));
		
		// With no controls in this window, the call is retried every 200 ms until some attach.
		if (controlSet().size() == 0) {
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					onModeChanged(mode);
				}
			}.sendEmptyMessageDelayed(0, 200);
		} else {
			updateMediaControls();
			for (PlayerControls controls : controlSet()) {
				controls.onModeChanged(mode);

				if (mode == MODE_LINEUP) {
					final ViewGroup lineupContainer = (ViewGroup) controls.findViewById(R.id.flow_content_lineup_content);
					final boolean isPortrait = controls.findViewById(R.id.lineup_portrait) != null;

					final TextView showtitle = (TextView) controls.findViewById(R.id.txt_next_show_title);
					final TextView showcountdown = (TextView) controls.findViewById(R.id.txt_next_show_countdown);
					final View progressBar = controls.findViewById(R.id.lineup_progress);

					// The controls' own countdown view is added to the set that
					// updateLineupTimeLeft fills.
					mLineUpTitleTextViews.add(showtitle);
					mLineUpCountdownTextViews.add(showcountdown);

					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}

					// Countdown views of the previous option rows are forgotten before the rows
					// are removed.
					if (lineupContainer != null) {
						for (int i = 0; i < lineupContainer.getChildCount(); i++) {
							mLineUpCountdownTextViews.remove(lineupContainer.getChildAt(i));
						}
						lineupContainer.removeAllViews();

						synchronized (mLineUpLock) {
							// A new request is made when none exists or the finished one was
							// cancelled; with no video it asks with id 0.
							if (mLineUp == null || (mLineUp != null && mLineUp.isDone() && mLineUp.isCancelled())) {
								mLineUp = Communicator.Flow.next(null,
										getVideo() != null ? getVideo().getId() : 0);
							}
						}

						// Waits for the request off the main thread. An error or a missing request
						// leaves next null, and onPostExecute then clears mLineUp so a later call
						// asks again.
						new SupportAsyncTask<Void, Void, Void>() {
							Next next = null;

							@Override
							protected Void doInBackground(Void... params) {
								Future<Next> lineup;
								synchronized (mLineUpLock) {
									lineup = mLineUp;
								}
								try {
									next = lineup.get();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								if (next != null) {
									progressBar.setVisibility(View.GONE);
									if (showtitle != null) {
										showtitle.setVisibility(View.VISIBLE);
									}
									if (showcountdown != null) {
										showcountdown.setVisibility(View.VISIBLE);
									}

									LayoutInflater inflater = LayoutInflater.from(getContext());
									lineupContainer.removeAllViews();

									int index = 0;
									for (Next.Option option : next.getOptions()) {
										final Video video = option.getVideo();
										final View itemView = inflater.inflate(isPortrait ? R.layout.list_item_lineup : R.layout.list_item_lineup_landscape, null);

										// Only the first option shows a countdown, which the
										// lineup handler then updates.
										if (index == 0) {
											final TextView countdown = (TextView) itemView.findViewById(R.id.txt_next_show_countdown);
											if (countdown != null) {
												mLineUpCountdownTextViews.add(countdown);
												countdown.setVisibility(View.VISIBLE);
											}
										}

										((TextView) itemView.findViewById(R.id.txt_title)).setText(video.getProgram().getName());
										((TextView) itemView.findViewById(R.id.txt_description)).setText(video.getTitle());
										((TextView) itemView.findViewById(R.id.txt_info)).setText(Util.formatSeasonEpisodeText(getContext(), video.getSeasonNumber(), video.getEpisodeNumber()));
										// Choosing an option clears the request, marks the
										// selection, pauses without counting as a user pause,
										// loads the chosen video to play at once and leaves
										// lineup.
										itemView.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Logger.d(PlayerBase.class, "Click on: " + video.getProgram().getName());
                                                GAHelper.trackLineUpRoom(getContext(), getFlowCounter(), true);
												synchronized (mLineUpLock) {
													mLineUp = null;
													mLineupItemSelected = true;
												}
												pause(false);
												setVideo(video, 0, true, false, false);
												onModeChanged(MODE_DEFAULT);
											}
										});
										lineupContainer.addView(itemView);
										index++;
									}

									// The countdown starts only when options are shown, so the 10
									// s clock begins at their display.
									startLineUpHandlers();
								} else {
									synchronized (mLineUpLock) {
										mLineUp = null;
									}
								}
							}
						}.execute();
						// Shows an initial value at once, before the handler's first tick.
						updateLineupTimeLeft(getLineupTimeLeftSeconds());
					}
				}
			}

			// Default mode plays the next flow item when no video is present and none is loading,
			// or when a main stream that has played stands at position 0 stopped, was left through
			// a lineup choice, or reached its end on a non-live video.
			if (mode == MODE_DEFAULT) {
				final Video video = getVideo();
				final VideoSegment segment = getVideoSegment();
				Logger.d("MODE_DEFAULT", "Video:" + video //
						+ "; currentPos: " + getCurrentPosition() //
						+ "; length: " + (video != null ? video.getLength() : 0) //
						+ "; isplaying: " + isPlaying() //
						+ "; hasbeen: " + mCurrentVideoHasBeenPlaying //
						+ "; lineupItemSel: " + mLineupItemSelected //
						+ "; isLive: " + (video != null ? video.isLive() : -1) //
				);
				if (video == null && !mPendingVideo //
						|| (mCurrentVideoHasBeenPlaying && segment != null && segment.isMainStream() //
								&& ((video != null && getCurrentPosition() == 0 && !isPlaying())
								|| mLineupItemSelected ||
								(video != null && getCurrentPosition() >= video.getLength() && !video.isLive())))) {
					mLineupItemSelected = false;
					playNextFromFlow();
				}
			}
			updateViewportDelayed();
			if (mOnModeChangeListener != null) {
				mOnModeChangeListener.onModeChanged(mode);
			}
		}
	}

	/**
	 * Registers this player under its activity's window so forWindow can find it; detaching
	 * removes it.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (sForWindow) {
			final Context context = getContext();
			if (context instanceof Activity) {
				final Activity activity = (Activity) context;
				sForWindow.put(activity.getWindow(), this);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		synchronized (sForWindow) {
			final Context context = getContext();
			if (context instanceof Activity) {
				final Activity activity = (Activity) context;
				sForWindow.remove(activity.getWindow());
			}
		}
	}

	public static final PlayerBase forWindow(Window window) {
		synchronized (sForWindow) {
			return window == null ? null : sForWindow.get(window);
		}
	}

	/**
	 * Controls registered for this activity's window. When the context is not an activity,
	 * PlayerControls.forWindow receives null.
	 */
	@Override
	public Set<PlayerControls> controlSet() {
		final Context context = getContext();
		return PlayerControls.forWindow(context instanceof Activity ? ((Activity) context).getWindow() : null);
	}

	@Override
	public PlayerBase base() {
		return this;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateViewportDelayed();
	}

	/**
	 * Clears the user mute, then either resumes a user pause or starts the main view, restarts
	 * both ticks and reports play through Communicator.User.syncPlay. Exceptions are printed and
	 * swallowed.
	 */
	@Override
	public void start() {
		Logger.d(PlayerBase.class, "start()");
		mMutedByUser = false;
		mute(false);
		try {
			if (mPaused) {
				resume();
			} else {
				mVideoViewMain.start();
				reviveHandlers();

				Communicator.User.syncPlay(null);

				if (isLiveVideo()) {
					mute(false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Volume below 0.5 counts as muted; mute only ever sets 0 or 1.
	 */
	public boolean isMuted() {
		return mVideoViewMain.getVolume() < 0.5f;
	}

	public void mute(boolean mute) {
		mVideoViewMain.setVolume(mute ? 0f : 1f);
	}

	public void stopPlayback() {
		try {
			mVideoViewMain.stopPlayback();
			if (mOnPlayerStateChangeListener != null) {
				mOnPlayerStateChangeListener.onVideoStopped(getVideo(), mVideoViewMain.getCurrentPosition());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resume() {
		resume(true);
	}

	@Override
	public void resume(boolean fromUser) {
		Logger.v(StreamSensePuppet.class, "resume. isLiveVideo()=" + isLiveVideo() + ", isMainStream()=" + isMainStream() + ", fromUser=" + fromUser + ", mPaused=" + mPaused
				+ ", mFakePaused=" + mFakePaused);
		// Live video is never really paused. Resume restores the audio, unmuted when the user
		// asked, reports play, and informs the listener.
		if (isLiveVideo()) {
			mMutedByUser = !fromUser ? mMutedByUser : false;
			mute(mMutedByUser);
			Logger.d(StreamSensePuppet.class, "4 " + getCurrentPosition() + ", " + mSeekToMillis + ", " + mLastMainStreamPosMillis);
			StreamSensePuppet.trackPlay(getCurrentPosition(), getCurrentPosition(), StreamChooser.chooseStream(getVideo().getStreams(), isHdEnabled()).getSource(), getVideo(), false);
			if (mOnPlayerStateChangeListener != null) {
				mOnPlayerStateChangeListener.onVideoResumed(getVideo(), mVideoViewMain.getCurrentPosition());
			}
		}
		// A non-user resume does nothing after a user pause, so an automatic resume cannot
		// override the user.
		if (fromUser || !mPaused) {
			try {
				mFakePaused = false;
				if (getVideo() == null) {
					mPaused = false;
				} else if (mVideoViewMain.getState() == VideoView.STATE_PAUSED) {
					mVideoViewMain.start();
					Communicator.User.syncPlay(null);
					mPaused = false;
					if (mOnPlayerStateChangeListener != null) {
						mOnPlayerStateChangeListener.onVideoResumed(getVideo(), mVideoViewMain.getCurrentPosition());
					}
					if (isMainStream()) {
						Logger.d(StreamSensePuppet.class, "3 " + getCurrentPosition() + ", " + mSeekToMillis + ", " + mLastMainStreamPosMillis);
						StreamSensePuppet.trackPlay((mSeekToMillis > getCurrentPosition()) ? mSeekToMillis : getCurrentPosition(), getVideo().getLength(),
								StreamChooser.chooseStream(getVideo().getStreams(), isHdEnabled()).getSource(), getVideo(), !fromUser ? true : false);
					} else {
						StreamSensePuppet.trackAdPlay(getMainStreamPosition(), getVideo().getLength(), StreamChooser.chooseStream(getVideo().getStreams(), isHdEnabled()).getSource(),
								((AdVideoSegment) getVideoSegment()).getAd(), getVideoSegment().getPlaybackTimeMillis(), getVideoSegment().getStreamUrl(isHdEnabled()), getVideo());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateResumeButtonVisibility();
			updateUpcomingTextVisibility();
		}
	}

	/**
	 * With no video only the fake pause counts; otherwise a user pause or a paused view does.
	 */
	public boolean isPaused() {
		return getVideo() == null ? mFakePaused : mPaused || mVideoViewMain.getState() == VideoView.STATE_PAUSED;
	}

	@Override
	public void pause() {
		pause(true);
	}

	/**
	 * A playing live stream is muted instead of paused. mMutedByUser stays false only when it was
	 * false and this pause is not from the user. With no video, or in lineup, only the fake pause
	 * is set, so the resume button and the countdown clock can react.
	 */
	@Override
	public void pause(boolean fromUser) {
		try {
			if (mVideoViewMain.isPlaying() && !isLiveVideo() || (mVideoViewMain.isPlaying() && isLiveVideo() && !isMuted())) {
				if (isLiveVideo()) {
					mute(true);
					mMutedByUser = !mMutedByUser && !fromUser ? false : true;
					StreamSensePuppet.trackPause(getCurrentPosition());
				} else {
					mVideoViewMain.pause();
					if (isMainStream()) {
						StreamSensePuppet.trackPause(getCurrentPosition());
					} else {
						StreamSensePuppet.trackAdPause(getVideoSegment().getPlaybackTimeMillis());
					}
				}
				if (fromUser) {
					mPaused = true;
				}
				if (mOnPlayerStateChangeListener != null) {
					mOnPlayerStateChangeListener.onVideoPaused(getVideo(), getVideoSequence(), getCurrentPosition());
				}
			} else if (getVideo() == null || isInOrLineupRequested()) {
				mFakePaused = true;
				if (fromUser) {
					mPaused = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateResumeButtonVisibility();
		updateUpcomingTextVisibility();
	}

	/**
	 * A video counts as live only while its main segment is current; ads inside a live video are
	 * not live.
	 */
	protected boolean isLiveVideo(Video video) {
		return video != null && video.isLive() && isMainStream();
	}

	public boolean isLiveVideo() {
		return isLiveVideo(getVideo());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Logger.d("LAYOUT", "PlayerBase -> onLayout");
		// Up to API 17 the viewport is recomputed on every layout pass.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			updateViewport(true);
		}
	}

	@Override
	public boolean canPause() {
		return mVideoViewMain.canPause();
	}

	@Override
	public boolean canSeekBackward() {
		return mVideoViewMain.canSeekBackward();
	}

	@Override
	public boolean canSeekForward() {
		return mVideoViewMain.canSeekForward();
	}

	@Override
	public int getBufferPercentage() {
		return mVideoViewMain.getBufferPercentage();
	}

	@Override
	public int getCurrentPosition() {
		return mVideoViewMain.getCurrentPosition();
	}

	/**
	 * While an ad plays, this returns the main position last seen playing, so progress reports
	 * stay on the main timeline.
	 */
	@Override
	public int getMainStreamPosition() {
		return isMainStream() ? getCurrentPosition() : mLastMainStreamPosMillis;
	}

	public int getLastMainStreamPosition() {
		return mLastMainStreamPosMillis;
	}

	@Override
	public int getDuration() {
		return mVideoViewMain.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mVideoViewMain.isPlaying();
	}

	/**
	 * The view is sent to mSeekToMillis, which this call updates only during a main-stream seek; a
	 * playback tick then runs at once.
	 */
	@Override
	public void seekTo(int millis) {
		if (isSeeking() && isMainStream()) {
			mSeekToMillis = millis;
		}
		mVideoViewMain.seekTo(mSeekToMillis);
		mPlaybackUpdateHandler.sendEmptyMessage(0);
	}

	private boolean isAsyncTaskLoading(SupportAsyncTask<?, ?, ?> asyncTask) {
		return asyncTask != null && !asyncTask.isCancelled() && asyncTask.getStatus() != SupportAsyncTask.Status.FINISHED;
	}

	/**
	 * Loading while preload or preroll tasks run, while the view prepares, or while a non-live
	 * video plays without its position moving; live video counts only preparing. Seeking clears
	 * loading, and waiting for the saved position on the main stream forces it. Changes go to this
	 * view, the listener and every controls object.
	 */
	@Override
	public synchronized boolean isLoading() {
		boolean ret;
		if (mVideoViewMain == null) {
			ret = true;
		} else if (isAsyncTaskLoading(mPreVideoLoadAsyncTask) || isAsyncTaskLoading(mPrerollLoadAsyncTask)) {
			ret = true;
		} else if (mVideoViewMain.isPlaying() || mVideoViewMain.isPreparing()) {
			Video video = getVideo();
			if (video != null && video.isLive()) {
				ret = mVideoViewMain.isPreparing();
			} else if (mLastPlaybackPositionChanged) {
				ret = false;
			} else {
				ret = true;
			}
		} else {
			ret = false;
		}

		// Equal values mean either seeking, which hides loading, or both false, which is already
		// false.
		if (ret == isSeeking()) {
			ret = false;
		}

		if (isMainStream() && isPlaying() && (mAwaitingPosition || (mVideoViewMain != null && mVideoViewMain.isAwaitingPosition()))) {
			ret = true;
		}

		// XOR of the previous and new values, so listeners hear only real changes.
		final boolean changed = mLastLoading ^ ret;
		mLastLoading = ret;

		if (changed) {
			final OnLoadingChangeListener listener = mOnLoadingChangeListener;
			if (Looper.myLooper() == Looper.getMainLooper()) {
				onLoadingChanged(ret);
				if (listener != null) {
					listener.onLoadingChanged(ret);
				}
				for (PlayerControls controls : controlSet()) {
					controls.onLoadingChanged(ret);
				}
			} else {
				final boolean finalRet = ret;
				new MainThreadHandlerRunnable() {
					@Override
					public void run() {
						onLoadingChanged(finalRet);
						if (listener != null) {
							listener.onLoadingChanged(finalRet);
						}
						for (PlayerControls controls : controlSet()) {
							controls.onLoadingChanged(finalRet);
						}
					}
				};
			}
		}

		return ret;
	}

	/**
	 * Saves retry state first: the id, the offset, and a paused flag when the video is not to play
	 * at once.
	 */
	@Override
	public void setVideo(long videoId, int offsetMillis, boolean playImmediately, boolean forceSwitchStream) {
		savePreErrorState(videoId, offsetMillis, !playImmediately);
		setVideo(videoId, offsetMillis, playImmediately, forceSwitchStream, null, false);
	}

	/**
	 * Fetches the video through GetVideo, passing the listener, and continues with the future.
	 * Unlike the Video and Callable forms, this path keeps the retry state, so
	 * restorePreErrorState can reload by id.
	 */
	@SuppressWarnings("unchecked")
	public void setVideo(long videoId, //
			final int offsetMillis, //
			final boolean playImmediately, //
			final boolean forceSwitchStream, //
			ResponseListener<? super Video> videoResponseListener, boolean autoPlay) {
		savePreErrorState(videoId, offsetMillis, !playImmediately);
		final Future<Video> videoFuture = GetVideo.getVideo(getContext(), videoId, (ResponseListener<Video>) videoResponseListener);
		setVideo(videoFuture, offsetMillis, playImmediately, forceSwitchStream, autoPlay);
	}

	/**
	 * Wraps an already loaded video in a Callable and clears the retry state.
	 */
	@Override
	public void setVideo(final Video video, //
			final int offsetMillis, //
			final boolean playImmediately, //
			final boolean forceSwitchStream, //
			boolean autoPlay) {
		clearPreErrorState();
		setVideo(new Callable<Video>() {
			@Override
			public Video call() throws Exception {
				return video;
			}
		}, offsetMillis, playImmediately, forceSwitchStream, autoPlay);
	}

	/**
	 * Runs the callable on EXECUTOR and clears the retry state.
	 */
	@Override
	public void setVideo(final Callable<Video> videoCallable, //
			final int offsetMillis, //
			final boolean playImmediately, //
			final boolean forceSwitchStream, //
			boolean autoPlay) {
		clearPreErrorState();
		setVideo(EXECUTOR.submit(videoCallable), offsetMillis, playImmediately, forceSwitchStream, autoPlay);
	}

	/**
	 * Resets the player and all lineup, seek and subtitle state under mLineUpLock before the
	 * preload starts. A user pause survives only when the video is not to play at once.
	 */
	@Override
	public void setVideo(final Future<Video> videoFuture, //
			final int offsetMillis, //
			final boolean playImmediately, //
			final boolean forceSwitchStream, //
			boolean autoPlay) {
		synchronized (mLineUpLock) {
			resetVideo();
			mFakePaused = false;
			mLineUp = null;
			mPaused = !playImmediately ? mPaused : false;
			mPendingVideo = true;
			mLineUpStartTime = -1;
			mTweakLineupPosMillis = 0;
			mTweakLineupUntilMillis = 0;
			mLineupItemSelected = false;
			mLineUpHandler.removeMessages(0);
			mCurrentVideoHasBeenPlaying = false;
			mMainStreamHasBeenPlaying = false;
			mAwaitingPosition = false;
			mSubtitleView.setSubtitles(null);
			// Applying default mode here runs while mPendingVideo is true, so it does not start a
			// flow video.
			onModeChanged(MODE_DEFAULT);

			mSeekToMillis = 0;
			mLastMainStreamPosMillis = 0;
			mMutedByUser = false;
			mute(false);
			preLoadVideo(videoFuture, offsetMillis, playImmediately, forceSwitchStream, autoPlay);
		}
	}

	/**
	 * Cancels only a task that is still pending or running and not already cancelled.
	 */
	private void cancelAsyncTask(SupportAsyncTask<?, ?, ?> asyncTask) {
		if (asyncTask != null && !asyncTask.isCancelled() && asyncTask.getStatus() != SupportAsyncTask.Status.FINISHED) {
			asyncTask.cancel(true);
		}
	}

	public void cancelPreLoadVideo() {
		cancelAsyncTask(mPreVideoLoadAsyncTask);
	}

	public void cancelLoadVideo() {
		cancelPreLoadVideo();
		cancelAsyncTask(mPrerollLoadAsyncTask);
	}

    /**
     * Cancels an earlier preload, waits for the video off the main thread, then on the main thread
     * either seeks within the loaded video or builds and loads a new sequence. A failed fetch only
     * logs and clears mPendingVideo.
     */
    protected void preLoadVideo(final Future<Video> videoFuture, //
                                final int offsetMillis, //
                                final boolean playImmediately, //
                                final boolean forceSwitchStream,
                                final boolean autoStart) {
        cancelPreLoadVideo();
        mPreVideoLoadAsyncTask = new SupportAsyncTask<Void, Void, Video>() {
            @Override
            protected Video doInBackground(Void... params) {
                Video video;
                try {
                    video = videoFuture.get();
                } catch (Exception e) {
                    Logger.e(PlayerBase.class, "Failed to preload video", e);
                    video = null;
                }
                return video;
            }

            @Override
            protected void onPostExecute(Video video) {
                final Video old;
                if (mVideoSequence != null) {
                    old = mVideoSequence.getVideo();
                } else {
                    old = null;
                }
                Logger.d("EVTETRA", "PLAYERBASE | New Video: " + video //
                        + "; old: " + old
                        + "; isMainStream: " + isMainStream() //
                        + "; playimm: " + playImmediately //
                        + "; offset: " + offsetMillis + "; squeezepoint: " + (video == null ? 0 : video.getSqueezePoint()));
                mPendingVideo = false;
                if (video != null) {
                    if (autoStart) {
                        GAHelper.trackPlaybackAutostart(getContext(), video.getId());
                    } else {
                        GAHelper.trackPlaybackStart(getContext(), video.getId());
                    }
                    // Same video and no forced switch: playback only seeks to the offset within
                    // the current sequence, and resumes when asked.
                    if (mLastVideoId == video.getId() && !forceSwitchStream) {
                        mSavedMainStreamPosMillis = offsetMillis;
                        if (isMainStream()) {
                            Logger.d(PlayerBase.class, "Seeking to " + offsetMillis);
                            seekTo(offsetMillis);
                            if (playImmediately) {
                                if (isPlaying()) {
                                    resume();
                                }
                            }
                        }
                    } else {
                        // A forced switch of the same video reuses the sequence, keeping its
                        // segment position; otherwise a fresh sequence is built.
                        if (forceSwitchStream && mLastVideoId == video.getId() && mVideoSequence != null) {
                            Logger.i("TEST", "Reusing the video sequence");
                        } else {
                            mVideoSequence = new VideoSequence(video);
                        }
                        mVideoSequence.setAutoStart(autoStart);
                        mLastVideoId = video.getId();
                        mAwaitPlayPastSavedPosition = false;
                        mSavedMainStreamPosMillis = offsetMillis;
                        mSeeking = false;
                        // A forced switch continues the current segment instead of advancing to
                        // the next.
                        boolean useCurrentSegment = forceSwitchStream;
                        loadVideo(mVideoSequence, playImmediately, useCurrentSegment, autoStart);
                        // Any earlier subtitle fetch is cancelled before subtitles for the new
                        // sequence are loaded or cleared.
                        final Future<Subtitles> prev = mSubtitleFuture;
                        if (prev != null) {
                            prev.cancel(true);
                        }
                        if (isSubtitlesEnabled()) {
                            loadSubtitles();
                        } else {
                            cancelSubtitlesLoad();
                        }
                        notifyVideoChangedListeners(video, old);
                    }
                }
            }
        }.executeOnExecutor(EXECUTOR);
        // Runs right away so the loading layer shows while the preload task is pending.
        updateLoadingView();
    }

	/**
	 * The controller gets the new info first, then this view, the listener and every controls
	 * object, in that order.
	 */
	private void notifyVideoChangedListeners(Video video, final Video old) {
		if (mMediaController != null) {
			mMediaController.setVideoInfo(video);
		}

		final OnVideoChangeListener listener = mOnVideoChangeListener;
		onVideoChanged(video, old);
		if (listener != null) {
			listener.onVideoChanged(video, old);
		}
		for (PlayerControls controls : controlSet()) {
			controls.onVideoChanged(video, old);
		}
	}

	/**
	 * Videos marked for grown-ups pause and ask first. The positive button loads the video, the
	 * negative one sends the player to lineup, and if the dialog cannot be shown the video stays
	 * paused and unloaded.
	 */
	protected void loadVideo(final VideoSequence seq, final boolean playImmediately, final boolean useCurrentSegment, final boolean autoPlay) {
		if (seq.getVideo().isForGrownUps()) {
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadVideo(seq, playImmediately, useCurrentSegment, which == DialogInterface.BUTTON_POSITIVE, autoPlay);
				}
			};
			try {
				pause(true);
				new AlertDialog.Builder(getContext()) //
				.setTitle(R.string.dialog_title_grown_up_control) //
				.setMessage(R.string.dialog_message_grown_up_control) //
				.setPositiveButton(R.string.dialog_btn_grown_up_control_yes, listener) //
				.setNegativeButton(R.string.dialog_btn_grown_up_control_no, listener) //
				.setCancelable(false) //
				.show();
			} catch (WindowManager.BadTokenException e) {
				// dialog could not be shown, ignored
			}
		} else {
			loadVideo(seq, playImmediately, useCurrentSegment, true, autoPlay);
		}
		updateMediaControls();
	}

	/**
	 * Cancels earlier preload and preroll tasks first. A user not allowed to watch gets both views
	 * stopped and hidden and lineup started; otherwise the views are shown and playback waits for
	 * the first segment list.
	 */
	private void loadVideo(final VideoSequence seq, final boolean playImmediately, final boolean useCurrentSegment, final boolean userAllowedToWatchVideo, final boolean autoPlay) {
		cancelLoadVideo();
		if (!userAllowedToWatchVideo) {
			mVideoSequence.setUserAllowedToWatch(false);
			mVideoViewRoll.stopPlayback();
			mVideoViewMain.stopPlayback();
			mVideoViewRoll.setVisibility(View.INVISIBLE);
			mVideoViewMain.setVisibility(View.INVISIBLE);
			startLineUpMode();
		} else {
			mVideoViewRoll.setVisibility(View.VISIBLE);
			mVideoViewMain.setVisibility(View.VISIBLE);

			mPrerollLoadAsyncTask = new SupportAsyncTask<Void, Void, List<VideoSegment>>() {

				@Override
				protected List<VideoSegment> doInBackground(Void... params) {
					final Future<List<VideoSegment>> future;
					// A missing sequence or one with no segment lists skips the wait entirely.
					if (!(seq == null || seq.getSegmentListCount() == 0)) {
						future = seq.getSegmentsListFuture(0);
					} else {
						future = null;
					}
					final List<VideoSegment> ret ;
					try {
						ret = future == null ? null : future.get(PREROLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					return ret;
				}

				@Override
				protected void onPostExecute(List<VideoSegment> result) {
					// Only the latest preroll task acts, so an older one finishing late is
					// ignored. Its list is not used; it only waits, up to 5000 ms, for the first
					// segment list.
					if (mPrerollLoadAsyncTask == this) {
						final VideoSequence seq = getVideoSequence();
						VideoSegment segment;
						if (seq != null) {
							segment = seq.getCurrentSegment();
						} else {
							segment = null;
						}

						if (useCurrentSegment && segment != null) {
							playCurrent(playImmediately, autoPlay);
						} else {
							playNext(playImmediately, autoPlay);
						}
					}
				}
			}.executeOnExecutor(EXECUTOR);
			updateLoadingView();
		}
	}

	/**
	 * Advances the sequence. A switch from main to ad sends an ad start event and from ad to main
	 * an ad completion event. Without a next segment the end of stream is reported and the flow
	 * continues.
	 */
	@Override
	public void playNext(final boolean playImmediately, boolean autoPlay) {
		final VideoSequence seq = getVideoSequence();
		final VideoSegment previous;
		if (seq != null) {
			previous = seq.getCurrentSegment();
		} else {
			previous = null;
		}
		final int previousListLength = seq != null ? seq.getCurrentSegmentsListLength() : 0;
		final VideoSegment seg;
		if (seq != null) {
			seg = seq.next();
		} else {
			seg = null;
		}
		if (seg != null) {
			if ((previous == null || previous instanceof MainVideoSegment) && seg instanceof AdVideoSegment) {
				GAHelper.trackAdStart(getContext(), 0, previous != null ? previous.getSequenceIndex() + 1 : 0, seq.getCurrentSegmentsListLength());
			} else if (previous instanceof AdVideoSegment && seg instanceof MainVideoSegment) {
				GAHelper.trackAdCompletion(getContext(), 0, seg.getSequenceIndex(), previousListLength);
			}
		}
		Logger.d(PlayerBase.class, "playNext, seg: " + seg);
		if (seg != null) {
			playSegment(seg, playImmediately, autoPlay);
		} else {
			if(getVideo() != null) {
				StreamSensePuppet.trackEndOfStream(getVideo().getLength());
			}
			playNextFromFlow();
		}
	}

	/**
	 * With no current segment outside lineup mode the flow continues; inside lineup it waits for
	 * the user or the countdown.
	 */
	@Override
	public void playCurrent(boolean playImmediately, boolean autoPlay) {
		final VideoSequence seq = getVideoSequence();
		final VideoSegment seg;
		if (seq != null) {
			seg = seq.getCurrentSegment();
		} else {
			seg = null;
		}
		Logger.d(PlayerBase.class, "playCurrent, seg: " + seg);
		if (seg != null) {
			playSegment(seg, playImmediately, autoPlay);
		} else {
			if (getMode() != MODE_LINEUP) {
				playNextFromFlow();
			}
		}
	}

	/**
	 * Requests the next flow options if none are pending. It then either auto-plays the first
	 * option or, for a video without a squeeze point whose countdown has not started, shows
	 * lineup. On failure it retries after LINEUP_TIME_MILLIS.
	 */
	public void playNextFromFlow() {
		long noVideoId = 0;
		Logger.d("Playnextfromflow", "Start");
		Video video = getVideo();

		// Decided before the request, from the video current at call time.
		final boolean showLineUp = video != null && video.getSqueezePoint() == 0 && mLineUpStartTime == -1;
		Logger.d("Playnextfromflow", "showlineup: " + showLineUp);

		synchronized (mLineUpLock) {
			if (mLineUp == null || mLineUp.isCancelled()) {
				mLineUp = Communicator.Flow.next(null,
						video != null ? video.getId() : noVideoId);
			}
			Logger.d("Playnextfromflow", "mlineup: " + mLineUp);
		}

		new SupportAsyncTask<Void, Void, Void>() {
			Next next = null;

			@Override
			protected Void doInBackground(Void... params) {
				Future<Next> lineup;
				synchronized (mLineUpLock) {
					lineup = mLineUp;
				}
				if (lineup != null) {
					try {
						next = lineup.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (next != null) {
					if (!showLineUp) {
						if (next.getOptions().size() > 0) {
							increaseFlowCounter();
							// The first option plays at once as an autoplay, and the flow counter
							// counts it.
							setVideo(next.getOptions().get(0).getVideo(), 0, true, false, true);

						}
					} else {
						startLineUpMode();
						// Lineup is entered first, then the old video is reset, so the upcoming
						// text can show over an empty player.
						resetVideo();
					}
				} else {
					synchronized (mLineUpLock) {
						mLineUp = null;
					}
					// A failed request is asked again after a lineup's time, not at once.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							playNextFromFlow();
						}
					}, LINEUP_TIME_MILLIS);
				}
			}
		}.execute();
	}

	public void playSegment(VideoSegment seg, boolean playImmediately, boolean autoPlay) {
		playSegment(seg, playImmediately, autoPlay, 0, false);
	}

	public void playSegment(VideoSegment seg, boolean playImmediately, boolean autoPlay, boolean switchingStream) {
		playSegment(seg, playImmediately, autoPlay, 0, switchingStream);
	}

	/**
	 * Resolves the segment's URL for the current HD setting. A missing main URL shows the error
	 * view and reports the video's reasons; a missing ad URL counts impressions and skips ahead.
	 * Otherwise the main stream starts at the saved main position and an ad at secondaryStreamPos.
	 */
	@Override
	public void playSegment(VideoSegment seg, boolean playImmediately, boolean autoPlay, int secondaryStreamPos, boolean switchingStream) {
		// Clears GAHelper's tracked flow state at every segment change.
		GAHelper.clearTrackedFlow();
		if (seg != null) {
			String url = seg.getStreamUrl(isHdEnabled());

			if (url == null) {
				if (seg.isMainStream()) {
					Video video = getVideo();
					if (video != null && mOnNoStreamErrorListener != null) {
						showErrorView(true);
						mOnNoStreamErrorListener.onNoStreamError(video.getReasonsForNoStreams());
					}
				} else {
					((AdVideoSegment) seg).trackImpressions();
					playNext(playImmediately, autoPlay);
				}
			} else {
				setStream(url, //
						seg.isMainStream() ? mSavedMainStreamPosMillis : secondaryStreamPos, //
						playImmediately,
						seg,
						autoPlay);
			}

		}
		updateMediaControls();
	}

	/**
	 * Clearing the future first makes a later check see no subtitle request.
	 */
	protected void cancelSubtitlesLoad() {
		mSubtitleFuture = null;
		final SupportAsyncTask<Void, Void, Subtitles> asyncTask = mSubtitleFetchAsyncTask;
		if (asyncTask != null && !asyncTask.isCancelled() && asyncTask.getStatus() != SupportAsyncTask.Status.FINISHED) {
			asyncTask.cancel(true);
		}
	}

	/**
	 * Subtitles come from the sequence's future, waited for off the main thread.
	 */
	protected void loadSubtitles() {
		cancelSubtitlesLoad();
		VideoSequence seq = mVideoSequence;
		final Future<Subtitles> future;
		if (seq == null) {
			future = null;
		} else {
			future = seq.getSubtitlesFuture();
		}
		mSubtitleFuture = future;
		mSubtitleFetchAsyncTask = new SupportAsyncTask<Void, Void, Subtitles>() {
			@Override
			protected Subtitles doInBackground(Void... params) {
				if (future == null) {
					return null;
				}
				try {
					return future.get(SUBTITLES_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Subtitles result) {
				// Only the latest fetch may set subtitles, so a slow earlier one cannot overwrite
				// newer ones.
				if (mSubtitleFetchAsyncTask == this) {
					mSubtitleView.setSubtitles(result);
					mSubtitleFetchAsyncTask = null;
				}
			}
		}.executeOnExecutor(EXECUTOR);
	}

	/**
	 * With no segment the player counts as main stream, so defaults apply to an empty player.
	 */
	@Override
	public boolean isMainStream() {
		VideoSegment seg = getVideoSegment();
		return seg != null ? seg.isMainStream() : true;
	}

	@Override
	public VideoSegment getVideoSegment() {
		VideoSequence seq = mVideoSequence;
		return seq != null ? seq.getCurrentSegment() : null;
	}

	@Override
	public Video getVideo() {
		VideoSequence seq = mVideoSequence;
		return seq != null ? seq.getVideo() : null;
	}

	/**
	 * With no sequence the user counts as allowed, so getMode does not force lineup on an empty
	 * player.
	 */
	public boolean userAllowedToWatchCurrentVideo() {
		VideoSequence seq = mVideoSequence;
		return seq != null ? seq.isUserAllowedToWatch() : true;
	}

	@Override
	public VideoSequence getVideoSequence() {
		return mVideoSequence;
	}

	/**
	 * Loads a URL into the video view and starts it from offsetMillis, reporting play, ad start,
	 * ad end and pause events on the way. When the URI is already loaded it only seeks and starts;
	 * otherwise the work happens in the prepared callback.
	 */
	protected void setStream(final String url, //
			int offsetMillis, //
			final boolean playImmediately, //
			final VideoSegment nextSegment, final boolean autoStart) {
		Logger.d("EVTETRA", "setStream: url: " + url + ": offset: " + offsetMillis + "; playImmediately: " + playImmediately);
		mSeeking = false;
		mLastPlayingPositionMillis = offsetMillis;
		mLineupItemSelected = false;
		if (isMainStream()) {
			mLastMainStreamPosMillis = offsetMillis;
		}

		// The previous segment is captured before being replaced, for the ad end report in the
		// prepared callback.
		final VideoSegment lastSegment = mLastSegment;
		mLastSegment = nextSegment;

		Uri uri = null;
		try {
			uri = Uri.parse(url);
		} catch (Exception e) {
			Logger.e("EVTETRA", "setStream: Failed to parse stream uri: " + url, e);
		}

		// A URL that cannot be parsed stops playback and detaches the prepared callback.
		if (uri == null) {
			mVideoViewMain.stopPlayback();
			mVideoViewMain.setOnPreparedListener(null);
			updateLoadingView();
		} else {
			Logger.i("EVTETRA", "setStream: Playing Uri: " + uri);

			final PlayVideoView vvInvisible;
			final PlayVideoView vvVisible;
			// With USE_MULTIPLE_VIDEO_VIEWS false, the main view is always the visible one.
			if (USE_MULTIPLE_VIDEO_VIEWS && isMainStream()) {
				vvVisible = mVideoViewRoll;
				vvInvisible = mVideoViewMain;
				mVideoViewMain.pause();
			} else {
				vvVisible = mVideoViewMain;
				vvInvisible = mVideoViewRoll;
			}

			Uri prevUri = vvVisible.getVideoUri();
			// Same URI: seek only if the view drifted more than 500 ms from the wanted position,
			// for example 42000 wanted and 42800 current, then start.
			if (prevUri != null && uri != null && uri.equals(prevUri)) {
				long prevPos = vvVisible.getCurrentPosition();
				if (Math.abs(prevPos - mLastPlayingPositionMillis) > RESUME_POSITION_TOLERANCE_MILLIS) {
					vvVisible.seekTo((int) mLastPlayingPositionMillis);
				}
				vvVisible.start();

				if (nextSegment.isMainStream()) {
					Logger.d(StreamSensePuppet.class, "1 " + getCurrentPosition() + ", " + mSeekToMillis + ", " + mLastMainStreamPosMillis);
					StreamSensePuppet.trackPlay(mLastPlayingPositionMillis, getVideo().getLength(), url, getVideo(), autoStart);
				} else {
					((AdVideoSegment) nextSegment).onStart();
					StreamSensePuppet.trackAdPlay(mLastPlayingPositionMillis, getVideo().getLength(), url, ((AdVideoSegment) getVideoSegment()).getAd(), getVideoSegment()
							.getPlaybackTimeMillis(), getVideoSegment().getStreamUrl(isHdEnabled()), getVideo());
				}

			} else {
				vvVisible.setVideoURI(uri);

				vvVisible.requestFocus();

				vvVisible.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mSeeking = false;
						// A positive start position resumes with startAndSeek, held paused when
						// not playing at once or when no viewport exists.
						if (mLastPlayingPositionMillis > 0) {
							Logger.d("EVTETRA", "setStream: Seeking to: " + mLastPlayingPositionMillis + "; seekint: " + (int) mLastPlayingPositionMillis);
							mSeekToMillis = (int) mLastPlayingPositionMillis;
							seekTo(mSeekToMillis);
							vvVisible.startAndSeek(mSeekToMillis, !playImmediately || getViewport() == null);
							if (nextSegment.isMainStream()) {
								Logger.d(StreamSensePuppet.class, "2 " + getCurrentPosition() + ", " + mSeekToMillis + ", " + mLastMainStreamPosMillis);
								StreamSensePuppet.trackPlay(mLastMainStreamPosMillis, getVideo().getLength(), url, getVideo(), autoStart);
							} else {
								((AdVideoSegment) nextSegment).onStart();
								StreamSensePuppet.trackAdPlay(mLastMainStreamPosMillis, getVideo().getLength(), url, ((AdVideoSegment) getVideoSegment()).getAd(), getVideoSegment()
										.getPlaybackTimeMillis(), getVideoSegment().getStreamUrl(isHdEnabled()), getVideo());
							}
							Logger.d("EVTETRA", String.format("startAndSeek( %d ) %d | %s | %s ", mSeekToMillis, mLastPlaybackPositionMillis, playImmediately,
									getViewport() != null ? getViewport() : "NULL"));
						} else {
							// When leaving an ad, its end is reported with -1 if it played to
							// within epsilon of its length, otherwise with its playback time.
							// epsilon is min(333, 5% of duration): a 15000 ms ad gives 333, so
							// 14800 played counts as complete; a 4000 ms ad gives 200.
							if (lastSegment != null && !lastSegment.isMainStream()) {
								final long reportAdPlayHead;
								final long epsilon = Math.min(333L, (long) (lastSegment.getDurationMillis() * 0.05));
								if (lastSegment.getPlaybackTimeMillis() >= (lastSegment.getDurationMillis() - epsilon)) {
									reportAdPlayHead = -1;
								} else {
									reportAdPlayHead = lastSegment.getPlaybackTimeMillis();
								}

								if (nextSegment.isMainStream()) {
									StreamSensePuppet.trackAdEnd(reportAdPlayHead);
									StreamSensePuppet.trackPlay(mSavedMainStreamPosMillis, getVideo().getLength(), url, getVideo(), autoStart);
								} else { // also going from ad to ad
									StreamSensePuppet.trackAdEnd(reportAdPlayHead);
									((AdVideoSegment) nextSegment).onStart();
									StreamSensePuppet.trackAdPlay(mSavedMainStreamPosMillis, getVideo().getLength(), url, ((AdVideoSegment) getVideoSegment()).getAd(), getVideoSegment()
											.getPlaybackTimeMillis(), getVideoSegment().getStreamUrl(isHdEnabled()), getVideo());
								}
							} else {
								Logger.d(StreamSensePuppet.class, "6 " + getMainStreamPosition() + ", " + mSeekToMillis + ", " + mLastMainStreamPosMillis + ", lastSegment: "
										+ String.valueOf(lastSegment));
								if (nextSegment != null && nextSegment.isMainStream()) {
									StreamSensePuppet.trackPlay(getMainStreamPosition(), getVideo().getLength(), url, getVideo(), autoStart);
								}
								if (!nextSegment.isMainStream()) {
									if (lastSegment != null && lastSegment.isMainStream()) {
										StreamSensePuppet.trackPause(mSavedMainStreamPosMillis);
									}
									((AdVideoSegment) nextSegment).onStart();
									StreamSensePuppet.trackAdPlay(mSavedMainStreamPosMillis, getVideo().getLength(), url, ((AdVideoSegment) getVideoSegment()).getAd(), getVideoSegment()
											.getPlaybackTimeMillis(), getVideoSegment().getStreamUrl(isHdEnabled()), getVideo());
								}
							}

							// Starting needs a play request, a viewport and consent from the play
							// preventer; otherwise the stream starts paused and a pause is
							// reported.
							if (playImmediately && getViewport() != null && (mPlayPreventer == null || mPlayPreventer.isAllowedToPlay())) {
								vvVisible.start();
								Logger.d("EVTETRA", String.format("start() %d | %s | %s ", mLastPlayingPositionMillis, playImmediately,
										getViewport() != null ? getViewport() : "NULL"));
							} else {
								vvVisible.startAndPause();
								if (isMainStream()) {
									StreamSensePuppet.trackPause(0L);
								} else {
									StreamSensePuppet.trackAdPause(getVideoSegment().getPlaybackTimeMillis());
								}
								Logger.d("EVTETRA", String.format("startAndPause() %d | %s | %s ", mLastPlayingPositionMillis, playImmediately,
										getViewport() != null ? getViewport() : "NULL"));

							}
						}
						Communicator.User.syncPlay(null);
						mVideoFrame.requestLayout();
						reviveHandlers();
						updateMediaControls();
					}
				});
			}

			// The ticks restart one playback period later, by which time the stream has started
			// loading.
			reviveHandlers(PLAYBACK_UPDATE_RATE_MILLIS);
			updateLoadingView();
		}
	}

    /**
     * Also refreshes the resume button and upcoming text, since both depend on loading.
     */
    protected void updateLoadingView() {
		int visibility = isLoading() ? View.VISIBLE : View.GONE;
		if (visibility != this.mLoadingView.getVisibility()) {
			this.mLoadingView.setVisibility(visibility);
		}
		updateResumeButtonVisibility();
		updateUpcomingTextVisibility();

	}

	/**
	 * When shown, the retry button appears if retry state exists and the switch description
	 * otherwise. A relayout is requested only when the layer was not already visible.
	 */
	public void showErrorView(boolean show) {
		boolean relayout =false;
		if (show) {
			final boolean allowRetry = hasPreErrorState();
			if (mErrorPlayingRetryView != null) {
				mErrorPlayingRetryView.setVisibility(allowRetry ? View.VISIBLE : View.GONE);
				mErrorPlayingRetryView.requestLayout();
			}
			if (mErrorPlayingSwitchView != null) {
				mErrorPlayingSwitchView.setVisibility(allowRetry ? View.GONE : View.VISIBLE);
				mErrorPlayingSwitchView.requestLayout();
			}
			relayout = mErrorPlayingView.getVisibility() != View.VISIBLE;
		}
		mErrorPlayingView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		if (relayout) {
			mErrorPlayingView.requestLayout();
		}
	}

	public void showNetworkErrorView(boolean show) {
		if (mNetworkErrorView != null) {
			mNetworkErrorView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onLoadingChanged(boolean loading) {
		updateLoadingView();
		updateMediaControls();
	}

	public void setOnLoadingChangeListener(OnLoadingChangeListener listener) {
		mOnLoadingChangeListener = listener;
	}

	public void setOnVideoChangeListener(OnVideoChangeListener listener) {
		mOnVideoChangeListener = listener;
	}

	public void setOnPlayStateChanged(OnPlayerStateChangeListener listener) {
		mOnPlayerStateChangeListener = listener;
	}

	public void setOnNoStreamErrorListener(OnNoStreamErrorListener listener) {
		mOnNoStreamErrorListener = listener;
	}

	public void setOnErrorPlayingListener(OnErrorPlayingListener listener) {
		mOnErrorPlayingListener = listener;
	}

	private void reviveHandlers() {
		reviveHandlers(0L);
	}

	/**
	 * Both handlers remove pending messages when they run, so extra posts here do not duplicate
	 * ticks.
	 */
	private void reviveHandlers(long delayMillis) {
		if (delayMillis <= 0) {
			mPlaybackUpdateHandler.sendEmptyMessage(0);
			mModeChangedHandler.sendEmptyMessage(0);
		} else {
			mPlaybackUpdateHandler.sendEmptyMessageDelayed(0, delayMillis);
			mModeChangedHandler.sendEmptyMessageDelayed(0, delayMillis);
		}
	}

	/**
	 * Hiding this view stops both ticks; showing it restarts them at once.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		if (changedView == this) {
			if (visibility == View.VISIBLE) {
				reviveHandlers();
			} else {
				mPlaybackUpdateHandler.removeMessages(0);
				mModeChangedHandler.removeMessages(0);
			}
		}
	}

	public SubtitleMode getSubtitleMode() {
		return mSubtitleMode;
	}

	/**
	 * Any failure reading the program's setting counts as not international.
	 */
	public boolean isInternational() {
		boolean international = false;
		try {
			if (getVideo() != null && getVideo().getProgram() != null) {
				international = getVideo().getProgram().isEnableSubtitleIfAvailable();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return international;
	}

	/**
	 * Sum of mode and international flag must reach 2: ALWAYS_ON always qualifies, AUTO only with
	 * an international program, ALWAYS_OFF never, since 0 + 1 = 1.
	 */
	public boolean isSubtitlesEnabled() {
		final int subtitleMode = getSubtitleMode().toInt();
		int multiplier = isInternational() ? 1 : 0;
		return subtitleMode + multiplier >= 2;
	}

	public void setSubtitlesEnabled(boolean subtitlesEnabled) {
		setSubtitlesEnabled(subtitlesEnabled, false);
	}

	/**
	 * A user toggle stores enabled + (not international) as the mode. On with a domestic program
	 * gives 2 (ALWAYS_ON); on with an international one gives 1 (AUTO); off with a domestic one
	 * gives 1 (AUTO, off there); off with an international one gives 0.
	 */
	public void setSubtitlesEnabled(boolean subtitlesEnabled, boolean fromUser) {
		if (subtitlesEnabled != isSubtitlesEnabled()) {

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()) //
					.edit() //
					.putBoolean(PREF_SUBTITLES_ENABLED_DEPRECATED, subtitlesEnabled);
			if (fromUser) {
				boolean isInternational = false;
				try {
					isInternational = getVideo().getProgram().isEnableSubtitleIfAvailable();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final int newMode = (subtitlesEnabled ? 1 : 0) + (!isInternational ? 1 : 0);
				mSubtitleMode = SubtitleMode.fromInt(newMode);
				editor.putInt(PREF_SUBTITLES_MODE, newMode);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}

			if (subtitlesEnabled) {
				loadSubtitles();
			} else {
				// Dropping the task reference makes any pending result fail the latest-fetch check
				// and be ignored.
				mSubtitleFetchAsyncTask = null;
				mSubtitleView.setSubtitles(null);
			}
		}
	}

	@Override
	public void onVideoChanged(Video newVideo, Video prevVideo) {
		VideoController.clearCachedViewValues();
		updateMediaControls();
	}

	/**
	 * Returns -1 while an ad plays.
	 */
	public long getSegmentTimeRemaining() {
		return (isMainStream()) ? getSegmentTimeRemaining(getCurrentPosition()) : -1;
	}

	/**
	 * Time from positionMillis to the end of the current segment, or -1 without one: offset 60000,
	 * duration 30000, position 85000 gives 5000.
	 */
	public long getSegmentTimeRemaining(long positionMillis) {
		long spanMillis = -1;
		final VideoSegment segment = getVideoSegment();
		if (segment != null) {
			spanMillis = (segment.getOffsetMillis() + segment.getDurationMillis()) - positionMillis;
		}
		return spanMillis;
	}

	/**
	 * Share of the current segment passed, clamped to 0 to 1: offset 60000, duration 30000,
	 * position 75000 gives 0.5.
	 */
	public float getSegmentWatchedPercentage(long positionMillis) {
		float watchedRatio = 0;
		final VideoSegment segment = getVideoSegment();
		if (segment != null) {
			watchedRatio = Math.min(1f, (float) Math.max(0, positionMillis - (segment.getOffsetMillis())) / segment.getDurationMillis());
		}
		return watchedRatio;
	}

	@Override
	public void onVideoControllerPause() {
	}

	/**
	 * The logo shows only on a non-live main stream outside lineup and when not hidden by the
	 * caller.
	 */
	private int getLogoVisibility() {
		int visibility = View.GONE;
		VideoSegment seg = getVideoSegment();
		if (mHideLogo || seg == null || !seg.isMainStream() || isInLineupMode() || isLiveVideo()) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		return visibility;
	}

	public void setLogoHidden(boolean hidden) {
		mHideLogo = hidden;
	}

	/**
	 * Seek bookkeeping starts only on a main stream; the saved-position wait is cancelled so the
	 * tick cannot act during the seek.
	 */
	@Override
	public void onVideoControllerSeekStart() {
		VideoSequence seq = getVideoSequence();
		if (seq != null && isMainStream()) {
			mAwaitPlayPastSavedPosition = false;
			mSeeking = true;
			mSeekFromMillis = getCurrentPosition();
			mSeekFromSegment = getVideoSegment();
		}
	}

	/**
	 * After a main-stream seek, the pause and play are reported, and the sequence is asked whether
	 * the seek crossed into an ad; if so the ad plays and the main stream will resume at the seek
	 * target.
	 */
	@Override
	public void onVideoControllerSeekEnd() {
		final boolean seeking = mSeeking;
		mSeeking = false;
		final VideoSequence seq = getVideoSequence();
		if (seeking && mSeekFromSegment != null && mSeekFromSegment.isMainStream() && isPlaying()) {
			StreamSensePuppet.trackPause(mSeekFromMillis);
			StreamSensePuppet.trackPlay(mSeekToMillis + CUEPOINT_OFFSET_MILLIS, getVideo().getLength(), StreamChooser.chooseStream(getVideo().getStreams(), isHdEnabled()).getSource(), getVideo(), false);
		}

		// Cue handling runs only if the seek started on a main segment and any saved-position wait
		// has been passed.
		if (seeking && seq != null && mSeekFromSegment != null && mSeekFromSegment.isMainStream() && (!mAwaitPlayPastSavedPosition || getCurrentPosition() > mSavedMainStreamPosMillis)) {
			mAwaitPlayPastSavedPosition = false;
			final int previousListLength = seq.getCurrentSegmentsListLength();
			final VideoSegment seg = mSeekFromSegment;
			final VideoSegment next = seq.seek(mSeekFromMillis, mSeekToMillis + CUEPOINT_OFFSET_MILLIS);

			// Only a crossing into an ad is acted on; otherwise the view seeks to the target.
			if (next != null && next != mSeekFromSegment && !next.isMainStream()) {
				mSavedMainStreamPosMillis = mSeekToMillis;
				mAwaitPlayPastSavedPosition = true;

				if ((seg == null || seg instanceof MainVideoSegment) && next instanceof AdVideoSegment) {
					GAHelper.trackAdStart(getContext(), 0, seg != null ? seg.getSequenceIndex() + 1 : 0, seq.getCurrentSegmentsListLength());
				} else if (seg instanceof AdVideoSegment && next instanceof MainVideoSegment) {
					GAHelper.trackAdCompletion(getContext(), 0, next.getSequenceIndex(), previousListLength);
				}

				playSegment(next, true, true);
			} else {
				seekTo(mSeekToMillis);
			}
		}
	}

	/**
	 * On pre-KitKat landscape the popup moves below the top control bar while the controller is
	 * shown, and returns to the top when it hides.
	 */
	@Override
	public void onVideoControllerVisibilityChange(int visibility) {
		if (visibility == View.VISIBLE) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				final int topContainerSize = getContext().getResources().getDimensionPixelSize(R.dimen.play_control_top_bar_min_height);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(0, topContainerSize, 0, 0);
				mPopupView.setLayoutParams(params);
			}
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mPopupView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

	}

	@Override
	public boolean isSeeking() {
		return mSeeking;
	}

	@Override
	public boolean onVideoControllerSubtitlesToggled() {
		final boolean enable = !isSubtitlesEnabled();
		setSubtitlesEnabled(enable, true);
		return enable;
	}

	@Override
	public boolean onVideoControllerHdToggled() {
		return setHdEnabled(!isHdEnabled());
	}

	@Override
	public boolean onVideoControllerRotationLockToggled() {
		return mOnUserVideoActionListener != null ? mOnUserVideoActionListener.onVideoRotationLockToggled() : false;
	}

	/**
	 * Saves the preference and replays the current segment from the main position with the new
	 * quality. Without a segment nothing changes, and the flip makes the return value equal the
	 * current setting.
	 */
	public boolean setHdEnabled(boolean enabled) {
		if (isHdEnabled() != enabled) {
			final VideoSequence seq = getVideoSequence();
			final VideoSegment seg;
			if (seq != null) {
				seg = seq.getCurrentSegment();
			} else {
				seg = null;
			}
			if (seg == null) {
				enabled = !enabled;
			} else {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				editor.putBoolean(PREF_HD_ENABLED, enabled);
				editor.commit();

				mSavedMainStreamPosMillis = getMainStreamPosition();
				playSegment(seg, isPlaying(), false, true);
			}
		}
		return enabled;
	}

	public void setOnUserActionListener(OnUserVideoActionListener listener) {
		mOnUserVideoActionListener = listener;
	}

	/**
	 * A controller whose width no longer matches this view is dropped and rebuilt; either way the
	 * controller info and shake hint are refreshed.
	 */
	public void updateMediaControls() {
		Logger.i("TEST", "updateMediaControls()");

		if (mMediaController != null) {
			if (mMediaController.getWidth() != getWidth()) {
				Logger.e("TEST", "    - media controls width incorrect");
				mMediaController = null;
				mVideoViewMain.setMediaController(null);
				setMediaControlsEnabled(mMediaControlsEnabled);
			}
			updateMediaControllerInfo();
		} else {
			setMediaControlsEnabled(mMediaControlsEnabled);
		}

		updateShakeToast();
	}

	/**
	 * The shake hint shows only when a viewport exists and the current segment is shakable.
	 */
	public void updateShakeToast() {
		if (getViewport() != null) {
			setShowShakeInfo(isShakable(), getVideoSegment());
		} else {
			hideShakeInfo();
		}
	}

	/**
	 * A controller needs attached PlayerControls; without them, or when disabled, the controller
	 * is dropped from the video view. A new controller starts shown if the player is paused.
	 */
	public void setMediaControlsEnabled(boolean enabled) {
		Logger.d("TEST", "setMediaControlsEnabled(" + enabled + ")");

		mMediaControlsEnabled = enabled;

		if (enabled && mPlayerControls != null) {
			if (mMediaController == null) {
				Logger.e("TEST", "new mediacontrols");

				try {
					final PlayMediaController controls = new PlayMediaController(mPlayerControls);
					controls.setMediaPlayer(mVideoViewMain);
					if (!controls.isShown() && isPaused()) {
						controls.show();
					}

					mMediaController = controls;
				} catch (Exception e) {
					Logger.w("TEST", "failed to properly initialize mediacontrols, error: " + e);
				}
			}

			if (!mVideoViewMain.hasMediaController()) {
				Logger.w("TEST", "setting controls");
				mVideoViewMain.setMediaController(mMediaController);

			} else {
				Logger.i("TEST", "already has controls");
			}
			updateControls();
			updateMediaControllerInfo();
		} else {
			Logger.d("TEST", "not enabled");

			mMediaController = null;
			mVideoViewMain.setMediaController(null);
		}
	}

	private void updateMediaControllerInfo() {
		if (mMediaController != null) {
			mMediaController.setAnchorView(this);
			mMediaController.setSubtitlesEnabled(isSubtitlesEnabled());
			mMediaController.updatePausePlay();
			mMediaController.setRotationLockEnabled(mOnUserVideoActionListener != null ? mOnUserVideoActionListener.isVideoRotationLockEnabled() : false);
			final Video video = getVideo();
			mMediaController.setVideoInfo(video);
			setOnLoadingChangeListener(mMediaController);

			// Lineup without a video, or with a video that has no squeeze point, disables
			// scrubbing.
			final boolean inLineUpWithoutSqueezePoint = isInLineupMode() && getVideo() == null || (isInLineupMode() && getVideo() != null && getVideo().getSqueezePoint() == 0);

			boolean scrubberEnabled;
			if (isMainStream() && !inLineUpWithoutSqueezePoint) {
				scrubberEnabled = true;
			} else {
				scrubberEnabled = false;

			}

			// The first flag excludes live video; the second includes it, so live keeps the bar
			// but not its first setting.
			mMediaController.setScrubberEnabled(isMainStream() && !inLineUpWithoutSqueezePoint && (video == null || !video.isLive()), scrubberEnabled || (video != null && video.isLive()));
			mMediaController.setHdButtonEnabled(isMainStream() && video != null && video.hasHdStreams(), isHdEnabled());
		}
	}

	/**
	 * Orientation is taken from the display's size: equal sides give square, narrower width gives
	 * portrait.
	 */
	public int getScreenOrientation() {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orientation;

		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * Shows the hint for a shakable segment other than the last recorded one, and hides it
	 * otherwise.
	 */
	private void setShowShakeInfo(boolean enabled, VideoSegment videoSegment) {
		if (enabled && videoSegment != mLastShakeableSegment) {
			showShakeInfo();
		} else if (!enabled && mShakeView != null) {
			hideShakeInfo();
		}
	}

	private void showShakeInfo() {
		final View view = mShakeView;
		if (view.getVisibility() != VISIBLE) {
			final View shake = view.findViewById(R.id.img_shake);
			// Rocks the icon 20 degrees around a point at 80% width, 170 ms a pass, four passes in
			// reverse mode, about 680 ms.
			RotateAnimation shakeAnimation = new RotateAnimation(0.0f, 20.0f, RotateAnimation.RELATIVE_TO_SELF, 0.8f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			shakeAnimation.setDuration(170);
			shakeAnimation.setRepeatCount(3);
			shakeAnimation.setRepeatMode(Animation.REVERSE);
			shake.startAnimation(shakeAnimation);
			view.setVisibility(VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_from_top));
			mShakeView = view;
		}
	}

	private void hideShakeInfo() {
		View view = mShakeView;
		if (view != null && view.getVisibility() == VISIBLE) {
			view.setVisibility(View.GONE);
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_to_top));
		}
	}

	/**
	 * Shakes are ignored without a viewport or while hidden; otherwise the click is reported and
	 * the sequence handles the shake.
	 */
	@Override
	public void onShake() {
		if (getViewport() == null || !isShown()) {
			return;
		}

		final VideoSequence seq = getVideoSequence();
		if (seq != null) {
			trackAdClick(seq);
			seq.onShake(getContext());
		}
	}

	public void onAdClick() {
		if (getViewport() == null || !isShown()) {
			return;
		}
		final VideoSequence seq = getVideoSequence();
		if (seq != null) {
			trackAdClick(seq);
			seq.onClick(getContext());
		}
	}

	/**
	 * Reports a click only when the current segment is clickable or shakable.
	 */
	private void trackAdClick(VideoSequence seq) {
		if (seq.getCurrentSegment() != null && (seq.getCurrentSegment().isClickable() || seq.getCurrentSegment().isShakable())) {
			StreamSensePuppet.trackAdClick(getVideoSegment().getPlaybackTimeMillis());
		}
	}

	public boolean isShakable() {
		VideoSegment segment = getVideoSegment();
		return segment != null ? segment.isShakable() : false;
	}

	public boolean isAdClickable() {
		VideoSegment segment = getVideoSegment();
		return segment != null ? segment.isClickable() : false;
	}

	public boolean isPopupClickable() {
		return mPopupView.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void onOrientationChanged(int oldOrientation, int newOrientation) {
		mCurrentOrientation = newOrientation;
		updateResumeButtonVisibility();
		updateUpcomingTextVisibility();
	}

	/**
	 * The upcoming text shows in lineup when no video is loaded and the error layer is not
	 * covering the view.
	 */
	private void updateUpcomingTextVisibility() {
		boolean visible = isInOrLineupRequested() && getVideo() == null && mErrorPlayingView.getVisibility() != View.VISIBLE;
		if (mUpcomingText != null) {
			mUpcomingText.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The resume button shows outside landscape, when not loading, for a paused non-live video or
	 * a fake-paused empty player.
	 */
	private void updateResumeButtonVisibility() {
		Video video = getVideo();
		boolean visible = !isLoading() && mCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE &&  //
				((mVideoViewMain.getState() == VideoView.STATE_PAUSED && video != null && !isLiveVideo()) || video == null && mFakePaused);
		
		mResumeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			mResumeButton.requestLayout();
		}
		
	}

	public boolean hasCurrentVideoBeenPlaying() {
		return mCurrentVideoHasBeenPlaying;
	}

	public boolean hasMainStreamBeenPlaying() {
		return mMainStreamHasBeenPlaying;
	}

	public void setOnModeChangeListener(OnModeChangeListener listener) {
		mOnModeChangeListener = listener;
	}

	/**
	 * Reports end of stream if playing, stops the view, clears its URI, drops the sequence and
	 * resets related flags; the lineup request is kept.
	 */
	public void resetVideo() {
		if(getVideo()!=null && isPlaying()) {
			StreamSensePuppet.trackEndOfStream(getMainStreamPosition());
		}
		mFakePaused = false;
		mVideoViewMain.stopPlayback();
		mVideoViewMain.setVideoURI(null);
		Widevine.INSTANCE.stop();
		mVideoSequence = null;
		mLineupItemSelected = false;
		mLastVideoId = -1;
		mAwaitingPosition = false;
		mSubtitleView.setSubtitles(null);
		mVideoViewMain.setVisibility(View.INVISIBLE);
		updateOverlayVisibility();
	}

	/**
	 * Reloads the same video at its main position, held paused, as a forced switch.
	 */
	public void updateVideo() {
		Video video = getVideo();
		if (video != null) {
			int pos = getMainStreamPosition();
			resetVideo();
			setVideo(video.getId(), pos, false, true);
		}
	}

	private void savePreErrorState() {
		Video video = getVideo();
		if (video != null) {
			savePreErrorState(video.getId(), getMainStreamPosition(), isPaused());
		}
	}

	/**
	 * -1 marks the absence of retry state.
	 */
	private void clearPreErrorState() {
		savePreErrorState(-1, 0, false);
	}


	/**
	 * A different video id resets the retry-attempted flag, so each video gets one fresh retry.
	 */
	private void savePreErrorState(long videoId, int position, boolean paused) {
		if (mPreErrorVideo != videoId) {
			mErrorRetryAttempted = false;
		}
		mPreErrorVideo = videoId;
		mPreErrorPosition = position;
		mPreErrorPaused = paused;
	}

	public boolean isErrorRetryAttempted() {
		return mErrorRetryAttempted;
	}

	/**
	 * Hides the error, reloads the saved video by id at its saved position and pause state, and
	 * marks the retry as attempted.
	 */
	public void restorePreErrorState() {
		if (mPreErrorVideo != -1) {
			showErrorView(false);
			setVideo(mPreErrorVideo, mPreErrorPosition, !mPreErrorPaused, true);
			updateLoadingView();
			onModeChanged(MODE_DEFAULT);
			mErrorRetryAttempted = true;
		}
	}

	public boolean hasPreErrorState() {
		return mPreErrorVideo != -1;
	}

	/**
	 * Losing the connection saves retry state and resets the video. When it returns, playback is
	 * restored from that state, or lineup starts if there is none.
	 */
	public void onConnectivityChanged(boolean connectionAvailable) {
		if (!connectionAvailable) {
			if (getVideo() != null) {
				mErrorConnectionLost = true;
				savePreErrorState();
				resetVideo();
			}
		} else if (mErrorConnectionLost) {
			mErrorConnectionLost = false;
			if (hasPreErrorState()) {
				restorePreErrorState();
			} else {
				startLineUpMode();
			}
		}
	}

	/**
	 * Drops all pending countdown ticks; onResume restarts them if time remains.
	 */
	public void onPause() {
		mLineUpHandler.removeCallbacksAndMessages(null);
	}

	public void onResume() {
		if (getLineupTimeLeftSeconds() > 0) {
			mLineUpHandler.sendEmptyMessage(0);
		}
	}

	public void onStart() {
		// Only senders holding the app's signature permission reach these receivers.
		final String permission = getContext().getPackageName() + ".permission.PLAYER_BROADCAST";
		getContext().registerReceiver(mErrorHandlingReceiver, mErrorHandlingFilter, permission, null);
		getContext().registerReceiver(mViewportSavingReceiver, mViewportSavingFilter, permission, null);
	}

	/**
	 * Must follow onStart, because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	public void onStop() {
		getContext().unregisterReceiver(mErrorHandlingReceiver);
		getContext().unregisterReceiver(mViewportSavingReceiver);
	}

	/**
	 * Handles player errors both from the video views and from broadcasts. A failed ad is marked,
	 * its error URL reported and its stored file deleted, and playback moves on. A failed main
	 * stream goes to the error listener when one is set.
	 */
	private class ErrorHandlingReceiver extends BroadcastReceiver implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Logger.d("ERROR", "onError(mp = " + mp + ", what = " + what + ", extra = " + extra + ", segment = "
					+ PlayerBase.this.getVideoSegment() + ", streamUrl = " + (getVideoSegment() != null ? getVideoSegment().getStreamUrl(isHdEnabled()) : null));

			// An unknown error with an IO extra is logged but not sent to the tracker.
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) { // ignored, not tracked
				Logger.w(this, "Ignoring error: " + mp + ", " + what + ", " + extra, new Exception());
			} else {
				Tracker.DEFAULT.trackVideoError(what, extra);
			}

			final VideoSegment seg = getVideoSegment();

			File toDelete = null;

			if (seg != null) {
				if (!seg.isMainStream()) {
					final String path = seg.getStreamUrl(isHdEnabled());
					toDelete = new File(path);
					if (seg instanceof AdVideoSegment) {
						String errorUrl = ((AdVideoSegment) seg).getAd().getError();
						((AdVideoSegment) seg).setErrorEncountered(true);
						if (!TextUtils.isEmpty(errorUrl)) {
							Communicator.Ads.VIDEOPLAZA.trackError(errorUrl, null);
						}
					}
				}
				seg.onCompletion();
			}

			// Ads, or no segment at all, skip to the next segment; a main-stream error triggers
			// the error path only when a listener exists.
			if (seg == null || seg != null && !seg.isMainStream()) {
				playNext(true, false);
			} else {
				if (mOnErrorPlayingListener != null) {
					triggerPlaybackError();
				} else {
					playNext(true, false);
				}
			}

			// The stored ad file is deleted 500 ms later on the main looper, after playback has
			// moved away from it.
			if (toDelete != null) {
				final File f = toDelete;
				if (f != null) {
					new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							try {
								if (f != null && (f.isFile() && f.exists())) {
									f.delete();
								}
							} catch (Throwable t) {
								Logger.w(this, "Failed to delete stored ad: " + f.getPath());
							}
						}
					}.sendEmptyMessageDelayed(0, 500);
				}
			}

			return true;
		}

		/**
		 * Builds an error from the broadcast's what and extra extras, defaulting to 0. It is
		 * ignored while the main view has no MediaPlayer.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final MediaPlayer mp = mVideoViewMain.getMediaPlayer();
			if (mp != null) {
				int what = 0;
				int extra = 0;
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					what = bundle.getInt("what", 0);
					extra = bundle.getInt("extra", 0);
				}
				onError(mp, what, extra);
			}
		}
	}

	/**
	 * Renders the visible child views, and the media controller if showing, into a bitmap. It
	 * saves the bitmap as a PNG with a timestamp in its name to external storage and adds it to
	 * the media store. Any failure is only printed.
	 */
	private class ViewportSavingBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        try {
	            Bitmap bitmap = Bitmap.createBitmap(PlayerBase.this.getWidth(),
	                    PlayerBase.this.getHeight(),
	                    Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(bitmap);
	            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	            // Draw the view on the canvas
	            final long drawingTime = PlayerBase.this.getDrawingTime();
	            for (int ix = 0, children = PlayerBase.this.getChildCount(); ix < children; ++ix) {
	                final View child = PlayerBase.this.getChildAt(ix);
	                if (child.isShown()) {
	                    PlayerBase.this.drawChild(canvas, child, drawingTime);
	                }
	            }
	            if(mMediaController != null && mMediaController.isShowing()) {
	            	mMediaController.draw(canvas);
	            }
	            // Save the image to external storage and add it to the media store
	            final String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "evtetra_viewport_" + timestamp + ".png");

	            file.createNewFile();
	            FileOutputStream out = new FileOutputStream(file);
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	            out.close();
	            MediaStore.Images.Media.insertImage(getContext().getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}

	/**
	 * Holds the player weakly and runs on the main looper, so state callbacks from any thread
	 * update the overlay views safely.
	 */
	private static class UpdateOverlayVisibilityHandler extends Handler {
		private final WeakReference<PlayerBase> mWeakPlayer;

		public UpdateOverlayVisibilityHandler(PlayerBase player) {
			super(Looper.getMainLooper());
			mWeakPlayer = new WeakReference<PlayerBase>(player);
		}

		@Override
		public void handleMessage(Message msg) {
			final PlayerBase player = mWeakPlayer.get();
			if (player != null) {
				player.updateOverlayVisibility();
			}
		}
	}

	private void updateOverlayVisibilityOnUiThread() {
		mUpdateOverlayVisibilityHandler.sendEmptyMessage(0);
	}

	private void updateOverlayVisibility() {
		updateResumeButtonVisibility();
		updateUpcomingTextVisibility();
	}

	/**
	 * Lays out the video view according to mScaleType; the subtitles and resume button keep
	 * gravity-based placement.
	 */
	private class VideoFrame extends FrameLayout {
		public VideoFrame(Context context) {
			super(context);
		}

		/**
		 * Places children by gravity and margins as FrameLayout does, centring when gravity is
		 * unspecified, but skips the main video view, which the caller lays out itself.
		 */
		protected void onLayoutOld(boolean changed, int left, int top, int right, int bottom) {
			final int count = getChildCount();

			final int parentLeft = 0;
			final int parentRight = right - left;

			final int parentTop = 0;
			final int parentBottom = bottom - top;

			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

					final int width = child.getMeasuredWidth();
					final int height = child.getMeasuredHeight();

					int childLeft;
					int childTop;
					int gravity = lp.gravity;
					if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
						gravity = Gravity.CENTER;
					}
					final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

					switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
					case Gravity.CENTER_HORIZONTAL:
						childLeft = (parentRight + parentLeft - width) / 2 + parentLeft + lp.leftMargin - lp.rightMargin;
						break;
					case Gravity.RIGHT:
						childLeft = parentRight - width - lp.rightMargin;
						break;
					case Gravity.LEFT:
					default:
						childLeft = parentLeft + lp.leftMargin;
					}

					switch (verticalGravity) {
					case Gravity.CENTER_VERTICAL:
						childTop = (parentBottom + parentTop - height) / 2 + parentTop + lp.topMargin - lp.bottomMargin;
						break;
					case Gravity.BOTTOM:
						childTop = parentBottom - height - lp.bottomMargin;
						break;
					case Gravity.TOP:
					default:
						childTop = parentTop + lp.topMargin;
					}

					// the video view is laid out separately
					if (child != mVideoViewMain) {
						child.layout(childLeft, childTop, childLeft + width, childTop + height);
					}
				}
			}
		}

		/**
		 * FIT_XY stretches the video view over the frame; CENTER_CROP scales it to fill; other
		 * types use the default layout. CENTER_CROP needs a measured video view and falls back to
		 * the default layout until one exists.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			if (mScaleType == ScaleType.FIT_XY) {
				onLayoutOld(changed, left, top, right, bottom);
				mVideoViewMain.layout(0, 0, right - left, bottom - top);
			} else if (mScaleType == ScaleType.CENTER_CROP) {
				int origWidth = right - left;
				int origHeight = bottom - top;
				int prevHeight = mVideoViewMain.getHeight();
				int prevWidth = mVideoViewMain.getWidth();
				if (prevWidth == 0 || prevHeight == 0) {
					super.onLayout(changed, left, top, right, bottom);
				} else {
					// If the view is narrower than the frame, width decides: a 1920x1080 frame
					// with a 1440x1080 view gives 1920 by ceil(1920*1080/1440) = 1440. Either way
					// the view is placed at 0,0, so any overflow falls to the right or bottom.
					final int targetWidth;
					final int targetHeight;
					if (mVideoViewMain.getWidth() < origWidth) {
						// width is the major
						targetWidth = origWidth;
						targetHeight = (int) Math.ceil((origWidth * prevHeight) / (float) prevWidth);
					} else {
						targetWidth = (int) Math.ceil((origHeight * prevWidth) / (float) prevHeight);
						targetHeight = origHeight;
					}
					onLayoutOld(changed, left, top, right, bottom);
					mVideoViewMain.layout(0, 0, targetWidth, targetHeight);
				}
			} else {
				super.onLayout(changed, left, top, right, bottom);
			}
		}
	}

	/**
	 * Read from preferences on every call; the default is true.
	 */
	public boolean isHdEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREF_HD_ENABLED, PREF_HD_ENABLED_DEFAULT);
	}

	/**
	 * Sends every state change of the video view to the state listener and refreshes the overlays
	 * through the main-looper handler.
	 */
	private class BasePlayVideoView extends PlayVideoView {
		public BasePlayVideoView(Context context) {
			super(context);
		}

		@Override
		protected void onCurrentStateChanged(int oldState, int newState) {
			super.onCurrentStateChanged(oldState, newState);
			final OnPlayerStateChangeListener listener = mOnPlayerStateChangeListener;
			if (listener != null) {
				listener.onVideoViewStateChanged(oldState, newState);
			}
			updateOverlayVisibilityOnUiThread();
		}
	}

    @Override
    public int getAudioSessionId() {
        return 0;
    }

	/**
	 * Applies the channel's logo, fonts and upcoming text from ChannelManager; called from init
	 * and whenever the channel changes.
	 */
	public void updateChannelBranding() {
		mVideoLogo.setImageResource(ChannelManager.Resources.Drawables.getVideoLogo());
		mUpcomingText.setFonts(getContext().getResources().getStringArray(ChannelManager.Resources.Arrays.getFonts()));
		mUpcomingText.setText(ChannelManager.Resources.Strings.getLineupUpcoming());
	}

	public void clearLineup() {
		synchronized (mLineUpLock) {
			mLineUp = null;
		}
	}
	
	/**
	 * Snapshots the sequence, the main position as the greater of the last main position and the
	 * seek target, the secondary position, lineup state and pause. For example, 42000 and a seek
	 * to 90000 store 90000.
	 */
	public PlayerState savePlayerState(String id) {
		
		PlayerState ps = new PlayerState();
		
		ps.videoSequence = mVideoSequence;
		ps.mainStreamPosition = Math.max(mLastMainStreamPosMillis, mSeekToMillis);
		ps.secondaryStreamPosition = getCurrentPosition();
		ps.videoId = 0;
		ps.inLineup = isInOrLineupRequested();
		ps.paused = mPaused;
		
		return savePlayerState(id, ps);
	}
	
	public void restorePlayerState(String id) {
		restorePlayerState(id, false);
	}
	
	public void restorePlayerState(String id, boolean forcePause) {
		PlayerState ps = mPlayerStates.get(id);
		restorePlayerState(ps, forcePause);
	}

	/**
	 * A snapshot in lineup, or without a sequence, restarts lineup with its countdown. Otherwise
	 * the current segment replays, the main stream from the saved main position and an ad from the
	 * stored secondary position, playing unless paused or forced.
	 */
	public void restorePlayerState(PlayerState ps, boolean forcePause) {

		if (ps != null) {
			Logger.d("VIDEO", "lineup: " + ps.inLineup +"; video: " + ((ps.videoSequence!=null && ps.videoSequence.getVideo() != null) ? ps.videoSequence.getVideo().getTitle() : "null"));
			if (!ps.inLineup && ps.videoSequence != null) {
				mVideoSequence = ps.videoSequence;
				mPaused = ps.paused;
				mVideoViewRoll.setVisibility(View.VISIBLE);
				mVideoViewMain.setVisibility(View.VISIBLE);
				mSavedMainStreamPosMillis = ps.mainStreamPosition;
				playSegment(mVideoSequence.getCurrentSegment(), //
						!(mPaused || forcePause), //
						false,
						ps.secondaryStreamPosition, //
						false);

				notifyVideoChangedListeners(mVideoSequence.getVideo(), null);
			} else {
				startLineUpMode(true);
			}
		}
	}
	
	/**
	 * Resets lineup, seek and pause state as setVideo does, then restores the snapshot as
	 * unpaused. The snapshot's sequence and video must not be null.
	 */
	public void restorePlayerStateAndPlay(PlayerState ps){
		mLineUp = null;
		mPaused = false;
		mPendingVideo = false;
		mLineUpStartTime = -1;
		mTweakLineupPosMillis = 0;
		mTweakLineupUntilMillis = 0;
		mLineupItemSelected = false;
		mLineUpHandler.removeMessages(0);
		mCurrentVideoHasBeenPlaying = false;
		mMainStreamHasBeenPlaying = false;
		mAwaitingPosition = false;
		mSubtitleView.setSubtitles(null);
		onModeChanged(MODE_DEFAULT);
		mSeekToMillis = ps.mainStreamPosition;
		mLastMainStreamPosMillis = ps.mainStreamPosition;
		mMutedByUser = false;
		mute(false);
		ps.paused = false;
		mLastVideoId = ps.videoSequence.getVideo().getId();
        mAwaitPlayPastSavedPosition = false;
        mSavedMainStreamPosMillis = ps.mainStreamPosition;
        mSeeking = false;
		restorePlayerState(ps, false);

        notifyVideoChangedListeners(ps.videoSequence.getVideo(), null);
	}
	
	public boolean hasPlayerState(String id) {
		return mPlayerStates.containsKey(id);
	}
	
	public void clearPlayerState(String id) {
		mPlayerStates.remove(id);
	}
	
	public PlayerState savePlayerState(String id, PlayerState ps) {
		mPlayerStates.put(id, ps);
		Logger.d("VIDEO", "Saving playerstate: lineup: " + ps.inLineup +"; video: " + (ps.videoSequence!=null ? ps.videoSequence.getVideo() : "null"));
		return ps;
	}

	public void setPlayPreventer(PlayPreventer preventer) {
		mPlayPreventer = preventer;
	}


    /**
     * Counted each time the flow auto-starts a video; resetFlowCounter returns it to 0.
     */
    public void increaseFlowCounter() {
        mFlowCounter ++;
    }

    public void resetFlowCounter() {
        mFlowCounter = 0;
    }

    public int getFlowCounter() {
        return mFlowCounter;
    }

}
