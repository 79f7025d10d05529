package lordaro.i18n;

import java.util.ResourceBundle;

/**
 * Localized texts, read from the lordaro/i18n/messages bundle.
 */
public final class Messages {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("lordaro.i18n.messages");

  private Messages() {}

  public static String getString(String key) {
    return BUNDLE.getString(key);
  }
}
