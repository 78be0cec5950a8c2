// Stand-in for the game's score server (stubs/, not part of the game): a small HTTP server on this
// machine that answers ScoreFrame's registrations at java/maze2/register_score.cgi. It keeps the
// scores it is sent in memory and answers from them. Start: java stubs/ScoreServer.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
  // answers for ScoreFrame's error codes
  static final int ERR_UNDER_RECORD = 0;
  static final int ERR_CERT_FAILED = -4;
  static final int ERR_DUP_NAME = -5;

  /** name -> {password, score} */
  private static final Map<String, String[]> scores = new HashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/java/maze2/register_score.cgi", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String answer = "" + register(body);
      System.out.println(body + " -> " + answer);
      byte[] out = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, out.length);
      try (OutputStream o = exchange.getResponseBody()) {
        o.write(out);
      }
    });
    server.start();
    System.out.println("score server on http://localhost:" + port + "/");
  }

  /** Registers "arg=name TAB password TAB score TAB stage"; returns the rank (1 and up) or an error code. */
  static synchronized int register(String body) {
    String[] arg = body.substring(body.indexOf('=') + 1).split("\t", -1);
    String name = arg[0];
    String password = arg[1];
    int score = Integer.parseInt(arg[2].trim());
    String[] known = scores.get(name);
    if (known != null) {
      if (!known[0].isEmpty() && !known[0].equals(password)) {
        return password.isEmpty() ? ERR_DUP_NAME : ERR_CERT_FAILED;
      }
      if (score <= Integer.parseInt(known[1])) return ERR_UNDER_RECORD;
    }
    scores.put(name, new String[] {known != null ? known[0] : password, "" + score});
    int rank = 1;
    for (String[] s : scores.values()) {
      if (Integer.parseInt(s[1]) > score) rank++;
    }
    return rank;
  }
}
