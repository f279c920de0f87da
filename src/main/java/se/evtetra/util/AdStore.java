/*
 * start creates one background thread and stop shuts it down, so downloads run in the order they
 * were asked for. Each media file is stored under a name made from its url's hash code. getAdUri
 * builds the same name to choose between the local path and the url.
 */
package se.evtetra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

/**
 * Local copies of ad media files, downloaded one at a time into the cache directory while the
 * store is started, so an ad can play from the device instead of the network.
 */
public final class AdStore {

	/**
	 * Null while stopped; only read and written under the class lock, in start, stop and download.
	 */
	private static ExecutorService sExecutor = null;

	private AdStore() {
	}

	public static synchronized void start() {
		if (sExecutor == null) {
			sExecutor = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * Drops the downloads not yet begun; stored ads are kept.
	 */
	public static synchronized void stop() {
		if (sExecutor != null) {
			sExecutor.shutdownNow();
			sExecutor = null;
		}
	}

	/**
	 * Queues a download of the media file unless it is stored already. onStored, if not null, runs
	 * on the download thread once the file is stored. Ignored while the store is stopped.
	 */
	public static synchronized void download(final String url, final Runnable onStored) {
		if (sExecutor == null) {
			Logger.w(AdStore.class, "Not started, not downloading: " + url);
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final File file = file(url);
				if (!file.isFile()) {
					// The body is written to a .part file and only renamed to the final name when
					// complete, so getAdUri does not return a file that is still being written.
					final File part = new File(file.getPath() + ".part");
					try {
						final InputStream in = new URL(url).openStream();
						try {
							final OutputStream out = new FileOutputStream(part);
							try {
								final byte[] buffer = new byte[8192];
								int read;
								while ((read = in.read(buffer)) != -1) {
									out.write(buffer, 0, read);
								}
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}
						// renameTo reports failure by returning false rather than throwing, so it
						// is turned into an IOException to reach the same cleanup.
						if (!part.renameTo(file)) {
							throw new IOException("Could not store " + file);
						}
					} catch (IOException e) {
						// Removes the partial file so that the next request starts over; onStored
						// does not run after a failure.
						part.delete();
						Logger.w(AdStore.class, "Failed to download ad: " + url, e);
						return;
					}
				}
				// Also runs when the file was already stored before this request.
				if (onStored != null) {
					onStored.run();
				}
			}
		});
	}

	/**
	 * The path of the stored copy of the media file, or the url itself while there is none.
	 * errorUrl (the ad's VAST error URL) is not used here: the player reports playback errors.
	 */
	public static String getAdUri(String url, String errorUrl) {
		final File file = file(url);
		return file.isFile() ? file.getPath() : url;
	}

	private static File file(String url) {
		// Example: a url whose hashCode is 255 maps to ff.ad, and a negative hash gives eight hex
		// digits.
		return new File(dir(), Integer.toHexString(url.hashCode()) + ".ad");
	}

	private static File dir() {
		final File dir = new File(ApplicationContextHelper.getApplicationContextDontThrow().getCacheDir(), "ads");
		dir.mkdirs();
		return dir;
	}
}
