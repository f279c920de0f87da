/*
 * Connection pool limits and timeouts in milliseconds (10 s connect, 60 s socket), used by
 * HttpHelper's parameters.
 */
package se.evtetra.api.http;

public class HttpConfig {
	public static final int MAX_CONNECTIONS_PER_CLIENT_PER_ROUTE = 20;
	public static final int MAX_CONNECTIONS_PER_CLIENT_TOTAL = 40;
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int SOCKET_TIMEOUT = 60000;
}
