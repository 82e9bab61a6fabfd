package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.PropertiesPreferenceStore;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.preference.api.PreferenceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

/**
 * This is a preference store for test configuration. On store it writes the current state into
 * {@link StorableTestConfiguration#getSourceProperties()} and saves them to the local file of the
 * configuration.
 */
@SuppressWarnings("synthetic-access")
public final class ConfigurationPreferenceStore extends PropertiesPreferenceStore{

  private ConfigurationPreferenceStore(StorableTestConfiguration config, FormattedProperties source, Properties allProperties){
    super(allProperties, source.getURL());
    _config = config;
    _source = source;
  }

  @Override
  public void store() throws PreferenceException{
    // A configuration without a local file is skipped without error, and _dirty keeps its value.
    File file = getLocalFile();
    if(file == null){
      Logger.getLogger().debug("Config " + _config.getName() + " not bound to any local file - not saving.");
      return;
    }

    // sync properties with source
    Logger.getLogger().debug("Dumping configuration " + _config.getName() + " to local file " + file.getAbsolutePath());
    File parentFile = file.getParentFile();
    if(parentFile != null){
      parentFile.mkdirs();
    }

    FileOutputStream out = null;
    try{
      // Order matters. Preference-page edits go into the config first, then the parent URL is
      // synced, because readCurrentState compares values against the parent's effective
      // properties.
      syncChangesInConfig();
      syncCurrentParent();
      Properties currentProps = readCurrentState();

      // here the actual storing to file system happens
      _source.clear();
      _source.putAll(currentProps);
      out = new FileOutputStream(file);
      _source.store(out, null);
      // Reloads the config from the source just written, so its effective properties match the
      // file.
      syncConfig();

      // Only reached after a successful write. On any failure the store stays dirty.
      _dirty = false;
    }catch(FileNotFoundException fnfe){
      throw new PreferenceException(fnfe);
    }catch(IOException ioe){
      throw new PreferenceException(ioe);
    }finally{
      UIO.close(out);
    }
  }

  /**
   * Synchronizes changes made in preference page to the config afterwards.
   */
  private void syncChangesInConfig(){
    _config.syncSourceWithConfig();
  }

  private void syncCurrentParent(){
    FormattedProperties configSource = _config.getSourceProperties();

    String sOldParentUrl = configSource.getProperty("configuration.parent");
    String sParentUrl = getString("configuration.parent");
    // Null and empty parent URLs count as equal, so going from one to the other triggers no
    // resync.
    if(!UString.equalsNullEmpty(sOldParentUrl, sParentUrl)){
      // must sync parent url here, since this will influence the
      // output properties which must be available as props.
      configSource.setProperty("configuration.parent", sParentUrl);
      syncConfig();
    }
  }

  private void syncConfig(){
    _config.syncConfigWithSource();
  }

  /**
   * Returns current input as {@link Properties}. This method contains only logic to create a new
   * input from parent (if there is one) and from this store.
   */
  private Properties readCurrentState(){
    // Without a parent, every preference that differs from its default is written.
    Properties result = new Properties();
    ITestConfiguration parent = _config.getParent();
    if(parent == null){
      String[] aPrefs = preferenceNames();
      for(String sKey : aPrefs){
        if(!isDefault(sKey)){
          result.setProperty(sKey, getString(sKey));
        }
      }
      return result;
    }

    // With a parent, a value is written only when it differs from what the parent would supply.
    // For example, parent a=1 and store a=1 omits a, while store a=2 writes a=2.
    Properties parentProperties = parent.getProperties();
    Set<String> keys = _properties.keySet();
    for(String sKey : keys){
      String sCurrentValue = _properties.getProperty(sKey).getValue();
      // Uninheritable keys are always written, even when they equal the parent value.
      if(TestConfiguration.isUninheritableProperty(sKey)){
        result.setProperty(sKey, sCurrentValue);
        continue;
      }

      String sParentValue = parentProperties.getProperty(sKey);
      // A key the parent lacks is omitted if it still holds its default.
      if(sParentValue == null && sCurrentValue.equals(getDefaultString(sKey))){
        continue;
      }
      if(sCurrentValue.equals(sParentValue)){
        continue;
      }
      result.setProperty(sKey, sCurrentValue);
    }

    // Keys left at their default are written when the parent has a different value, so the default
    // overrides the inherited one.
    keys = _defaultProperties.keySet();
    for(String sKey : keys){
      if(!isDefault(sKey)){
        continue;
      }
      String sParentValue = parentProperties.getProperty(sKey);
      if(sParentValue == null){
        continue;
      }

      String sCurrentDefaultValue = _defaultProperties.getProperty(sKey).getValue();
      if(sCurrentDefaultValue.equals(sParentValue)){
        continue;
      }
      result.setProperty(sKey, sCurrentDefaultValue);
    }

    // add properties which have default values in configuration, but actually overwritten by parent
    // configuration
    Set<Object> parentKeys = parentProperties.keySet();
    for(Object key : parentKeys){
      // Casting assumes every key in the parent properties is a String.
      String sKey = (String)key;
      if(result.containsKey(sKey)){
        continue;
      }
      if(!isDefault(sKey)){
        continue;
      }
      if(TestConfiguration.isUninheritableProperty(sKey)){
        continue;
      }
      String sParentValue = parentProperties.getProperty(sKey);
      String sCurrentDefaultValue = getDefaultString(sKey);
      // Nothing to write when the parent already supplies the default value.
      if(sParentValue.equals(sCurrentDefaultValue)){
        continue;
      }
      result.setProperty(sKey, getDefaultString(sKey));
    }

    return result;
  }

  public static ConfigurationPreferenceStore create(StorableTestConfiguration config){
    // The store reads from the config's effective properties and writes back into its source
    // properties.
    return new ConfigurationPreferenceStore(config, config.getSourceProperties(), config.getProperties());
  }

  private final FormattedProperties _source;
  private final StorableTestConfiguration _config;
}
