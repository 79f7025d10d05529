// Stand-in for Microsoft Graph's sendMail and Microsoft's sign-in service, for local runs and tests.
// It checks no real secret and sends no mail: each message it accepts is written to OUTBOX.
// Start: java stubs/graph/GraphStandIn.java PORT OUTBOX (from the project root). It listens on
// 127.0.0.1:PORT as an HTTPS proxy and writes the JVM options that route a client through it to
// stubs/graph/standin.args, for `java @stubs/graph/standin.args ...`.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphStandIn {

  static final Path DIR = Path.of("stubs", "graph").toAbsolutePath();
  static final String PASSWORD = "standin";
  static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
  static Path outbox;

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    outbox = Files.createDirectories(Path.of(args[1]));
    Path keyStore = DIR.resolve("standin.p12");
    Path cert = DIR.resolve("standin.crt");
    Path trustStore = DIR.resolve("standin-trust.p12");
    for (Path file : new Path[] {keyStore, cert, trustStore}) {
      Files.deleteIfExists(file);
    }
    keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=graph.microsoft.com",
        "-ext", "SAN=dns:graph.microsoft.com,dns:login.microsoftonline.com", "-validity", "30",
        "-storetype", "PKCS12", "-keystore", keyStore.toString());
    keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.toString(), "-file", cert.toString());
    keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
        "-storetype", "PKCS12", "-keystore", trustStore.toString());

    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore.toFile())) {
      keys.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", GraphStandIn::handle);
    https.start();

    ServerSocket proxy = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
    Files.writeString(DIR.resolve("standin.args"), String.join("\n",
        "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + port,
        "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=" + PASSWORD, ""));
    System.out.println("Graph stand-in listening on 127.0.0.1:" + port + ", outbox " + outbox.toAbsolutePath());
    while (true) {
      Socket client = proxy.accept();
      new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
    }
  }

  static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 5];
    command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(args, 0, command, 1, args.length);
    System.arraycopy(new String[] {"-storepass", PASSWORD, "-keypass", PASSWORD}, 0, command, args.length + 1, 4);
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + Arrays.toString(args));
    }
  }

  // Answers one CONNECT request and then copies bytes both ways between the client and the HTTPS server.
  static void tunnel(Socket client, int httpsPort) {
    try (client; Socket server = new Socket("127.0.0.1", httpsPort)) {
      InputStream in = client.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int b = in.read();
        if (b < 0) {
          return;
        }
        head.append((char) b);
      }
      OutputStream out = client.getOutputStream();
      if (!head.toString().startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      Thread upstream = new Thread(() -> copy(in, server));
      upstream.start();
      copy(server.getInputStream(), client);
      upstream.join();
    } catch (IOException | InterruptedException e) {
      System.err.println("Tunnel closed: " + e);
    }
  }

  static void copy(InputStream in, Socket to) {
    try {
      in.transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException e) {
      // The other side closed the connection.
    }
  }

  static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (method.equals("GET") && path.endsWith("/discovery/instance")) {
      // Always the same fixed discovery answer, whatever tenant the path names.
      reply(exchange, 200, "{\"tenant_discovery_endpoint\":\"https://login.microsoftonline.com/common/v2.0/"
          + ".well-known/openid-configuration\",\"api-version\":\"1.1\",\"metadata\":[{\"preferred_network\":"
          + "\"login.microsoftonline.com\",\"preferred_cache\":\"login.microsoftonline.com\",\"aliases\":"
          + "[\"login.microsoftonline.com\"]}]}");
    } else if (method.equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
        String[] parts = pair.split("=", 2);
        form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
      // Any non-empty client id and secret get a token; Microsoft's sign-in service checks the
      // secret against the registered client and rejects a wrong one.
      if (form.getOrDefault("client_id", "").isEmpty() || form.getOrDefault("client_secret", "").isEmpty()) {
        reply(exchange, 400, "{\"error\":\"invalid_client\",\"error_description\":\"client_id and client_secret are required\"}");
        return;
      }
      String token = UUID.randomUUID().toString();
      // Tokens stay valid for the life of the process despite the expires_in given, whereas real
      // access tokens expire.
      TOKENS.add(token);
      reply(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"ext_expires_in\":3599,"
          + "\"access_token\":\"" + token + "\"}");
    } else if (method.equals("POST") && path.matches("/v1\\.0/users/[^/]+/microsoft\\.graph\\.sendMail")) {
      String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      // The only check is that this process issued the token; the user in the path and any
      // permissions are not checked, unlike Graph.
      if (!authorization.startsWith("Bearer ") || !TOKENS.contains(authorization.substring(7))) {
        reply(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Unknown token\"}}");
        return;
      }
      // The request body is stored as is and no mail is sent, while Graph checks the message and
      // delivers it.
      Files.write(Files.createTempFile(outbox, "message-", ".json"), body);
      exchange.sendResponseHeaders(202, -1);
      exchange.close();
    } else {
      // Every other method and path gets 404 here.
      reply(exchange, 404, "{\"error\":{\"code\":\"NotFound\",\"message\":\"" + method + " " + path + "\"}}");
    }
  }

  static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
