/*
 * Wraps a stream and passes each positive count from read or skip to count, which adds it to
 * mProgress and calls onProgress with the new total.
 */
package se.evrato.droidkit.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped through it and reports the running total to onProgress().
 */
public class ProgressInputStream extends FilterInputStream {
	private long mProgress;

	public ProgressInputStream(final InputStream in) {
		super(in);
	}

	public long getProgress() {
		return mProgress;
	}

	/**
	 * Called after each read or skip with the total so far. The stream may be closed from here.
	 */
	protected void onProgress(final long progress) {
		// NOP
	}

	@Override
	public int read() throws IOException {
		final int b = super.read();
		if (b != -1) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int length) throws IOException {
		// FilterInputStream.read(byte[]) calls this method, so whole-array reads are counted here
		// exactly once; -1 at end of stream and 0 add nothing.
		final int n = super.read(buffer, offset, length);
		if (n > 0) {
			count(n);
		}
		return n;
	}

	@Override
	public long skip(final long n) throws IOException {
		final long skipped = super.skip(n);
		if (skipped > 0) {
			count(skipped);
		}
		return skipped;
	}

	private void count(final long n) {
		mProgress += n;
		onProgress(mProgress);
	}
}
