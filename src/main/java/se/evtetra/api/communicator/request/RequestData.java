/*
 * Immutable description of an HTTP request: URL, expected response class, request class, params
 * and cookies. It serves as a value key, because equals and hashCode compare every field and the
 * cookies are flattened once into a single string.
 */
package se.evtetra.api.communicator.request;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

public class RequestData<T> {

    public final String url;
    public final Class<? extends T> responseClass;
    public final Class<? extends HttpUriRequest> method;
    public final Map<String, Object> params;
    public final boolean ignoreCookies;
    public final String cookiesString;
    private final int cachedHashCode;

    public RequestData(String url, Class<? extends T> responseClass, Class<? extends HttpUriRequest> method, Map<String, Object> params, boolean ignoreCookies, Map<String, Object> cookies) {
        this.url = url;
        this.responseClass = responseClass;
        this.method = method;
        this.params = params;
        this.ignoreCookies = ignoreCookies;

        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Joins entries in the map's iteration order, so {a=1, b=2} gives a=1;b=2; once the
            // trailing semicolon is cut.
            for (String key : cookies.keySet()) {
                sb.append(key).append("=").append(cookies.get(key));
                sb.append(";");
            }
            cookiesString = sb.substring(0, sb.length() - 1); //remove last ";"
        } else {
            cookiesString = null;
        }

        // Must run last, because makeHashCode reads cookiesString, which is assigned just above.
        cachedHashCode = makeHashCode();
    }

    private int makeHashCode() {
        // XORs the field hashes; ignoreCookies contributes 17 or 19 so the two flag values hash
        // apart, and null params or cookies add nothing.
        int result = url.hashCode() ^ responseClass.hashCode();
        result ^= method.hashCode() ^ (ignoreCookies ? 17 : 19);
        if (params != null) {
            result ^= params.hashCode();
        }
        if (cookiesString != null) {
            result ^= cookiesString.hashCode();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return cachedHashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof RequestData) {
            RequestData<?> rd = (RequestData<?>) o;
            return url.equals(rd.url) &&
                    ignoreCookies == rd.ignoreCookies &&
                    responseClass.equals(rd.responseClass) &&
                    method.equals(rd.method) &&
                    (params == null || params.equals(rd.params)) &&
                    (rd.params == null || rd.params.equals(params)) &&
                    (cookiesString == null ? rd.cookiesString == null : cookiesString.equals(rd.cookiesString));
        }
        return false;
    }
}
