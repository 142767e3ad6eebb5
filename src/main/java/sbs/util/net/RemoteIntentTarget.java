package sbs.util.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;

public class RemoteIntentTarget {
  /*
   * A remote intent target.
   *
   * It communicates with an Android device by making http requests
   * to an HTTP server running on the device at PORT, which performs
   * the intent requests.
   *
   * In particular, this class can make intent requests by:
   *
   *   1. Specifying the package name, full name of the main class,
   *      and optional flags, to start a main activity via
   *      startActivity
   *
   *   2. Sending a category request, an optional flags, to invoke
   *      startActivity
   *
   *   3. Specifying the package name, full name of the main class,
   *      and optional flags, to start an intent service via
   *      startService
   *
   */

  private static final int PORT = 27380;
  /**
   * Milliseconds, passed to setConnectTimeout; 5000 is five seconds.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
  
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  
  private InetAddress addr;
  private String host;
  private int status;
  private int connectTimeout;
  private String response;

  public RemoteIntentTarget(InetAddress addr) {
    this(addr, DEFAULT_CONNECT_TIMEOUT);
  }

  public RemoteIntentTarget(InetAddress addr, int connectTimeout) {
    this.addr = addr;
    this.connectTimeout = connectTimeout;
    // host is set only for IPv4 or IPv6 addresses.
    if (this.addr instanceof Inet4Address) {
      host = this.addr.getHostAddress();
    } else if (this.addr instanceof Inet6Address) {
      /*
       * IPv6 literals must be enclosed in brackets in URLs.
       */
      host = "[" + this.addr.getHostAddress() + "]";
    }
  }


  /**
   * Any IOException, including an error status from the device, counts as unreachable. The timeout
   * applies only to connecting.
   */
  public boolean isReachable(int timeout) {
    String url = "http://" + host + ":" + PORT + "/isReachable";
    try {
      get(url, timeout);
    }
    catch (IOException e) {
      return false;
    }
    return true;
  }


  /*
   * Starts an activity by specifying the intent package name and full
   * name of the class.  Note that the device will be woken prior to
   * starting the activity.
   *
   * @param packageName The intent package name
   * @param fullyQualifiedClassName The fully qualified class name
   *                                (e.g., com.android.settings.SecuritySettings)
   * @return The response
   *
   * @throws IOException
   */
  public String startActivity(String packageName, String
      fullyQualifiedClassName) throws IOException {
    return startActivity(packageName, fullyQualifiedClassName, 0,
        true);
  }


  /*
   * Starts an activity by specifying the intent package name, full
   * name of the class, and any flags.  The device is woken prior to
   * starting the activity if wake is true.
   *
   * @param packageName The intent package name
   * @param fullyQualifiedClassName The fully qualified class name
   *                                (e.g., com.android.settings.SecuritySettings)
   * @param flags The intent flags
   * @param wake Whether to wake the device
   * @return The response
   *
   * @throws IOException
   */
  public String startActivity(String packageName, String
      fullyQualifiedClassName, int flags, boolean wake) throws IOException {
    return startActivity(packageName, fullyQualifiedClassName, null,
        flags, wake);
  }

  
  /*
   * Starts an activity by specifying a single intent category.  This
   * method will wake the device.
   * 
   * @param category The intent category.
   * @return The response
   * 
   * @throws IOException 
   */
  public String startActivity(String category) throws IOException {
    return startActivity(null, null, new String[] { category }, 0,
        true);
  }


  /*
   * Starts an activity by specifying a single intent category and any
   * flags.  The device is woken if wake is true.
   * 
   * @param category The intent category.
   * @param flags The intent flags
   * @param wake Whether to wake the device
   * @return The response
   * 
   * @throws IOException 
   */
  public String startActivity(String category, int flags, boolean wake)
    throws IOException {
    return startActivity(null, null, new String[] { category }, flags, wake);
  }


  public String startActivity(String packageName, String
      fullyQualifiedClassName, String[] categories, int flags, boolean
      wake) throws IOException {
    // Each non-null category is followed by ';', so {"a", null, "b"} becomes "a;b;". A null or
    // empty array gives an empty category parameter.
    StringBuilder sbCategories = new StringBuilder();
    if (categories != null) {
      for (String category : categories) {
        if (category != null) {
          sbCategories.append(category);
          sbCategories.append(";");
        }
      }
    }
    // A null package or class name is sent as an empty parameter, which is how the category-only
    // overloads omit them.
    String url = "http://" + host + ":" + PORT +
      "/startActivity?packageName=" + (packageName != null ? packageName :
          "") +
      "&fullyQualifiedClassName=" + (fullyQualifiedClassName != null
          ? fullyQualifiedClassName : "") +
      "&category=" + sbCategories.toString() + 
      "&flags=" + flags +
      "&wake=" + wake;
    return get(url);
  }

  public String startService(String packageName, String
      fullyQualifiedClassName) throws IOException {
    return startService(packageName, fullyQualifiedClassName, 0, true);
  }

  public String startService(String packageName, String
      fullyQualifiedClassName, int flags, boolean wake) throws IOException {
    return startService(packageName, fullyQualifiedClassName, null,
        flags, wake);
  }

  public String startService(String packageName, String
      fullyQualifiedClassName, String[] categories, int flags,
      boolean wake) throws IOException {
    StringBuilder sbCategories = new StringBuilder();
    if (categories != null) {
      for (String category : categories) {
        if (category != null) {
          sbCategories.append(category);
          sbCategories.append(";");
        }
      }
    }
    String url = "http://" + host + ":" + PORT +
      "/startService?packageName=" + (packageName != null ? packageName :
          "") +
      "&fullyQualifiedClassName=" + (fullyQualifiedClassName != null
          ? fullyQualifiedClassName : "") +
      "&category=" + sbCategories.toString() +
      "&flags=" + flags +
      "&wake=" + wake;
    return get(url);
  }

  private String get(String url) throws IOException {
    return get(url, connectTimeout);
  }

  /**
   * Both fields are reset first, so a request that throws leaves response null, and status 0 or the
   * error status the device answered, rather than the previous request's values. Each call
   * overwrites them, so getStatusCode and getResponse only describe the latest request.
   */
  private String get(String url, int connectTimeout) throws IOException {
    status = 0;
    response = null;
    HttpURLConnection connection = (HttpURLConnection)new
      URL(url).openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setRequestMethod("GET");
    connection.connect();
    // The status is read before the body, since getInputStream throws IOException for error
    // statuses such as 404 or 500; for those the status is kept and the response stays null.
    status = connection.getResponseCode();
    InputStream in = connection.getInputStream();
    BufferedReader r = new BufferedReader(new InputStreamReader(in,
          UTF_8));
    StringBuilder response = new StringBuilder();
    char[] buf = new char[1024];
    int size;
    // read returns -1 only at end of stream; a zero-length read is skipped and the loop keeps
    // reading. The reader is closed, releasing the connection, even when a read fails.
    try {
      while ((size = r.read(buf)) >= 0) {
        if (size > 0) {
          response.append(buf, 0, size);
        }
      }
    } finally {
      r.close();
    }
    this.response = response.toString();
    return this.response;
  }

  /**
   * A value of 0 means no status was received: no request has been made, or the last one failed
   * before the device answered.
   */
  public int getStatusCode() {
    return status;
  }

  public String getResponse() {
    return response;
  }

  /**
   * Any exception, not just IOException, is turned into false.
   */
  public static boolean isReachable(InetAddress address, int timeout) {
    try {
      return new RemoteIntentTarget(address).isReachable(timeout);
    }
    catch (Exception e) {
      return false;
    }
  }
}
