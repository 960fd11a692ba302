// Replacement for the game's launcher web API and download server, for running and testing the
// launcher on this machine (JDK only). Start: java stubs/LauncherApiServer.java <data folder> <port>
//   GET /api/launcher/server-status  <data folder>/server-status.json, as it is at each request
//   GET /api/launcher/messages       <data folder>/messages.json, as it is at each request
//   GET /api/launcher/manifest       JSON list of {path, hash, version, bytes} for each file under
//                                    <data folder>/client (forward-slash relative path, MD5 hex)
//   GET /client/<path>               that file, or 404 when absent
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LauncherApiServer {
  private static final String VERSION = "1.0";

  public static void main(String[] args) throws IOException {
    Path data = Path.of(args[0]);
    Path client = data.resolve("client");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
    server.createContext("/api/launcher/server-status", exchange -> sendFile(exchange, data.resolve("server-status.json")));
    server.createContext("/api/launcher/messages", exchange -> sendFile(exchange, data.resolve("messages.json")));
    server.createContext("/api/launcher/manifest", exchange -> send(exchange, 200, manifest(client)));
    server.createContext("/client/", exchange ->
            sendFile(exchange, client.resolve(exchange.getRequestURI().getPath().substring("/client/".length()))));
    server.start();
    System.out.println("Launcher API stub serving " + data + " on http://127.0.0.1:" + args[1] + "/");
  }

  private static byte[] manifest(Path client) throws IOException {
    List<Path> files;
    try (Stream<Path> walk = Files.walk(client)) {
      files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    StringBuilder json = new StringBuilder("[");
    for (Path file : files) {
      byte[] bytes = Files.readAllBytes(file);
      String path = client.relativize(file).toString().replace('\\', '/');
      json.append(json.length() > 1 ? "," : "")
              .append(String.format("{\"path\":\"%s\",\"hash\":\"%s\",\"version\":\"%s\",\"bytes\":%d}",
                      path, md5Hex(bytes), VERSION, bytes.length));
    }
    return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
  }

  private static String md5Hex(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void sendFile(HttpExchange exchange, Path file) throws IOException {
    if (Files.isRegularFile(file)) {
      send(exchange, 200, Files.readAllBytes(file));
    } else {
      send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
