/*
 * Wraps doInBackground in a FutureTask that executeOnExecutor hands to an executor. However the
 * task ends, exactly one Runnable is posted to the main thread; it calls onPostExecute or
 * onCancelled and then sets FINISHED. call posts from its finally block when it ran, and done
 * posts only when cancel came before call started; mInvoked tells the two cases apart.
 */
package se.evrato.droidkit.util.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A back-port of android.os.AsyncTask with executeOnExecutor on every API level. doInBackground
 * runs on the executor; onPostExecute, or onCancelled when the task was cancelled or
 * doInBackground threw, runs on the main thread.
 */
public abstract class SupportAsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	public static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * RUNNING from executeOnExecutor on; FINISHED only after the main-thread callback, so
	 * getStatus still reports RUNNING inside onPostExecute.
	 */
	private volatile Status mStatus = Status.PENDING;
	private volatile boolean mCancelled;
	private final AtomicBoolean mInvoked = new AtomicBoolean();
	private Params[] mParams;

	private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
		@Override
		public Result call() {
			mInvoked.set(true);
			Result result = null;
			try {
				result = doInBackground(mParams);
				return result;
			} catch (final Throwable t) {
				// A doInBackground that throws counts as cancelled, so the posted callback is
				// onCancelled, and FutureTask keeps the throwable for get to wrap in
				// ExecutionException.
				mCancelled = true;
				throw t;
			} finally {
				postResult(result);
			}
		}
	}) {
		@Override
		protected void done() {
			// Cancelled before it started: call() never runs, so the result is posted here.
			if (!mInvoked.get()) {
				postResult(null);
			}
		}
	};

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(final Result result) {
		// NOP
	}

	protected void onCancelled() {
		// NOP
	}

	private void postResult(final Result result) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancelled) {
					onCancelled();
				} else {
					onPostExecute(result);
				}
				mStatus = Status.FINISHED;
			}
		});
	}

	public final Status getStatus() {
		return mStatus;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	public final boolean cancel(final boolean mayInterruptIfRunning) {
		mCancelled = true;
		// The flag is set even when cancel returns false, so a result already posted but not yet
		// delivered then goes to onCancelled instead of onPostExecute.
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	public final Result get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return mFuture.get(timeout, unit);
	}

	public final SupportAsyncTask<Params, Progress, Result> execute(final Params... params) {
		return executeOnExecutor(DEFAULT_EXECUTOR, params);
	}

	public final SupportAsyncTask<Params, Progress, Result> executeOnExecutor(final Executor executor, final Params... params) {
		mStatus = Status.RUNNING;
		// mParams is written before the executor receives the task, which makes it visible to the
		// thread that runs call.
		mParams = params;
		executor.execute(mFuture);
		return this;
	}
}
