/*
 * Central entry point for API requests. One enum instance holds the settings read from
 * Communicator.Config, an optional LRU response cache, and a map of in-flight futures keyed by
 * request data. Every executeRequest overload fills in defaults and ends in the six-argument form.
 * That form first tries the cache, then reuses a pending future for an equal request, and
 * otherwise builds a RequestCallable whose call creates a NetworkRequestFuture. The call always
 * runs on the main looper thread: a caller on another thread blocks on a semaphore until a
 * FutureHandler on the main thread has run it. Cache hits also reach the listener on the main
 * thread.
 */
package se.evtetra.api.communicator;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.LruCache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import se.evtetra.api.communicator.request.RequestData;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ListenerSet;
import se.evtetra.api.listener.ResponseListener;
import se.evrato.droidkit.util.Logger;
import se.evrato.droidkit.util.concurrent.SupportAsyncTask;

abstract class BaseCommunicator {
    /**
     * These constants are HttpUriRequest classes, not strings. NetworkTask creates them through a
     * String constructor, and whether a class encloses an entity decides if params go into a JSON
     * body or into the query string.
     */
    public static final Class<? extends HttpUriRequest> REQUEST_METHOD_DELETE = HttpDelete.class;
    public static final Class<? extends HttpUriRequest> REQUEST_METHOD_GET = HttpGet.class;
    public static final Class<? extends HttpUriRequest> REQUEST_METHOD_HEAD = HttpHead.class;
    public static final Class<? extends HttpUriRequest> REQUEST_METHOD_OPTIONS = HttpOptions.class;
    public static final Class<? extends HttpUriRequest> REQUEST_METHOD_POST = HttpPost.class;
    public static final Class<? extends HttpUriRequest> REQUEST_METHOD_PUT = HttpPut.class;
    public static final Class<? extends HttpUriRequest> REQUEST_METHOD_TRACE = HttpTrace.class;
    protected static final Singleton INSTANCE = Singleton.INSTANCE;
    static final String TAG = BaseCommunicator.class.getSimpleName();

    /**
     * elapsedRealtime keeps counting through deep sleep and does not follow wall-clock changes, so
     * cache creation and expiry times only move forward.
     */
    private static final long time() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Builds an ordered map from alternating key/value arguments, so paramPairs("a", 1, "b", 2)
     * gives {a=1, b=2}. Null keys are skipped. A non-String key is turned into its JSON text by
     * the shared mapper; if that fails, the pair is logged and dropped. The loop stops before
     * length - 1, so with an odd count the last key is ignored: three arguments give one pair.
     */
    protected static final Map<String, Object> paramPairs(Object... args) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < args.length - 1; i += 2) {
            Object key = args[i];
            if (key == null) continue;
            try {
                key = key instanceof String ? key : INSTANCE.mMapper.writeValueAsString(key);
                map.put((String) key, args[i + 1]);
            }
            catch (Exception ex) {
                Logger.w(BaseCommunicator.class, ex.getMessage(), ex);
            }
        }
        return map;
    }

    /**
     * The enum fields are filled from Communicator.Config once, when the enum is first used, so
     * Config must hold its values before any request is made.
     */
    protected static enum Singleton {
        INSTANCE;

        private static final String API_PATH = "/api";
        /**
         * LruCache is keyed by RequestData, so hits depend on RequestData's equals and hashCode.
         * The cache is null when CACHE_MAX_ENTRIES is zero or negative, which turns off both cache
         * reads and cache stores.
         */
        final LruCache<RequestData<?>, CacheEntry> mCache;
        final Executor mExecutor;
        /**
         * Weak keys: an entry lasts only while its DeserializationConfig copy is reachable
         * elsewhere. The map lets code holding that config find the request's listener through
         * getResponseListenerForDeserializationConfig.
         */
        final Map<DeserializationConfig, ResponseListener<?>> mResponseListenerForDeserializationConfig;
        private final Object mFuturesLock;
        /**
         * Pending requests, so that an equal RequestData issued again joins the existing future
         * instead of opening a second network call. Access is guarded by mFuturesLock.
         */
        private final Map<RequestData<?>, RequestFuture<?>> mFutures;
        public final int mCacheMaxEntries;
        public final long mCacheMaxAgeMillis;
        final HttpClient mHttpClient;
        final ObjectMapper mMapper;
        final JsonFactory mJsonFactory;
        private String mApiBaseurl;
        private Map<String, Object> mDefaultParams;
        public Map<String, Object> mCookies;

        Singleton() {
            this.mResponseListenerForDeserializationConfig = new WeakHashMap();

            this.mFuturesLock = new Object();
            this.mFutures = new HashMap();

            this.mCacheMaxEntries = Communicator.Config.CACHE_MAX_ENTRIES;
            this.mCacheMaxAgeMillis = Communicator.Config.CACHE_MAX_AGE_MILLIS;

            // new LruCache throws for a size of zero or less, so a non-positive size leaves the
            // cache null instead.
            this.mCache = (this.mCacheMaxEntries > 0 ? new LruCache(this.mCacheMaxEntries) : null);

            // Overloads that pass a null executor fall back to this one inside
            // NetworkRequestFuture.
            this.mExecutor = (Communicator.Config.EXECUTOR != null ? Communicator.Config.EXECUTOR : SupportAsyncTask.DEFAULT_EXECUTOR);

            // The API path is appended to the configured base, so a BASE_URL of X gives X/api.
            // Relative request urls are resolved against that result.
            this.mApiBaseurl = (Communicator.Config.BASE_URL + API_PATH);
            this.mHttpClient = Communicator.Config.HTTP_CLIENT;
            this.mMapper = Communicator.Config.JSON_OBJECT_MAPPER;
            this.mJsonFactory = this.mMapper.getJsonFactory();
            this.mDefaultParams = Communicator.Config.DEFAULT_PARAMS;
            this.mCookies = Communicator.Config.COOKIES;
        }

        /**
         * Drops every stored response. Futures that are still pending are not affected.
         */
        public void clearCache() {
            this.mCache.evictAll();
        }

        /**
         * Only the base URL, default params and cookies are reread. The HTTP client, mapper,
         * executor and cache limits keep the values read when the enum was first used.
         */
        public void reloadConfig() {
            this.mApiBaseurl = (Communicator.Config.BASE_URL + API_PATH);
            this.mDefaultParams = Communicator.Config.DEFAULT_PARAMS;
            this.mCookies = Communicator.Config.COOKIES;
        }

        /**
         * A null config answers null without touching the map.
         */
        public ResponseListener<?> getResponseListenerForDeserializationConfig(DeserializationConfig config) {
            return config == null ? null : this.mResponseListenerForDeserializationConfig.get(config);
        }

        /**
         * Overloads without a url pass null, which targets the API base itself. Overloads without
         * cache ages fall through to the defaults from mCacheMaxAgeMillis.
         */
        public <T> Future<T> executeRequest(Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener) {
            return executeRequest((String)null, responseClass, requestMethod, params, false, listener);
        }

        public <T> Future<T> executeRequest(Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, boolean ignoreCookies) {
            return executeRequest((String)null, responseClass, requestMethod, params, ignoreCookies, listener);
        }

        public <T> Future<T> executeRequest(Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, String url, ResponseListener<? super T> listener) {
            return executeRequest(url, responseClass, requestMethod, null, false, listener);
        }

        public <T> Future<T> executeRequest(String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener) {
            return executeRequest(url, responseClass, requestMethod, params, listener, false);
        }

        public <T> Future<T> executeRequest(String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, boolean ignoreCache) {
            return executeRequest(url, responseClass, requestMethod, params, false, listener, ignoreCache);
        }

        public <T> Future<T> executeRequest(String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, boolean ignoreCookies, ResponseListener<? super T> listener) {
            return executeRequest(url, responseClass, requestMethod, params, ignoreCookies, listener, false);
        }

        public <T> Future<T> executeRequest(String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, boolean ignoreCookies, ResponseListener<? super T> listener, boolean ignoreCache) {
            // Each call copies the current cookies into a new map, so later changes to mCookies do
            // not reach this request. Default params are merged under the call's own params.
            return executeRequest(new RequestData<T>(url, responseClass, requestMethod, mergeParams(this.mDefaultParams, params), ignoreCookies, new LinkedHashMap(this.mCookies)), listener, ignoreCache);
        }

        public <T> Future<T> executeRequest(Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(null, responseClass, requestMethod, params, false, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, boolean ignoreCookies, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest((String)null, responseClass, requestMethod, params, ignoreCookies, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, String url, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(url, responseClass, requestMethod, null, false, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(url, responseClass, requestMethod, params, false, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, boolean ignoreCookies, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            // The executor is null here and is replaced by mExecutor when the NetworkRequestFuture
            // starts its task.
            return executeRequest((Executor)null, new RequestData<T>(url, responseClass, requestMethod, mergeParams(this.mDefaultParams, params), ignoreCookies, new LinkedHashMap(this.mCookies)), listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> RequestFuture<T> executeRequest(RequestData<T> requestData, ResponseListener<? super T> listener) {
            return executeRequest(requestData, listener, false);
        }

        public <T> RequestFuture<T> executeRequest(RequestData<T> requestData, ResponseListener<? super T> listener, boolean ignoreCache) {
            // ignoreCache skips only the cache read, by passing a read age of 0. The result is
            // still stored with the default max age.
            return executeRequest(null, requestData, listener, ignoreCache ? 0L : this.mCacheMaxAgeMillis, this.mCacheMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(Executor executor, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener) {
            return executeRequest(executor, null, responseClass, requestMethod, params, false, listener);
        }

        public <T> Future<T> executeRequest(Executor executor, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, boolean ignoreCookies) {
            return executeRequest(executor, null, responseClass, requestMethod, params, ignoreCookies, listener);
        }

        public <T> Future<T> executeRequest(Executor executor, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, String url, ResponseListener<? super T> listener) {
            return executeRequest(executor, url, responseClass, requestMethod, null, false, listener);
        }

        public <T> Future<T> executeRequest(Executor executor, String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener) {
            return executeRequest(executor, url, responseClass, requestMethod, params, false, listener);
        }

        public <T> Future<T> executeRequest(Executor executor, String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, boolean ignoreCookies, ResponseListener<? super T> listener) {
            return executeRequest(executor, new RequestData<T>(url, responseClass, requestMethod, mergeParams(this.mDefaultParams, params), ignoreCookies, new LinkedHashMap(this.mCookies)), listener);
        }

        public <T> Future<T> executeRequest(Executor executor, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(executor, null, responseClass, requestMethod, params, false, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(Executor executor, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, boolean ignoreCookies, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(executor, null, responseClass, requestMethod, params, ignoreCookies, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(Executor executor, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, String url, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(executor, url, responseClass, requestMethod, null, false, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(Executor executor, String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(executor, url, responseClass, requestMethod, params, false, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> Future<T> executeRequest(Executor executor, String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> requestMethod, Map<String, Object> params, boolean ignoreCookies, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(executor, new RequestData<T>(url, responseClass, requestMethod, mergeParams(this.mDefaultParams, params), ignoreCookies, new LinkedHashMap(this.mCookies)), listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis);
        }

        public <T> RequestFuture<T> executeRequest(Executor executor, RequestData<T> requestData, ResponseListener<? super T> listener) {
            return executeRequest(executor, requestData, listener, this.mCacheMaxAgeMillis, this.mCacheMaxAgeMillis);
        }

        public <T> RequestFuture<T> executeRequest(Executor executor, RequestData<T> requestData, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis) {
            return executeRequest(executor, requestData, listener, cacheReadMaxAgeMillis, cacheStoreMaxAgeMillis, true);
        }

        /**
         * Later puts win, so a call's own value replaces a default with the same key, while the
         * key keeps its original position. For example, defaults {lang=en, v=1} merged with {v=2}
         * give {lang=en, v=2}. Either map may be null.
         */
        private Map<String, Object> mergeParams(Map<String, Object> defaultParams, Map<String, Object> extraParams) {
            Map<String, Object> params = new LinkedHashMap();
            if (defaultParams != null) {
                params.putAll(defaultParams);
            }
            if (extraParams != null) {
                params.putAll(extraParams);
            }
            return params;
        }

        /**
         * The cache is read only when it exists and cacheReadMaxAgeMillis is positive. A failed or
         * skipped read continues into the network path below.
         */
        public <T> RequestFuture<T> executeRequest(Executor executor, RequestData<T> requestData, ResponseListener<? super T> listener, long cacheReadMaxAgeMillis, long cacheStoreMaxAgeMillis, boolean includeDefaultParams) {
            if ((this.mCache != null) && (cacheReadMaxAgeMillis > 0L)) {
                final CacheEntry entry = this.mCache.get(requestData);
                final long now = BaseCommunicator.time();
                // An entry counts only if it has not passed its own expiry and is younger than the
                // caller's read age. Stored at t=0 with 60000 ms and read at t=30000, it misses
                // with a read age of 10000 (30000 is not below 10000) and hits with a read age of
                // 45000.
                if ((entry != null) && (entry.object != null) && (entry.expiresMillis > now) && (now - entry.createdMillis < cacheReadMaxAgeMillis)) {
                    try {
                        @SuppressWarnings("unchecked")
                        final T ret = (T) entry.object;
                        // The hit is wrapped in a future that is already complete and cannot be
                        // cancelled, so callers handle cached and network results the same way.
                        final RequestFuture<T> future = new CachedRequestFuture(this, requestData, ret);
                        if (listener != null) {
                            // On the main thread, the listener is called before the future is
                            // returned. On any other thread, the call is posted to the main looper
                            // and may run after this method returns.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                listener.onResponse(future, ret);
                            } else {
                                new CachedResponseHandler(this, Looper.getMainLooper(), listener, future, ret).sendEmptyMessage(0);
                            }
                        }
                        return future;
                    } catch (final Exception e) {
                        // Any exception here, including one thrown by the listener, is logged, and
                        // the request then goes over the network as if the cache had missed.
                        Logger.e("se.evtetra", "Exception during cache retrieval: " + e.getMessage(), e);
                    }
                }

            }

            // Shared with the callable, task and progress handler. Their listener callbacks
            // receive the future this method returns, which is only known after the callable has
            // run.
            final RequestHolder returnHolder = new RequestHolder(this);
            @SuppressWarnings("unchecked")
            RequestFuture<T> future;
            // mFutures is read and written only under mFuturesLock, as requests start on any thread.
            synchronized (this.mFuturesLock) {
                future = (RequestFuture<T>) this.mFutures.get(requestData);
                if (future != null) {
                    // A finished or cancelled future is not reused. A fresh request is built below
                    // and its future replaces the old one in the map.
                    if ((future.isDone()) || (future.isCancelled())) {
                        this.mFutures.remove(future);
                    } else {
                        // An equal request that is still running gets this listener added, and its
                        // future is returned, so one network call serves both callers.
                        future.addListener(listener);
                        return future;
                    }
                }
            }

            final Uri uri;
            // A null url targets the API base. A url with a scheme is used as it is. Otherwise
            // only the url's path is appended to the API base, so "users/1" becomes X/api/users/1
            // and any query or fragment of the relative url is dropped.
            if (requestData.url == null) {
                uri = Uri.parse(this.mApiBaseurl);
            } else {
                final Uri tUri = Uri.parse(requestData.url);
                if (tUri.getScheme() != null) {
                    uri = tUri;
                } else {
                    final Uri.Builder builder = Uri.parse(this.mApiBaseurl).buildUpon();
                    builder.appendEncodedPath(tUri.getPath());
                    uri = builder.build();
                }
            }
            // The set starts with the caller's listener. The same set is given to the future, the
            // task and the progress handler.
            final ListenerSet<T> listeners = new ListenerSet<T>(listener);
            final Callable<RequestFuture<T>> callableFuture = new RequestCallable(this, requestData, listeners, executor, returnHolder, uri, listener, cacheStoreMaxAgeMillis);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    // Building the future also starts its NetworkTask. If building throws, a
                    // DummyFuture is returned and listeners get onError with that exception.
                    returnHolder.ret = callableFuture.call();
                } catch (final Exception e) {
                    returnHolder.ret = new DummyFuture<T>(requestData);
                    listeners.onError(returnHolder.ret, e);
                }
                synchronized (this.mFuturesLock) {
                    // Even a DummyFuture is registered. Because it reports done, the next equal
                    // request replaces it instead of joining it.
                    this.mFutures.put(requestData, returnHolder.ret);
                }
                future = returnHolder.ret;
            } else {
                // The future is created on the main thread; block until the handler has built it
                final FutureHolder futureHolder = new FutureHolder(this);
                // The semaphore starts at zero, so acquire waits until FutureHandler releases it
                // after running the callable. If the main thread is blocked waiting on this
                // thread, the handler can never run and both threads stay stuck.
                final Semaphore semaphore = new Semaphore(0);
                new FutureHandler(this, Looper.getMainLooper(), futureHolder, callableFuture, semaphore).sendEmptyMessage(0);
                try {
                    semaphore.acquire();
                } catch (final InterruptedException e) {
                    // If this thread is interrupted, the interruption is reported to listeners as
                    // an error and a DummyFuture is returned. The handler message has already been
                    // sent and still runs later, starting the request.
                    futureHolder.failure = e;
                }
                returnHolder.ret = new DummyFuture<T>(requestData);
                if (futureHolder.future == null) {
                    returnHolder.ret = new DummyFuture<T>(requestData);
                } else {
                    // The handler's future is used whenever it was built. A failure from the
                    // handler is still passed to listeners.
                    returnHolder.ret = futureHolder.future;
                }
                if (futureHolder.failure != null) {
                    listeners.onError(returnHolder.ret, futureHolder.failure);
                }
                synchronized (this.mFuturesLock) {
                    this.mFutures.put(requestData, returnHolder.ret);
                }
                future = returnHolder.ret;
            }
            return future;
        }

        /**
         * Times come from elapsedRealtime. An entry created at 5000 with a max age of 60000
         * expires at 65000.
         */
        class CacheEntry {
            final long createdMillis;
            final long expiresMillis;
            final Object object;

            public CacheEntry(Object object, long maxAgeMillis) {
                this.createdMillis = BaseCommunicator.time();
                this.expiresMillis = (this.createdMillis + maxAgeMillis);
                this.object = object;
            }
        }

        /**
         * Placeholder returned when building the real future failed or was interrupted. It reports
         * itself both done and cancelled, cancel always succeeds, and get returns null at once
         * without waiting.
         */
        class DummyFuture<T> extends RequestFuture<T> {
            protected DummyFuture(RequestData<T> requestData) {
                super(requestData);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return true;
            }

            @Override
            public T get() throws InterruptedException, ExecutionException {
                return null;
            }

            @Override
            public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return null;
            }

            @Override
            public boolean isCancelled() {
                return true;
            }

            @Override
            public boolean isDone() {
                return true;
            }
        }
    }
}
