/*
 * Fetches one URL with an HTTP GET on its own thread and keeps the body both as a String in result
 * and as raw bytes in data. start waits until any earlier fetch clears busy, closes and joins the
 * earlier worker, resets the fields and launches run on a new thread; the caller then polls isBusy
 * and checks failed. close is shared by both threads: it releases the stream and connection,
 * clears busy and sets cancelRequested. run checks that flag before connecting, before reading and
 * between reads, so a close ends the fetch early.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import javax.microedition.a.Connector;
import javax.microedition.a.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpDownloader implements Runnable {
   public String result;
   private byte[] data;
   private String url;
   private Thread worker = null;
   private HttpConnection connection = null;
   private InputStream input = null;
   private OutputStream output = null;
   private boolean restarting = false;
   private boolean busy = false;
   private boolean cancelRequested = false;
   public boolean failed = false;
   private static String lastError = null;

   /**
    * Opens resPath through the Android wrapper's resource lookup.
    */
   public static final InputStream openResource(Class resPackage, String resPath) {
      return com.solsatra.android.wrapper.AndroidWrapper.openResource(resPath);
   }

   public final void start(String baseUrl, String fileName) {
      this.restarting = false;
      System.gc();

      // Polls every 50 ms until the earlier fetch has cleared busy, which each exit path of run
      // does.
      while(this.busy) {
         try {
            synchronized(this) {
               this.wait(50L);
            }
         } catch (Exception ignored) {
         }
      }

      // close() sets cancelRequested, so it must be reset after the close call and before the
      // thread starts, or the new fetch would quit at once. The earlier worker is waited for, so it
      // cannot clear the new fetch's state.
      Thread previous = this.worker;
      this.close();
      if (previous != null && previous != Thread.currentThread()) {
         try {
            previous.join();
         } catch (Exception ignored) {
         }
      }
      this.result = null;
      this.data = null;
      this.busy = true;
      this.cancelRequested = false;
      this.url = baseUrl + fileName;

      this.failed = false;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public final boolean isBusy() {
      return this.busy;
   }

   public final synchronized void close() {
      // Only the first call after start acts; cancelRequested stays set until the next start, so a
      // second call, such as the one in run's finally after a cancel, does nothing.
      if (!this.cancelRequested) {
         this.cancelRequested = true;
         if (this.connection != null) {
            // Each resource is closed in its own try, so one failure does not keep the others
            // open.
            try {
               synchronized(this.connection) {
                  this.input.close();
               }
            } catch (Exception ignored) {
            }

            try {
               synchronized(this.connection) {
                  this.connection.close();
               }
            } catch (Exception ignored) {
            }

            try {
               synchronized(this.output) {
                  this.output.close();
               }
            } catch (Exception ignored) {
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
         this.close();
         this.failed = true;
         this.busy = false;
      } else {
         try {
            this.failed = false;
            if (this.cancelRequested) {
               this.busy = false;
               return;
            }

            this.connection = (HttpConnection) Connector.open(this.url, 3);
            this.connection.setRequestMethod("GET");
            // The Connection: close header asks the server not to keep the connection alive after
            // the body is sent.
            this.connection.setRequestProperty("Connection", "close");
            int responseCode = this.connection.getResponseCode();
            HttpConnection openConnection = this.connection;
            // Any status other than 200, redirects included, marks the fetch failed with no body
            // read.
            if (responseCode != 200) {
               this.close();
               this.failed = true;
               this.busy = false;
               return;
            }

            if (this.cancelRequested) {
               this.busy = false;
               return;
            }

            synchronized(this.connection) {
               this.input = this.connection.openInputStream();
            }

            Thread currentWorker = this.worker;
            Thread.yield();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[16];
            int length = 0;

            // Reads 16 bytes at a time until read returns -1, checking for a cancel before each
            // read; a cancelled fetch returns with result and data still null.
            while(length != -1) {
               if (this.cancelRequested) {
                  this.busy = false;
                  return;
               }

               // The buffer is zeroed each time so no bytes from the previous read are left
               // in it.
               for(int index = 0; index < 16; ++index) {
                  buffer[index] = 0;
               }

               length = this.input.read(buffer, 0, 16);
               if (length == -1) {
                  break;
               }

               // only the bytes actually read are kept
               stream.write(buffer, 0, length);
            }

            // toString decodes the bytes with the platform default charset; data keeps them
            // unchanged for binary content.
            this.result = stream.toString();
            this.data = stream.toByteArray();
            // The finally below still runs, and its close clears busy, so busy drops only after
            // result and data are set.
            return;
         } catch (Exception e) {
            this.failed = true;
            this.busy = false;
         } finally {
            // Runs on every exit; after a cancel, close does nothing, so the connection is closed
            // here directly.
            this.close();
            if (this.connection != null) {
               try {
                  this.connection.close();
               } catch (Exception ignored) {
               }

               this.connection = null;
            }
         }

      }
   }
}
