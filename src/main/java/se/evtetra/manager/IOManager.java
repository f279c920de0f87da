/*
 * Reads, writes and deletes files in the app's private storage, either as text or as
 * Java-serialized objects. Failures are logged and swallowed, so the writers return normally and
 * readFromFile returns null; only readObjectFromFile lets an IOException, such as a missing file,
 * reach the caller.
 */
package se.evtetra.manager;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

import se.evrato.droidkit.util.Logger;

public class IOManager
{

	private static final String TAG = IOManager.class.getSimpleName();

	/**
	 * MODE_PRIVATE replaces any existing content. The writer uses the platform default charset,
	 * which readFromFile also decodes with.
	 */
	public static void writeToFile(Context context, String filename, String data)
	{
		FileOutputStream fos = null;
		OutputStreamWriter outputStreamWriter = null;

		try
		{
			fos = context
			        .openFileOutput(filename, Context.MODE_PRIVATE);

			outputStreamWriter = new OutputStreamWriter(fos);

			outputStreamWriter.write(data);
			outputStreamWriter.flush();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Failed writing to " + filename, e);
		}
		finally
		{
			try
			{
				// Closing the writer also closes fos, so the second close has no further effect.
				if (outputStreamWriter != null)
					outputStreamWriter.close();
				if (fos != null)
					fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The object and everything it references must be serializable; otherwise writeObject throws
	 * and the failure is only logged.
	 */
	public static void writeObjectToFile(Context context, String filename, Serializable object)
	{
		FileOutputStream fos = null;
		ObjectOutputStream objectOutputStream = null;

		try
		{
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

			objectOutputStream = new ObjectOutputStream(fos);

			objectOutputStream.writeObject(object);
			objectOutputStream.flush();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Failed writing object to " + filename, e);
		}
		finally
		{
			try
			{
				if (objectOutputStream != null)
					objectOutputStream.close();
				if (fos != null)
					fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static String readFromFile(Context context, String filename)
	{
		// Stays null if the file is missing or cannot be read.
		String ret = null;

		// The bytes are decoded once, so a character split across two reads stays whole.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedInputStream buf = null;

		try
		{
			buf = new BufferedInputStream(context.openFileInput(filename));
			// Reads in 1024-byte chunks; only the first bytesRead bytes of each chunk are valid.
			byte[] contents = new byte[1024];

			int bytesRead = 0;
			while ((bytesRead = buf.read(contents)) != -1)
			{
				bytes.write(contents, 0, bytesRead);
			}

			ret = bytes.toString();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Failed reading from " + filename, e);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (buf != null)
					buf.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns null when the stored class cannot be found; other read failures, including a missing
	 * file, throw IOException.
	 */
	public static Object readObjectFromFile(Context context, String filename)
	        throws IOException
	{
		ObjectInputStream inputStream = null;
		Object object = null;
		try
		{
			inputStream = new ObjectInputStream(context.openFileInput(filename));
			object = inputStream.readObject();
		}
		catch (ClassNotFoundException e)
		{
			Logger.e(TAG, "Failed reading object from " + filename, e);
		}
		finally
		{
			// Close failures are ignored, including when the stream was never opened.
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
			}
		}

		return object;
	}

	public static void deleteFile(Context context, String filename)
	{
		// deleteFile returns false when nothing was deleted, for example when the file did not
		// exist, and that result is only logged.
		boolean deleted = context.deleteFile(filename);

		Logger.d(TAG, "Deleting file " + filename + ", deleted ? " + deleted);
	}

}
