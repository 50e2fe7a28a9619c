package com.solsatra.android.GAND.GloftMPL3.S854x480;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * HttpDownloader.java
 *
 * Asynchronous HTTP downloader running on a background thread.
 * Call load(baseUrl, version) to start downloading baseUrl + version.
 * isBusy() returns true while downloading. On completion, body and bodyBytes
 * hold the response content, or failed is set to true on error.
 */
public final class HttpDownloader implements Runnable {
    private static String lastUrl = null;

    public String body;

    private String url;
    private byte[] bodyBytes;
    private Thread worker;

    private HttpConnection connection;
    private InputStream input;
   private OutputStream output;

    private boolean stopRequested;
    private boolean busy;
    private boolean aborted;

    public boolean failed;

    public final void load(String baseUrl, String version) {
        stopRequested = false;
        System.gc();

        // Waits for a running download to end before a new one starts.
        while (busy) {
            try {
                synchronized (this) {
                    wait(50L);
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
        }

        // Closing resets aborted to true; it is set false again below so the new worker will run.
        // The earlier worker is waited for, so it cannot clear the new download's state.
        Thread previous = worker;
        close();
        if (previous != null && previous != Thread.currentThread()) {
            try {
                previous.join();
            } catch (Exception e) {}
        }
        body = null;
        bodyBytes = null;
        busy = true;
        aborted = false;
        url = new StringBuffer().append(baseUrl).append(version).toString();

        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    public final boolean isBusy() {
        return busy;
    }

    public final synchronized void close() {
        if (!aborted) {
            aborted = true;

			if (connection != null) {
				try {
					// Connection and stream are closed under their own locks, so an open in run
					// does not race with the close.
					synchronized (connection) {
						input.close();
					}
				} catch (Exception e) {}

				try {
					synchronized (connection) {
						connection.close();
					}
				} catch (Exception e) {}

				try {
					synchronized (output) {
						output.close();
					}
				} catch (Exception e) {}

				output = null;
			}

			input = null;
			connection = null;
            busy = false;
            worker = null;
            System.gc();

        }
    }

	@Override
	public final void run() {
		if (url == null) {
			close();
			failed = true;
			busy = false;

			return;
		}

		try {
			failed = false;

			if (aborted) {
				busy = false;

				return;
			}

			// Mode 3 is Connector.READ_WRITE.
			connection = (HttpConnection) Connector.open(url, 3);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Connection", "close");

			// Any status other than 200 counts as a failure and leaves body null.
			if (connection.getResponseCode() != 200) {
				close();
				failed = true;
				busy = false;

				return;
			}

			if (aborted) {
				busy = false;

				return;
			}

			synchronized (connection) {
				input = connection.openInputStream();
			}

			Thread.yield();

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[16];
			int bytesRead = 0;
			int index = 0;

			while (index != -1) {
				// A close from another thread ends the read loop at the next chunk.
				if (aborted) {
					busy = false;

					return;
				}

				for (int i = 0; i < 16; ++i)
					chunk[i] = 0;

				bytesRead = input.read(chunk, 0, 16);

				if (bytesRead == -1)
					break;

				// all bytes read into the chunk are written
				index = bytesRead - 1;

				index++;
				buffer.write(chunk, 0, index);
			}

			body = buffer.toString();
			bodyBytes = buffer.toByteArray();

		} catch (Exception e) {
			failed = true;
			busy = false;
		} finally {
			close();
		}
	}
}
