package javax.microedition.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpConnection over java.net's HttpURLConnection. The request goes out when the first reply
 * value or stream is asked for; I/O failures come as UncheckedIOException, since the interface
 * declares none.
 */
class HttpConnectionImpl implements HttpConnection {
    private final URL url;
    private final HttpURLConnection connection;

    HttpConnectionImpl(String name) {
        try {
            url = new URL(name);
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setRequestMethod(String method) {
        try {
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public int getResponseCode() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    /** java.net counts the status line as field 0; MIDP starts with the first header. */
    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n + 1);
    }

    @Override
    public int getHeaderFieldInt(String name, int def) {
        return connection.getHeaderFieldInt(name, def);
    }

    @Override
    public long getHeaderFieldDate(String name, long def) {
        return connection.getHeaderFieldDate(name, def);
    }

    @Override
    public long getExpiration() {
        return connection.getExpiration();
    }

    @Override
    public long getDate() {
        return connection.getDate();
    }

    @Override
    public long getLastModified() {
        return connection.getLastModified();
    }

    @Override
    public String getEncoding() {
        return connection.getContentEncoding();
    }

    @Override
    public String getType() {
        return connection.getContentType();
    }

    @Override
    public long getLength() {
        return connection.getContentLengthLong();
    }

    @Override
    public String getURL() {
        return url.toString();
    }

    @Override
    public String getProtocol() {
        return url.getProtocol();
    }

    @Override
    public String getHost() {
        return url.getHost();
    }

    @Override
    public int getPort() {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    @Override
    public String getFile() {
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String getPath() {
        return url.getPath();
    }

    @Override
    public String getRef() {
        return url.getRef();
    }

    @Override
    public String getQuery() {
        return url.getQuery();
    }

    @Override
    public InputStream openInputStream() {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    @Override
    public OutputStream openOutputStream() {
        try {
            connection.setDoOutput(true);
            return connection.getOutputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
