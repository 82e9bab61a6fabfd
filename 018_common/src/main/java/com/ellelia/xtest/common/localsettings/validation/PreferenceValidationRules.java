/*
 * Supplies the built-in validation rules from a properties resource on the classpath, and their
 * messages from a bundle next to it. getMessages reads the rules again, seeds an empty message for
 * every rule key, then loads the bundle through PreferenceValidationProperties, so only messages
 * for known rules are kept. Keys with no bundle entry stay empty, which LocalSettingsValidator
 * treats as having no custom message. The preferences argument is not consulted.
 */
package com.ellelia.xtest.common.localsettings.validation;

import com.ellelia.xtest.common.base.nls.MessageResourceBundle;
import com.ellelia.xtest.configuration.api.IPreferenceValidationRules;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class PreferenceValidationRules implements IPreferenceValidationRules {

  private static final String SETTINGS_RULES_FILE_RESOURCE = "/com/ellelia/xtest/common/localsettings/validation/settings_rules.properties";
  private static final String SETTINGS_RULES_MESSAGES_FILE_RESOURCE = "/com/ellelia/xtest/common/localsettings/validation/res/settingsRulesMessages";

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.configuration.api.IPreferenceValidationRules#getRules(java.util.Properties)
   */
  @Override
  public Properties getRules(Properties preferences) {
    Properties rules = new Properties();
    InputStream rulesStream = null;
    try {
      // The leading slash makes the path absolute on the classpath seen by
      // LocalSettingsValidator's class.
      rulesStream = LocalSettingsValidator.class
          .getResourceAsStream(SETTINGS_RULES_FILE_RESOURCE);    
      rules.load(rulesStream);
    } catch (IOException ioe) {
      Logger.getLogger().error(ioe);
      // On a read failure the rules loaded so far are returned, possibly none.
      return rules;
    } finally {
      if(rulesStream != null){
        try {
          rulesStream.close();
        } catch (IOException ioe) {
          Logger.getLogger().error(ioe);
        }
      }
    }
    return rules;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.configuration.api.IPreferenceValidationRules#getMessages(java.util.Properties)
   */
  @Override
  public Properties getMessages(Properties preferences) {
    
    // The message keys must match the rule keys, so the rules are read again to seed them.
    Properties rules = getRules(preferences);
    
    Set<Object> messageKeys = rules.keySet();
    
    Properties messages = new Properties();
    for (Object key : messageKeys) {
      if (key instanceof String) {
        messages.setProperty((String)key, "");
      }
    }

    // The bundle name here only labels the warnings for unused messages.
    PreferenceValidationProperties validationProperties = new PreferenceValidationProperties(messages, SETTINGS_RULES_MESSAGES_FILE_RESOURCE);
    // The messages resource is given as a base name and loaded against LocalSettingsValidator's
    // class, the same anchor used for the rules resource.
    MessageResourceBundle.load(SETTINGS_RULES_MESSAGES_FILE_RESOURCE, LocalSettingsValidator.class, validationProperties);

    return messages;
  }

}
