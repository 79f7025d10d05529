/*
 * Runs EmailOperations against an HTTPS server started as a child process, with this JVM routed
 * through the proxy that child opens, and checks the JSON that reaches the sendMail endpoint. The
 * child writes each message it accepts into the shared outbox directory, which is emptied before
 * every test so each test sees only its own deliveries. Other tests check the attachment helper's
 * name and type fallbacks and that the sendEmailAPI annotations list its parameters in order. The
 * child starts once before all tests and is destroyed after them.
 */
package lordaro.microsoft.graph.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import lordaro.LordaroMetaData;
import lordaro.ParamMetaData;
import lordaro.Var;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmailOperationsTest {

  /**
   * Static so the single directory exists before startStandIn passes its path to the child
   * process.
   */
  @TempDir
  static Path outbox;
  static Process standIn;

  // Starts stubs/graph and routes this JVM through it with the options it writes.
  @BeforeAll
  static void startStandIn() throws Exception {
    // Binding port 0 makes the OS choose a free port; the socket is closed again so the child can
    // bind that port itself.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Runs the source file with the same JDK as the tests; the relative paths here and below need
    // the project root as working directory, and merged stderr lets one reader see all output.
    standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/graph/GraphStandIn.java", String.valueOf(port), outbox.toString()).redirectErrorStream(true).start();
    BufferedReader output = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
    // Blocks until the ready line arrives; the loop begins with an empty line so the first
    // readLine happens in the update step, and null means the child exited first.
    for (String line = ""; !line.startsWith("Graph stand-in listening"); line = output.readLine()) {
      if (line == null) {
        throw new IllegalStateException("stand-in stopped");
      }
    }
    // The child writes this file before printing the ready line, so it is current here; each line
    // such as -Dhttps.proxyPort=5000 loses its "-D" and splits at the first '=', giving key
    // https.proxyPort and value 5000.
    for (String option : Files.readAllLines(Path.of("stubs/graph/standin.args"))) {
      String[] pair = option.substring(2).split("=", 2);
      System.setProperty(pair[0], pair[1]);
    }
  }

  @BeforeEach
  void emptyOutbox() {
    // Deleting earlier messages keeps the delivered counts below exact, since the outbox is shared
    // by all tests.
    Arrays.stream(outbox.toFile().listFiles()).forEach(File::delete);
  }

  @AfterAll
  static void stopStandIn() {
    standIn.destroy();
  }

  @Test
  void attachmentObjectTakesGivenTypeOrGuessesFromName() {
    // An explicit content type wins over the one guessed from the file name.
    Var given = EmailOperations.getAttachmentObject(Var.valueOf("x"), Var.valueOf("notes.txt"), Var.valueOf("text/csv"));
    assertEquals("MICROSOFT_GRAPH_API_ATTACHMENT_OBJECT", given.getId());
    assertEquals("text/csv", Var.valueOf(given.get("contentType")).getObjectAsString());
    // An empty type string falls back to a guess from the extension, here .txt.
    Var guessed = EmailOperations.getAttachmentObject(Var.valueOf("x"), Var.valueOf("notes.txt"), Var.valueOf(""));
    assertEquals("text/plain", Var.valueOf(guessed.get("contentType")).getObjectAsString());
    // An empty name gives the name "file", and with a null type there is nothing to guess from, so
    // the generic binary type is used.
    Var unnamed = EmailOperations.getAttachmentObject(Var.valueOf("x"), Var.valueOf(""), null);
    assertEquals("file", Var.valueOf(unnamed.get("filename")).getObjectAsString());
    assertEquals("application/octet-stream", Var.valueOf(unnamed.get("contentType")).getObjectAsString());
  }

  @Test
  void sendEmailDeliversMessageWithRecipientsBodyAndAttachments(@TempDir Path dir) throws Exception {
    // No extension, so its content type is expected to fall back to application/octet-stream.
    File report = dir.resolve("report").toFile();
    Files.write(report.toPath(), new byte[] {1, 2, 3});
    Var attachment = EmailOperations.getAttachmentObject(Var.valueOf("hello"), Var.valueOf("notes.txt"), null);
    // The empty recipient is expected to be dropped; attachments mix a prepared attachment object
    // with a Var holding a plain File.
    send(Var.valueOf(Arrays.asList("a@company.example", "", "b@company.example")),
        Var.valueOf(List.of(attachment, Var.valueOf(report))), "secret");

    // Exactly one file means exactly one accepted sendMail request.
    File[] delivered = outbox.toFile().listFiles();
    assertEquals(1, delivered.length);
    JsonObject body = JsonParser.parseString(Files.readString(delivered[0].toPath())).getAsJsonObject();
    JsonObject message = body.getAsJsonObject("message");
    assertEquals(false, body.get("saveToSentItems").getAsBoolean());
    assertEquals("[\"a@company.example\",\"b@company.example\"]", addresses(message.getAsJsonArray("toRecipients")));
    assertEquals("[\"c@company.example\"]", addresses(message.getAsJsonArray("ccRecipients")));
    assertEquals("me@company.example", message.getAsJsonObject("from").getAsJsonObject("emailAddress").get("address").getAsString());
    assertEquals(message.get("from"), message.get("sender"));
    // The msgType passed as "HTML" in send is expected in lower case.
    assertEquals("html", message.getAsJsonObject("body").get("contentType").getAsString());
    JsonArray attachments = message.getAsJsonArray("attachments");
    assertAttachment(attachments.get(0).getAsJsonObject(), "notes.txt", "text/plain", "hello".getBytes());
    assertAttachment(attachments.get(1).getAsJsonObject(), report.getName(), "application/octet-stream", new byte[] {1, 2, 3});
  }

  // The platform labels and types each argument of the block by its index in params and paramsType.
  @Test
  void sendEmailMetadataListsEveryParameterInOrder() {
    Method method = Arrays.stream(EmailOperations.class.getMethods())
        .filter(item -> item.getName().equals("sendEmailAPI")).findFirst().orElseThrow();
    LordaroMetaData metaData = method.getAnnotation(LordaroMetaData.class);
    String[] descriptions = Arrays.stream(method.getParameters())
        .map(parameter -> parameter.getAnnotation(ParamMetaData.class).description()).toArray(String[]::new);
    // Each parameter's own description must equal, by index, the label the method-level annotation
    // gives it.
    assertEquals(Arrays.asList(descriptions), Arrays.asList(metaData.params()));
    assertEquals(descriptions.length, metaData.paramsType().length);
  }

  @Test
  void refusedSignInThrowsAndDeliversNothing() {
    // An empty client secret makes the token request fail with status 400, which must surface as a
    // RuntimeException before any message is sent.
    assertThrows(RuntimeException.class, () -> send(Var.valueOf("a@company.example"), Var.VAR_NULL, ""));
    assertEquals(0, outbox.toFile().listFiles().length);
  }

  /**
   * Fixed arguments for both sending tests: bcc and replyTo are VAR_NULL and cc holds one address.
   */
  private static void send(Var to, Var attachments, String clientSecret) {
    EmailOperations.sendEmailAPI(Var.valueOf("me@company.example"), to, Var.valueOf(List.of("c@company.example")),
        Var.VAR_NULL, Var.VAR_NULL, Var.valueOf("Report"), Var.valueOf("<p>Hi</p>"), Var.valueOf("HTML"), attachments,
        Var.valueOf("client"), Var.valueOf(clientSecret), Var.valueOf("tenant"), Var.valueOf("me@company.example"));
  }

  /**
   * Reduces the recipients to a JSON array of their address strings, so a whole list compares as
   * one string in order.
   */
  private static String addresses(JsonArray recipients) {
    JsonArray result = new JsonArray();
    recipients.forEach(item -> result.add(item.getAsJsonObject().getAsJsonObject("emailAddress").get("address")));
    return result.toString();
  }

  private static void assertAttachment(JsonObject attachment, String name, String type, byte[] bytes) {
    assertEquals(name, attachment.get("name").getAsString());
    assertEquals(type, attachment.get("contentType").getAsString());
    // contentBytes must be the Base64 of the raw bytes, e.g. the five bytes of "hello".
    assertEquals(Base64.getEncoder().encodeToString(bytes), attachment.get("contentBytes").getAsString());
  }
}
