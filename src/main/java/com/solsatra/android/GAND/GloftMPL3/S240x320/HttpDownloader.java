/*
 * Fetches base_url plus filename on its own thread and keeps the body both as a String and as a
 * byte array. startDownload waits for any running fetch to clear m_bBusy, then cancels it and
 * joins its thread. Only then does it reset the results and start run on a new thread. run
 * requests the URL through m_c and reads m_c.d() in 16-byte chunks, checking m_bClosed between
 * chunks so that a cancel stops the loop. m_bClosed lets cancel do its closing steps only once per
 * download, and cancel clears m_bBusy, which callers poll through isBusy.
 */
package com.solsatra.android.GAND.GloftMPL3.S240x320;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final public class HttpDownloader implements Runnable {

	private javax.microedition.a.o			m_c;
	private InputStream							m_in;
	private OutputStream						m_out;
	private Thread								m_thread			= null;
	private String								url;
	private boolean								m_bRestart			= false;
	private boolean								m_bBusy				= false;
	private boolean								m_bClosed			= false;
	public boolean								m_bDone				= false;
	public String								m_strResult;
	private byte[]								m_bResult;

	private static String lastUrl = null;

	public HttpDownloader() {

	}

	public final void startDownload(String base_url, String filename) {

		m_bRestart = false;
		System.gc();

		while (m_bBusy) {
			try {
				synchronized (this) {
					wait(50);
				}
			} catch (Exception e) {
			}
		}

		// Captured before cancel, because cancel sets m_thread to null.
		Thread oldThread = m_thread;
		cancel();
		if (oldThread != null) {
			try {
				oldThread.join();
			} catch (Exception ex) {
			}
		}

		m_strResult = null;
		m_bResult = null;

		m_bBusy = true;
		// The cancel above left m_bClosed true; it must be cleared here, or run would return at
		// once.
		m_bClosed = false;

		// No separator is added, so "dir" plus "a.bin" becomes "dira.bin".
		url = base_url + filename;

		m_bDone = false;
		m_thread = new Thread(this);
		m_thread.start();
	}

	public final boolean isBusy() {

		return m_bBusy;
	}

	public synchronized final void cancel() {

		if (m_bClosed)
			return;
		m_bClosed = true;

		if (m_c != null) {
			try {
				synchronized (m_c) {
					m_in.close();
				}
			} catch (Exception ex1) {
			}

			try {
				synchronized (m_c) {
					m_c.b();
				}
			} catch (Exception ex2) {
			}

			try {
				synchronized (m_out) {
					m_out.close();
				}
			} catch (Exception ex3) {
			}

			m_out = null;
		}

		m_in = null;
		m_c = null;

		m_bBusy = false;
		m_thread = null;
		System.gc();
	}

	public final void run() {

		if (url == null) {
			cancel();
			m_bDone = true;
			m_bBusy = false;
			return;
		}

		try {
			m_bDone = false;
			if (m_bClosed) {
				m_bBusy = false;
				return;
			}

			m_c = (javax.microedition.a.o) javax.microedition.a.f.a(url, 3);
			m_c.a("GET");
			m_c.a("Connection", "close");

			int response = m_c.p();

			// Any value other than 200 from m_c.p() ends the fetch with no result and with m_bDone
			// set.
			if (response != 200) {
				cancel();
				m_bDone = true;
				m_bBusy = false;
				return;
			}

			if (m_bClosed) {
				m_bBusy = false;
				return;
			}

			synchronized (m_c) {
				m_in = m_c.d();
			}
			Thread.yield();

			byte bytesRead = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte chunk[] = new byte[16];

			while (bytesRead != -1) {
				if (m_bClosed) {
					m_bBusy = false;
					return;
				}

				for (short i = 0; i < 16; i++)
					chunk[i] = 0;

				// read returns at most 16 here, so the byte cast keeps both the count and -1
				// intact.
				bytesRead = (byte) m_in.read(chunk, 0, 16);
				if (bytesRead == -1)
					break;

				baos.write(chunk, 0, bytesRead);
			}
			m_strResult = baos.toString();
			m_bResult = baos.toByteArray();

		} catch (Exception e) {
			m_bDone = true;
			m_bBusy = false;
		} finally {
			cancel();
		}
	}

}
