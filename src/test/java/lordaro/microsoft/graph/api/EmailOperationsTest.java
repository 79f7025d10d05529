package lordaro.microsoft.graph.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import lordaro.Var;
import org.junit.jupiter.api.Test;

class EmailOperationsTest {

  @Test
  void attachmentObjectTakesGivenTypeOrGuessesFromName() {
    Var given = EmailOperations.getAttachmentObject(Var.valueOf("x"), Var.valueOf("notes.txt"), Var.valueOf("text/csv"));
    assertEquals("MICROSOFT_GRAPH_API_ATTACHMENT_OBJECT", given.getId());
    assertEquals("text/csv", Var.valueOf(given.get("contentType")).getObjectAsString());
    Var guessed = EmailOperations.getAttachmentObject(Var.valueOf("x"), Var.valueOf("notes.txt"), Var.valueOf(""));
    assertEquals("text/plain", Var.valueOf(guessed.get("contentType")).getObjectAsString());
    Var unnamed = EmailOperations.getAttachmentObject(Var.valueOf("x"), Var.valueOf(""), null);
    assertEquals("file", Var.valueOf(unnamed.get("filename")).getObjectAsString());
    assertEquals("application/octet-stream", Var.valueOf(unnamed.get("contentType")).getObjectAsString());
  }
}

