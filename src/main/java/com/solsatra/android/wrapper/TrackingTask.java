/*
 * Reports app start by sending one GET request to the server URL from ServerConfig and logging the
 * response code. AndroidWrapper.setContext runs it on a new thread when the first context is set.
 */
package com.solsatra.android.wrapper;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class TrackingTask implements Runnable {

	@Override
	public void run() {
		try {
			String serverUrl = ServerConfig.getServerUrl(ServerConfig.SERVER_URL);
			Log.d("Tracking", "serverURL " + serverUrl);

			URL url = new URL(serverUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setConnectTimeout(ServerConfig.CONNECT_TIMEOUT);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Connection", "close");

				// getResponseCode sends the request and waits for the status; the body is never
				// read.
				int response = connection.getResponseCode();
				Log.d("Tracking", "response: " + response);
			} finally {
				connection.disconnect();
			}
		} catch (final UnknownHostException ex) {
			// An unresolvable host only logs that no network is available; any other failure
			// prints its stack trace.
			Log.d("Tracking", "No internet avaliable");
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}
}
