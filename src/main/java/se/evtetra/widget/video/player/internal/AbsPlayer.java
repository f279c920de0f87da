/*
 * Each IPlayer call looks up base() once and forwards to it unchanged. When base() gives null,
 * queries fall back to false, 0 or null, and commands do nothing, so callers never need their own
 * null check. No state is kept here, so the answer can change from one call to the next as base()
 * changes.
 */
package se.evtetra.widget.video.player.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import se.evtetra.api.model.Video;
import se.evtetra.widget.video.player.IPlayer;
import se.evtetra.widget.video.player.VideoSegment;
import se.evtetra.widget.video.player.VideoSequence;

/**
 * Player view that forwards all player calls to the player returned by {@code base()}.
 */
public abstract class AbsPlayer extends FrameLayout implements IPlayer
{
	public AbsPlayer(Context context)
	{
		super(context);
	}

	public AbsPlayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AbsPlayer(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean canPause() {
		// The local copy makes the null check and the forwarded call use the same player, even if
		// base() would return a different one on a second call.
		IPlayer base = base();
		return base != null ? base.canPause() : false;
	}

	@Override
	public boolean canSeekBackward() {
		IPlayer base = base();
		return base != null ? base.canSeekBackward() : false;
	}

	@Override
	public boolean canSeekForward() {
		IPlayer base = base();
		return base != null ? base.canSeekForward() : false;
	}

	@Override
	public int getBufferPercentage()
	{
		IPlayer base = base();
		// With no base player the buffer reads as 0 percent rather than failing.
		return base != null ? base.getBufferPercentage() : 0;
	}

	@Override
	public int getCurrentPosition()
	{
		IPlayer base = base();
		// Position and duration both fall back to 0, so with no base player a progress ratio is 0
		// over 0 and callers must guard the division.
		return base != null ? base.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration()
	{
		IPlayer base = base();
		return base != null ? base.getDuration() : 0;
	}

	@Override
	public boolean isPlaying()
	{
		IPlayer base = base();
		return base != null ? base.isPlaying() : false;
	}

	@Override
	public void seekTo(int pos)
	{
		IPlayer base = base();
		// A seek made while base() is null is dropped, not queued, so it is not replayed once a
		// base player appears.
		if (base != null)
		{
			base.seekTo(pos);
		}
	}

	@Override
	public void start()
	{
		IPlayer base = base();
		if (base != null)
		{
			base.start();
		}
	}

	@Override
	public Video getVideo()
	{
		IPlayer base = base();
		// A null video here can mean either that there is no base player or that the base player
		// has no video.
		return base != null ? base.getVideo() : null;
	}

	/**
	 * The setVideo overloads pass their arguments through unchanged. The videoId form has no
	 * autoPlay flag, so the base player decides that case itself.
	 */
	@Override
	public void setVideo(Video video, int offsetMillis, boolean playImmediately, boolean forceSwitchStream, boolean autoPlay)
	{
		IPlayer base = base();
		if (base != null)
		{
			base.setVideo(video, offsetMillis, playImmediately, forceSwitchStream, autoPlay);
		}
	}

	@Override
	public void setVideo(long videoId, int offsetMillis, boolean playImmediately, boolean forceSwitchStream)
	{
		IPlayer base = base();
		if (base != null)
		{
			base.setVideo(videoId, offsetMillis, playImmediately, forceSwitchStream);
		}
	}

	@Override
	public void setVideo(Callable<Video> videoCallable, int offsetMillis, boolean playImmediately, boolean forceSwitchStream, boolean autoPlay)
	{
		IPlayer base = base();
		if (base != null)
		{
			base.setVideo(videoCallable, offsetMillis, playImmediately, forceSwitchStream, autoPlay);
		}
	}

	@Override
	public void setVideo(Future<Video> videoFuture, int offsetMillis, boolean playImmediately, boolean forceSwitchStream, boolean autoPlay)
	{
		IPlayer base = base();
		if (base != null)
		{
			base.setVideo(videoFuture, offsetMillis, playImmediately, forceSwitchStream, autoPlay);
		}
	}

	@Override
	public boolean isLoading()
	{
		IPlayer base = base();
		return base != null ? base.isLoading() : false;
	}

	@Override
	public boolean isMainStream()
	{
		IPlayer base = base();
		// With no base player this reports false, so callers treat it as not the main stream.
		return base != null ? base.isMainStream() : false;
	}

	@Override
	public VideoSegment getVideoSegment()
	{
		IPlayer base = base();
		// Segment and sequence both read as null without a base player.
		return base != null ? base.getVideoSegment() : null;
	}

	@Override
	public VideoSequence getVideoSequence()
	{
		IPlayer base = base();
		return base != null ? base.getVideoSequence() : null;
	}

	@Override
	public void playNext(boolean playImmediately, boolean autoPlay)
	{
		IPlayer base = base();
		if (base != null)
		{
			base.playNext(playImmediately, autoPlay);
		}
	}

	@Override
	public void playCurrent(boolean playImmediately, boolean autoPlay)
	{
		IPlayer base = base();
		if (base != null)
		{
			base.playCurrent(playImmediately, autoPlay);
		}
	}

	@Override
	public void playSegment(VideoSegment segment, boolean playImmediately, boolean autoPlay, int secondaryStreamPos, boolean switchingStream)
	{
		IPlayer base = base();
		if (base != null)
		{
			// The segment, secondary stream position and switching flag all reach the base player
			// as given; nothing here checks the segment for null.
			base.playSegment(segment, playImmediately, autoPlay, secondaryStreamPos, switchingStream);
		}
	}

	@Override
	public boolean isSeeking()
	{
		IPlayer base = base();
		return base != null ? base.isSeeking() : false;
	}

	@Override
	public int getMainStreamPosition()
	{
		IPlayer base = base();
		// The main stream position falls back to 0, the same value used for getCurrentPosition.
		return base != null ? base.getMainStreamPosition() : 0;
	}

	@Override
	public void resume()
	{
		// The no-argument form calls the base player's no-argument resume, not resume(false), so
		// any default for fromUser is decided by the base.
		IPlayer base = base();
		if (base != null)
		{
			base.resume();
		}
	}

	@Override
	public void resume(boolean fromUser)
	{
		IPlayer base = base();
		if (base != null)
		{
			base.resume(fromUser);
		}
	}

	@Override
	public void pause()
	{
		// As with resume, the no-argument pause forwards as it stands and does not choose a
		// fromUser value itself.
		IPlayer base = base();
		if (base != null)
		{
			base.pause();
		}
	}

	@Override
	public void pause(boolean fromUser)
	{
		IPlayer base = base();
		if (base != null)
		{
			base.pause(fromUser);
		}
	}

}
