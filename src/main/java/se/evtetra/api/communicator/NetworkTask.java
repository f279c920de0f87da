/*
 * Background task that performs one HTTP request and turns the response into the requested type.
 * doInBackground builds the request from the method class, sends it with the shared HttpClient,
 * and passes the Date header to ServerTimeManager. It parses a 200 response, either JSON or XML
 * converted to JSON, through a stream that reports progress, and records failures in
 * requestFuture.ex instead of throwing them. onPostExecute caches successful results, marks the
 * future done and calls onResponse, onError or onCancelled on the listener set. The future's
 * fields are the state shared by this task, ProgressStream and ProgressHandler.
 */
package se.evtetra.api.communicator;

import android.accounts.OperationCanceledException;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.json.XML;

import se.evtetra.api.exception.ApiException;
import se.evtetra.api.exception.ConnectionException;
import se.evtetra.api.exception.DatedHttpException;
import se.evtetra.api.http.gzip.GZIPContentCompression;
import se.evtetra.api.listener.ListenerSet;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.response.common.BasicJsonResponseInterface;
import se.evtetra.manager.ServerTimeManager;
import se.evrato.droidkit.util.Logger;
import se.evrato.droidkit.util.concurrent.SupportAsyncTask;

class NetworkTask extends SupportAsyncTask {
    final NetworkRequestFuture requestFuture;
    private final ListenerSet listeners;
    private final Uri uri;
    private final ResponseListener listener;
    private final long cacheStoreMaxAgeMillis;
    private final RequestHolder returnHolder;
    Object ret;

    NetworkTask(NetworkRequestFuture requestFuture, ListenerSet listeners, Uri uri, ResponseListener listener, long cacheStoreMaxAgeMillis, RequestHolder returnHolder) {
        this.requestFuture = requestFuture;
        this.listeners = listeners;
        this.uri = uri;
        this.listener = listener;
        this.cacheStoreMaxAgeMillis = cacheStoreMaxAgeMillis;
        this.returnHolder = returnHolder;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Generic bridge that forwards to the Void-typed overload.
        return doInBackground((Void[]) params);
    }

    protected Object doInBackground(Void... params) {
        this.listeners.onBeforeDoInBackground();
        HttpEntity entity = null;
        InputStream in = null;
        try {
            // Null params become an empty map, so entity-enclosing requests still send a JSON body
            // of {}.
            final Map<String, Object> values = this.requestFuture.requestData.params != null ? this.requestFuture.requestData.params : new LinkedHashMap<String, Object>();
            try {
                // Every method class must have a public constructor that takes the URI string. Any
                // failure in reflection or serialisation becomes an IllegalArgumentException,
                // which the outer catch turns into a ConnectionException.
                final Constructor<? extends HttpUriRequest> requestConstructor = this.requestFuture.requestData.method.getConstructor(String.class);
                // Entity-enclosing methods such as POST and PUT send all params as one UTF-8 JSON
                // body, so {a=1} is sent as {"a":1}.
                if (HttpEntityEnclosingRequestBase.class.isAssignableFrom(this.requestFuture.requestData.method)) {
                    this.requestFuture.request = requestConstructor.newInstance(this.uri.toString());
                    ((HttpEntityEnclosingRequestBase) this.requestFuture.request).setEntity(
                            new StringEntity(this.requestFuture.requestCallable.singleton.mMapper.writeValueAsString(values), "UTF-8"));
                } else {
                    // Other methods put params in the query string. Null values are skipped and
                    // values that are not strings are JSON-encoded, so a=5 and b=[1,2] become the
                    // URL-encoded query a=5&b=[1,2].
                    final Uri.Builder builder = this.uri.buildUpon();
                    if (values != null) {
                        for (final Map.Entry<String, Object> entry : values.entrySet()) {
                            Object value = entry.getValue();
                            if (value != null) {
                                value = value instanceof String ? value : this.requestFuture.requestCallable.singleton.mMapper.writeValueAsString(value);
                                builder.appendQueryParameter(entry.getKey(), (String) value);
                            }
                        }
                    }
                    this.requestFuture.request = requestConstructor.newInstance(builder.build().toString());
                }
            } catch (final Exception e) {
                throw new IllegalArgumentException("Unsupported request method: " + this.requestFuture.requestData.method, e);
            }
            Logger.i(BaseCommunicator.TAG, "new request to: " + this.requestFuture.request.getURI().toString());

            if (this.requestFuture.requestData.ignoreCookies) {
                // HttpClient's ignoreCookies policy keeps the client's cookie handling out of this
                // request. Cookies carried in RequestData are still sent through the explicit
                // header below.
                this.requestFuture.request.getParams().setParameter("http.protocol.cookie-policy", "ignoreCookies");
            }
            if (!TextUtils.isEmpty(this.requestFuture.requestData.cookiesString)) {
                this.requestFuture.request.addHeader(new BasicHeader("Cookie", this.requestFuture.requestData.cookiesString));
            }

            // Uptime is read just before execute and again after the response arrives, giving
            // ServerTimeManager the time window in which the server wrote its Date.
            long requestStartUptimeMillis = SystemClock.uptimeMillis();

            final HttpResponse response = this.requestFuture.requestCallable.singleton.mHttpClient.execute(this.requestFuture.request);
            entity = response.getEntity();

            // The server's Date header is used to sync the local clock with the server
            final Header dateHeader = response.getFirstHeader("Date");
            long dateHeaderReadUptimeMillis = SystemClock.uptimeMillis();

            Date serverDate = null;
            if (dateHeader != null && dateHeader.getValue() != null) {
                try {
                    // An unparseable date is ignored. serverDate then stays null, and null is what
                    // DatedHttpException receives for a non-200 response.
                    serverDate = DateUtils.parseDate(dateHeader.getValue());
                } catch (DateParseException ex) {

                }

                if (serverDate != null) {
                    ServerTimeManager.INSTANCE.onServerTimeRead(requestStartUptimeMillis, dateHeaderReadUptimeMillis, serverDate);
                }
            }

            final StatusLine status = response.getStatusLine();
            // Only status 200 is parsed. Any other code, including other 2xx codes, becomes a
            // DatedHttpException carrying the status line.
            if ((status != null) && (status.getStatusCode() == HttpStatus.SC_OK)) {
                // With a listener, a private copy of the deserialisation config is made and mapped
                // to that listener in the weak map. Without one, the mapper's shared config is
                // used and nothing is registered.
                final DeserializationConfig dc = this.listener == null ? this.requestFuture.requestCallable.singleton.mMapper.getDeserializationConfig() : this.requestFuture.requestCallable.singleton.mMapper.copyDeserializationConfig();
                if (this.listener != null) {
                    this.requestFuture.requestCallable.singleton.mResponseListenerForDeserializationConfig.put(dc, this.listener);
                }

                final GZIPContentCompression.GZIPDecompressingEntity gzEntity = GZIPContentCompression.getDecompressingEntity(response);
                // For gzip responses the total is the compressed length, matching mBytesRead,
                // which ProgressStream also reports in compressed bytes.
                this.requestFuture.mBytesTotal = (gzEntity != null ? gzEntity.getCompressedContentLength() : entity.getContentLength());
                in = entity.getContent();
                final int bufferSize;
                // The buffer size is the content length capped at BUFFER_SIZE_MAX, or
                // BUFFER_SIZE_DEFAULT when the length is unknown (-1) or 0. A 2048-byte body gets
                // a 2048-byte buffer when the cap is above that.
                if (this.requestFuture.mBytesTotal > 0L) {
                    if (this.requestFuture.mBytesTotal > Communicator.Config.BUFFER_SIZE_MAX) {
                        bufferSize = Communicator.Config.BUFFER_SIZE_MAX;
                    } else {
                        bufferSize = Long.valueOf(this.requestFuture.mBytesTotal).intValue();
                    }
                } else {
                    bufferSize = Communicator.Config.BUFFER_SIZE_DEFAULT;
                }
                in = new ProgressStream(this, new BufferedInputStream(in, bufferSize), response);

                JsonParser jp;
                final String contentType = entity.getContentType() != null ? entity.getContentType().getValue() : null;
                // The first two content types are matched case-insensitively by prefix. The +xml
                // pattern is case-sensitive and must match the whole header value, so a trailing
                // parameter such as a charset keeps it from matching.
                if ((contentType != null) && ((contentType.toLowerCase().startsWith("text/xml")) || (contentType.toLowerCase().startsWith("application/xml")) || (contentType.matches("^application\\/([A-Za-z0-9])+\\+xml")))) {
                    // XML responses are converted to JSON before parsing
                    final Scanner scanner = new Scanner(in).useDelimiter("\\A");
                    final String jsonResponse = XML.toJSONObject(scanner.next()).toString();
                    jp = this.requestFuture.requestCallable.singleton.mJsonFactory.createJsonParser(jsonResponse);
                } else {
                    jp = this.requestFuture.requestCallable.singleton.mJsonFactory.createJsonParser(in);
                }

                // There are three shapes. BasicJsonResponseInterface types are bound directly and
                // checked with getError. Void skips reading the body. Anything else is read as a
                // tree, checked for a true "error" field, and then converted.
                final boolean isBasicResponse = (BasicJsonResponseInterface.class.isAssignableFrom(this.requestFuture.requestData.responseClass));
                final boolean isNodeResponse = (JsonNode.class.isAssignableFrom(this.requestFuture.requestData.responseClass));
                if (isBasicResponse) {
                    this.ret = this.requestFuture.requestCallable.singleton.mMapper.readValue(jp, this.requestFuture.requestData.responseClass, dc);
                    if (this.ret == null) {
                        // A body that binds to null is recorded as a NullPointerException, so the
                        // caller sees an error instead of an empty success.
                        this.requestFuture.ex = new NullPointerException("Request returned null where a response was expected");
                    } else if ((this.ret instanceof BasicJsonResponseInterface) && ((BasicJsonResponseInterface) this.ret).getError()) {
                        this.requestFuture.ex = new ApiException(((BasicJsonResponseInterface) this.ret).getErrorCode());
                    }
                } else if (this.requestFuture.requestData.responseClass == Void.class) {
                    this.ret = null;
                } else {
                    final JsonNode node = this.requestFuture.requestCallable.singleton.mMapper.readTree(jp, dc);
                    if (node == null) {
                        this.ret = null;
                        this.requestFuture.ex = new NullPointerException("Request returned null where a response was expected");
                    } else if (node.path("error").getBooleanValue()) {
                        this.requestFuture.ex = new ApiException(node.path("error_code").getTextValue());
                    } else {
                        this.ret = this.requestFuture.requestCallable.singleton.mMapper.convertValue(node, this.requestFuture.requestData.responseClass);
                        if ((this.ret == null) && ((isBasicResponse) || (isNodeResponse))) {
                            this.requestFuture.ex = new NullPointerException("Request returned null where a response was expected");
                        } else if ((this.ret != null) && (this.ret instanceof BasicJsonResponseInterface) && (((BasicJsonResponseInterface) this.ret).getError())) {
                            this.requestFuture.ex = new ApiException(((BasicJsonResponseInterface) this.ret).getErrorCode());
                        }
                    }
                }
                // A null result for a BasicJsonResponseInterface or JsonNode target always ends as
                // an error. An exception recorded earlier is kept.
                if ((this.ret == null) && ((isBasicResponse) || (isNodeResponse))) {
                    if (this.requestFuture.ex == null) {
                        this.requestFuture.ex = new NullPointerException("Request returned null where a response was expected");
                    }
                } else if ((this.requestFuture.ex != null) && (this.ret instanceof BasicJsonResponseInterface) && (((BasicJsonResponseInterface) this.ret).getError())) {
                    this.requestFuture.ex = new ApiException(((BasicJsonResponseInterface) this.ret).getErrorCode());
                }

            } else {
                this.requestFuture.ex = new DatedHttpException(status != null ? status.toString() : "No Status Line found!)", serverDate);
            }
        } catch (final Throwable e) {
            // Any throwable, including the IllegalArgumentException above and parse failures, is
            // logged and stored as a ConnectionException. The task returns normally with whatever
            // ret holds.
            final String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            Logger.w(BaseCommunicator.TAG, msg);
            this.requestFuture.ex = new ConnectionException(msg, e);
        } finally {
            // Closing the stream and consuming the entity release the connection even after a
            // failure. Errors during this cleanup are ignored.
            if (null != in) try {
                in.close();
            } catch (Throwable ignore) {
            }
            if (null != entity) try {
                entity.consumeContent();
            } catch (Throwable ignore) {
            }

            // A cancelled task wraps any recorded failure in an OperationCanceledException.
            // onPostExecute and onCancelled can then tell cancellation apart from failure and
            // recover the cause with getCause.
            if (this.isCancelled()) {
                this.requestFuture.ex = this.requestFuture.ex != null ? new OperationCanceledException(this.requestFuture.ex) : new OperationCanceledException();
            }
        }
        this.listeners.onAfterDoInBackground();
        return this.ret;
    }

    protected void onPostExecute(Object result) {
        // Only non-null results with a positive store age are cached. Because only null is
        // checked, a response object that carries an API error is stored as well.
        if ((this.requestFuture.requestCallable.singleton.mCache != null) && (this.cacheStoreMaxAgeMillis > 0L) && (result != null)) {
            this.requestFuture.requestCallable.singleton.mCache.put(this.requestFuture.requestData, this.requestFuture.requestCallable.singleton.new CacheEntry(result, this.cacheStoreMaxAgeMillis));
        }
        // mIsDone is set before listeners run, so isDone is already true inside their callbacks
        // and ProgressHandler drops any later progress messages.
        this.requestFuture.mIsDone = true;
        super.onPostExecute(result);
        if (this.requestFuture.ex != null) {
            if ((this.requestFuture.ex instanceof OperationCanceledException)) {
                // The override makes isCancelled true and isDone false from now on. Listeners get
                // onCancelled with the original cause, which may be null.
                this.requestFuture.mIsCancelledOverride = true;
                this.listeners.onCancelled(this.returnHolder.ret, this.requestFuture.ex.getCause());
            } else {
                this.listeners.onError(this.returnHolder.ret, this.requestFuture.ex);
            }
        } else {
            this.listeners.onResponse(this.returnHolder.ret, result);
        }
    }

    protected void onCancelled() {
        super.onCancelled();
        // Unwraps the OperationCanceledException set in doInBackground. If it has no cause, the
        // wrapper itself is passed on. If nothing was recorded, listeners get null.
        final Throwable cause = (this.requestFuture.ex != null) && ((this.requestFuture.ex instanceof OperationCanceledException)) ? this.requestFuture.ex.getCause() : this.requestFuture.ex;
        final Throwable e = cause == null ? this.requestFuture.ex : cause;
        this.listeners.onCancelled(this.returnHolder.ret, e);
    }
}
