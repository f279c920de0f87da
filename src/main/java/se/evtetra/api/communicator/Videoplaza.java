/*
 * Supplies ad-related requests for a video: preroll and midroll VAST ad lists, tracking pings, and
 * random numbers plus a per-install id for ad calls. Ad lookups read the video's ad params. When
 * the matching VAST URL is present they delegate to Communicator.Ads.VAST. Otherwise they return
 * an already finished future holding Ad.ListAds.NONE. Tracking calls pass the URL straight to
 * Communicator.get.
 */
package se.evtetra.api.communicator;

import android.preference.PreferenceManager;

import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evrato.droidkit.app.ApplicationContextHelper;

/**
 * Single-constant enum used as a process-wide singleton; all of its state is static.
 */
public enum Videoplaza {
    INSTANCE;

    private static final Random RANDOM = new Random();
    private static final String PREF_PID = "pref_pid";
    /**
     * Read once when the class initializes: the int stored under pref_pid in the default shared
     * preferences, or a random value in [0, Integer.MAX_VALUE) when none is stored.
     */
    private static final int PID = PreferenceManager.getDefaultSharedPreferences(ApplicationContextHelper.getApplicationContextDontThrow())
            .getInt(PREF_PID, RANDOM.nextInt(Integer.MAX_VALUE));

    public int getRnd() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    public int getPid() {
        return PID;
    }

    /**
     * Already-completed future returned when no ad URL applies; get returns Ad.ListAds.NONE
     * without blocking, cancel always fails, and the caller's listener is never called.
     */
    private static final Future<Ad.ListAds> NO_ADS = new Future<Ad.ListAds>() {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public Ad.ListAds get() throws InterruptedException, ExecutionException {
            return Ad.ListAds.NONE;
        }

        @Override
        public Ad.ListAds get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return Ad.ListAds.NONE;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }
    };

    public final Future<Ad.ListAds> getPrerolls(Video video, final ResponseListener<? super Ad.ListAds> listener) {
        final Video.AdParams adParams;
        // Prerolls need both a video and its preroll flag; midrolls below check only that the
        // video exists.
        if (video != null && video.isShowPreroll()) {
            adParams = video.getAdParams();
        } else {
            adParams = null;
        }

        if (adParams != null && adParams.getVastUrlPreroll() != null) {
            return Communicator.Ads.VAST.get(adParams.getVastUrlPreroll(), listener);
        } else {
            return NO_ADS;
        }
    }

    public final Future<Ad.ListAds> getMidrolls(Video video, final ResponseListener<? super Ad.ListAds> listener) {
        final Video.AdParams adParams;
        if (video != null) {
            adParams = video.getAdParams();
        } else {
            adParams = null;
        }

        if (adParams != null && adParams.getVastUrlMidroll() != null) {
            return Communicator.Ads.VAST.get(adParams.getVastUrlMidroll(), listener);
        } else {
            return NO_ADS;
        }
    }

    public final Future<Void> trackError(final String url, final ResponseListener<? super Void> listener) {
        return Communicator.get(url, listener);
    }

    public final Future<Void> track(final String url, final ResponseListener<? super Void> listener) {
        return Communicator.get(url, listener);
    }
}
