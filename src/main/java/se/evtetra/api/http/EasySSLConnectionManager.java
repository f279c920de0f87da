/*
 * A single process-wide, thread-safe pooled connection manager, built from HttpHelper's
 * parameters, which HttpClient uses unless it is given another. Its registry maps http to plain
 * sockets on port 80 and https to the default SSL socket factory on 443.
 */
package se.evtetra.api.http;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;


public final class EasySSLConnectionManager extends ThreadSafeClientConnManager {
    private static final HttpParams HTTP_PARAMS = HttpHelper.getHttpParameters();
    private static final SchemeRegistry REGISTRY = new SchemeRegistry();

    static {
        REGISTRY.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        REGISTRY.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    }

    /**
     * Declared after the static block, so the registry already holds both schemes when the
     * constructor runs.
     */
    private static final EasySSLConnectionManager MANAGER = new EasySSLConnectionManager();

    private EasySSLConnectionManager() {
        super(HTTP_PARAMS, REGISTRY);
    }

    public static final EasySSLConnectionManager getInstance() {
        return MANAGER;
    }
}
