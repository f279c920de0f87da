/*
 * Extends VideoView and keeps the last URI and a chosen volume. startAndSeek and startAndPause
 * mute the player and start it, then poll through a Handler until it is in playback state. At that
 * point they restore the volume and then either seek until the position is close to the target, or
 * pause. The handler stored in a field marks the active sequence; a new call replaces it, and
 * start, suspend and stopPlayback clear both fields. Each sequence gives up after the ready
 * timeout.
 */
package se.evtetra.widget.video.player.internal;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;

import java.util.Map;

/**
 * VideoView extension with volume control and muted start followed by a seek or pause.
 */
public class PlayVideoView extends VideoView
{
	/**
	 * Each field holds the handler of the running sequence, or null. A message from a handler that
	 * no longer matches only restores volume.
	 */
	private Handler mAwaitSeekHandler = null;
	private Handler mAwaitPauseHandler = null;

	/**
	 * The volume is applied equally to both channels. It is kept through muted starts so it can be
	 * restored afterwards.
	 */
	private float mVolume = 1.0f;
	/**
	 * Records the URI from either setVideoURI overload before the superclass uses it.
	 */
	private Uri mVideoUri = null;

	//////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	////////////////////////////////////////////////////////////////////////

	public PlayVideoView(Context context)
	{
		super(context);
	}

	public PlayVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PlayVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	//////////////////////////////////////////////////////////////////////
	// URI
	////////////////////////////////////////////////////////////////////////

	public Uri getVideoUri()
	{
		return mVideoUri;
	}

	@Override
	public void setVideoURI(Uri uri)
	{
		mVideoUri = uri;
		super.setVideoURI(uri);
	}

	@Override
	public void setVideoURI(Uri uri, Map<String, String> headers)
	{
		mVideoUri = uri;
		super.setVideoURI(uri, headers);
	}

	//////////////////////////////////////////////////////////////////////
	// LAYOUT
	////////////////////////////////////////////////////////////////////////

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	//////////////////////////////////////////////////////////////////////
	// VOLUME AND MUTED START
	////////////////////////////////////////////////////////////////////////

	public void setVolume(float volume)
	{
		mVolume = volume;
		final MediaPlayer player = mMediaPlayer;
		if (player != null)
		{
			// Without a player the value is only stored. In the code shown it is next applied when
			// a muted start restores volume.
			player.setVolume(mVolume, mVolume);
		}
	}

	public float getVolume()
	{
		return mVolume;
	}

	public void startAndSeek(final int seekToMillis, final boolean pause)
	{
		final MediaPlayer player = mMediaPlayer;
		if (player != null)
		{
			// Muting keeps playback silent until the seek lands or the pause takes effect.
			player.setVolume(0, 0);
			player.start();

			// elapsedRealtime is monotonic, so the timeout cannot be upset by changes to the wall
			// clock.
			final long startAndSeekTime = SystemClock.elapsedRealtime();
			// A Handler with no arguments binds to the calling thread's Looper, so this must run
			// on a thread that has one, and messages are handled on that thread.
			mAwaitSeekHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					final MediaPlayer player = mMediaPlayer;
					// Polling goes on only while a player exists, less than 10000 ms have passed
					// and this handler is still the current one.
					if (player != null && SystemClock.elapsedRealtime() - startAndSeekTime < AWAIT_READY_TIMEOUT_MILLIS && mAwaitSeekHandler == this)
					{
						if (isInPlaybackState())
						{
							player.setVolume(mVolume, mVolume);

							// Example: with a target of 30000 and a position of 27500 the gap of
							// 2500 exceeds 2000, so it seeks again and checks 125 ms later. At
							// 29000 the target counts as reached.
							if (Math.abs(player.getCurrentPosition() - seekToMillis) > SEEK_POSITION_TOLERANCE_MS)
							{
								seekTo(seekToMillis);

								if (!pause && !player.isPlaying())
									player.start(); // start again after seek

								sendEmptyMessageDelayed(0, AWAIT_SEEK_DELAY_MS);
							}
							else
							{
								if (pause)
									PlayVideoView.this.pause();

								// Clearing the field ends the sequence, and isAwaitingPosition
								// turns false.
								mAwaitSeekHandler = null;
							}
						}
						else
						{
							// Until the player reaches playback state it is checked every 25 ms,
							// still under the same timeout.
							sendEmptyMessageDelayed(0, AWAIT_READY_RATE_MS);
						}
					}
					else if (mAwaitSeekHandler == this || mAwaitSeekHandler == null)
					{
						// Timed out, or ended by start(): the volume comes back. A newer sequence keeps its own.
						if (player != null)
							player.setVolume(mVolume, mVolume);
						mAwaitSeekHandler = null;
					}
				}
			};

			// The first check waits 125 ms after the muted start.
			mAwaitSeekHandler.sendEmptyMessageDelayed(0, AWAIT_SEEK_DELAY_MS);
		}
	}

	public void startAndPause()
	{
		final MediaPlayer player = mMediaPlayer;
		if (player != null)
		{
			player.setVolume(0, 0);
			player.start();

			final long startAndPauseTime = SystemClock.elapsedRealtime();
			mAwaitPauseHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					final MediaPlayer player = mMediaPlayer;
					// The pause sequence uses the same guard as the seek sequence, with its own
					// field and start time.
					if (player != null && SystemClock.elapsedRealtime() - startAndPauseTime < AWAIT_READY_TIMEOUT_MILLIS && mAwaitPauseHandler == this)
					{
						if (isInPlaybackState())
						{
							player.setVolume(mVolume, mVolume);
							// Volume comes back just before the pause, so the paused player is no
							// longer muted.
							PlayVideoView.this.pause();

							mAwaitPauseHandler = null;
						}
						else
						{
							sendEmptyMessageDelayed(0, AWAIT_READY_RATE_MS);
						}
					}
					else if (mAwaitPauseHandler == this || mAwaitPauseHandler == null)
					{
						if (player != null)
							player.setVolume(mVolume, mVolume);
						mAwaitPauseHandler = null;
					}
				}
			};

			// With a delay of 0 the first check runs as soon as the Looper reaches the message.
			mAwaitPauseHandler.sendEmptyMessageDelayed(0, AWAIT_PAUSE_DELAY_MS);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// AWAIT ASYNC START/PAUSE
	////////////////////////////////////////////////////////////////////////

	@Override
	public void start()
	{
		// Clearing both fields ends any pending sequence. Its next message finds a null field and
		// only restores volume, so it no longer seeks or pauses behind this start.
		mAwaitPauseHandler = null;
		mAwaitSeekHandler = null;

		super.start();
	}

	@Override
	public void suspend()
	{
		// Suspending or stopping ends pending sequences in the same way, before the superclass
		// releases or stops the player.
		mAwaitPauseHandler = null;
		mAwaitSeekHandler = null;

		super.suspend();
	}

	@Override
	public void stopPlayback()
	{
		mAwaitPauseHandler = null;
		mAwaitSeekHandler = null;

		super.stopPlayback();
	}

	//////////////////////////////////////////////////////////////////////
	// STATE
	////////////////////////////////////////////////////////////////////////

	public boolean isPreparing()
	{
		return getState() == STATE_PREPARING;
	}

	public boolean isAwaitingPosition()
	{
		// This stays true from startAndSeek until the position is reached, the sequence times out
		// or a start, suspend or stop clears it.
		return mAwaitSeekHandler != null;
	}

	public MediaPlayer getMediaPlayer()
	{
		// The player may be null, for example before preparation or after stopPlayback.
		return mMediaPlayer;
	}

	//////////////////////////////////////////////////////////////////////
	// CONSTANTS
	////////////////////////////////////////////////////////////////////////

	private static final long AWAIT_READY_RATE_MS = 25L, AWAIT_READY_TIMEOUT_MILLIS = 10000L;
	/**
	 * Pause sequences check at once, seek sequences check after 125 ms and again after each seek,
	 * and a position within 2000 ms of the target counts as reached.
	 */
	private static final long AWAIT_PAUSE_DELAY_MS = 0L, AWAIT_SEEK_DELAY_MS = 125L, SEEK_POSITION_TOLERANCE_MS = 2000L;
}
