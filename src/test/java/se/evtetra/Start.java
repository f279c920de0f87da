/*
 * Launches the app from its launcher intent against a local ApiServer on ApiServer.PORT and
 * records its first screen. AppRun carries the app up to PlayActivity. The window's decor view is
 * then read for its texts and drawn into a PNG file before and after AppRun.pressHome. The server
 * is stopped whatever happens.
 */
package se.evtetra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.evtetra.app.activity.PlayActivity;
import standin.ApiServer;

/**
 * The README's Start: the stand-in server and the app from StartActivity on Robolectric, into
 * PlayActivity on the Flow tab; prints the texts on the screen and saves it as target/start.png, then
 * opens the drawer and saves target/start-drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

	@Test
	public void start() throws Exception {
		// Started before the launch so the app's first requests find it; the finally block frees
		// the port for the next test even when a step throws.
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			PlayActivity play = AppRun.start(launch);
			// The decor view holds the whole window, so the drawer is part of it once it opens.
			View screen = play.getWindow().getDecorView();
			System.out.println("Screen texts:\n" + AppRun.texts(screen));
			save(screen, "target/start.png");
			AppRun.pressHome(play);
			// The same view object is drawn again after pressHome, so this file shows its changed
			// state.
			save(screen, "target/start-drawer.png");
		} finally {
			server.stop();
		}
	}

	private static void save(View screen, String file) throws IOException {
		// Sized to the view's laid-out size; createBitmap throws if either dimension is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + file);
	}
}
