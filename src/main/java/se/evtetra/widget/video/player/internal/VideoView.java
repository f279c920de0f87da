/*
 * Every open goes through openVideo, which releases any old player, creates a new one wired to the
 * private listener fields and prepares it in the background. The prepared, completion and error
 * callbacks move mState and then pass the event on to the owner's listeners. mStartWhenPrepared
 * and mSeekWhenPrepared carry requests across the wait for preparation. The surface callback keeps
 * mSurfaceHolder and the player's display in step, and the video sizes the player reports feed
 * onMeasure.
 */
package se.evtetra.widget.video.player.internal;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Metadata;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;

import java.io.IOException;
import java.util.Map;

import se.evrato.droidkit.util.Logger;

/**
 * Plays one URI with a MediaPlayer on this view's surface and keeps the player's state (the
 * STATE_* values; subclasses see each change in onCurrentStateChanged). The player is made when a
 * URI is set and lives until another URI is set or playback is stopped; the surface is attached
 * to it whenever one exists. start() and seekTo() given before the player is prepared are applied
 * once it is. The size is measured to fit the video's aspect ratio.
 */
public class VideoView extends SurfaceView implements MediaPlayerControl {

	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * Protected so that subclasses can reach the player; it is null whenever release has run.
	 */
	protected MediaPlayer mMediaPlayer = null;

	/**
	 * Only setState writes this field, so every change reaches onCurrentStateChanged.
	 */
	private int mState = STATE_IDLE;
	/**
	 * Cleared by pause, stopPlayback, errors and a new URI, as well as when it is used.
	 */
	private boolean mStartWhenPrepared = false;
	/**
	 * A pending seek in milliseconds, where 0 means none; a new URI resets it.
	 */
	private int mSeekWhenPrepared = 0;

	private Uri mUri;
	private Map<String, String> mHeaders;
	private SurfaceHolder mSurfaceHolder = null;
	private MediaController mMediaController = null;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * The last percentage the player reported, reset to 0 for each new player.
	 */
	private int mBufferPercentage = 0;
	/**
	 * These three are set from the stream's metadata each time a player is prepared, and are true
	 * before the first preparation.
	 */
	private boolean mCanPause = true;
	private boolean mCanSeekBackward = true;
	private boolean mCanSeekForward = true;

	public VideoView(Context context) {
		super(context);
		// Registered in every constructor, so surfaceCreated and surfaceDestroyed are seen from
		// the first surface on.
		getHolder().addCallback(mSurfaceCallback);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(mSurfaceCallback);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(mSurfaceCallback);
	}

	//////////////////////////////////////////////////////////////////////
	// STATE
	////////////////////////////////////////////////////////////////////////

	public int getState() {
		return mState;
	}

	/**
	 * Called after every change of the current state.
	 */
	protected void onCurrentStateChanged(int oldState, int newState) {
	}

	private void setState(int state) {
		final int oldState = mState;
		// Setting the same state twice produces no callback.
		if (oldState != state) {
			mState = state;
			onCurrentStateChanged(oldState, state);
		}
	}

	/**
	 * True while the player is prepared, that is, it can play, pause, seek and tell positions.
	 */
	protected boolean isInPlaybackState() {
		// PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED pass; PREPARING does not, because the
		// player cannot be controlled yet.
		return mMediaPlayer != null && mState != STATE_ERROR && mState != STATE_IDLE && mState != STATE_PREPARING;
	}

	//////////////////////////////////////////////////////////////////////
	// SOURCE
	////////////////////////////////////////////////////////////////////////

	/**
	 * A null URI stops playback and leaves the view idle.
	 */
	public void setVideoURI(Uri uri) {
		open(uri, null);
	}

	public void setVideoURI(Uri uri, Map<String, String> headers) {
		open(uri, headers);
	}

	private void open(Uri uri, Map<String, String> headers) {
		mUri = uri;
		mHeaders = headers;
		// A new source drops any seek or start still pending for the old one.
		mSeekWhenPrepared = 0;
		mStartWhenPrepared = false;
		openVideo();
		requestLayout();
	}

	private void openVideo() {
		// Every path first drops the old player and returns to STATE_IDLE, so a null URI leaves
		// the view idle with no player.
		release();
		if (mUri == null) {
			return;
		}
		mVideoWidth = 0;
		mVideoHeight = 0;
		mBufferPercentage = 0;
		final MediaPlayer player = new MediaPlayer();
		// Assigned before the calls that may throw, so the error path still has a player to
		// report, and a later release frees it.
		mMediaPlayer = player;
		player.setOnPreparedListener(mPreparedListener);
		player.setOnVideoSizeChangedListener(mSizeChangedListener);
		player.setOnCompletionListener(mCompletionListener);
		player.setOnErrorListener(mErrorListener);
		player.setOnBufferingUpdateListener(mBufferingUpdateListener);
		try {
			player.setDataSource(getContext(), mUri, mHeaders);
			// mSurfaceHolder may still be null here; surfaceCreated attaches the display once the
			// surface exists.
			player.setDisplay(mSurfaceHolder);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparation runs in the background, and either mPreparedListener or mErrorListener
			// ends the PREPARING state.
			player.prepareAsync();
			setState(STATE_PREPARING);
		} catch (IOException e) {
			Logger.w(this, "Unable to open " + mUri, e);
			// Reported through the same listener as player errors, so owners see one error path
			// and the state becomes STATE_ERROR.
			mErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException e) {
			Logger.w(this, "Unable to open " + mUri, e);
			mErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Runs even when there is no player, so any state, error or completed included, returns to
		// idle.
		setState(STATE_IDLE);
	}

	//////////////////////////////////////////////////////////////////////
	// CONTROL
	////////////////////////////////////////////////////////////////////////

	/**
	 * Before the player is prepared, playback starts once it is; a stopped player is opened again.
	 */
	@Override
	public void start() {
		// After suspend or stopPlayback the player is null. Reopening uses the kept URI and
		// headers, and the start below then waits for preparation.
		if (mMediaPlayer == null) {
			openVideo();
		}
		// PLAYBACK_COMPLETED counts as prepared, so calling start from that state plays the stream
		// again.
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			setState(STATE_PLAYING);
		} else {
			mStartWhenPrepared = true;
		}
	}

	@Override
	public void pause() {
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			setState(STATE_PAUSED);
		}
		// Cleared even when nothing was playing, so a start that is waiting for preparation is
		// cancelled.
		mStartWhenPrepared = false;
	}

	/**
	 * Releases the player; start() opens the same URI again.
	 */
	public void suspend() {
		release();
	}

	public void stopPlayback() {
		release();
		mStartWhenPrepared = false;
	}

	@Override
	public void seekTo(int msec) {
		// Applied at once when the player is prepared; otherwise a second early seek replaces the
		// first.
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public int getDuration() {
		// -1 for the duration and 0 for the position stand for unknown while there is no prepared
		// player.
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getBufferPercentage() {
		// Unlike the other getters, this needs only a player, not a prepared one.
		return mMediaPlayer != null ? mBufferPercentage : 0;
	}

	@Override
	public boolean canPause() {
		return mCanPause;
	}

	@Override
	public boolean canSeekBackward() {
		return mCanSeekBackward;
	}

	@Override
	public boolean canSeekForward() {
		return mCanSeekForward;
	}

	@Override
	public int getAudioSessionId() {
		return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	//////////////////////////////////////////////////////////////////////
	// LISTENERS AND CONTROLLER
	////////////////////////////////////////////////////////////////////////

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	/**
	 * The controller is kept for the owner, which shows and hides it; null removes it.
	 */
	public void setMediaController(MediaController controller) {
		mMediaController = controller;
	}

	public boolean hasMediaController() {
		return mMediaController != null;
	}

	private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// A missing metadata set, or a missing key, counts as allowed, so all three flags
			// default to true.
			final Metadata data = mp.getMetadata(MediaPlayerConstants.METADATA_ALL, MediaPlayerConstants.BYPASS_METADATA_FILTER);
			mCanPause = data == null || !data.has(Metadata.PAUSE_AVAILABLE) || data.getBoolean(Metadata.PAUSE_AVAILABLE);
			mCanSeekBackward = data == null || !data.has(Metadata.SEEK_BACKWARD_AVAILABLE) || data.getBoolean(Metadata.SEEK_BACKWARD_AVAILABLE);
			mCanSeekForward = data == null || !data.has(Metadata.SEEK_FORWARD_AVAILABLE) || data.getBoolean(Metadata.SEEK_FORWARD_AVAILABLE);
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			// The first real video size arrives here, so onMeasure can fit the aspect ratio.
			requestLayout();

			// The state moves to PREPARED before the pending seek and start, since both reach the
			// player only when isInPlaybackState is true.
			setState(STATE_PREPARED);
			if (mSeekWhenPrepared != 0) {
				seekTo(mSeekWhenPrepared);
			}
			if (mStartWhenPrepared) {
				mStartWhenPrepared = false;
				// Calls start rather than the player directly, so that the state becomes PLAYING.
				start();
			}
			// The owner's listener runs last, so it already sees any pending seek and start
			// applied.
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
		}
	};

	private final MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = width;
			mVideoHeight = height;
			// The player may report a new size before or after preparation; either way the view is
			// measured again.
			requestLayout();
		}
	};

	private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The player is kept after completion, so start from this state plays again.
			setState(STATE_PLAYBACK_COMPLETED);
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Logger.w(VideoView.class, "Error " + what + ", " + extra + " playing " + mUri);
			setState(STATE_ERROR);
			// A start that was waiting is dropped together with the failed stream.
			mStartWhenPrepared = false;
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mp, what, extra);
			}
			// Handled here, so the player does not also report a completion.
			return true;
		}
	};

	private final MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mBufferPercentage = percent;
		}
	};

	//////////////////////////////////////////////////////////////////////
	// SURFACE AND SIZE
	////////////////////////////////////////////////////////////////////////

	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Kept so that a player created later in openVideo gets the display at once.
			mSurfaceHolder = holder;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
			if (mMediaPlayer != null) {
				// The player outlives the surface: only its display is detached, and
				// surfaceCreated attaches the next one.
				mMediaPlayer.setDisplay(null);
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize returns the video size when the parent leaves the size open, and the
		// parent's size otherwise.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			// Shrink one side so the video fits the space with its own aspect ratio.
			if (mVideoWidth * height > width * mVideoHeight) {
				// Cross-multiplying compares the two aspect ratios without dividing. Example: a
				// 1280x720 video in 1080x1920 gives 1280*1920 > 1080*720, so the height shrinks to
				// 1080*720/1280 = 607.
				height = width * mVideoHeight / mVideoWidth;
			} else {
				// Example: a 720x1280 video in 1920x1080 keeps the height at 1080 and shrinks the
				// width to 1080*720/1280 = 607.
				width = height * mVideoWidth / mVideoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}
}
