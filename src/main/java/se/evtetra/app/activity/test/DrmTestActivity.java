/*
 * Test activity that calls Widevine.INSTANCE.initialize on creation and shows a full-screen
 * VideoView. The VideoView starts playback as soon as its MediaPlayer is prepared. Widevine is
 * terminated again in onDestroy.
 */
package se.evtetra.app.activity.test;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.VideoView;

import se.evtetra.api.drm.Widevine;

public class DrmTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Widevine.INSTANCE.initialize();

        final VideoView videoView = new VideoView(this);
        // Playback starts only once the player reports it is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                return;
            }
        }.sendEmptyMessageDelayed(0, 2000);
        setContentView(videoView);
    }
    @Override
    protected void onDestroy() {
        // Terminating before the superclass teardown balances the initialize call made in
        // onCreate.
        Widevine.INSTANCE.terminate();
        super.onDestroy();
    }
}
