/*
 * Writes the enabled repositories and client settings of a SourceControlPreferences into flat
 * Properties keys, using the naming scheme that RepositoryDescriptionReader parses. Each
 * repository takes the first "scontrol.repN" prefix whose type key is unused in the target. Its
 * description properties go under "scontrol.repN.<vendor>.<key>", except "type", which sits
 * directly under the prefix. Client settings of enabled vendors are written as
 * "scontrol.<vendor>.<key>", and blank values are skipped.
 */
package com.ellelia.xtest.scontrol.preferences;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.internal.api.ScmServiceRegistry;

import java.util.Collection;
import java.util.Properties;

/**
 * Writes repositories and client settings to Properties object.
 */
public final class RepositoryDescriptionWriter {

  private RepositoryDescriptionWriter() { }

  public static void write(Properties target, SourceControlPreferences preferences) {
    // Keys already in target are kept; new repository prefixes are numbered past any repository
    // whose type key is already there.
    writeDescriptions(preferences.getEnabledRepositories(), target);
    writeClientSettings(preferences, target);
  }

  private static void writeDescriptions(RepositoryDescription[] descriptions, Properties target) {
    for (RepositoryDescription description : descriptions) {
      writeRepositoryDescription(description, target);
    }
  }

  private static void writeClientSettings(SourceControlPreferences preferences, Properties properties) {
    final Collection<SourceControlDescriptor> descList = ScmServiceRegistry.getAllDescriptors();
    for(SourceControlDescriptor desc: descList ) {
      final String sVendorId = desc.getVendorId();
      if(preferences.isSourceControlEnabled(sVendorId)) {
        final Collection<String> keys = desc.getAllSettingsKeys();
        for(String sRawKey: keys) {
          final String sFullKey = new StringBuilder("scontrol.").append(sVendorId).append('.').append(sRawKey).toString(); //$NON-NLS-1$
          // The lookup key joins the vendor's settings prefix with the raw key; String.valueOf
          // turns a null prefix into the text "null".
          final String sSCKey = new StringBuilder(String.valueOf(SourceControlPreferences.getSourceControlSettingsKeyPrefix(desc.getVendorId()))).append(sRawKey).toString();
          final String sValue = preferences.getSetting(sSCKey);
          // Empty or whitespace-only values are not written, so the reader never sees them for
          // this vendor.
          if(UString.isEmptyTrimmed(sValue)) {
            continue;
          }
          properties.setProperty(sFullKey, sValue);
        }
      }
    }
  }
  
  private static String assignRepositoryPrefix(Properties properties) {
    int counter = 0;
    String sTypeKey = null;
    String sRepoPrefix = null;
    // For example, with "scontrol.rep1.type" and "scontrol.rep2.type" already set, the loop tries
    // 1 and then 2 and returns "scontrol.rep3"; a slot whose type key is missing counts as free.
    do{
      counter++;
      sRepoPrefix = new StringBuilder("scontrol.rep").append(counter).toString(); //$NON-NLS-1$
      sTypeKey = new StringBuilder(sRepoPrefix).append('.').append("type").toString(); //$NON-NLS-1$
    }while(properties.getProperty(sTypeKey) != null);

    return sRepoPrefix;
  }

  private static void writeRepositoryDescription(RepositoryDescription description, Properties target) {
    final String sVendorId = description.getVendorId();
    final String sPrefix = assignRepositoryPrefix(target);
    final Properties props = description.toProperties();
    toLocalSettings(props, target, sPrefix, sVendorId);
  }
  
  private static void toLocalSettings(Properties props, Properties localSettings, String sPrefix, String sVendorId){
    for(Object key : props.keySet() ) {
      final String sKey = (String) key;
      // For example, with prefix "scontrol.rep3" and vendor "myvendor", "type" becomes
      // "scontrol.rep3.type" and "url" becomes "scontrol.rep3.myvendor.url", which groupByPrefix
      // reduces back to "type" and "url".
      final String sLocalSettingsKey = "type".equals(sKey) //$NON-NLS-1$
      ? new StringBuilder(sPrefix).append('.').append(sKey).toString()
      : new StringBuilder(sPrefix).append('.').append(sVendorId).append('.').append(sKey).toString();
        
      // The empty default covers entries whose value is not a String, for which getProperty finds
      // no value.
      final String sValue = props.getProperty(sKey, "");  //$NON-NLS-1$
      localSettings.setProperty(sLocalSettingsKey, sValue);
      
    }
  }
  
}
