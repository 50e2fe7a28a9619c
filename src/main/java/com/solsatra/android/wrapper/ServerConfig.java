package com.solsatra.android.wrapper;

/**
 * Where TrackingTask sends its request: the URL is a setting, the system property named by
 * SERVER_URL, so a run points it at a server of its own; without it there is no URL.
 */
final class ServerConfig {
	static final String SERVER_URL = "tracking.server.url";
	static final int CONNECT_TIMEOUT = 10000;

	static String getServerUrl(String key) {
		return System.getProperty(key);
	}
}
