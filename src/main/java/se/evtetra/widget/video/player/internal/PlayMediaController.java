/*
 * Places a VideoController in its own window, aligned to the bottom of the player controls' anchor
 * view and matching its width. The window is moved again after every layout. Seek, next and pause
 * handling check the controls' PlayerBase. Forward skips past a squeeze point jump to the lineup
 * room, and next becomes a skip in lineup mode or on live video. A fake pausable state lets pause
 * and resume act on the base when the controls have no video but lineup is active or requested.
 */
package se.evtetra.widget.video.player.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.widget.video.player.PlayerBase;
import se.evtetra.widget.video.player.PlayerControls;
import se.evtetra.widget.video.player.listener.OnLoadingChangeListener;
import se.evrato.droidkit.util.Logger;

/**
 * Media controller anchored to the player controls.
 */
public class PlayMediaController extends VideoController implements OnLoadingChangeListener
{

	/**
	 * Reused on every layout to receive the anchor's window coordinates without allocating.
	 */
	private final int[] mAnchorLocation = new int[2];
	private final PlayerControls mControls;
	private final WindowManager mWindowManager;

	public PlayMediaController(PlayerControls controls)
	{
		// The controls supply the context, the second and third constructor arguments and the
		// video, which is read once at construction.
		super(controls.getContext(),
				controls,
				controls,
				controls.getVideo());
		setAnchorView(controls);

		mControls = controls;
		mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// Repositioning after super.onLayout lets getHeight() reflect the new layout, which the y
		// offset depends on.
		updateWindowLayout();
	}

	protected void updateWindowLayout()
	{
		View rootView = getRootView();

		try
		{
			View anchor = mControls.getAnchorView();
			if (anchor != null)
			{
				anchor.getLocationInWindow(mAnchorLocation);

				// The cast assumes the root view was added through a WindowManager. A wrong type
				// or an unattached view throws, and that is caught and logged below instead of
				// escaping from layout.
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
				params.gravity = Gravity.LEFT | Gravity.TOP;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.x = mAnchorLocation[0];
				// Example: with the anchor at y 100 and 600 tall and this view 80 tall, y is 620,
				// so the bottom edges of the two line up.
				params.y = mAnchorLocation[1] + anchor.getHeight() - getHeight();
				params.width = anchor.getWidth();

				mWindowManager.updateViewLayout(rootView, params);
			}
		}
		catch (Exception e)
		{
			Logger.w(this, e.getMessage(), e);
		}
	}

	public void update()
	{
		updateWindowLayout();
	}

	@Override
	protected View makeControllerView()
	{
		View controllerView = super.makeControllerView();

		// The touch hook is only installed when the inflated layout contains R.id.between.
		final View between = controllerView.findViewById(R.id.between);
		if (between != null)
		{
			between.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					int action = event.getActionMasked();
					if (action == MotionEvent.ACTION_DOWN)
					{
						Context context = getContext();

						Logger.i("TAP", "PlayMediaController : onTouch");
						if (context instanceof PlayActivity) ((PlayActivity) context).onTap();
					}
					// Returning false leaves the touch unconsumed, so the tap is reported and
					// normal touch handling still goes on.
					return false;
				}
			});
		}

		return controllerView;
	}

	@Override
	public void onLoadingChanged(boolean loading)
	{
	}

	@Override
	public boolean isShowing()
	{
		return super.isShowing();
	}

	public void setWidth(int width)
	{
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		setLayoutParams(lp);
	}

	@Override
	protected void seekTo(int pos, boolean skip)
	{
		// The normal seek always runs first; the lineup jump is only checked afterwards, and only
		// for skip seeks.
		super.seekTo(pos, skip);
		PlayerBase base = mControls.base();

		if (base != null && skip)
		{
			Video video = base.getVideo();
			if (video != null)
			{
				long squeezePoint = video.getSqueezePoint();
				// A squeeze point of 0 or less means there is none. Only seeks from the next button
				// landing at or after it jump to the lineup room.
				if (squeezePoint > 0 && pos >= squeezePoint)
				{
					// Example: with a squeeze point of 60000 a skip seek to 65000 also moves to
					// the lineup room, while a seek to 50000 stays a plain seek.
					base.skipToLineupRoom(pos, PlayerBase.LINEUP_TIME_FORCE_MILLIS_SKIP);
				}
			}
		}
	}

	@Override
	public boolean isNextShouldSkip()
	{
		PlayerBase base = mControls.base();
		if (base != null)
		{
			Video video = base.getVideo();

			// The && binds tighter than ||, so isLive is only called on a non-null video.
			return super.isNextShouldSkip() || base.isInLineupMode()
					|| video != null && video.isLive();
		}

		return super.isNextShouldSkip();
	}

	@Override
	protected void doNextSkip()
	{
		PlayerBase base = mControls.base();
		if (base != null)
		{
			// Playback stops before the next item is taken from the flow, and the controller
			// hides. Without a base player the superclass handles next instead.
			base.stopPlayback();
			base.playNextFromFlow();
			hide();
		}
		else
		{
			super.doNextSkip();
		}
	}

	public boolean isInFakePausableState()
	{
		// mControls is null until the constructor assigns it after super(...) returns, so this
		// check covers calls made before that point.
		PlayerBase base = mControls != null ? mControls.base() : null;
		return mControls != null
				&& mControls.getVideo() == null
				&& base != null && base.isInOrLineupRequested();
	}

	@Override
	public void doPauseResume()
	{
		PlayerBase base = mControls != null ? mControls.base() : null;

		// In the fake state the base is toggled directly. super.doPauseResume still runs
		// afterwards in every case.
		if (base != null && isInFakePausableState())
		{
			if (!base.isPaused())
				base.pause();
			else
				base.resume();
		}

		super.doPauseResume();
	}

	@Override
	public boolean isPauseDisplayed()
	{
		if (isInFakePausableState())
		{
			PlayerBase base = mControls != null ? mControls.base() : null;
			// The pause icon shows while the base is not paused, which mirrors the toggle in
			// doPauseResume.
			return base != null && !base.isPaused();
		}

		return super.isPauseDisplayed();
	}

	@Override
	public boolean isPauseEnabled()
	{
		// The fake state turns pause on even when the superclass would disable it.
		return super.isPauseEnabled() || isInFakePausableState();
	}
}
