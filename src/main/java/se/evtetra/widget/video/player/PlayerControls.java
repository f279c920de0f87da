/*
 * Touch and layout layer of the video player that sits over a PlayerBase found through its
 * activity's window. Attaching registers the view in a static map keyed by window, so forWindow
 * can list every control set for a window, and detaching removes it again. Touches go first to a
 * gesture detector, whose taps inside the viewport toggle the media controller or play and pause;
 * they then go to the base and to normal view dispatch. Viewport and anchor lookups prefer the
 * flipper's displayed child over this view's own ids, and controller callbacks forward to the base
 * when one exists.
 */
package se.evtetra.widget.video.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.widget.video.player.internal.AbsPlayer;
import se.evtetra.widget.video.player.listener.PlayerListener;
import se.evrato.droidkit.app.MainThreadHandlerRunnable;
import se.evrato.droidkit.collections.WeakHashSet;
import se.evrato.droidkit.util.Logger;

public class PlayerControls extends AbsPlayer implements PlayerListener {

	/**
	 * Keys are weak, so an entry can be dropped once its window is no longer referenced elsewhere;
	 * each value is a WeakHashSet of the controls attached in that window.
	 */
	private static final WeakHashMap<Window, Set<PlayerControls>> sForWindow = new WeakHashMap<Window, Set<PlayerControls>>();
	/**
	 * Shared empty, unmodifiable result for forWindow when the window is null or has no entry, so
	 * callers never receive null.
	 */
	private static final Set<PlayerControls> NO_CONTROLS = Collections.unmodifiableSet(new HashSet<PlayerControls>());

	/**
	 * Reused buffers for getViewport; the returned Rect is this same object and is overwritten on
	 * every call, so a caller must copy it to keep a value.
	 */
	private final int[] mViewportLocation = new int[2];
	private final Rect mViewportRect = new Rect();

	public PlayerControls(Context context) {
		super(context);
		init();
	}

	public PlayerControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayerControls(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Add here initializing code that only needs to get called once on view
	 * creation.
	 */
	protected void init() {
		// A clickable view consumes ACTION_DOWN in onTouchEvent, so the rest of the gesture keeps
		// arriving here for the detector.
		setClickable(true);

		mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Logger.i("TAP", "onDoubleTap()");

				Context context = getContext();
				// Double taps reach the activity only when it is a PlayActivity and the tap falls
				// inside the viewport; the instanceof check already rejects null.
				if (context != null && context instanceof PlayActivity && tapInViewPort(e)) {
					((PlayActivity) context).onDoubleTap();
				}

				return super.onDoubleTap(e);
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Logger.i("TAP", "onSingleTapConfirmed()");

				PlayerBase base = base();

				Logger.i("TAP", "Is base null? " + Boolean.toString(base == null));

				// Single taps act only when a base exists, neither the ad nor a popup is taking
				// clicks, and the tap is inside the viewport; onSingleTapConfirmed fires only
				// after the detector has ruled out a double tap.
				if (base != null && //
						!base.isAdClickable() && // Clicked button inside PreRoll
						!base.isPopupClickable() && //
						tapInViewPort(e)) {
					Logger.i("TAP", "onSingleTapConfirmed() > onSingleTap() ");
					onSingleTap();
				}

				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Logger.i("TAP", "onSingleTapUp()");

				base();
				return super.onSingleTapUp(e);
			}

			// Divides the event's coordinates, which are relative to this view, by the viewport's
			// width and height and accepts only ratios strictly between 0 and 1; the viewport's
			// size is used, not its offset. Example: a 400 by 300 viewport and a tap at (200, 150)
			// gives 0.5 and 0.5, which is inside, while a tap at (0, 150) fails because 0 is
			// excluded. Without a visible viewport no tap counts.
			private boolean tapInViewPort(MotionEvent e) {
				Rect viewport = getViewport();
				if (viewport != null) {
					float ratioX = e.getX() / viewport.width();
					float ratioY = e.getY() / viewport.height();
					return (ratioX > 0f && ratioX < 1f && ratioY > 0f && ratioY < 1f);
				}
				return false;
			}
		};
		// Built once per view; dispatchTouchEvent feeds every event to it before anything else.
		mGestureDetector = new GestureDetector(mSimpleOnGestureListener);
	}

	private GestureDetector mGestureDetector;

	private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener;

	/**
	 * With a media controller present, the tap only shows or hides it; otherwise it falls back to
	 * playPause.
	 */
	protected void onSingleTap() {
		PlayerBase base = base();
		if (base != null && base.hasMediaController()) {
			base.toggleMediaController();
		} else {
			// Default behavior = play + pause
			playPause();
		}
	}

	/**
	 * Does nothing unless a viewport is shown and a base exists. A playing, unmuted player is
	 * paused. Otherwise playback resumes when a video is set and no lineup is requested; with a
	 * lineup requested, the base's paused state decides between resume and base.pause(). A playing
	 * but muted player therefore takes the resume branch instead of pausing.
	 */
	public void playPause() {
		PlayerBase base = base();

		if (getViewport() != null && base != null) {
			if (isPlaying() && !base.isMuted()) {
				pause();
			} else {
				if (base.getVideo() != null && !base.isInOrLineupRequested()) {
					resume();
				} else if (base.isInOrLineupRequested()) {
					if (base.isPaused()) {
						resume();
					} else {
						base.pause();
					}
				}
			}
		}
	}

	/**
	 * @return true if the player is currently muted, false otherwise.
	 */
	public boolean isMuted() {
		// Requires a base for this window; with none, base() returns null and the call throws
		// NullPointerException.
		return base().isMuted();
	}

	/**
	 * Mutes or unmutes the player's main stream depending on the "mute"
	 * argument.
	 * 
	 * @param mute
	 *            true for muting the player, false for unmuting it.
	 */
	public void mute(boolean mute) {
		// Same precondition as isMuted: a base must exist for this window.
		base().mute(mute);
	}

	/**
	 * Looked up by id on every call, so it returns null when the current layout has no flipper;
	 * callers here null-check it.
	 */
	public ViewFlipper getModeFlipper() {
		return (ViewFlipper) findViewById(R.id.player_flipper_mode);
	}

	public FrameLayout getModeFlipperInner() {
		return (FrameLayout) findViewById(R.id.player_flipper_mode_inner);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Associate with window
		synchronized (sForWindow) {
			// Only Activity contexts have a window to key on; views in any other context are never
			// registered, so forWindow will not list them.
			Context context = getContext();
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				Window window = activity.getWindow();
				Set<PlayerControls> set = sForWindow.get(window);
				// The first controls in a window create the set; put runs either way and just
				// stores the same set again for an existing entry.
				if (set == null) {
					set = new WeakHashSet<PlayerControls>();
				}
				set.add(this);
				sForWindow.put(window, set);
			}
		}
		// Attaching changes where the viewport sits, so the base is asked to recompute it.
		updateViewport();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Disassociate with window
		synchronized (sForWindow) {
			Context context = getContext();
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				Window window = activity.getWindow();
				Set<PlayerControls> set = sForWindow.get(window);
				if (set != null) {
					// The window's entry stays even when its set empties, and forWindow then
					// returns that empty set rather than NO_CONTROLS.
					set.remove(this);
				}
			}
		}
	}

	/**
	 * Returns the registry's own set, not a copy, so later attaches and detaches show up in it.
	 */
	public static final Set<PlayerControls> forWindow(Window window) {
		if (window == null) {
			return NO_CONTROLS;
		} else {
			Set<PlayerControls> result;
			synchronized (sForWindow) {
				result = sForWindow.get(window);
				if (result == null) {
					result = NO_CONTROLS;
				}
			}
			return result;
		}
	}

	@Override
	public PlayerBase base() {
		Context context = getContext();
		// The base is resolved fresh on each call from the activity's window and never cached, so
		// these controls follow whichever base is registered for the window at that moment.
		Window window = context instanceof Activity ? //
		((Activity) context).getWindow() : //
				null;
		return PlayerBase.forWindow(window);
	}

	@Override
	public int getMode() {
		PlayerBase base = base();
		// MODE_DEFAULT is reported while no base is found.
		return base == null ? //
		MODE_DEFAULT
				: base.getMode();
	}

	@Override
	public void onModeChanged(int mode) {
		ViewFlipper modeFlipper = getModeFlipper();
		if (modeFlipper != null) {
			// The mode doubles as a child index, and a mode with no matching child falls back to
			// child 0. Example: with two children, mode 3 shows child 0.
			if (modeFlipper.getChildCount() > mode) {
				modeFlipper.setDisplayedChild(mode);
			} else {
				modeFlipper.setDisplayedChild(0);
			}
		}

		FrameLayout modeFlipperInner = getModeFlipperInner();
		if (modeFlipperInner != null) {
			// MODE_LINEUP hides the scroll view and progress and shows the lineup content. In other
			// modes, progress keeps whatever visibility it already had. All three ids are assumed
			// to exist in the inner layout.
			boolean inLineup = mode == MODE_LINEUP;
			modeFlipperInner.findViewById(R.id.scroll_view).setVisibility( //
					inLineup ? GONE : VISIBLE);
			View progress = modeFlipperInner.findViewById(R.id.container_progress);
			progress.setVisibility( //
					inLineup ? GONE : progress.getVisibility());
			modeFlipperInner.findViewById(R.id.flow_content_lineup).setVisibility( //
					inLineup ? VISIBLE : GONE);
		}

	}

	/**
	 * Same lookup order as getViewport but returns the view itself. isShown is false when the view
	 * or any ancestor is not VISIBLE, so a hidden flipper page falls through to this view's own
	 * viewport, and the result is null unless the chosen view is shown.
	 */
	public View getViewportView() {
		// Modeflipper viewport?
		View viewport = null;
		ViewFlipper flipper = getModeFlipper();
		if (flipper != null && flipper.getChildCount() > 0) {
			View flipperChild = flipper.getChildAt(flipper.getDisplayedChild());
			viewport = flipperChild.findViewById(R.id.player_viewport);
		}
		// My own viewport?
		if (viewport == null || !viewport.isShown()) {
			viewport = findViewById(R.id.player_viewport);
		}
		// No viewport?
		if (viewport == null || !viewport.isShown()) {
			viewport = null;
		}
		return viewport;
	}

	@Override
	public Rect getViewport() {
		// Modeflipper viewport?
		View viewport = null;
		ViewFlipper flipper = getModeFlipper();
		if (flipper != null && flipper.getChildCount() > 0) {
			View flipperChild = flipper.getChildAt(flipper.getDisplayedChild());
			viewport = flipperChild.findViewById(R.id.player_viewport);
		}
		// My own viewport?
		if (viewport == null || !viewport.isShown()) {
			viewport = findViewById(R.id.player_viewport);
		}
		// Determine size
		Rect result = null;
		if (viewport != null && viewport.isShown()) {
			// Window coordinates make the Rect comparable across views in one window. Example: a
			// view at (0, 120) sized 720 by 405 yields Rect(0, 120, 720, 525).
			viewport.getLocationInWindow(mViewportLocation);
			mViewportRect.set( //
			mViewportLocation[0], //
					mViewportLocation[1], //
					mViewportLocation[0] + viewport.getWidth(), //
					mViewportLocation[1] + viewport.getHeight());
			result = mViewportRect;
		}
		return result;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first, but its return value is ignored; the event
		// continues to the activity hook, the base and normal dispatch regardless.
		mGestureDetector.onTouchEvent(ev);

		Context context = getContext();
		if (context instanceof PlayActivity) {
			PlayActivity playActivity = (PlayActivity) context;
			final boolean isActionDown = (ev.getActionMasked() == MotionEvent.ACTION_DOWN);
			// Every ACTION_DOWN while the activity reports landscape orientation calls onTap(),
			// independent of the gesture callbacks.
			if (isActionDown && playActivity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				Logger.i("TAP", "PlayerControls : dispatchTouchEvent");
				playActivity.onTap();
			}
		}

		// Without a base for this window, the touch goes to the controls alone.
		PlayerBase base = base();
		if (base != null) {
			base.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Falls back step by step: the displayed flipper child's controls_anchor, this view's own
	 * controls_anchor, the viewport view, and finally this view itself, so the result is never
	 * null.
	 */
	public View getAnchorView() {
		// Modeflipper anchor?
		View anchor = null;
		ViewFlipper flipper = getModeFlipper();
		if (flipper != null && flipper.getChildCount() > 0) {
			View flipperChild = flipper.getChildAt(flipper.getDisplayedChild());
			anchor = flipperChild.findViewById(R.id.controls_anchor);
		}
		// My own anchor?
		if (anchor == null || !anchor.isShown()) {
			anchor = findViewById(R.id.controls_anchor);
		}
		// Viewport?
		if (anchor == null || !anchor.isShown()) {
			anchor = getViewportView();
		}
		// No anchor?
		if (anchor == null) {
			anchor = this;
		}
		return anchor;
	}

	@Override
	public Set<PlayerControls> controlSet() {
		PlayerBase base = base();
		if (base == null) {
			// Without a base, each call returns a fresh one-element set holding only these
			// controls; changes to it affect nothing else.
			return new HashSet<PlayerControls>() {

				private static final long serialVersionUID = 1L;

				{
					add(PlayerControls.this);
				}
			};
		} else {
			return base.controlSet();
		}
	}

	@Override
	public PlayerControls getControls() {
		return this;
	}

	@Override
	public void updateViewport() {
		updateViewport(true);
	}

	@Override
	public void updateViewport(boolean requestLayout) {
		// Let the base update its viewport on the main thread
		new MainThreadHandlerRunnable() {
			@Override
			public void run() {
				PlayerBase base = PlayerControls.this.base();
				if (base != null) {
					Logger.d("LAYOUT", "PlayerControls -> MainThreadHandlerRunnable -> run() -> updateViewPort()");
					base.updateViewport();
				}
			}
		}.go();
	}
	
	/**
	 * Visibility and size changes both move or resize the viewport, so each asks the base to
	 * recompute it.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateViewport();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateViewport();
	}
	

	/**
	 * The controls need no handling for these listener events.
	 */
	@Override
	public void onVideoChanged(Video newVideo, Video prevVideo) {
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onPlayerControlsAttached(PlayerControls controls) {
	}

	@Override
	public void onPlayerControlsDetached() {
	}

	/**
	 * Controller events are forwarded to the base when one exists and are dropped otherwise.
	 */
	@Override
	public void onVideoControllerPause() {
		PlayerBase base = base();
		if (base != null) {
			base.onVideoControllerPause();
		}
	}

	@Override
	public void onVideoControllerSeekStart() {
		PlayerBase base = base();
		if (base != null) {
			base.onVideoControllerSeekStart();
		}
	}

	@Override
	public void onVideoControllerSeekEnd() {
		PlayerBase base = base();
		if (base != null) {
			base.onVideoControllerSeekEnd();
		}
	}

	@Override
	public void onVideoControllerVisibilityChange(int visibility) {
		PlayerBase base = base();
		if (base != null) {
			base.onVideoControllerVisibilityChange(visibility);
		}
	}

	/**
	 * Toggle callbacks report false when there is no base to act on them.
	 */
	@Override
	public boolean onVideoControllerSubtitlesToggled() {
		PlayerBase base = base();
		if (base != null) {
			return base.onVideoControllerSubtitlesToggled();
		} else {
			return false;
		}
	}

	@Override
	public boolean onVideoControllerRotationLockToggled() {
		PlayerBase base = base();
		if (base != null) {
			return base.onVideoControllerRotationLockToggled();
		} else {
			return false;
		}
	}

	@Override
	public int getAudioSessionId() {
		// Always reports 0; the base is not consulted here.
		return 0;
	}

	@Override
	public boolean onVideoControllerHdToggled() {
		PlayerBase base = base();
		if (base != null) {
			return base.onVideoControllerHdToggled();
		} else {
			return false;
		}
	}

}
