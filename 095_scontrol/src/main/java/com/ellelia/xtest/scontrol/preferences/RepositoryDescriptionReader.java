/*
 * Turns a flat Properties set into repository descriptions, a set of enabled vendor ids,
 * per-vendor client settings and a list of rejected repository groups. read first clears all four
 * collections. It then groups keys starting with "scontrol.rep" by a prefix such as
 * "scontrol.rep1" and builds one description per group through ScmUtil, collecting sorted warning
 * messages for groups that fail. It then scans the registered vendor descriptors for
 * "scontrol.<vendor>.<key>" entries to fill the client settings. The getters expose the results of
 * the last read, and KeysFilter sorts setting keys by the same naming scheme.
 */
package com.ellelia.xtest.scontrol.preferences;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsFilter;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.internal.api.ScmServiceRegistry;
import com.ellelia.xtest.scontrol.util.ScmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Reads source control repositories from Properties object.
 */
public class RepositoryDescriptionReader
{
  /**
   * Results of the last read; clear empties all four at the start of each read, so nothing carries
   * over between calls.
   */
  private final List<RepositoryDescription> _repositories;
  private final Set<String> _enabledVendors;
  private final Map<String,Properties> _clientSettings;
  private final List<Properties> _invalidRepositories;

  public RepositoryDescriptionReader()
  {
    _repositories = new ArrayList<RepositoryDescription>();
    _enabledVendors = new HashSet<String>();
    _clientSettings = new HashMap<String,Properties>();
    _invalidRepositories = new ArrayList<Properties>();
  }

  /**
   * Returns the number of repositories read by this reader instance.
   * 
   * @threadsafety not thread safe
   * 
   * @return The number of repositories read by this reader instance.
   */
  public int getRepositoriesCount()
  {
    return _repositories.size();
  }
  
  public boolean isEmpty() {
    // Invalid repositories are not counted here, so a failed group makes the reader non-empty only
    // if its vendor id was recorded before the failure.
    if(getRepositoriesCount() == 0 && getClientSettingsMap().size() == 0 && getEnabledVendors().length == 0) {
      return true;
    }
    return false;
  }
  
  public RepositoryDescription[] getRepositoryDescriptions() {
    // Copies the list into a new array, so changes to the returned array do not touch the reader's
    // list.
    return _repositories.toArray(new RepositoryDescription[_repositories.size()]);
  }

  public List<Properties> getInvalidRepositories() {
    // Returns the live list; the next read clears it in place.
    return _invalidRepositories;
  }
  
  /**
   * @threadsafety not thread safe
   * 
   * @return The array of enabled vendors.
   */
  public String[] getEnabledVendors() {
    // The array order is unspecified because the ids are kept in a HashSet.
    return _enabledVendors.toArray(new String[_enabledVendors.size()]);
  }

  /**
   * @threadsafety not thread safe
   * 
   * @return The client settings map.
   */
  public Map<String,Properties> getClientSettingsMap() {
    return _clientSettings;
  }

  /**
   * Reads repository descriptions from the properties. This method is not thread safe.
   * Method must be used as a constructor method, which means that this
   * reader instance must be fresh object - all previously read repositories are removed.
   * 
   * @param properties The repositories definitions.
   * 
   * @return Warning issues as an array of localized messages.
   */
  public String[] read(Properties properties) {
    // A TreeSet returns the messages in sorted order and keeps only one copy of identical texts.
    final SortedSet<String> problemsList = new TreeSet<String>();
    clear();
    
    // Keys are group prefixes such as "scontrol.rep1"; values hold that group's keys with the
    // prefix and vendor segment stripped.
    final Map<String,Properties> descProperties = groupByPrefix(properties);
    for(Map.Entry<String, Properties> entry : descProperties.entrySet()) {
      final Properties singleRepositoryProperties = entry.getValue();
      try{
        // The vendor id is recorded before the description is built, so a vendor still counts as
        // enabled when its repository fails or yields no description.
        final String sVendorId = RepositoryDescription.getVendorId(singleRepositoryProperties);
        if(sVendorId != null) {
          _enabledVendors.add(sVendorId);
        }
        // When the vendor is present and registered but no description results, no message is
        // added and the group is silently dropped.
        final RepositoryDescription desc = ScmUtil.getDescription(singleRepositoryProperties);
        if(desc != null) {
          _repositories.add(desc);
        }else{ // report why description could not be obtained
          if(sVendorId == null) {
            problemsList.add(NLS.getFormatted(Messages.MISSING_VENDOR_KEY, new Object[]{entry.getKey()}));
          }else if(ScmServiceRegistry.getDescriptor(sVendorId) == null) {
            problemsList.add(NLS.getFormatted(Messages.UNSUPPORTED_VENDOR_KEY, new Object[]{sVendorId, entry.getKey()}));
          }
        }
      }catch(IllegalKeysException ike) {
        _invalidRepositories.add(singleRepositoryProperties);
        problemsList.add(buildMessage(entry, ike));
        Logger.getLogger().warn(ike);
      }catch(IllegalArgumentException iae) {
        _invalidRepositories.add(singleRepositoryProperties);
        problemsList.add(iae.getLocalizedMessage());
        Logger.getLogger().warn(iae);
      }
    }
    
    // Client settings are read from the original flat properties after the repository loop; this
    // can add further vendors to the enabled set.
    readClientSettings(properties);

    return problemsList.toArray(new String[problemsList.size()]);
  }
  
  /**
   * Removes all read repositories.
   */
  private void clear() {
    _repositories.clear();
    _clientSettings.clear();
    _enabledVendors.clear();
    _invalidRepositories.clear();
  }

  private static String buildMessage(Map.Entry<String, Properties> entry, IllegalKeysException exception)
  {
    final String sVendor = buildVendorString(entry);
    final String sMissingKeys = buildMissingKeys(exception, entry);
    // For example, prefix "scontrol.rep1" with vendor "myvendor" gives "scontrol.rep1 (myvendor)";
    // without a vendor it gives just the prefix.
    final String sRepositoryInfo = new StringBuilder(entry.getKey()).append(sVendor).toString();
    return NLS.getFormatted(Messages.MISSING_REQUIRED_PROPERTIES_KEY, new Object[]{sRepositoryInfo, sMissingKeys});
  }

  private static String buildMissingKeys(IllegalKeysException exception, Map.Entry<String, Properties> entry)
  {
    final String[] missingKeys = exception.getMissingKeys();
    final String[] missingOptKeys = exception.getMissingOptKeys();
    
    final String sKeyPrefix = entry.getKey();
    String sVendorId = RepositoryDescription.getVendorId(entry.getValue());
    if(sVendorId == null) {
      // Used only in the key listing, so a group without a vendor id still shows a full three-part
      // key path.
      sVendorId = "vendor"; //$NON-NLS-1$
    }
    final StringBuffer sb = new StringBuffer();
    // The listing starts with a line separator, so each key appears on its own line after the
    // message text.
    sb.append(IStringConstants.LINE_SEPARATOR);
    
    for (String sKey : missingKeys)
    {
      // For example, prefix "scontrol.rep2", vendor "myvendor" and key "url" give
      // "scontrol.rep2.myvendor.url".
      final String sFullKey = NLS.getFormatted("{0}.{1}.{2}", new Object[]{sKeyPrefix, sVendorId, sKey});
      sb.append(sFullKey).append(IStringConstants.LINE_SEPARATOR);
    }
    for (String sOptKey : missingOptKeys)
    {
      final String sFullKey = NLS.getFormatted("{0}.{1}.{2} (optional)", new Object[]{sKeyPrefix, sVendorId, sOptKey});
      sb.append(sFullKey).append(IStringConstants.LINE_SEPARATOR);
    }
    
    return sb.toString();
  }

  private static String buildVendorString(Map.Entry<String, Properties> entry)
  {
    String sVendorResultString = ""; //$NON-NLS-1$
    final String sVendorId = RepositoryDescription.getVendorId(entry.getValue());
    if(sVendorId != null) {
      sVendorResultString = new StringBuilder(" (").append(sVendorId).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return sVendorResultString;
  }
  
  public static ILocalSettingsFilter getKeysFilter(){
    return new KeysFilter();
  }
  
  private static Map<String,Properties> groupByPrefix(Properties properties) {
    // result.get(sPrefix) at the end of the loop relies on this factory to supply a fresh
    // Properties for a prefix it has not seen yet.
    final DefaultMap<String,Properties> result = new DefaultMap<String,Properties>(new DefaultMap.IDefaultValue<Properties>()
    {
      public Properties getDefault()
      {
        return new Properties();
      }
    });
    
    for(Object key: properties.keySet() ) {
      final String sKey = (String) key;
      String sValue = properties.getProperty(sKey);
      // getProperty returns null when a key's value is not a String; such entries are stored as an
      // empty value instead.
      if(sValue == null ) {
        sValue = ""; //$NON-NLS-1$
      }
      if(! sKey.startsWith("scontrol.rep" )) { //$NON-NLS-1$
        continue;
      }
      // Looks for the dot that ends the group prefix; a key such as "scontrol.rep1" with no
      // further dot has no group and is skipped.
      int index = sKey.indexOf('.', "scontrol.rep".length() ); //$NON-NLS-1$
      if(index < 0) {
        continue;
      }
      final String sPrefix = sKey.substring(0, index);
      // For example, "scontrol.rep1.myvendor.url" gives the prefix "scontrol.rep1" and the rest
      // "myvendor.url", which becomes "url"; "scontrol.rep1.type" keeps "type" because the rest
      // has no dot.
      String sRealKey = sKey.substring(index+1);
      index = sRealKey.indexOf('.');
      if(index > 0) {
        sRealKey = sRealKey.substring(index+1);
      }
      // Values are trimmed; two keys in a group that differ only in the vendor segment collide,
      // and whichever the keySet iteration reaches last wins.
      result.get(sPrefix).setProperty(sRealKey, sValue.trim());
    }
    return result;
  }
  
  private void readClientSettings(Properties properties) {
    final Collection<SourceControlDescriptor> descList = ScmServiceRegistry.getAllDescriptors();
    for(SourceControlDescriptor desc: descList ) {
      final String sVendorId = desc.getVendorId();
      final Collection<String> keys = desc.getAllSettingsKeys();
      Properties settings = null;
      for(String sRawKey: keys) {
        final String sFullKey = new StringBuilder("scontrol.").append(sVendorId).append('.').append(sRawKey).toString(); //$NON-NLS-1$
        // Only keys actually present are copied, and the Properties is created lazily, so a vendor
        // with none of its keys gets no map entry and is not enabled here.
        if(properties.containsKey(sFullKey)) {
          _enabledVendors.add(sVendorId);
          if(settings == null) {
            settings = new Properties();
            _clientSettings.put(sVendorId, settings);
          }
          // Unlike repository values, client setting values are stored untrimmed.
          settings.setProperty(sRawKey, properties.getProperty(sFullKey));
        }
      }
    }
  }

  /**
   * Sorts local setting keys: vendor client settings and numbered repository keys are accepted,
   * other "scontrol" keys are invalid, and all other keys are not accepted.
   */
  protected static class KeysFilter implements ILocalSettingsFilter
  {
    public FilterResult accepts(String sKey)
    {
      if( ! sKey.startsWith("scontrol" ) ){ //$NON-NLS-1$
        return ILocalSettingsFilter.NOTACCEPTED;
      }
      
      for( SourceControlDescriptor desc : ScmServiceRegistry.getAllDescriptors() ){
        final String sClientSettingsPrefix = new StringBuilder("scontrol.").append(desc.getVendorId()).toString(); //$NON-NLS-1$
        // This is a plain prefix match with no trailing dot, so it is checked first and any key
        // starting with "scontrol.<vendorId>" is accepted.
        if( sKey.startsWith(sClientSettingsPrefix) ){
          return ILocalSettingsFilter.ACCEPTED;
        }
      }
      
      if(!sKey.startsWith("scontrol.rep")){ //$NON-NLS-1$
        return ILocalSettingsFilter.INVALID;
      }
      
      final int dotIdx = sKey.indexOf('.', "scontrol.rep".length() ); //$NON-NLS-1$
      // indexOf returns -1 when there is no dot after "scontrol.rep", so a key such as
      // "scontrol.rep1" is invalid.
      if(dotIdx <= 0){
        return ILocalSettingsFilter.INVALID;
      }
      
      // The text between "scontrol.rep" and the dot must parse as an int, so "scontrol.repX.type"
      // is invalid; an empty index, as in "scontrol.rep.type", skips this check and is accepted.
      if((dotIdx > "scontrol.rep".length())){ //$NON-NLS-1$
        final String sIndex = sKey.substring("scontrol.rep".length(), dotIdx); //$NON-NLS-1$
        try{
          Integer.parseInt(sIndex);
        }catch(NumberFormatException nfe){
          return ILocalSettingsFilter.INVALID;
        }
      }

      return ILocalSettingsFilter.ACCEPTED;
    }
  }
}
