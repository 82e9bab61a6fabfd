package com.ellelia.xtest.common.nls;

import com.ellelia.xtest.common.base.nls.MessageResourceBundle;

import java.text.MessageFormat;

/**
 * Base class of the <code>Messages</code> classes. The public static String fields of a subclass
 * are filled from the <code>res/messages.properties</code> bundle of the subclass's package.
 */
public class NLS {

  protected NLS() {
    // static helpers only
  }

  /**
   * Loads the default bundle (<code>&lt;package&gt;.res.messages</code>) of the given class into its
   * public static String fields.
   * @param clazz the <code>Messages</code> class
   */
  public static void initMessages(Class<?> clazz) {
    MessageResourceBundle.load(MessageResourceBundle.getDefaultBundleName(clazz), clazz);
  }

  /**
   * Replaces the <code>{n}</code> placeholders of the message with the string values of the
   * bindings; the rest of the text is kept as it is (quotes have no special meaning).
   * @param message message with placeholders
   * @param bindings values of the placeholders
   * @return the bound message
   */
  public static String bind(String message, Object... bindings) {
    // A null message yields the text "null" instead of throwing.
    if (message == null) {
      return "null";
    }
    // With no bindings the message is returned as it is, placeholders included.
    if ((bindings == null) || (bindings.length == 0)) {
      return message;
    }
    StringBuilder result = new StringBuilder(message.length() + 16 * bindings.length);
    int len = message.length();
    for (int i = 0; i < len; i++) {
      char c = message.charAt(i);
      if (c == '{') {
        // "{}" and a '{' with no closing '}' are copied literally.
        int end = message.indexOf('}', i + 1);
        if (end > i + 1) {
          String sIndex = message.substring(i + 1, end).trim();
          int index = parseIndex(sIndex);
          // A non-numeric or out-of-range index keeps the '{' and goes on with the next character.
          // For example, bind("{0} of {2}", "a") gives "a of {2}".
          if ((index >= 0) && (index < bindings.length)) {
            result.append(String.valueOf(bindings[index]));
            // Jumps to the '}'; the loop's i++ then moves past it.
            i = end;
            continue;
          }
        }
      }
      result.append(c);
    }
    return result.toString();
  }

  /**
   * Formats the message with {@link MessageFormat}.
   * @param pattern message pattern
   * @param args arguments of the pattern
   * @return the formatted message
   */
  public static String getFormatted(String pattern, Object... args) {
    if (pattern == null) {
      return "null";
    }
    try {
      // Here quotes and braces follow MessageFormat rules. A pattern it rejects falls back to
      // bind, which has no quoting.
      return MessageFormat.format(pattern, args);
    } catch (IllegalArgumentException e) {
      Logger.getLogger().warn("Cannot format message: " + pattern, e);
      return bind(pattern, args);
    }
  }

  private static int parseIndex(String sIndex) {
    for (int i = 0; i < sIndex.length(); i++) {
      // Signs and other non-digits give -1. A digit run too long for an int is caught below.
      if (!Character.isDigit(sIndex.charAt(i))) {
        return -1;
      }
    }
    try {
      return Integer.parseInt(sIndex);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
