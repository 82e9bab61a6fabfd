/*
 * Loads compatibility rule tables for stored preferences from properties resources on the
 * classpath, with one resource for each rule kind, and builds a message table for incompatible
 * keys. getRules(kind, prefs) picks the resource path for the kind and delegates to the private
 * loader. getIncompatibleKeysMessages loads the incompatible-keys table and seeds one empty entry
 * for each String key. It then wraps that table in PreferenceValidationProperties, passes it to
 * MessageResourceBundle.load with the messages bundle path, and returns the same table object.
 */
package com.ellelia.xtest.common.localsettings.compatibility;

import com.ellelia.xtest.common.base.nls.MessageResourceBundle;
import com.ellelia.xtest.common.localsettings.validation.PreferenceValidationProperties;
import com.ellelia.xtest.configuration.api.IPreferenceCompatibilityRules;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class PreferenceCompatibilityRules implements IPreferenceCompatibilityRules {

  private static final String RENAMED_SETTINGS_RULE_FILE_RESOURCE = "/com/ellelia/xtest/common/localsettings/compatibility/old_settings_renamed.properties";     //$NON-NLS-1$
  private static final String INCOMPATIBLE_SETTINGS_RULE_FILE_RESOURCE = "/com/ellelia/xtest/common/localsettings/compatibility/old_settings_incompatible.properties";   //$NON-NLS-1$
  private static final String UNSUPPORTED_SETTINGS_RULE_FILE_RESOURCE = "/com/ellelia/xtest/common/localsettings/compatibility/old_settings_unsupported.properties";    //$NON-NLS-1$

  private static final String INCOMPATIBLE_SETTINGS_MESSAGES_FILE_RESOURCE = "/com/ellelia/xtest/common/localsettings/compatibility/res/incompatibleMessages";
  
  @Override
  public Properties getRules(CompatibilityRulesType kind, Properties prefsToCheck) {    
    switch(kind) {
    case RenamedKeys:      return getRules(RENAMED_SETTINGS_RULE_FILE_RESOURCE    );
    case IncompatibleKeys: return getRules(INCOMPATIBLE_SETTINGS_RULE_FILE_RESOURCE);
    case UnsupportedKeys:  return getRules(UNSUPPORTED_SETTINGS_RULE_FILE_RESOURCE );
    // Any kind other than the three handled here yields null, so callers must check for it.
    default:               return null;
    }
  }
  
  @Override
  public Properties getIncompatibleKeysMessages(Properties prefsToCheck) {
    Properties rules = getRules(INCOMPATIBLE_SETTINGS_RULE_FILE_RESOURCE);
    Set<Object> messageKeys = rules.keySet();
    Properties messages = new Properties();
    // Keys that are not Strings get no message entry, and each String key starts with an empty
    // value.
    for (Object key : messageKeys) {
      if (key instanceof String) {
        messages.setProperty((String)key, "");
      }
    }
    PreferenceValidationProperties validationProperties = new PreferenceValidationProperties(messages, INCOMPATIBLE_SETTINGS_MESSAGES_FILE_RESOURCE);      
    MessageResourceBundle.load(INCOMPATIBLE_SETTINGS_MESSAGES_FILE_RESOURCE, PreferenceCompatibilityRules.class, validationProperties);
    return messages;
  }
  
  /**
   * An IOException while reading is logged and swallowed, so a read failure returns whatever was
   * loaded, possibly an empty table. A missing resource gives a null stream, and Properties.load
   * then throws NullPointerException, which this catch does not handle.
   */
  private static Properties getRules(final String resource) {
    Properties rules = new Properties();
    InputStream rulesStream = null;
    try {
      rulesStream = PreferenceCompatibilityRules.class.getResourceAsStream(resource);
      rules.load(rulesStream);
    }
    catch (IOException ioe) {
      Logger.getLogger().error(ioe);
    }
    finally {
      // The stream stays null when the resource is absent, so close is guarded.
      if (rulesStream != null) {
        try {
          rulesStream.close();
        }
        catch (IOException ioe) {
          Logger.getLogger().error(ioe);
        }
      }
    }
    return rules;
  }

}
