/*
 * id reads the file that holds the id, first writing a random UUID into it if the file is missing.
 * It caches the text in a static field, so later calls skip the disk.
 */
package se.evtetra.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id made once per installation and kept in a private file, so it lasts until the app is
 * uninstalled or its data cleared.
 */
public final class Installation {

	private static final String FILE_NAME = "INSTALLATION";

	private static String sId = null;

	private Installation() {
	}

	/**
	 * Synchronized, so two first calls in one process cannot both write the file and cache
	 * different ids.
	 */
	public static synchronized String id(Context context) {
		if (sId == null) {
			final File file = new File(context.getFilesDir(), FILE_NAME);
			try {
				if (!file.exists()) {
					final FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
				final RandomAccessFile in = new RandomAccessFile(file, "r");
				final byte[] bytes = new byte[(int) in.length()];
				try {
					in.readFully(bytes);
				} finally {
					in.close();
				}
				sId = new String(bytes, "UTF-8");
			} catch (IOException e) {
				// File errors are rethrown unchecked: callers declare no checked exception, but a
				// failure still propagates.
				throw new RuntimeException(e);
			}
		}
		return sId;
	}
}
