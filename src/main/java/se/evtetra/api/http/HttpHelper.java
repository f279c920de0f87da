/*
 * Builds the app's HTTP clients. When the class loads, a user-agent string is assembled from
 * package and device data, and getHttpParameters combines it with HttpConfig's limits into
 * HTTP/1.1 parameters. HttpClient adds gzip handling plus a private cookie store and spec registry
 * to DefaultHttpClient. Clients made by newHttpClient or the no-argument constructor pair those
 * parameters with the shared EasySSLConnectionManager pool, so they share connections but not
 * cookies.
 */
package se.evtetra.api.http;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.impl.cookie.NetscapeDraftSpecFactory;
import org.apache.http.impl.cookie.RFC2109SpecFactory;
import org.apache.http.impl.cookie.RFC2965SpecFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import se.evtetra.R;
import se.evtetra.api.http.gzip.GZIPContentCompression;
import se.evrato.droidkit.app.ApplicationContextHelper;

public class HttpHelper {
	private static final boolean ENABLE_GZIP = true;
	private static final boolean TRUST_ALL_HTTPS_CERTIFICATES = true;
	/**
	 * Must stay declared above USER_AGENT_FORMAT and USER_AGENT: static fields initialize in
	 * textual order, and both read this value while the class loads.
	 */
	private static final String USER_AGENT_NAME = ApplicationContextHelper.getApplicationContextDontThrow().getString(R.string.user_agent_name);

	/**
	 * Name/versionCode (package; label/versionName) Android/SDK level (release) model (manufacturer; ABI) and an
	 * optional gzip suffix.
	 */
	private static final String USER_AGENT_FORMAT = new StringBuilder(String.valueOf(USER_AGENT_NAME))
			.append("/%d")
			.append(" (%s; %s/%s)")
			.append(" Android/%d (%s)")
			.append(" %s (%s; %s)%s").toString();

	/**
	 * Null if the package lookup fails. Example value: "<name>/42 (se.evtetra; Label/1.0)
	 * Android/19 (4.4) Model (Maker; armeabi-v7a); gzip".
	 */
	public static final String USER_AGENT = getUserAgentString(USER_AGENT_NAME, ApplicationContextHelper
			.getApplicationContextDontThrow().getPackageManager(), ApplicationContextHelper
			.getApplicationContextDontThrow().getPackageName());

	/**
	 * Returns a new parameter set on each call, so a caller may alter it freely;
	 * EasySSLConnectionManager builds its pool from one such set.
	 */
	public static final HttpParams getHttpParameters() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		HttpProtocolParams.setUserAgent(params, USER_AGENT);

		// Each route gets the same cap of 20; against the total of 40, at most two routes can hold
		// their full share at once.
		ConnPerRoute connPerRoute = new ConnPerRouteBean(HttpConfig.MAX_CONNECTIONS_PER_CLIENT_PER_ROUTE);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(params, HttpConfig.MAX_CONNECTIONS_PER_CLIENT_TOTAL);
		// Limit in milliseconds on waiting for a free pooled connection, separate from the socket
		// connect timeout set below.
		ConnManagerParams.setTimeout(params, HttpConfig.CONNECTION_TIMEOUT);

		HttpConnectionParams.setConnectionTimeout(params, HttpConfig.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HttpConfig.SOCKET_TIMEOUT);

		return params;
	}

	public static final HttpClient newHttpClient() {
		return new HttpClient();
	}

	/**
	 * DefaultHttpClient whose request contexts carry this instance's own cookie store and spec
	 * registry. The registry includes an IGNORE_COOKIES policy that can be chosen through the
	 * cookie-policy parameter.
	 */
	public static class HttpClient extends DefaultHttpClient {

		public static final String IGNORE_COOKIES = "ignoreCookies";

		private CookieStore mCookieStore = new BasicCookieStore();
		private CookieSpecRegistry mRegistry = new CookieSpecRegistry();

		/**
		 * Every constructor ends here, so init runs once per client after the superclass is ready.
		 */
		public HttpClient(ClientConnectionManager conn, HttpParams httpParams) {
			super(conn, httpParams);
			init();
		}

		public HttpClient() {
			this(EasySSLConnectionManager.getInstance(), HttpHelper.getHttpParameters());
		}

		public HttpClient(HttpParams httpParams) {
			this(EasySSLConnectionManager.getInstance(), httpParams);
		}

		/**
		 * Registers the gzip interceptors, then the standard cookie spec factories and the
		 * no-cookie spec. Because createHttpContext installs this registry in place of the default
		 * one, only policies registered here are known to the client.
		 */
		private void init() {
			if (ENABLE_GZIP) {
				GZIPContentCompression.enableGzipEncoding(this);
			}

			mRegistry.register(CookiePolicy.BEST_MATCH, new BestMatchSpecFactory());
			mRegistry.register(CookiePolicy.BROWSER_COMPATIBILITY, new BrowserCompatSpecFactory());
			mRegistry.register(CookiePolicy.NETSCAPE, new NetscapeDraftSpecFactory());
			mRegistry.register(CookiePolicy.RFC_2109, new RFC2109SpecFactory());
			mRegistry.register(CookiePolicy.RFC_2965, new RFC2965SpecFactory());
			// Shared empty lists reused by the no-cookie spec, so parse and formatCookies allocate
			// nothing.
			final List<Cookie> NO_COOKIES = new ArrayList<Cookie>(0);
			final List<Header> NO_HEADERS = new ArrayList<Header>(0);
			// Cookie spec that neither accepts nor sends any cookies
			mRegistry.register(IGNORE_COOKIES, new CookieSpecFactory() {
				@Override public CookieSpec newInstance(HttpParams params) {
					return new CookieSpec() {
						@Override public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {}

						@Override public List<Cookie> parse(Header header, CookieOrigin origin) throws MalformedCookieException {
							return NO_COOKIES;
						}

						// Matching nothing also keeps cookies already in the store, say from
						// requests made under another policy, from being sent.
						@Override public boolean match(Cookie cookie, CookieOrigin origin) {
							return false;
						}

						@Override public Header getVersionHeader() {
							return null;
						}

						@Override public int getVersion() {
							return 0;
						}

						@Override public List<Header> formatCookies(List<Cookie> cookies) {
							return NO_HEADERS;
						}
					};
				}
			});
		}

		/**
		 * Used for each execution that supplies no context. Pointing the context at this client's
		 * store and registry makes cookies persist across its requests while staying separate from
		 * every other HttpClient.
		 */
		@Override
		protected HttpContext createHttpContext() {
			HttpContext context = new BasicHttpContext();
			context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, getAuthSchemes());
			context.setAttribute(ClientContext.CREDS_PROVIDER, getCredentialsProvider());
			context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, mRegistry);
			context.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
			return context;
		}
	}

	/**
	 * Fills the format's ten placeholders in order: versionCode, package name, label, versionName,
	 * SDK level, release, model, manufacturer, ABI and the gzip suffix. If either lookup throws
	 * NameNotFoundException, the trace is printed and null comes back.
	 */
	private static final String getUserAgentString(String userAgentName, PackageManager pm, String packageName) {
		PackageInfo pinfo;
		ApplicationInfo ainfo;
		String userAgentString = null;
		try {
			pinfo = pm.getPackageInfo(packageName, 0);
			ainfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			userAgentString = String.format(
					USER_AGENT_FORMAT,
					pinfo.versionCode,
					ainfo.packageName,
					ainfo.loadLabel(pm),
					pinfo.versionName,
					Build.VERSION.SDK_INT,
					Build.VERSION.RELEASE,
					Build.MODEL,
					Build.MANUFACTURER,
					Build.CPU_ABI,
					ENABLE_GZIP ? "; gzip" : ""
					
					);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return userAgentString;
	}
}
