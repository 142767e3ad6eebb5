package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * A stand-in for the HTTP intent server that runs on the Android device at
 * port 27380. There is no device here, so it starts nothing: it answers each
 * request with a line computed from what the request carries.
 *
 *   GET /isReachable                    200
 *   GET /startActivity, /startService   200, "startActivity package=P
 *                                       class=C categories=[a, b] flags=F
 *                                       wake=W"; 400 when the request names
 *                                       neither a class nor a category
 *   any other path                      404
 */
public class IntentServer {
  public static final int PORT = 27380;

  private HttpServer server;

  public void start(InetAddress address) throws IOException {
    server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
    server.createContext("/", IntentServer::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring(1);
    if (name.equals("isReachable")) {
      answer(exchange, 200, "reachable");
    } else if (name.equals("startActivity") || name.equals("startService")) {
      Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
      List<String> categories = new ArrayList<>();
      for (String category : query.getOrDefault("category", "").split(";")) {
        if (!category.isEmpty()) {
          categories.add(category);
        }
      }
      String className = query.getOrDefault("fullyQualifiedClassName", "");
      if (className.isEmpty() && categories.isEmpty()) {
        answer(exchange, 400, "no class and no category");
      } else {
        answer(exchange, 200, name + " package=" + query.getOrDefault("packageName", "") +
            " class=" + className + " categories=" + categories +
            " flags=" + query.get("flags") + " wake=" + query.get("wake"));
      }
    } else {
      answer(exchange, 404, "no such path");
    }
  }

  private static Map<String, String> parse(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(pair.substring(0, eq),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return query;
  }

  private static void answer(HttpExchange exchange, int status, String line) throws IOException {
    byte[] body = line.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Serves on the address given (127.0.0.1 when none) until killed. */
  public static void main(String[] args) throws IOException {
    InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
    new IntentServer().start(address);
    System.out.println("Intent server stand-in on " + address.getHostAddress() + ":" + PORT);
  }
}
