package se.evtetra.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.PlayableLiveVideo;
import se.evrato.droidkit.collections.WeakHashSet;
import se.evrato.droidkit.util.Logger;

/**
 * Manages the current live video. The video expires now and then
 * and has to be updated.
 */
public enum LiveStreamManager implements Future<Video>, ResponseListener<PlayableLiveVideo> {
	INSTANCE;

	private static final long DEFAULT_UPDATE_RATE_MILLIS = 5 * 1000;

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public interface OnLiveVideoListener {
		void onLiveVideoChanged(Video video);
		void onLiveVideoUpdated(Video video);
	}

	private final Object mTrackedObjectLock = new Object();
	private final Object mVideoLock = new Object();
	private final Object mFutureLock = new Object();

	private UpdateHandler mHandler = null;

	private WeakHashSet<OnLiveVideoListener> mTrackedObjects = new WeakHashSet<OnLiveVideoListener>();

	private boolean mForceRefresh = false;

	private Video mLastVideo = null;

	private long mLastVideoExpirationTime = 0;

	private Future<PlayableLiveVideo> mFuture = null;

	public UpdateHandler getHandler() {
		if (mHandler == null) {
			mHandler = new UpdateHandler();
		}

		return mHandler;
	}

	/**
	 * Call the method to fetch the current video from the
	 * server.
	 *
	 * @return Returns the current future
	 */
	public Future<Video> update() {
		return update(false);
	}

	/**
	 * Call the method to fetch the current video from the
	 * server.
	 *
	 * @param force Forces a new request to the server
	 * @return Returns the current future
	 */
	public Future<Video> update(boolean force) {
		Logger.d(this, "update()");

		if (force) {
			mForceRefresh = true;
		}

		// Runs on a single-thread executor, so concurrent update() calls are serialized. Each call
		// gets its own Future backed by get().
		return EXECUTOR.submit(UpdateCallable.INSTANCE);
	}

	/**
	 * Track an object to receive updates regarding a new live video.
	 * When using this method, it's not necessary to call update() on this
	 * object separately. Use stopTracking to remove the object from the
	 * watch-list.
	 *
	 * @param object Object to register.
	 */
	public void beginTracking(OnLiveVideoListener object) {
		synchronized (mTrackedObjectLock) {
			mTrackedObjects.add(object);
		}

		// Triggers an immediate update; later ticks follow every 5 s.
		getHandler().sendEmptyMessage(0);
	}

	/**
	 * Removes an object from the notification list.
	 *
	 * @param object Object to remove.
	 */
	public void stopTracking(OnLiveVideoListener object) {
		synchronized (mTrackedObjectLock) {
			mTrackedObjects.remove(object);

			if (mTrackedObjects.isEmpty()) {
				// With no listeners left, pending ticks are removed and polling stops.
				getHandler().removeMessages(0);
			}
		}
	}

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
		// Always returns false. mFuture is cleared only if it was still running, so the next get()
		// issues a new request.
		Future<PlayableLiveVideo> future;
    	synchronized (mFutureLock) {
			future = mFuture;
			if (future != null && !future.isDone()) {
				mFuture = null;
			}
		}
    	if (future != null) {
    		future.cancel(mayInterruptIfRunning);
    	}

        return false;
    }

    @Override
    public Video get() throws InterruptedException, ExecutionException {
        try {
            return get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new ExecutionException(e);
        }
    }

	protected Future<PlayableLiveVideo> callRemote() {
		// Clears the force flag before the request. It replaces any pending poll with one 5 s out,
		// so an older tick cannot fire a second request.
		mForceRefresh = false;

		// Remove all pending messages and schedule a new one with a reasonable
		// default update rate.
		getHandler().removeMessages(0);
		getHandler().sendEmptyMessageDelayed(0, DEFAULT_UPDATE_RATE_MILLIS);

		Logger.i(LiveStreamManager.class, "Estimated server time: " + ServerTimeManager.INSTANCE.getServerTimeDate());

		return Communicator.getPlayableLiveVideo(this);
	}

    @Override
    public Video get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		Future<PlayableLiveVideo> future = null;

		synchronized (mFutureLock) {
			future = mFuture;
		}

		// Reuse a finished request unless a refresh is forced. A failed, null or expired result
		// starts a new request. A request still in flight is waited on instead of being duplicated.
		if (future != null && future.isDone() && !mForceRefresh) {
			PlayableLiveVideo result = null;
			try {
				result = future.get();
			} catch (ExecutionException e) {
				// A failed request is asked again, as a missing result is.
			}

			if (result == null || result.isExpired()) {
				synchronized (mFutureLock) {
					mFuture = callRemote();
					future = mFuture;
				}
			}
		} else if (future == null || mForceRefresh) {
			synchronized (mFutureLock) {
				mFuture = callRemote();
				future = mFuture;
			}
		}

		// Blocks up to the given timeout. get() passes Long.MAX_VALUE, and a timeout there is
		// rethrown as ExecutionException.
		PlayableLiveVideo response = future.get(timeout, unit);

		return response != null ? response.getVideo() : null;
	}

	private void setVideo(PlayableLiveVideo live) {
		boolean videoChanged = false;
		boolean videoUpdated = false;

		synchronized (mVideoLock) {
			Video video = null;
			long refreshTimeout = DEFAULT_UPDATE_RATE_MILLIS;

			if (live != null) {
				video = live.getVideo();
				refreshTimeout = live.getRefreshTimeoutMillis();
			}

			// "Changed" means a video appeared, disappeared or has a different id. The same id
			// counts as "updated". Null before and after notifies nobody.
			if ((mLastVideo == null && video != null) ||
				(mLastVideo != null && video != null && video.getId() != mLastVideo.getId()) ||
				(mLastVideo != null && video == null)) {
				videoChanged = true;
			} else if (mLastVideo != null && video != null) {
				videoUpdated = true;
			}

			mLastVideo = video;
			mLastVideoExpirationTime = System.currentTimeMillis() + refreshTimeout;

			// Next poll after min(5000, refresh). For example, a refresh of 30000 ms polls in 5000
			// ms, and 2000 ms polls in 2000 ms. The tick stops itself if no one is tracking.
			getHandler().sendEmptyMessageDelayed(0, Math.min(DEFAULT_UPDATE_RATE_MILLIS, refreshTimeout));

			if (videoChanged) {
				synchronized (mTrackedObjectLock) {
					for (OnLiveVideoListener listener : mTrackedObjects) {
						listener.onLiveVideoChanged(video);
					}
				}
			} else if (videoUpdated) {
				synchronized (mTrackedObjectLock) {
					for (OnLiveVideoListener listener : mTrackedObjects) {
						listener.onLiveVideoUpdated(video);
					}
				}
			}
		}
	}

	public Video getLastVideo() {
		return mLastVideo;
	}

	public long getLastExpirationTime() {
		return mLastVideoExpirationTime;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		Future<PlayableLiveVideo> future;

		synchronized (mFutureLock) {
			future = mFuture;
		}

		// Returns true only for a completed, non-expired result. Otherwise it starts a new request
		// as a side effect.
		if (future != null && future.isDone()) {

			try {
				PlayableLiveVideo playableLiveVideo = future.get(100, TimeUnit.MILLISECONDS);

				if (playableLiveVideo != null && !playableLiveVideo.isExpired()) {
					return true;
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		}

		synchronized (mFutureLock) {
			mFuture = callRemote();
		}

		return false;
	}

	@Override
	public void onResponse(RequestFuture<?> request, PlayableLiveVideo response) {
		// Expired responses are dropped without notifying anyone. Polling continues from the tick
		// that callRemote queued.
		if (response != null && !response.isExpired()) {
			setVideo(response);
		}
	}

	@Override
	public void onError(RequestFuture<?> request, Throwable cause) {
		// An error counts as "no video": tracked listeners get onLiveVideoChanged(null) if a video
		// was set.
		setVideo(null);
	}

	private static class UpdateHandler extends Handler {
		public UpdateHandler() {
			// Bound to the main looper so ticks can be scheduled from the executor thread too.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops queued ticks, then schedules the next one before updating, which keeps one
			// tick per 5 s. With no tracked objects the loop ends here.
			removeMessages(0);

			if (!INSTANCE.mTrackedObjects.isEmpty()) {
				sendEmptyMessageDelayed(0, DEFAULT_UPDATE_RATE_MILLIS);

				INSTANCE.update();
			} else {
				removeMessages(0);
			}
		}
	}

	private enum UpdateCallable implements Callable<Video> {
		INSTANCE;

		@Override
		public Video call() throws Exception {
			return LiveStreamManager.INSTANCE.get();
		}
	}

}
