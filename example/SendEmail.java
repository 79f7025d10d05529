// Does the platform's part for EmailOperations.sendEmailAPI: each argument is name=value, named after a
// parameter of sendEmailAPI; a value with commas becomes a list, and a parameter left out is VAR_NULL.
// In attachments, an item NAME=TEXT becomes getAttachmentObject(TEXT, NAME, null), any other item a File.

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lordaro.Var;
import lordaro.microsoft.graph.api.EmailOperations;

public class SendEmail {

  public static void main(String[] args) {
    Map<String, Var> params = new HashMap<>();
    for (String arg : args) {
      String[] pair = arg.split("=", 2);
      List<Object> items = new ArrayList<>();
      for (String item : pair[1].split(",", -1)) {
        String[] attachment = item.split("=", 2);
        if (!pair[0].equals("attachments")) {
          items.add(item);
        } else if (attachment.length == 2) {
          items.add(EmailOperations.getAttachmentObject(Var.valueOf(attachment[1]), Var.valueOf(attachment[0]), null));
        } else {
          items.add(new File(item));
        }
      }
      params.put(pair[0], Var.valueOf(pair[1].contains(",") ? items : items.get(0)));
    }
    String[] names = {"from", "to", "cc", "bcc", "replyTo", "subject", "msg", "msgType", "attachments",
        "clientId", "clientSecret", "tenantId", "userId"};
    Var[] vars = new Var[names.length];
    for (int i = 0; i < names.length; i++) {
      vars[i] = params.getOrDefault(names[i], Var.VAR_NULL);
    }
    EmailOperations.sendEmailAPI(vars[0], vars[1], vars[2], vars[3], vars[4], vars[5], vars[6], vars[7],
        vars[8], vars[9], vars[10], vars[11], vars[12]);
  }
}
