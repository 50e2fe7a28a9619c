package javax.microedition.a;

public abstract interface HttpConnection extends ContentConnection
{
  /**
   * Request method names for setRequestMethod; getRequestMethod reads the current one back.
   */
  public static final String POST = "POST";
  public static final String GET = "GET";
  public static final String HEAD = "HEAD";
  /**
   * Standard HTTP status numbers, listed by name rather than by value, for comparing with
   * getResponseCode; for example a response of 404 equals HTTP_NOT_FOUND.
   */
  public static final int HTTP_ACCEPTED = 202;
  public static final int HTTP_BAD_GATEWAY = 502;
  public static final int HTTP_BAD_METHOD = 405;
  public static final int HTTP_BAD_REQUEST = 400;
  public static final int HTTP_CLIENT_TIMEOUT = 408;
  public static final int HTTP_CONFLICT = 409;
  public static final int HTTP_CREATED = 201;
  public static final int HTTP_ENTITY_TOO_LARGE = 413;
  public static final int HTTP_EXPECT_FAILED = 417;
  public static final int HTTP_FORBIDDEN = 403;
  public static final int HTTP_GATEWAY_TIMEOUT = 504;
  public static final int HTTP_GONE = 410;
  public static final int HTTP_INTERNAL_ERROR = 500;
  public static final int HTTP_LENGTH_REQUIRED = 411;
  public static final int HTTP_MOVED_PERM = 301;
  public static final int HTTP_MOVED_TEMP = 302;
  public static final int HTTP_MULT_CHOICE = 300;
  public static final int HTTP_NO_CONTENT = 204;
  public static final int HTTP_NOT_ACCEPTABLE = 406;
  public static final int HTTP_NOT_AUTHORITATIVE = 203;
  public static final int HTTP_NOT_FOUND = 404;
  public static final int HTTP_NOT_IMPLEMENTED = 501;
  public static final int HTTP_NOT_MODIFIED = 304;
  public static final int HTTP_OK = 200;
  public static final int HTTP_PARTIAL = 206;
  public static final int HTTP_PAYMENT_REQUIRED = 402;
  public static final int HTTP_PRECON_FAILED = 412;
  public static final int HTTP_PROXY_AUTH = 407;
  public static final int HTTP_REQ_TOO_LONG = 414;
  public static final int HTTP_RESET = 205;
  public static final int HTTP_SEE_OTHER = 303;
  public static final int HTTP_TEMP_REDIRECT = 307;
  public static final int HTTP_UNAUTHORIZED = 401;
  public static final int HTTP_UNAVAILABLE = 503;
  public static final int HTTP_REQ_RANGE_NOT_SATISFIABLE = 416;
  public static final int HTTP_UNSUPPORTED_TYPE = 415;
  public static final int HTTP_USE_PROXY = 305;
  public static final int HTTP_VERSION = 505;
  
  /**
   * Typed header lookups take the caller's fallback value as def.
   */
  public abstract int getHeaderFieldInt(String name, int def);
  
  public abstract long getHeaderFieldDate(String name, long def);
  
  /**
   * Together with getHeaderField(int), the same index n picks a header's key here and its value
   * there.
   */
  public abstract String getHeaderFieldKey(int n);
  
  public abstract void setRequestMethod(String method);
  
  /**
   * Sets one request header by key; getRequestProperty reads it back.
   */
  public abstract void setRequestProperty(String key, String value);
  
  public abstract String getHeaderField(int n);
  
  public abstract String getHeaderField(String name);
  
  /**
   * The status as an int, to compare with the HTTP_ constants above.
   */
  public abstract int getResponseCode();
  
  public abstract String getRequestProperty(String key);
  
  /**
   * Accessors for the pieces of the connection's URL, from the full URL down to port and path.
   */
  public abstract String getURL();
  
  public abstract String getProtocol();
  
  public abstract String getHost();
  
  public abstract String getFile();
  
  public abstract String getRef();
  
  public abstract String getQuery();
  
  public abstract String getRequestMethod();
  
  public abstract int getPort();
  
  public abstract String getPath();
  
  /**
   * Expiration, date and last-modified values come back as long.
   */
  public abstract long getExpiration();
  
  public abstract long getDate();
  
  public abstract long getLastModified();
}
