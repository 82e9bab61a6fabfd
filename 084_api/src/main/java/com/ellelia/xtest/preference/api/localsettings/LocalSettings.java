/*
 * Holds local settings as Properties and records, per key, whether a filter has accepted it or
 * marked it invalid, so callers can later ask which keys were accepted, invalid or never used.
 * Contents come from another Properties, from a file loaded by the last registered reader service
 * with its values trimmed, or from a merge of several instances. Each getProperties call returns
 * the accepted entries and also updates the tracking sets, so the key reports depend on which
 * filters were applied before.
 */
package com.ellelia.xtest.preference.api.localsettings;

import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class LocalSettings extends Properties {

  private static final long serialVersionUID = 1L;

  // accepted keys
  private final Set<String> _acceptedKeys = new HashSet<String>();

  // somehow invalid
  private final Set<String> _invalidKeys = new HashSet<String>();

  public LocalSettings() {
    super();
  }

  public LocalSettings(Properties localSettings) {
    // Properties methods synchronize on the instance, so locking the source here keeps other
    // synchronized callers from changing it during the copy.
    synchronized (localSettings) {
      putAll(localSettings);
    }
  }

  public LocalSettings(String sSettingsFile) throws LocalSettingsException {
    if (sSettingsFile == null || sSettingsFile.trim().length() == 0)
      throw new LocalSettingsException(
          "The analysis cannot be performed. The specified path to the settings file is empty.");

    Properties props = new Properties();

    ILocalSettingsReader reader = getLocalSettingsReader();
    // If no reader service is registered, the settings stay empty and no error is raised.
    if (reader != null) {
      reader.loadSettings(sSettingsFile, props);
    }
    trimValues(props);
    putAll(props);
  }

  private static ILocalSettingsReader getLocalSettingsReader() {
    ILocalSettingsReader reader = null;

    List<? extends ILocalSettingsReader> servicesList = ServiceUtil.getServices(ILocalSettingsReader.class);
    // The loop keeps only the last service in the returned list.
    for (ILocalSettingsReader remoteReaderService : servicesList) {
      reader = remoteReaderService;
    }

    if (reader == null) {
      Logger.getLogger().debug("Cannot get the service: " + ILocalSettingsReader.class.getName());
    }
    return reader;
  }

  public LocalSettings(LocalSettings[] aLocalSettings) {
    ILocalSettingsFilter acceptAll = new ILocalSettingsFilter() {
      /** {@inheritDoc} */
      public FilterResult accepts(String sLocalSettingsKey) {
        return ACCEPTED;
      }
    };
    if (aLocalSettings != null) {
      for (LocalSettings aLocalSetting : aLocalSettings) {
        if (aLocalSetting != null) {
          // The accept-all filter copies every entry, and as a side effect it records every key of
          // each source as accepted in that source.
          putAll(aLocalSetting.getProperties(acceptAll));
        }
      }
    }
  }

  /**
   * Returns local settings based on given filter accepting not more than properties
   * available in the container
   * @param filter
   *          the filter use to tell whether key is possible to accept
   * @return properties matched by filter
   */
  public Properties getProperties(ILocalSettingsFilter filter) {
    Properties props = new Properties();
    Enumeration<?> names = propertyNames();
    while (names.hasMoreElements()) {
      String sKey = (String) names.nextElement();
      ILocalSettingsFilter.FilterResult result = filter.accepts(sKey);
      // Once a key is accepted it stays accepted: acceptance removes it from the invalid set, and
      // a later INVALID result for that key is ignored.
      if (result == ILocalSettingsFilter.ACCEPTED) {
        _acceptedKeys.add(sKey);
        String sValue = this.getProperty(sKey);
        if (sValue != null) {
          props.setProperty(sKey, sValue);
        }
        _invalidKeys.remove(sKey);
      } else if (result == ILocalSettingsFilter.INVALID && !_acceptedKeys.contains(sKey)) {
        _invalidKeys.add(sKey);
      }
    }

    return props;
  }

  /**
   * Returns local settings based on given filter accepting all defined properties
   *
   * @param asKeys
   *          - properties which will be returned from LS
   * @return properties matched by filter
   */
  public Properties getProperties(String[] asKeys) {
    Set<String> accepted = new HashSet<String>();
    accepted.addAll(Arrays.asList(asKeys));
    // If all dotted keys share the part before their last dot, that part becomes a prefix, so
    // other keys under it are reported invalid rather than unused. For example, keys a.b.x and
    // a.b.y give the prefix a.b, which makes a.b.z invalid.
    String sCommonPrefix = findCommonPrefix(asKeys);
    ILocalSettingsFilter filter;
    if (sCommonPrefix != null) {
      filter = new DefaultLocalSettingsFilter(accepted, Collections.singletonList(sCommonPrefix));
    } else {
      filter = new DefaultLocalSettingsFilter(accepted);
    }
    return getProperties(filter);
  }

  public String[] getAcceptedKeys() {
    return _acceptedKeys.toArray(new String[_acceptedKeys.size()]);
  }

  public String[] getInvalidKeys() {
    return _invalidKeys.toArray(new String[_invalidKeys.size()]);
  }

  public String[] getUnusedKeys() {
    Set<?> keySet = this.keySet();
    if (_acceptedKeys.isEmpty() && _invalidKeys.isEmpty()) {
      return keySet.toArray(new String[keySet.size()]);
    }
    // When every key has been accepted, no key can be unused.
    if (_acceptedKeys.size() == this.size()) {
      return new String[] {};
    }
    List<String> unusedKeys = new ArrayList<String>(this.size());
    for (Object name : keySet) {
      String sKey = (String) name;
      if (!_acceptedKeys.contains(sKey) && !_invalidKeys.contains(sKey)) {
        unusedKeys.add(sKey);
      }
    }
    return unusedKeys.toArray(new String[unusedKeys.size()]);
  }

  /**
   * Finds common prefix for all keys
   * 
   * @param asKeys
   *          keys used for properties retrieving
   * @return prefix or <code>null</code> if there is no prefix for all keys
   */
  private static String findCommonPrefix(String[] asKeys) {
    String sCommonPrefix = null;

    for (String asKey : asKeys) {
      int pos = asKey.lastIndexOf('.');
      // Keys with no dot, or whose only dot is first, are skipped and do not break the common
      // prefix.
      if (pos > 0) {
        String sPrefix = asKey.substring(0, pos);
        if (sCommonPrefix == null) {
          sCommonPrefix = sPrefix;
        } else if (!sPrefix.equals(sCommonPrefix)) {
          sCommonPrefix = null;
          break;
        }
      }
    }

    return sCommonPrefix;
  }

  private static void trimValues(Properties props) {
    Enumeration<?> names = props.propertyNames();
    while (names.hasMoreElements()) {
      String key = (String) names.nextElement();
      // Trimming removes whitespace around each value read from the file.
      props.setProperty(key, props.getProperty(key).trim());
    }
  }

  private void readObject(ObjectInputStream in) throws IOException {
    // Deserialization is refused by throwing, so an instance cannot be restored from a stream.
    throw new NotSerializableException(this.getClass().getName());
  }

}
