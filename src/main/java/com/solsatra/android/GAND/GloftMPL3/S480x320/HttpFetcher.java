/*
 * Fetches a URL by HTTP GET on a background thread and keeps the response in body and bodyBytes.
 * start waits for a running fetch to clear busy, closes it and joins its thread, then resets
 * state, joins base and path into the URL and launches run. run opens the connection, accepts only
 * status 200 and reads the stream in 16-byte chunks, checking closed between chunks so another
 * thread's close stops it. close runs in run's finally and clears busy; finished is set only on
 * the early-exit and failure paths.
 */
package com.solsatra.android.GAND.GloftMPL3.S480x320;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
  private String url;

  private Thread worker;

  private HttpConnection connection;

  private InputStream input;

  private OutputStream output;

  private boolean stopped;

  private boolean busy;

  private boolean closed;

  public boolean finished;

  public String body;

  private byte[] bodyBytes;

  private static String lastUrl = null;

  public HttpFetcher() {
    this.worker = null;
    this.connection = null;
    this.input = null;
    this.output = null;
    this.stopped = false;
    this.busy = false;
    this.closed = false;
    this.finished = false;
  }

  public final void start(String base, String path) {
    this.stopped = false;
    System.gc();
    // No notify is issued, so this polls every 50 ms until the previous fetch's close clears busy.
    while (this.busy) {
      try {
        synchronized (this) {
          wait(50L);
        }
      } catch (Exception exception) {
      }
    }
    Thread previous = this.worker;
    close();
    // Skips the join when start is called from the old worker itself, which would otherwise wait
    // on its own thread forever.
    if (previous != null && previous != Thread.currentThread())
      try {
        previous.join();
      } catch (Exception exception) {
      }
    this.body = null;
    this.bodyBytes = null;
    this.busy = true;
    // Must be reset after the close above, or run would return at its first closed check.
    this.closed = false;
    this.url = (new StringBuffer()).append(base).append(path).toString();
    this.finished = false;
    this.worker = new Thread(this);
    this.worker.start();
  }

  public final boolean isBusy() {
    return this.busy;
  }

  public final synchronized void close() {
    if (!this.closed) {
      this.closed = true;
      if (this.connection != null) {
        try {
          synchronized (this.connection) {
            this.input.close();
          }
        } catch (Exception exception) {
        }
        try {
          synchronized (this.connection) {
            this.connection.close();
          }
        } catch (Exception exception) {
        }
        try {
          synchronized (this.output) {
            this.output.close();
          }
        } catch (Exception exception) {
        }
        this.output = null;
      }
      this.input = null;
      this.connection = null;
      this.busy = false;
      this.worker = null;
      System.gc();
    }
  }

  @Override
  public final void run() {
    if (this.url == null) {
      close();
      this.finished = true;
      this.busy = false;
      return;
    }
    try {
      this.finished = false;
      if (this.closed) {
        this.busy = false;
        return;
      }
      // Mode 3 is Connector.READ_WRITE.
      this.connection = (HttpConnection) Connector.open(this.url, 3);
      this.connection.setRequestMethod("GET");
      this.connection.setRequestProperty("Connection", "close");
      int responseCode = this.connection.getResponseCode();
      HttpConnection current = this.connection;
      // Any other status, redirects included, ends the fetch with body left null.
      if (responseCode != 200) {
        close();
        this.finished = true;
        this.busy = false;
        return;
      }
      if (this.closed) {
        this.busy = false;
        return;
      }
      synchronized (this.connection) {
        this.input = this.connection.openInputStream();
      }
      Thread thread = this.worker;
      Thread.yield();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[16];
      int count = 0;
      while (count != -1) {
        if (this.closed) {
          this.busy = false;
          return;
        }
        for (int i = 0; i < 16; i++)
          chunk[i] = 0;
        // read can return fewer than 16 bytes, so only count bytes are written.
        count = this.input.read(chunk, 0, 16);
        if (count == -1)
          break;
        buffer.write(chunk, 0, count);
      }
      // Decodes with the platform's default charset.
      this.body = buffer.toString();
      this.bodyBytes = buffer.toByteArray();
    } catch (Exception exception) {
      this.finished = true;
      this.busy = false;
    } finally {
      // body and bodyBytes are assigned before this close clears busy, so a caller that sees busy
      // false after a successful fetch finds the body set.
      close();
    }
  }
}
