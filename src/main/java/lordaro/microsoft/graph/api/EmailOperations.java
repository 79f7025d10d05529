/*
 * Sends an email through the Microsoft Graph API with a client-secret app credential, and builds
 * the attachment maps that such an email can carry. sendEmailAPI fills a Graph Message from its
 * arguments. It uses buildMessageBody for the body, buildRecipients and parseRecipients for every
 * address list, and buildAttachments and parseAttachments for files, then posts a sendMail request
 * for one user. getAttachmentObject makes a map with contentBytes, contentType and filename keys,
 * tagged with ATTACHMENT_OBJECT, and parseAttachments reads those keys back. A bare File or Path
 * is routed through getAttachmentObject first.
 */
package lordaro.microsoft.graph.api;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;

import lordaro.LordaroMetaData;
import lordaro.LordaroMetaData.ObjectType;
import lordaro.ParamMetaData;
import lordaro.Var;
import lordaro.i18n.Messages;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import okhttp3.Request;

@LordaroMetaData(categoryName = "{{graphEmailAPI.category}}", categoryTags = {"email", "graph", "api"})
public class EmailOperations {

  // The private constructor stops instantiation, since every member is static.
  private EmailOperations() {}
  private static final Logger LOGGER = Logger.getLogger(EmailOperations.class.getName());
  // Id given to the Var that getAttachmentObject returns; parseAttachments checks it before
  // converting a File or Path.
  private static final String ATTACHMENT_OBJECT = "MICROSOFT_GRAPH_API_ATTACHMENT_OBJECT";

  // The params and paramsType arrays list the method's thirteen parameters in the same order.
  @LordaroMetaData(
      type = "function",
      name = "{{graphEmailAPI.sendEmailName.name}}",
      nameTags = {"email", "graph", "api"},
      description = "{{graphEmailAPI.sendEmailName.description}}",
      params = {
        "{{graphEmailAPI.sendEmailName.param.from}}",
        "{{graphEmailAPI.sendEmailName.param.to}}",
        "{{graphEmailAPI.sendEmailName.param.cc}}",
        "{{graphEmailAPI.sendEmailName.param.bcc}}",
        "{{graphEmailAPI.sendEmailName.param.replyTo}}",
        "{{graphEmailAPI.sendEmailName.param.subject}}",
        "{{graphEmailAPI.sendEmailName.param.msg}}",
        "{{graphEmailAPI.sendEmailName.param.msgType}}",
        "{{graphEmailAPI.sendEmailName.param.attachments}}",
        "{{graphEmailAPI.sendEmailName.param.clientId}}",
        "{{graphEmailAPI.sendEmailName.param.clientSecret}}",
        "{{graphEmailAPI.sendEmailName.param.tenantId}}",
        "{{graphEmailAPI.sendEmailName.param.userId}}"
      },
      paramsType = {
        ObjectType.STRING, // {{graphEmailAPI.sendEmailName.param.from}}
        ObjectType.LIST, // {{graphEmailAPI.sendEmailName.param.to}}
        ObjectType.LIST, // {{graphEmailAPI.sendEmailName.param.cc}}
        ObjectType.LIST, // {{graphEmailAPI.sendEmailName.param.bcc}}
        ObjectType.LIST, // {{graphEmailAPI.sendEmailName.param.replyTo}}
        ObjectType.STRING, // {{graphEmailAPI.sendEmailName.param.subject}}
        ObjectType.STRING, // {{graphEmailAPI.sendEmailName.param.msg}}
        ObjectType.STRING, // {{graphEmailAPI.sendEmailName.param.msgType}}
        ObjectType.LIST, // {{graphEmailAPI.sendEmailName.param.attachments}}
        ObjectType.STRING, // {{graphEmailAPI.sendEmailName.param.clientId}}
        ObjectType.STRING, // {{graphEmailAPI.sendEmailName.param.clientSecret}}
        ObjectType.STRING, // {{graphEmailAPI.sendEmailName.param.tenantId}}
        ObjectType.STRING, // {{graphEmailAPI.sendEmailName.param.userId}}
      }
  )
  public static final void sendEmailAPI(
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.from}}", type = ObjectType.STRING, defaultValue = "email@company.example") Var from,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.to}}", type = ObjectType.STRING) Var to,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.cc}}", type = ObjectType.STRING) Var cc,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.bcc}}", type = ObjectType.STRING) Var bcc,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.replyTo}}", type = ObjectType.STRING) Var replyTo,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.subject}}", type = ObjectType.STRING) Var subject,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.msg}}", type = ObjectType.STRING) Var msg,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.msgType}}", blockType = "util_dropdown", type = ObjectType.STRING, keys = {
          "HTML", "TEXT"}, values = {"HTML", "TEXT"}, defaultValue = "TEXT") Var msgType,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.attachments}}", type = ObjectType.STRING) Var attachments,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.clientId}}", type = ObjectType.STRING) Var clientId,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.clientSecret}}", type = ObjectType.STRING) Var clientSecret,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.tenantId}}", type = ObjectType.STRING) Var tenantId,
      @ParamMetaData(description = "{{graphEmailAPI.sendEmailName.param.userId}}", type = ObjectType.STRING) Var userId
  ) {
    // The message is fully assembled before any credential or client is built, so a bad argument
    // fails before any network setup.
    Message message = new Message();
    message.subject = subject.getObjectAsString();

    message.body = buildMessageBody(msg, msgType);

    // Only the first usable entry of from is used, and it becomes both from and sender; if from
    // yields no address, neither field is set.
    buildRecipients(from).stream().findFirst().ifPresent(recipient -> {
      message.from = recipient;
      message.sender = recipient;
    });

    // Each list drops null and empty entries, so a blank cc or bcc gives an empty list rather than
    // a blank address.
    message.toRecipients = buildRecipients(to);
    message.ccRecipients = buildRecipients(cc);
    message.bccRecipients = buildRecipients(bcc);
    message.replyTo = buildRecipients(replyTo);

    // buildAttachments accepts either a single attachment or a list of them.
    message.attachments = buildAttachments(attachments);
    message.isDraft = false;

    // App credential for the given tenant; the token is requested through this credential when the
    // Graph client makes its call.
    ClientSecretCredential credential = new ClientSecretCredentialBuilder()
        .clientId(clientId.getObjectAsString())
        .clientSecret(clientSecret.getObjectAsString())
        .tenantId(tenantId.getObjectAsString())
        .build();

    final GraphServiceClient<Request> graphClient =
        GraphServiceClient.builder().authenticationProvider(new TokenCredentialAuthProvider(credential)).buildClient();

    // With saveToSentItems false, the sent message is not kept in the mailbox's sent items.
    final UserSendMailParameterSet parameterSet = UserSendMailParameterSet.newBuilder()
        .withMessage(message)
        .withSaveToSentItems(false)
        .build();
    // userId selects the mailbox that sends; "Email sent." is logged only after post returns.
    graphClient.users(userId.getObjectAsString()).sendMail(parameterSet).buildRequest().post();
    LOGGER.log(Level.INFO, "Email sent.");
  }

  @LordaroMetaData(name = "{{graphEmailAPI.attachmentObject.name}}", nameTags = {
      "attachment", "anexo", "attachments", "anexos"}, description = "{{graphEmailAPI.attachmentObject.description}}",
      returnType = ObjectType.MAP)
  public static Var getAttachmentObject(
      @ParamMetaData(description = "{{graphEmailAPI.attachmentObject.contentBytes}}") Var contentBytes,
      @ParamMetaData(description = "{{graphEmailAPI.attachmentObject.fileName}}") Var filename,
      @ParamMetaData(description = "{{graphEmailAPI.attachmentObject.contentType}}") Var contentType) {

    // Builds the map that parseAttachments expects, under the keys contentBytes, contentType and
    // filename.
    HashMap<String, Var> attachmentObject = new HashMap<>();
    // A null or empty filename is replaced by the localized "file" text from Messages.
    if (Boolean.TRUE.equals(Var.valueOf(filename).isEmptyOrNull())) {
      filename = Var.valueOf(Messages.getString("file"));
    }
    attachmentObject.put("contentBytes", contentBytes);
    // An explicit non-empty contentType wins; otherwise the type is guessed from the filename's
    // extension, for example "page.html" gives "text/html", and a name with no recognized
    // extension falls back to "application/octet-stream".
    attachmentObject.put("contentType", Optional.ofNullable(contentType)
        .filter(item -> Boolean.FALSE.equals(item.isEmptyOrNull()))
        .orElse(Var.valueOf(
            Optional.ofNullable(URLConnection.guessContentTypeFromName(filename.getObjectAsString()))
                .orElse("application/octet-stream"))));

    attachmentObject.put("filename", filename);
    // Tagging the Var with ATTACHMENT_OBJECT marks it as already converted for parseAttachments.
    return Var.valueOf(ATTACHMENT_OBJECT, attachmentObject);
  }

  private static AttachmentCollectionPage buildAttachments(Var attachments) {
    // A single value is wrapped in a one-element list, so one file and a list of files take the
    // same path.
    if (!(attachments.getObject() instanceof List)) {
      attachments = Var.valueOf(List.of(attachments));
    }
    // Null and empty items are skipped, and each remaining item becomes one FileAttachment in the
    // original order.
    List<Attachment> attachmentList = Optional.ofNullable(attachments).orElse(Var.VAR_NULL)
        .getObjectAsList().stream()
        .filter(Objects::nonNull)
        .filter(attachmentItem -> Boolean.FALSE.equals(Var.valueOf(attachmentItem).isEmptyOrNull()))
        .map(EmailOperations::parseAttachments)
        .collect(Collectors.toList());
    // The null second argument means the page has no next-page request; it holds only these
    // attachments.
    return new AttachmentCollectionPage(attachmentList, null);
  }

  private static FileAttachment parseAttachments(Object item) {
    FileAttachment fileAttachment = new FileAttachment();
    Var attachmentItem = Var.valueOf(item);
    // Plain files and paths are turned into attachment objects first
    if (!ATTACHMENT_OBJECT.equals(attachmentItem.getId())
        && (item instanceof File || item instanceof Path)) {
      final File file = attachmentItem.getObjectAsFile();
      attachmentItem = getAttachmentObject(Var.valueOf(attachmentItem.getObjectAsByteArray()),
          Var.valueOf(file.getName()), null);
    }
    // These keys match the ones written by getAttachmentObject; a renamed key on either side would
    // leave the field empty or fail here.
    fileAttachment.contentBytes = Var.valueOf(attachmentItem.get("contentBytes")).getObjectAsByteArray();
    fileAttachment.name = Var.valueOf(attachmentItem.get("filename")).getObjectAsString();
    fileAttachment.contentType = Var.valueOf(attachmentItem.get("contentType")).getObjectAsString();
    // The OData type marks the generic Attachment as a file attachment so Graph reads
    // contentBytes.
    fileAttachment.oDataType = "#microsoft.graph.fileAttachment";
    return fileAttachment;
  }

  // Each non-null, non-empty entry becomes one Recipient. The result is a mutable ArrayList in
  // input order, and duplicates are kept.
  private static List<Recipient> buildRecipients(Var recipient) {
    return Optional.ofNullable(recipient).orElse(Var.VAR_NULL).getObjectAsList().stream()
        .filter(Objects::nonNull)
        .filter(recipientItem -> Boolean.FALSE.equals(Var.valueOf(recipientItem).isEmptyOrNull()))
        .map(EmailOperations::parseRecipients)
        .collect(Collectors.toCollection(ArrayList<Recipient>::new));
  }

  private static ItemBody buildMessageBody(Var msg, Var msgType) {
    ItemBody body = new ItemBody();
    body.content = msg.getObjectAsString();
    // Only the exact string "HTML" selects an HTML body; anything else, such as "html" or an empty
    // value, sends plain text.
    body.contentType = "HTML".equals(msgType.getObjectAsString()) ? BodyType.HTML : BodyType.TEXT;
    return body;
  }

  private static Recipient parseRecipients(Object recipientItem) {
    Recipient address = new Recipient();
    address.emailAddress = new EmailAddress();
    // Only the address is set, with no display name, and the string is passed on without any
    // format check.
    address.emailAddress.address = Var.valueOf(recipientItem).getObjectAsString();
    return address;
  }

}
