package com.ellelia.xtest.selenic.dtp;

import com.ellelia.selenic.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads messages for the application. Each message is a static field in the
 * class. The name of the field is the key of the message.
 */
@SuppressWarnings({ "javadoc" })
class Messages {
  // The bundle name is this class name in lower case, so the properties file must match that
  // lower-cased name.
  private final static ResourceBundle RESOURCES = ResourceBundle.getBundle(Messages.class.getName().toLowerCase());

  /**
   * See {@link #init()}.
   */
  static {
    // Fields are filled when the class loads, so the first read of any message field already sees
    // its loaded value.
    init();
  }

  /**
   * Initializes the static properties of this class.
   * <p>
   * - Initializes only non-final (modifiable) fields.
   * <p>
   * - Empty messages are ignored. Messages that cannot be found or set are
   * logged as errors.
   */
  private static void init() {
    // Only static, non-final fields are filled, so RESOURCES itself is never overwritten. A blank
    // value leaves the field null, and a missing key is logged and the loop goes on to the next
    // field.
    for (Field field : Messages.class.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
        try {
          String value = RESOURCES.getString(field.getName());

          if (!StringUtil.isEmptyStringTrimmed(value)) {
            field.set(null, value);
          }
        } catch (MissingResourceException | IllegalArgumentException | IllegalAccessException e) {
          Logger.getLogger().error("Exception setting field value", e);
        }
      }
    }
  }

  // Each field name is also its bundle key, so renaming a field needs the same rename in the
  // properties file.
  static String SELENIC_ANALYZER_FULL_NAME;
  static String SELENIC_ANALYZER_SHORT_NAME;
  static String APPLITOOLS_INDICATES_VISUAL_CHANGES;
}
