/*
 * Frame that draws its children everywhere except the video viewport, leaving that rectangle
 * undrawn by them. A static weak map holds at most one frame per Activity window, filled on attach
 * and cleared on detach. base() and controlSet() look up the window's PlayerBase and
 * PlayerControls, so viewport, controls and mode all come from the PlayerBase of the same window.
 * Viewport refreshes are posted to the main thread on attach and whenever size or visibility
 * changes.
 */
package se.evtetra.widget.video.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;

import java.util.Set;
import java.util.WeakHashMap;

import se.evtetra.widget.video.player.internal.AbsPlayer;
import se.evrato.droidkit.app.MainThreadHandlerRunnable;
import se.evrato.droidkit.util.Logger;

public class PlayerClipFrame extends AbsPlayer {

	private Rect mContainerRect = new Rect();
	private Rect mVideoRect = new Rect();
	/**
	 * Weak keys let a window be collected without explicit removal; a frame attached later in the
	 * same window replaces the earlier entry.
	 */
	private static final WeakHashMap<Window, PlayerClipFrame> sForWindow = new WeakHashMap<Window, PlayerClipFrame>();
	Path clipPath = new Path();
	/**
	 * True from Ice Cream Sandwich on, except on Samsung devices running Jelly Bean (API 16 to
	 * 18), where init forces it false. When false on Honeycomb or later, the view gets a software
	 * layer, and dispatchDraw uses its union-clip path.
	 */
	private boolean mHardwareAccelerated;
	private ClipAllowedCallback mClipAllowedCallback = null;
	private PlayerBase mPlayer;

	public PlayerClipFrame(Context context) {
		super(context);
		init();
	}

	public PlayerClipFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayerClipFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mHardwareAccelerated = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.MANUFACTURER.toLowerCase().compareTo("samsung") == 0) {
			mHardwareAccelerated = false;
		}
		
		if (!mHardwareAccelerated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		setWillNotDraw(false);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
		Rect viewport = getViewport();

		if (viewport != null) {
			// The viewport is in window coordinates; subtracting this frame's window position
			// makes it local. For example, viewport left 100 with the frame at x 40 gives
			// videoRect.left 60.
			getLocationInWindow(mViewportLocation);

			// Container area:
			Rect containerRect = mContainerRect;
			containerRect.set(0, 0, getWidth(), getHeight());

			// Video area:
			Rect videoRect = mVideoRect;
			videoRect.set(viewport.left - mViewportLocation[0], viewport.top - mViewportLocation[1],
					viewport.right - mViewportLocation[0], viewport.bottom - mViewportLocation[1]);
			
			// The multi-clip path draws the children four times, once per strip, using only
			// intersect clips. It is used on hardware canvases, which take no union clips;
			// multiClip, which the callback is given, holds only while
			// mPlayer.isInOrLineupRequested() holds.
			boolean multiClip = mHardwareAccelerated &&  mPlayer != null
					&& mPlayer.isInOrLineupRequested();
			
			if(isClipAllowed(multiClip)){
				// multiClip can be true only when mHardwareAccelerated is, so this test equals
				// mHardwareAccelerated; multiClip matters only as the callback's argument.
				if (multiClip || mHardwareAccelerated) {
					// Cached bounds:
					int left = containerRect.left;
					int top = containerRect.top;
					int right = containerRect.right;
					int bottom = containerRect.bottom;

					// Each area around the video is clipped and drawn separately:

					// Left:
					canvas.save();
					// The left and right strips span the full height and the top and bottom strips
					// the full width, so corner areas are drawn twice and children draw four times
					// per pass.
					canvas.clipRect(left, top, videoRect.left, bottom);
					superDispatchDraw(canvas);
					canvas.restore();

					// Top:
					canvas.save();
					canvas.clipRect(left, top, right, videoRect.top);
					superDispatchDraw(canvas);
					canvas.restore();

					// Right:
					canvas.save();
					canvas.clipRect(videoRect.right, top, right, bottom);
					superDispatchDraw(canvas);
					canvas.restore();

					// Bottom:
					canvas.save();
					canvas.clipRect(left, videoRect.bottom, right, bottom);
					superDispatchDraw(canvas);
					canvas.restore();

				} else {

					// Clip to the union of the areas around the video:
					canvas.save();
					// The first clip intersects the canvas clip and the three UNION clips add to
					// it, giving the container minus the video rectangle in a single draw.
					canvas.clipRect(containerRect.left, containerRect.top, videoRect.left, containerRect.bottom);
					canvas.clipRect(containerRect.left, containerRect.top, containerRect.right, videoRect.top, Region.Op.UNION);
					canvas.clipRect(videoRect.right, containerRect.top, containerRect.right, containerRect.bottom, Region.Op.UNION);
					canvas.clipRect(containerRect.left, videoRect.bottom, containerRect.right, containerRect.bottom, Region.Op.UNION);
					superDispatchDraw(canvas);
					canvas.restore();
				}
			} else{
				superDispatchDraw(canvas);
			}
		} else {
			superDispatchDraw(canvas);
		}
		
		} catch (StackOverflowError soe) {
			// A StackOverflowError skips this pass; invalidate requests another draw.
			soe.printStackTrace();
			invalidate();
		}
		
	}
	public boolean isClipAllowed(boolean multiClip){
		// With no callback set, clipping is always allowed.
		return mClipAllowedCallback == null || mClipAllowedCallback.isClipAllowed(multiClip);
	}
	private void superDispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		synchronized (sForWindow) {
			Context context = getContext();
			// Only frames whose context is an Activity register; all access to the map holds its
			// lock.
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				sForWindow.put(activity.getWindow(), this);
			}
		}
		updateViewport();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		synchronized (sForWindow) {
			Context context = getContext();
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				// Only this frame's own registration goes; a later frame in the window keeps its.
				if (sForWindow.get(activity.getWindow()) == this) {
					sForWindow.remove(activity.getWindow());
				}
			}
		}

	}

	public static final PlayerClipFrame forWindow(Window window) {
		synchronized (sForWindow) {
			if (window == null)
				return null;
			return sForWindow.get(window);
		}
	}

	private final int[] mViewportLocation = new int[2];

	@Override
	public Set<PlayerControls> controlSet() {
		Context context = getContext();
		Window window = null;
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			window = activity.getWindow();
		}
		// A non-Activity context passes a null window here.
		return PlayerControls.forWindow(window);
	}

	@Override
	public PlayerBase base() {
		Context context = getContext();
		Window window = null;
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			window = activity.getWindow();
		}
		return PlayerBase.forWindow(window);
	}

	@Override
    public int getMode() {
	    PlayerBase base = base();
		// Without a base, the mode reads as MODE_DEFAULT.
		return base == null ? IPlayer.MODE_DEFAULT : base.getMode();
    }

	@Override
    public void onModeChanged(int mode) {
    }

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public Rect getViewport() {
		PlayerBase base = base();
		return base == null ? null : base.getViewport();
	}

	@Override
	public PlayerControls getControls() {
		PlayerBase base = base();
		return base == null ? null : base.getControls();
	}
	
	@Override
	public void updateViewport() {
		updateViewport(true);
	}
	
	@Override
	public void updateViewport(boolean requestLayout) {
		// The base is looked up when the posted runnable runs, not when updateViewport is called.
		new MainThreadHandlerRunnable() {
			@Override
			public void run() {
				PlayerBase base = PlayerClipFrame.this.base();
				if (base != null){
					Logger.d("LAYOUT", "PlayerClipFrame -> MainThreadHandlerRunnable -> run() -> updateViewPort()");
					base.updateViewport();

				}
			}
		}.go();
	}
	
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

	public void setPlayer(PlayerBase player) {
		// Used only to decide multiClip; while null, multiClip is false.
		mPlayer = player;
	}

	public interface ClipAllowedCallback{
		public boolean isClipAllowed(boolean multiClip);
	}
	
	public void setClipAllowedCallback(ClipAllowedCallback callback){
		mClipAllowedCallback = callback;
	}
	
	public ClipAllowedCallback getClipAllowedCallback(){
		return mClipAllowedCallback;
	}
}
