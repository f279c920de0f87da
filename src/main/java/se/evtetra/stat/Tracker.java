/*
 * Defines the analytics back ends as enum constants that share one ITracker interface: TOAST shows
 * each event as a short toast, LOGCAT writes it to the log, and COMSCORE sends page views, video
 * starts and session starts through ComScore. Any method a constant does not override falls back
 * to the empty enum-level body, so it does nothing for that constant. DEFAULT groups every
 * constant except TOAST in a MultiTracker.
 */
package se.evtetra.stat;

import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import se.evtetra.api.model.Video;
import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

public enum Tracker implements ITracker {
    
    TOAST {
        @Override
        public void trackPageView(String pageName) {
            Toast.makeText(ApplicationContextHelper.getApplicationContextDontThrow(), "trackPageView: pageName = \n" + pageName, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void trackPlayVideo(Video video) {
            Toast.makeText(ApplicationContextHelper.getApplicationContextDontThrow(), "trackPlayVideo: video = \n" + getVideoTitleString(video), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void startSession() {
            Toast.makeText(ApplicationContextHelper.getApplicationContextDontThrow(), "startSession", Toast.LENGTH_SHORT).show();
        }
    
        @Override
        public void stopSession() {
            Toast.makeText(ApplicationContextHelper.getApplicationContextDontThrow(), "stopSession", Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void trackVideoError(int what, int extra) {
            Toast.makeText(ApplicationContextHelper.getApplicationContextDontThrow(), "onVideoError: what = " + what + " , extra = " + extra , Toast.LENGTH_SHORT).show();
        }
    },
    
    LOGCAT {
        @Override
        public void trackPageView(String pageName) {
            Logger.v(Tracker.class, "LOGCAT: trackPageView: pageName = " + pageName);
        }

        @Override
        public void trackPlayVideo(Video video) {
            Logger.v(Tracker.class, "LOGCAT: trackPlayVideo: video = " + getVideoTitleString(video));
        }
        
        @Override
        public void startSession() {
            Logger.v(Tracker.class, "LOGCAT: startSession");
        }
    
        @Override
        public void stopSession() {
            Logger.v(Tracker.class, "LOGCAT: stopSession");
        }
        
        @Override
        public void trackVideoError(int what, int extra) {
            Logger.w(Tracker.class, "LOGCAT: trackVideoError");
        }
    },
    
    /**
     * Does not override stopSession or trackVideoError, so both do nothing for this constant.
     */
    COMSCORE {
        @Override
        public void trackPageView(String pageName) {
            ComScore.call(ComScore.page(pageName));
        }

        /**
         * Tracks the start of a video on the "player" page, with the program
         * name and the season/episode string when available.
         */
        @Override
        public void trackPlayVideo(Video video) {
            final ComScore.StatsPage page = new ComScore.StatsPage() {
                @Override
                public String getPageName() {
                    return "player";
                }
            };

            // Starts from the parameters ComScore builds for the player page, copied into a new
            // HashMap so the keys added below go into this call's own map.
            final HashMap<String, String> params = new HashMap<String, String>(ComScore.page(null, page, false));
            
            params.put("player_start", "1");
            
            // The program name is added only when it has text beyond whitespace; the untrimmed
            // name is what gets sent.
            if (video != null && video.getProgram() != null&& video.getProgram().getName() != null && !"".equals(video.getProgram().getName().trim())) {
                params.put("sbs_ns_st_pr", video.getProgram().getName());
            }

            // For a null video the helper returns an empty string, so no episode key is sent.
            final String episodeString = getVideoTitleString(video);
            if (episodeString != null && !"".equals(episodeString.toLowerCase())) {
                params.put("sbs_ns_st_ep", episodeString);
            }
            
            ComScore.trackHidden(params);
        }
        
        @Override
        public void startSession() {
            ComScore.trackStart();
        }
    };
    
    /**
     * Builds a label from the program name and a zero-padded season and episode tag, for example
     * program News with season 2 and episode 5 gives News s02e05. The tag is added only when both
     * numbers are non-zero, and the space only when a name came before it; a null video gives an
     * empty string.
     */
    private static final String getVideoTitleString(Video video) {
        String s;
        if (video == null) {
            s = "";
        }
        else {
            StringBuilder sb = new StringBuilder();
            if (video.getProgram() != null && video.getProgram().getName() != null && !"".equals(video.getProgram().getName().trim())) {
                sb.append(video.getProgram().getName());
            }
            if (video.getEpisodeNumber() != 0 && video.getSeasonNumber() != 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(String.format("s%02de%02d", video.getSeasonNumber(), video.getEpisodeNumber()));
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Empty defaults used by any constant that does not override the method;
     * trackUnsupportedDevicePoll and reportDeviceString are overridden by none, so they never do
     * anything.
     */
    @Override
    public void trackPageView(String pageName) {
    }

    @Override
    public void trackPlayVideo(Video video) {
    }
    
    @Override
    public void stopSession() {
    }

    @Override
    public void startSession() {
    }
    
    @Override
    public void trackUnsupportedDevicePoll(String result, int appVersionCode) {
    }
    
    @Override
    public void reportDeviceString(String deviceString, int appVersionCode) {
    }
    
    @Override
    public void trackVideoError(int what, int extra) {
    }
    
    /**
     * Enum constants are created before this static field, so values() already holds all three
     * here; the double-brace initializer adds them and then drops TOAST, leaving LOGCAT and
     * COMSCORE.
     */
    public static final ITracker DEFAULT = new MultiTracker(new HashSet<Tracker>() {
        private static final long serialVersionUID = -7341631977695104083L;

        {
            addAll(Arrays.asList(values()));
            remove(TOAST);
        }
    });
}
