/*
 * Downloads one URL at a time with HTTP GET on a background thread. request joins the two URL
 * parts, waits for any earlier download, tears it down and starts run, which reads the whole
 * response into body and a byte array. Callers poll isBusy; when it turns false, failed tells
 * whether an error or a non-200 status occurred, and body stays null after a failure or
 * cancellation. cleanup is the shared teardown: it marks the download cancelled, closes the stream
 * and connection, and clears busy.
 */
package com.solsatra.android.GAND.GloftMPL3.S800x480;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader implements Runnable
{

    public String body;
    public boolean failed = false;
    private String url;
    private byte[] bytes;
    private Thread thread = null;
    private HttpConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    private boolean requested = false;
    private boolean busy = false;
    private boolean cancelled = false;
    private static String lastUrl = null;

    public final void request(String _url, String postUrl)
    {
        requested = false;
        System.gc();
        // wait until the previous download has finished
        while(this.busy)
        {
            try
            {
                synchronized(this)
                {
                    // Polls every 50 ms. wait needs this object's monitor, hence the synchronized
                    // block, and interruptions are swallowed so the loop keeps waiting.
                    this.wait(50L);
                }
            }
            catch(Exception e1)
            {
                // ignore
            }
        }
        // Resets cancelled to true until it is cleared just below. The earlier thread is waited
        // for, so it cannot clear the new download's state.
        Thread previous = thread;
        cleanup();
        // A thread that joins itself would block forever, so that case is skipped.
        if(previous != null && previous != Thread.currentThread())
        {
            try
            {
                previous.join();
            }
            catch(Exception e)
            {
                // ignore
            }
        }

        body = null;
        bytes = null;
        // busy is set before the thread starts, so a caller polling isBusy right after request
        // cannot see false for this download too early.
        busy = true;
        cancelled = false;

        StringBuilder sb = new StringBuilder();
        sb.append(_url);
        sb.append(postUrl);
        // The two parts are joined with nothing between them.
        url = sb.toString();

        failed = false;
        thread = new Thread(this);
        thread.start();
    }

    public final boolean isBusy()
    {
        return busy;
    }

    /**
     * Runs at most once per download because cancelled latches true until the next request.
     * Locking on this keeps it from interleaving with run publishing a connection. Each close has
     * its own try, so one failing close does not skip the rest.
     */
    public final synchronized void cleanup()
    {
        if(!cancelled)
        {
            cancelled = true;
            if(connection != null)
            {
                try
                {
                    synchronized(connection)
                    {
                        input.close();
                    }
                }
                catch(Exception e1)
                {
                    //    ignore
                }
                try
                {
                    synchronized(connection)
                    {
                        connection.close();
                    }
                }
                catch(Exception e3)
                {
                    //    ignore
                }
                try
                {
                    synchronized(output)
                    {
                        output.close();
                    }
                }
                catch(Exception e5)
                {
                    //    ignore
                }
                output = null;
            }
            input = null;
            connection = null;
            busy = false;
            thread = null;
            System.gc();
        }
    }

    /**
     * cancelled is checked before opening, after opening, after the status and before every read,
     * so a cleanup from another thread ends the download at the next check. The finally block runs
     * cleanup on every exit from the try, including success.
     */
    public final void run()
    {
        if(url == null)
        {
            cleanup();
            failed = true;
            busy = false;
        }
        else
        {
            try
            {
                failed = false;
                if(cancelled)
                {
                    busy = false;
                    return;
                }
                // Mode 3 is Connector.READ_WRITE.
                HttpConnection opened = (HttpConnection)Connector.open(url, 3);
                // The connection is published under the same lock as cleanup. Either cleanup has
                // already run and the new connection is closed here, or cleanup will find it later
                // and close it.
                synchronized(this)
                {
                    if(cancelled)
                    {
                        busy = false;
                        opened.close();
                        return;
                    }
                    connection = opened;
                }
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "close");

                int p = connection.getResponseCode();

                // Any status other than 200, redirects included, counts as a failure.
                if(p != 200)
                {
                    cleanup();
                    failed = true;
                    busy = false;
                    return;
                }
                if(cancelled)
                {
                    busy = false;
                    return;
                }
                // Opening the stream under the connection's lock pairs with the locked close in
                // cleanup.
                synchronized(connection)
                {
                    input = connection.openInputStream();
                }
                Thread.yield();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[16];
                int count = 0;
                while(count != -1)
                {
                    if(cancelled)
                    {
                        busy = false;
                        return;
                    }
                    // Clear the buffer before each read.
                    for(int j = 0; j < 16; j++)
                    {
                        buffer[j] = 0;
                    }
                    count = input.read(buffer, 0, 16);
                    if(count == -1)
                    {
                        break;
                    }
                    // keep exactly the bytes that were read
                    baos.write(buffer, 0, count);
                }
                // ByteArrayOutputStream.toString decodes with the platform default charset; the
                // raw bytes are kept alongside.
                body = baos.toString();
                bytes = baos.toByteArray();
                return;
            }
            catch(Exception e1)
            {
                failed = true;
                busy = false;
            }
            finally
            {
                cleanup();
            }
        }
    }
}
