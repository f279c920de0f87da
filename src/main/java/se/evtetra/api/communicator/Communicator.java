/*
 * Exposes each server endpoint as a static method that hands a path, response class, HTTP method,
 * parameters and listener to the shared INSTANCE, which returns a Future and later reports the
 * outcome to the listener. Nested classes group endpoints by sub-path, each putting its SUB_PATH
 * in front of the endpoint name. Config holds the HTTP client, JSON mapper, executor, cookies,
 * base URL and default parameters, read from application resources when the class first loads.
 * After BASE_URL or DEFAULT_PARAMS changes, reloadConfig must be called on the singleton, and the
 * setters here do that in that order.
 */
package se.evtetra.api.communicator;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;
import org.codehaus.jackson.map.ObjectMapper;

import se.evtetra.R;
import se.evtetra.api.communicator.request.RequestData;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.exception.DatedHttpException;
import se.evtetra.api.http.HttpHelper;
import se.evtetra.api.json.Mapper;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Program;
import se.evtetra.api.model.Sticky;
import se.evtetra.api.model.UserData;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.VideoInfo;
import se.evtetra.api.model.response.MobileConfig;
import se.evtetra.api.model.response.MobileFindProgramsContent;
import se.evtetra.api.model.response.MobileProgramContent;
import se.evtetra.api.model.response.MobileSeasonContent;
import se.evtetra.api.model.response.MobileStartContent;
import se.evtetra.api.model.response.PlayableLiveVideo;
import se.evtetra.api.model.response.ResultDTO;
import se.evtetra.api.model.response.SyncResponse;
import se.evtetra.api.model.response.ads.RecentAds;
import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evtetra.api.model.response.comment.CommentPost;
import se.evtetra.api.model.response.comment.Comments;
import se.evtetra.api.model.response.common.BasicResponse;
import se.evtetra.api.model.response.flow.Next;
import se.evtetra.api.model.response.importantteaser.ImportantTeaser;
import se.evtetra.api.model.response.live.CurrentEvents;
import se.evtetra.api.model.response.live.Stickies;
import se.evtetra.api.model.response.subtitles.Subtitles;
import se.evtetra.api.model.response.votingprogram.PublishedVotingProgram;
import se.evtetra.manager.ChannelManager;
import se.evtetra.util.Installation;
import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;
import se.evrato.droidkit.util.Util;

/**
 * Provides access to the Kanal5 API in an asynchronous non-blocking manner via a built-in thread pool. The provided {@code <URI, Class, Listener>} are
 * requests for which a {@link ResponseListener ResponseListener} will be notified later when the request is finished along with an object of the
 * specified {@code Class}.
 */
public class Communicator extends BaseCommunicator {

    // ========================================================
    // ~ Constants
    // ========================================================

	// Preferences
	private static final String PREFS_DEBUG_SERVER = "PREFS_DEBUG_SERVER_CXLKJDEDOFWEIJCED";
		
    // ========================================================
    // ~ Static methods
    // ========================================================

    public static void clearCache() {
        // Delegates to the shared instance, the same one every static request method here uses.
        INSTANCE.clearCache();
    }

    /**
     * Generic entry point: the path and query are passed as given, with no extra parameter map,
     * and the listener may accept a supertype of the response class.
     */
    public static <T> Future<T> get(String pathAndQuery, Class<T> responseClass, ResponseListener<? super T> listener) {
        return INSTANCE.executeRequest(pathAndQuery, responseClass, REQUEST_METHOD_GET, null, listener);
    }

    /**
     * For calls whose response body is not needed: Void.class is passed as the response type.
     */
    public static Future<Void> get(String pathAndQuery, ResponseListener<? super Void> listener) {
        return get(pathAndQuery, Void.class, listener);
    }

    public static Future<Video> getVideo(final Context context, final long videoId, final ResponseListener<? super Video> listener)
    {
		// The first attempt is stamped with local device time, and retryOnFail set to true allows
		// one corrected attempt.
		final long ts = System.currentTimeMillis();
		return getVideo(context, videoId, listener, ts, true);
    }
    
	/**
	 * Requests a video with a signed device hash. If the server rejects the timestamp, the request is retried once with the server's date.
	 */
	public static Future<Video> getVideo(final Context context, final long videoId, final ResponseListener<? super Video> listener, final long ts, final boolean retryOnFail)
	{
		final String secretKey = "YOUR_SECRET_KEY";
		final String deviceId = Installation.id(context);
		final String deviceTimestamp = Long.toString(ts);
		final String devicePlatform = "Android";
		// The SHA-1 input is the id, the timestamp and the key joined with no separator, and
		// deviceTimestamp is sent as that same decimal string, so a ts of 1700 appears as 1700 in
		// both.
		final String deviceHash = Util.getSHA1Hash(deviceId + deviceTimestamp + secretKey);

		// paramPairs takes alternating name and value arguments, giving five parameters here.
		Map<String, Object> params = paramPairs(
				"videoId", videoId,
				"deviceId", deviceId,
				"deviceTimestamp", deviceTimestamp,
				"devicePlatform", devicePlatform,
				"deviceHash", deviceHash
				);
		
		Logger.d("foo", "getVideo");
		// The returned future belongs to this first request only; if a retry happens, its result
		// reaches the listener alone, not this future.
		return INSTANCE.executeRequest("getVideo", Video.class, REQUEST_METHOD_GET, params, new ResponseListener<Video>() {
			
			Future<Video> retryFuture;
			@Override
			public void onResponse(RequestFuture<?> request, Video response)
			{
				Logger.d("foo", "Request great success!");
				// The caller's listener is optional; when it is null, the result is dropped.
				if(listener != null)
					listener.onResponse(request, response);
			}

			@Override
			public void onError(RequestFuture<?> request, Throwable cause)
			{
				// Retry only when the error carries a server date and this call is not already a
				// retry; the retry passes false, so at most two requests are made.
				if(cause instanceof DatedHttpException && retryOnFail)
				{
					Logger.d("foo", "Redoing request.");
					DatedHttpException dt = (DatedHttpException) cause;
					// The server date becomes the new timestamp: a rejected ts of 5000 with a
					// server date of 9000 is retried with deviceTimestamp 9000 and a hash
					// recomputed from it.
					long newTimestamp = dt.getDate().getTime();
					retryFuture = getVideo(context, videoId, listener, newTimestamp, false);
				}
				else
				{
					// Other errors, and a second date error on the retry, go straight to the
					// caller.
					if(listener != null)
						listener.onError(request, cause);
				}
			}
		});
	}

    public static Future<MobileStartContent> getMobileStartContent(ResponseListener<? super MobileStartContent> listener, boolean ignoreCache) {
        return INSTANCE.executeRequest("getMobileStartContent", MobileStartContent.class, REQUEST_METHOD_GET, null, listener, ignoreCache);
    }
    
    public static Future<MobileFindProgramsContent> getMobileFindProgramsContent(ResponseListener<? super MobileFindProgramsContent> listener, boolean ignoreCache) {
        return INSTANCE.executeRequest("getMobileFindProgramsContent", MobileFindProgramsContent.class, REQUEST_METHOD_GET, null, listener, ignoreCache);
    }
    
    @Deprecated
    public static Future<MobileProgramContent> getMobileProgramContent(long programId, ResponseListener<? super MobileProgramContent> listener){
        return INSTANCE.executeRequest("getMobileProgramContent", MobileProgramContent.class, REQUEST_METHOD_GET, paramPairs("programId", programId),listener);
    }

    public static Future<Program> getProgram(long id, ResponseListener<? super Program> listener){
        // The format is fixed to IPHONE here, while DEFAULT_PARAMS carries its own format read
        // from resources; how the two combine is decided inside executeRequest.
        return INSTANCE.executeRequest("getProgram", Program.class, REQUEST_METHOD_GET, paramPairs("format", "IPHONE", "id", id),listener);
    }

    public static Future<MobileSeasonContent> getMobileSeasonContent(long programId,int seasonNumber,ResponseListener<? super MobileSeasonContent> listener, boolean ignoreCache){
        // Both the program id and the season number are sent, and the caller's ignoreCache flag is
        // forwarded unchanged.
        return INSTANCE.executeRequest("getMobileSeasonContent", MobileSeasonContent.class, REQUEST_METHOD_GET, paramPairs("programId", programId,"seasonNumber",seasonNumber),listener, ignoreCache);
    }
    
    public static Future<PlayableLiveVideo> getPlayableLiveVideo(ResponseListener<? super PlayableLiveVideo> listener){
        // Always passes true where other calls pass their ignoreCache flag.
        return INSTANCE.executeRequest("getPlayableLiveVideo", PlayableLiveVideo.class, REQUEST_METHOD_GET, null, listener, true);
    }
	
	public static Future<Subtitles> subtitles(long videoId,ResponseListener<? super Subtitles> listener) {
		// The video id is part of the path rather than a parameter, so id 42 gives subtitles/42.
		return INSTANCE.executeRequest("subtitles/" + videoId, Subtitles.class, REQUEST_METHOD_GET, null, listener);
	}

    public static Future<BasicResponse> androidFeedback(int choiceId, String choiceText, String comment, ResponseListener<? super BasicResponse> listener){
        // The feedback fields are sent as query parameters of a GET, with the flag in the
        // ignoreCache position set to true.
        return INSTANCE.executeRequest("androidFeedback", BasicResponse.class, REQUEST_METHOD_GET, paramPairs("choiceId",choiceId,"choiceText",choiceText,"comment",comment), listener, true);
    }

    public static Future<ImportantTeaser> getImportantTeaser(ResponseListener<? super ImportantTeaser> listener) {
        return INSTANCE.executeRequest("getImportantTeaser", ImportantTeaser.class, REQUEST_METHOD_GET, null, listener);
    }
    
	public static Future<MobileConfig> getMobileConfig(ResponseListener<? super MobileConfig> listener) {
		// Requests the path mobileConfig, which, unlike most endpoints here, has no get prefix.
		return INSTANCE.executeRequest("mobileConfig", MobileConfig.class, REQUEST_METHOD_GET, null, listener);
	}
    /**
     * Static initializers run from top to bottom, so CONTEXT must stay declared above every field
     * that reads resources through it.
     */
    public static final class Config {
        // Defaults
        private static final boolean DEBUG = false;
        private static final Context CONTEXT = ApplicationContextHelper.getApplicationContextDontThrow();
      
        /**
         * 1000 * 60 = 60,000 ms, which is one minute.
         */
        static final long CACHE_MAX_AGE_MILLIS = 1000 * 60;
        static final int CACHE_MAX_ENTRIES = 40;
        /**
         * 512 * 1024 = 524,288 bytes; the maximum below is four times that, 2,097,152 bytes.
         */
        static final int BUFFER_SIZE_DEFAULT = 512 * 1024;
        static final int BUFFER_SIZE_MAX = BUFFER_SIZE_DEFAULT * 4;
        /**
         * This field is not final: updateChannelParam replaces the whole map, so code holding a
         * reference to the old map sees stale values.
         */
        static Map<String, Object> DEFAULT_PARAMS = paramPairs("format", CONTEXT.getString(R.string.api_video_format), "channel", ChannelManager.getApiParam());
       
        // User specific
        static final Map<String, Object> COOKIES = paramPairs();

        /**
         * setDebugServer and resetBaseUrl overwrite this field; the instance only sees the change
         * after reloadConfig.
         */
        static String BASE_URL = CONTEXT.getString(R.string.api_baseurl_release);
        static final HttpClient HTTP_CLIENT = HttpHelper.newHttpClient();
        static final ObjectMapper JSON_OBJECT_MAPPER = Mapper.INSTANCE.get();
        /**
         * A cached thread pool creates threads on demand and reuses idle ones, with no upper
         * bound; GetVideo also runs its blocking task here.
         */
        static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

        private Config() {
        }

		public static void resetBaseUrl() {
			// Only rewrites the field; callers must still call reloadConfig, as
			// resetBaseUrl(Context) does.
			BASE_URL = CONTEXT.getString(R.string.api_baseurl_release);
		}
		
		public static void updateChannelParam() {
			DEFAULT_PARAMS = paramPairs("format", CONTEXT.getString(R.string.api_video_format), "channel", ChannelManager.getApiParam());
		}
    }

    public static void setAuthToken(String authToken) {
        // A null token removes the authToken entry instead of storing null, so the cookie map
        // never holds a null value under that key.
        if (authToken != null) {
        	Config.COOKIES.put("authToken", authToken);
        } else {
        	Config.COOKIES.remove("authToken");
        }
    }
    
	public static void setDebugServer(String url, Context c)
	{
		// commit() writes synchronously, so getDebugServer sees the new URL as soon as this call
		// returns.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString(PREFS_DEBUG_SERVER, url).commit();
		Config.BASE_URL = url;
		// The reload comes last, after BASE_URL is set, so the instance is rebuilt from the new
		// URL.
		Singleton.INSTANCE.reloadConfig();
	}
	
	public static String getDebugServer(Context c)
	{
		// With nothing stored, falls back to the current BASE_URL, which is the release URL unless
		// it has been changed.
		return PreferenceManager.getDefaultSharedPreferences(c).getString(PREFS_DEBUG_SERVER, Config.BASE_URL);
	}
	
	public static boolean isUsingDebugServer(Context c)
	{
		// Case-insensitive comparison against the release URL resource; with no stored preference
		// and BASE_URL still at release, the result is false.
		return !getDebugServer(c).equalsIgnoreCase(c.getString(R.string.api_baseurl_release));
	}
	
	public static void resetBaseUrl(Context c)
	{
		Config.resetBaseUrl();
		Singleton.INSTANCE.reloadConfig();
		// Stores the release URL as the preference, so isUsingDebugServer returns false
		// afterwards; this call reloads the config a second time.
		Communicator.setDebugServer(Config.BASE_URL, c);
	}
	
	public static void updateChannelParam()
	{
		Config.updateChannelParam();
		// DEFAULT_PARAMS is rebuilt first and then the config is reloaded, so new requests carry
		// the current channel.
		Singleton.INSTANCE.reloadConfig();
	}

    /**
     * User related functionality
     */
    public static final class User {
        private static final String SUB_PATH = "user/";
        /**
         * Sent as playerType in every sync call.
         */
        private static final String PLAYER_TYPE = "ANDROID";

        private User() {
        }

        public static Future<ResultDTO> login(ResponseListener<? super ResultDTO> listener,String facebookAccessToken){
            return login(listener,null,null,facebookAccessToken);
        }

        public static Future<ResultDTO> login(ResponseListener<? super ResultDTO> listener,String email,String password){
            return login(listener, email, password, null);
        }

        /**
         * A Facebook token takes precedence: when it is non-null, email and password are ignored
         * even if they are given.
         */
        public static Future<ResultDTO> login(ResponseListener<? super ResultDTO> listener,String email,String password, String facebookAccessToken){
            Map<String, Object> paramMap;
            if(facebookAccessToken != null)
                paramMap = paramPairs("facebookAccessToken",facebookAccessToken);
            else
                paramMap = paramPairs("email",email,"password",password);

            // This is the only request in this class sent with POST; all the others use GET.
            return INSTANCE.executeRequest(SUB_PATH + "login", ResultDTO.class, REQUEST_METHOD_POST, paramMap, listener);
        }

        public static Future<UserData> getUserData(ResponseListener<? super UserData> listener) {
            // Unlike the other user calls, this one passes two explicit zero arguments after the
            // listener.
            return INSTANCE.executeRequest(SUB_PATH + "info", UserData.class, REQUEST_METHOD_GET, null, listener, 0, 0);
        }

        public static Future<SyncResponse> sync(ResponseListener<? super SyncResponse> listener, boolean autoStart, long videoId, long position, long duration, String playbackToken) {
        	Map<String, Object> paramMap;
        	// When playbackToken is null it is left out entirely rather than sent empty; the other
        	// five parameters are always present.
        	if(playbackToken != null)
        		paramMap = paramPairs("playerType", PLAYER_TYPE, "autoStart", autoStart, "videoId", videoId, "position", position, "duration", duration, "playbackToken", playbackToken);
        	else
        		paramMap = paramPairs("playerType", PLAYER_TYPE, "autoStart", autoStart, "videoId", videoId, "position", position, "duration", duration);
        	
            return INSTANCE.executeRequest(SUB_PATH + "sync", SyncResponse.class, REQUEST_METHOD_GET, paramMap, listener);
        }

        public static Future<VideoInfo> getLastVideo(ResponseListener<? super VideoInfo> listener) {
            return INSTANCE.executeRequest(SUB_PATH + "getLastVideo", VideoInfo.class, REQUEST_METHOD_GET, null, listener);
        }

        public static Future<Void> syncPlay(ResponseListener<? super Void> listener) {
            // Void.class is the response type, so no result object is expected.
            return INSTANCE.executeRequest(SUB_PATH + "sync/play", Void.class, REQUEST_METHOD_GET, null, listener);
        }
        
        public static Future<BasicResponse> changeFacebookSettings(ResponseListener<? super BasicResponse> listener, boolean enabled) {
        	// enabled is sent as a parameter, and the flag in the ignoreCache position is true.
        	return INSTANCE.executeRequest(SUB_PATH + "changeFacebookSettings", BasicResponse.class, REQUEST_METHOD_GET, paramPairs("enabled", enabled), listener, true);
        }
    }

    /**
     * Kanal5 flow related functionality
     */
    public static final class Flow {
        private static final String SUB_PATH = "flow/";

        private Flow() {
        }

        public static Future<Next> next(final ResponseListener<? super Next> listener) {
        	Log.d("BaseCommunicator", "next1");
            // Without a previous video id, no parameter map is passed.
            return INSTANCE.executeRequest(SUB_PATH + "next", Next.class, REQUEST_METHOD_GET, null, listener);
        }

        public static Future<Next> next(final ResponseListener<? super Next> listener, long previousVideoId) {
        	Log.d("BaseCommunicator", "next2");
            // An id of zero or below counts as absent and no parameter map is passed, so an id of
            // 0 requests flow/next with no previousVideoId.
            return INSTANCE.executeRequest(SUB_PATH + "next", Next.class, REQUEST_METHOD_GET, previousVideoId > 0 ? paramPairs("previousVideoId", previousVideoId) : null, listener);
        }
    }
    
    /**
     * Kanal5 ad related functionality
     */
    public static final class Ads {
        private static final String SUB_PATH = "ads/";

        private Ads() {
        }

        public static Future<RecentAds> getRecentAds(ResponseListener<? super RecentAds> listener) {
            // The client parameter is fixed to android for this endpoint.
            return INSTANCE.executeRequest(SUB_PATH + "getRecentAds", RecentAds.class, REQUEST_METHOD_GET, paramPairs("client", "android"), listener);
        }

        /**
         * A shared instance whose getPid and getRnd supply the parameters of the VAST request.
         */
        public static final Videoplaza VIDEOPLAZA = Videoplaza.INSTANCE;
        static final class VAST {
    		private VAST() {
    		}

    		/**
    		 * completeUrl takes the place that a sub-path holds in the other calls, and the
    		 * executor argument is passed as null.
    		 */
    		static Future<Ad.ListAds> get(String completeUrl, ResponseListener<? super Ad.ListAds> listener) {
    			// The cookies are copied into a new LinkedHashMap, so later changes to mCookies do
    			// not alter this request. Default parameters are excluded, so only pid and rnd are
    			// added, and both cache ages use the instance's mCacheMaxAgeMillis.
    			return INSTANCE.executeRequest(null /* executor */, new RequestData<>(
    					completeUrl,
    					Ad.ListAds.class,
    					REQUEST_METHOD_GET,
    					paramPairs("pid", Ads.VIDEOPLAZA.getPid(), "rnd", Ads.VIDEOPLAZA.getRnd()),
    					false /* ignoreCookies */,
    					new LinkedHashMap<String, Object>(INSTANCE.mCookies)
    					),
    					listener,
    					INSTANCE.mCacheMaxAgeMillis,
    					INSTANCE.mCacheMaxAgeMillis,
    					false /* includeDefaultParams */);
    		}
    	}
    }
    
    
    /**
     * Voting programs related functionality
     *
     */
    public static final class VotingProgram {
        private static final String SUB_PATH = "votingProgram/";

        private VotingProgram() {
        }

        public static Future<PublishedVotingProgram> getPublishedVotingProgram(ResponseListener<? super PublishedVotingProgram> listener) {
            return INSTANCE.executeRequest(SUB_PATH + "getPublishedVotingProgram", PublishedVotingProgram.class, REQUEST_METHOD_GET, null, listener);
        }
    }
    
    /**
     * Voting
     *
     */
    public static final class Vote {
        /**
         * There is no trailing slash because this path is the whole endpoint, unlike the other
         * SUB_PATH values.
         */
        private static final String SUB_PATH = "vote";

        private Vote() {
        }

        public static Future<Sticky> vote(ResponseListener<? super Sticky> listener, long pollId, int answer) {
            // answer is sent as the raw int, with no range check here.
            return INSTANCE.executeRequest(SUB_PATH, Sticky.class, REQUEST_METHOD_GET, paramPairs("pollId", pollId, "answer", answer), listener);
        }
    }
    
    /**
     * Comments
     *
     */
    public static final class CommentsComm {
        private static final String SUB_PATH = "comments/";

        private CommentsComm() {
        }

        public static Future<Comments> getComments(final ResponseListener<? super Comments> listener, String threadId) {
            // A beforeTimestamp of 0 means that no timestamp parameter is sent, as handled in the
            // overload below.
            return CommentsComm.getComments(listener, threadId, 0);
        }
        
        public static Future<Comments> getComments(final ResponseListener<? super Comments> listener, String threadId, long beforeTimestamp) {
            Map<String, Object> params = paramPairs("threadId", threadId);
        	// Zero means absent, and any other value, even a negative one, is added; this relies
        	// on paramPairs returning a map that accepts put.
        	if(beforeTimestamp != 0)
        		params.put("beforeTimestamp", beforeTimestamp);
        	
            return INSTANCE.executeRequest(SUB_PATH + "getComments", Comments.class, REQUEST_METHOD_GET, params, listener);
        }
        
        public static Future<CommentPost> postComment(final ResponseListener<? super CommentPost> listener, String threadId, String comment, boolean shareOnFacebook, boolean shareOnTwitter) {
            // The comment text and sharing flags travel as GET query parameters under names that
            // differ from the argument names, so shareOnFacebook becomes shareCommentsOnFacebook.
            return INSTANCE.executeRequest(SUB_PATH + "postComment", CommentPost.class, REQUEST_METHOD_GET, paramPairs("text", comment, "threadId", threadId, "shareCommentsOnFacebook", shareOnFacebook, "shareCommentsOnTwitter", shareOnTwitter), listener);
        }
    }
    
    /**
     * Live
     *
     */
    public static final class Live {
        private static final String SUB_PATH = "live/";

        private Live() {
        }

        public static Future<CurrentEvents> getCurrentEvents(final ResponseListener<? super CurrentEvents> listener, boolean ignoreCache) {
            return INSTANCE.executeRequest(SUB_PATH + "getCurrentEvents", CurrentEvents.class, REQUEST_METHOD_GET, null, listener, ignoreCache);
        }

        public static Future<Stickies> getStickies(ResponseListener<? super Stickies> listener, long liveEventId) {
            return INSTANCE.executeRequest(SUB_PATH + "getStickies", Stickies.class, REQUEST_METHOD_GET, paramPairs("liveEventId", liveEventId), listener);
        }
    }
}
