/*
 * Sends an in-app purchase request over HTTP and turns the reply into a numeric status and a
 * result string. requestPurchase closes any earlier connection, builds the query, sets status to
 * -100 and starts the HttpDownloader. The caller then polls checkResult until it returns true, and
 * reads getStatus and getResult. Replies are '|'-separated and begin with SUCCESS or FAILURE.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

import com.solsatra.android.wrapper.AndroidWrapper;
import java.io.InputStream;

public final class PurchaseRequest {

    public static boolean busy = false;
    private int status;
    private String result = "";
    private HttpDownloader connection = new HttpDownloader();

    public static final InputStream openResource(final Class cls, final String name) {
        return AndroidWrapper.openResource(name);
    }

    // Returns the index-th '|'-separated field of str, or null if there is none
    private static String splitField(String str, int index, char sep) {
        // Fields lie between successive '|' positions: for "SUCCESS|a|b" and index 2, start moves
        // 0→7→9 and end moves 7→9→-1, then end becomes the length 11 and start steps past the bar
        // to 10, giving "b". Asking past the last field drives start to -1 and returns null, and a
        // string with no bar comes back whole for index 0.
        int start = 0;
        String field = null;
        int end = str.indexOf('|', 1);
        int remaining = index;
        while (remaining > 0) {
            if (start == -1) {
                return field;
            }
            int next = str.indexOf('|', end + 1);
            remaining--;
            start = end;
            end = next;
        }
        if (start != -1) {
            if (end == -1) {
                end = str.length();
            }
            if (index > 0) {
                start++;
            }
            if (start == end) {
                field = "";
            } else if (start <= end) {
                try {
                    char[] chars = new char[end - start];
                    str.getChars(start, end, chars, 0);
                    field = new String(chars);
                } catch (IndexOutOfBoundsException _e) {
                }
            }
        }
        return field;
    }

    /**
     * Gives -1 while the download runs and -2 if it failed; otherwise it gives the code set by
     * checkResult, or -100 if no reply has been parsed since the request.
     */
    public final int getStatus() {
        if (connection.isBusy()) {
            return -1;
        }
        if (connection.failed) {
            return -2;
        }
        return status;
    }

    public final void requestPurchase(String url, String itemType, String price, String currency, String branch, String data) {
        String s;
        connection.close();
        s = "b=contentpurchase";     // InApp command - "%7C" = |
        s = new StringBuffer().append(s).append("%7C").append(currency).append("%7C").toString(); // currency
        s = new StringBuffer().append(s).append(itemType).append("%7C").append(price).append("%7C").toString(); // item & price
        s = new StringBuffer().append(s).append(branch).toString(); // branch
        if (!data.equals("")) {
            s = new StringBuffer().append(s).append("&d=").append(data).toString(); // extra data
        }
        status = -100;
        connection.start(url, s);
    }

    /**
     * Returns false only while the connection is busy; every other path returns true, which means
     * the request is over and getStatus now holds its final code.
     */
    public final boolean checkResult() {
        if (connection.isBusy()) {
            return false;
        }
        if (connection.failed) {
            return true;
        }
        if (connection.result != null && connection.result != "") {
            String s = splitField(connection.result, 0, '|');
            try {
                if (s.equals("FAILURE")) {
                    s = splitField(connection.result, 1, '|');

                    // A numeric code after FAILURE becomes the status, so "FAILURE|17" gives 17.
                    status = Integer.parseInt(splitField(connection.result, 1, '|'));
                    return true;
                }
            } catch (NumberFormatException e) {
                // A code that is not a number falls back to 40, unless it contains PB; then the
                // characters after the first two are parsed, so "FAILURE|PB12" gives 12.
                status = 40;
                s = splitField(connection.result, 1, '|');
                if (s.indexOf("PB") != -1) {
                    try {
                        status = Integer.parseInt(s.substring(2, s.length()));
                    } catch (NumberFormatException _e1) {
                    }

                }
                return true;
            }
            if (s.equals("SUCCESS")) {
                // The third field carries the purchase data: "SUCCESS|x|abc" leaves result as
                // "abc" and status as 0.
                result = splitField(connection.result, 2, '|');   // result data

                status = 0;

                return true;
            }
        }
        // An empty reply, or any first field other than SUCCESS or FAILURE, ends with status 40.
        status = 40;
        return true;
    }

    public final String getResult() {
        return result;
    }
}
