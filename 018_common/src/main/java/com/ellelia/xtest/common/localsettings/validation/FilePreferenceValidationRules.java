package com.ellelia.xtest.common.localsettings.validation;

import com.ellelia.xtest.common.base.nls.MessageResourceBundle;
import com.ellelia.xtest.configuration.api.IPreferenceValidationRules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This preference validation rules are obtained from pointed files. This class is responsible
 * for collect rules files, read them and return prepared properites object.
 */
public class FilePreferenceValidationRules implements IPreferenceValidationRules {
  
  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.configuration.api.IPreferenceValidationRules#getRules(java.util.Properties)
   */
  @Override
  public Properties getRules(Properties preferences) {
    
    // Both public methods rebuild the rules-to-messages file map from the preferences, so each
    // call rereads the files and reflects the current preferences.
    Map<File, File> rulesFilesMap = collectRulesFiles(preferences);
    return getRules(rulesFilesMap.keySet());
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.configuration.api.IPreferenceValidationRules#getMessages(java.util.Properties)
   */
  @Override
  public Properties getMessages(Properties preferences) {
    
    Map<File, File> rulesFilesMap = collectRulesFiles(preferences);
    Properties rules = getRules(rulesFilesMap.keySet());
    
    // Every rule key is seeded with an empty message; PreferenceValidationProperties only fills
    // keys already present and still empty, so keys in message files that have no rule are
    // skipped.
    Set<Object> messageKeys = rules.keySet();
    
    Properties messages = new Properties();
    for (Object key : messageKeys) {
      if (key instanceof String) {
        messages.setProperty((String)key, "");
      }
    }
    
    // Entries without a settings.rules.res.file counterpart map to null and contribute no
    // messages.
    for (File messageFile : rulesFilesMap.values()) {
      if (messageFile != null) {
        PreferenceValidationProperties validationProperties = new PreferenceValidationProperties(messages, messageFile.toString());
        MessageResourceBundle.load(messageFile, validationProperties);
      }
    }
    
    return messages;
  }
  
  /**
   * Collect rules files pointed in preferences.
   * @param preferences
   * @return Rules files. The keys are the paths of rules files and the values are the the paths 
   * of rules messages files.
   */
  private static Map<File, File> collectRulesFiles(Properties preferences) {
    Map<File, File> result = new HashMap<File, File>();
    
    // Keys are cast to String, so a non-String key in the preferences throws ClassCastException.
    for (Object key : preferences.keySet()) {
      String sKey = (String) key;
      if (!sKey.startsWith("settings.rules.file.")) { 
        continue;
      }
      
      File rulesFile = new File(preferences.getProperty(sKey));
      // The suffix pairs the files, e.g. settings.rules.file.a pairs with
      // settings.rules.res.file.a.
      String sKeySuffix = sKey.substring("settings.rules.file.".length());
      String sResFileKey = "settings.rules.res.file." + sKeySuffix;
      String sResFile = preferences.getProperty(sResFileKey);
      File resFile = sResFile == null ? null : new File(sResFile);
      // Two suffixes naming the same rules path collapse into one entry, keeping the last messages
      // file seen.
      result.put(rulesFile, resFile);
    }
    
    return result;
  }
  
  /**
   * Read files and prepare rules.
   * @param rulesFiles
   * @return
   */
  private static Properties getRules(Collection<File> rulesFiles) {
    Properties rules = new Properties();
    
    // Files load into one Properties in set order, so a key defined in several files keeps the
    // value read last; a missing or unreadable file is only logged and skipped.
    for (File rulesFile : rulesFiles) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(rulesFile);
        rules.load(fis);
      } catch(FileNotFoundException fnfe) {
        Logger.getLogger().error(fnfe);
      } catch (IOException ioe) {
        Logger.getLogger().error(ioe);
      } finally {
        if(fis != null){
          try {
            fis.close();
          } catch (IOException ioe) {
            Logger.getLogger().error(ioe);
          }
        }
      }
    }
    return rules;
  }

}
