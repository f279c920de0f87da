/*
 * Represents one ad in a video sequence and reports its playback progress to the ad's tracking
 * URLs. Playback callbacks drive it: onStart sends "start" and the impression pings once,
 * trackPlaybackTimeMillis sends quartile events as the watched ratio from the superclass crosses
 * 25, 50 and 75 percent, and onCompletion sends "complete" only after all three quartiles. After
 * setErrorEncountered(true), none of these events or impressions are sent. Click and shake both
 * open the ad's click-through address in WebActivity when one is present.
 */
package se.evtetra.widget.video.player;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import se.evtetra.Constants;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evtetra.app.activity.WebActivity;
import se.evtetra.stat.TrackingHelper;
import se.evrato.droidkit.util.Logger;

class AdVideoSegment extends VideoSegment {
    public AdVideoSegment(Ad ad, int index, int count) {
        super(ad);
        mAd = ad;
        // mIndex is zero-based and, with mCount, feeds only the log line in getStreamUrl; index 0
        // of 3 logs "Ad segment 1 of 3".
        mIndex = index;
        mCount = count;
    }

    private static final long serialVersionUID = 7747573479040386901L;
    private final Ad mAd;
    private final int mIndex;
    private final int mCount;
    /**
     * Each flag makes its event fire at most once per segment instance.
     */
    private boolean mStartReached = false;
    private boolean mFirstQuartileReached = false;
    private boolean mMidpointReached = false;
    private boolean mThirdQuartileReached = false;
    private boolean mCompleteReached = false;

    public Ad getAd() {
        return mAd;
    }

    @Override
    public String getStreamUrl(boolean retina) {
        Logger.v("EVTETRA", "VIDEOSEQUENCE | ADVIDEOSEGMENT | Ad segment " + (mIndex + 1) + " of " + mCount);
        return pickAdStreamUrl(mAd);
    }

    @Override
    public boolean isMainStream() {
        return false;
    }

    @Override
    public void trackPlaybackTimeMillis(long timeMillis) {
        super.trackPlaybackTimeMillis(timeMillis);
        if (!mErrorEncountered) {
            float ratio = getWatchedRatio();
            Logger.v(PlayerBase.class, "Time in ad : " + String.format("%.02f", (100 * ratio)) + " %");

            // Checked from highest to lowest with else-if, so one call sends at most one event. If
            // the ratio jumps from 0.10 to 0.80 in one tick, thirdQuartile goes now, and midpoint
            // and firstQuartile follow on the next two calls, since each still finds the ratio
            // above its threshold.
            if (ratio >= 0.75 && !mThirdQuartileReached) {
                mThirdQuartileReached = true;
                trackEvent("thirdQuartile");
                TrackingHelper.offsetAd(75);

            } else if (ratio >= 0.50 && !mMidpointReached) {
                mMidpointReached = true;
                trackEvent("midpoint");
                TrackingHelper.offsetAd(50);

            } else if (ratio >= 0.25 && !mFirstQuartileReached) {
                mFirstQuartileReached = true;
                trackEvent("firstQuartile");
                TrackingHelper.offsetAd(25);
            }
        }
    }

    @Override
    public void onCompletion() {
        super.onCompletion();
        // Needs all three quartile flags, so an ad that completes before a tick has seen the ratio
        // reach 0.75 sends no complete event.
        if (!mCompleteReached && mFirstQuartileReached && mMidpointReached && mThirdQuartileReached
                && !mErrorEncountered) {
            mCompleteReached = true;
            trackEvent("complete");
        }
    }

    @Override
    public synchronized void onStart() {
        super.onStart();
        // The synchronized check-and-set of mStartReached keeps start and the impressions to one
        // send.
        if (!mStartReached && !mErrorEncountered) {
            mStartReached = true;
            trackEvent("start");
            // Impressions go with the first start only, as the start event does.
            trackImpressions();
        }
    }


    /**
     * Only non-empty URLs whose trimmed, lower-cased form starts with "http" are pinged, which
     * includes https. An exception stops the loop, so later URLs go unpinged, and it is printed
     * rather than thrown.
     */
    public void trackImpressions() {
        if (!mErrorEncountered) {
            try {
                List<String> impressions = mAd.getImpressions();
                if (impressions != null) {
                    for (String url : impressions) {
                        if (url != null && !"".equals(url)) {
                            if (url.trim().toLowerCase().startsWith("http")) {
                                Communicator.Ads.VIDEOPLAZA.track(url, null);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Looks the event name up in the ad's tracking map; a missing, null or empty URL sends
     * nothing, and here no http prefix is required.
     */
    private void trackEvent(String event) {
        if (!mErrorEncountered) {
            Map<String, String> events = null;
            if (mAd != null)
                events = mAd.getTrackingEvents();
            if (events != null) {
                String url = events.get(event);
                if (url != null && !"".equals(url))
                    Communicator.Ads.VIDEOPLAZA.track(url, null);
            }
        }
    }

    private static final String IMPRESSION_SHAKE = "[SHAKE]";

    public void setErrorEncountered(boolean errorEncountered) {
        this.mErrorEncountered = errorEncountered;
    }

    /**
     * Defaults to false; every tracking path checks it before sending.
     */
    private boolean mErrorEncountered;

    @Override
    public void onShake(Context context) {
        try {
            if (isShakable()) {
                // A shake does exactly what a click does, but only when isShakable holds.
                onClick(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(Context context) {
        String clickThrough = null;
        try {
            // A failing getClickThrough leaves clickThrough null, so nothing is launched.
            clickThrough = mAd.getClickThrough();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {

            // The click-through address opens in WebActivity under its url extra.
            if (clickThrough != null && !"".equals(clickThrough)) {
                Intent toLaunch;

                toLaunch = new Intent(context, WebActivity.class);
                toLaunch.putExtra(Constants.EXTRAS_URL, clickThrough);
                context.startActivity(toLaunch);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isClickable() {
        boolean retval = false;
        try {
            // Requires at least one impression URL as well as a non-empty click-through;
            // isShakable applies the identical test.
            if (mAd != null && mAd.getImpressions() != null && mAd.getImpressions().size() >= 1) {
                String clickThrough = null;
                try {
                    clickThrough = mAd.getClickThrough();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                retval = (clickThrough != null && !"".equals(clickThrough));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }

    @Override
    public boolean isShakable() {
        boolean retval = false;
        try {
            if (mAd != null && mAd.getImpressions() != null && mAd.getImpressions().size() >= 1) {
                String clickThrough = null;
                try {
                    clickThrough = mAd.getClickThrough();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                retval = (clickThrough != null && !"".equals(clickThrough));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }
}
