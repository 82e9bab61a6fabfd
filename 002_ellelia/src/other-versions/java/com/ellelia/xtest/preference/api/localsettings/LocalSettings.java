package com.ellelia.xtest.preference.api.localsettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Contains settings from *.localsettings files.
 */
public class LocalSettings extends Properties {

  /**
   * Both sets grow over every getProperties(filter) call and are never cleared. Accepting a key
   * removes it from _invalidKeys, and a key accepted once is never marked invalid later.
   */
  private final Set<String> _acceptedKeys = new HashSet<String>();
  private final Set<String> _invalidKeys = new HashSet<String>();

  private static final long serialVersionUID = 1L;

  public LocalSettings() {
    super();
  }

  public LocalSettings(Properties localSettings) {
    super();
    putAll(localSettings);
  }

  /**
   * Constructor.
   *
   * @param sSettingsFile local settings file.
   * @throws LocalSettingsException thrown when the input file is invalid.
   */
  public LocalSettings(String sSettingsFile) throws LocalSettingsException {
    super();
    FileInputStream fis = null;
    Properties props = new Properties();
    try {
      fis = new FileInputStream(sSettingsFile);
      props.load(fis);
    } catch (IOException ioe) {
      throw new LocalSettingsException(ioe.getMessage());
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ioe) {
          Logger.getLogger().error(ioe);
        }
      }
    }
    // Only values read from a file are trimmed. The other constructors copy values as they are.
    trimValues(props);
    putAll(props);
  }

  /**
   * Constructor.
   *
   * @param aLocalSettings Array of local settings to combine. Null is allowed for individual elements.
   */
  public LocalSettings(LocalSettings[] aLocalSettings) {
    super();
    ILocalSettingsFilter acceptAll = new ILocalSettingsFilter() {
      @Override
      public FilterResult accepts(String sLocalSettingsKey) {
        return ACCEPTED;
      }
    };
    if (aLocalSettings != null) {
      for (LocalSettings aLocalSetting : aLocalSettings) {
        if (aLocalSetting != null) {
          // Later elements overwrite earlier ones on duplicate keys. The accept-all filter also
          // marks every key of each source as accepted on that source object.
          this.putAll(aLocalSetting.getProperties(acceptAll));
        }
      }
    }
  }

  /**
   * Gets properties contained in this set that are accepted by the filter. If the filter accepts
   * preferences not present in this set, those preferences are not added to the "getProperties()" return value.
   *
   * @return Properties from this set accepted by filter.
   */
  public Properties getProperties(ILocalSettingsFilter filter) {
    Properties props = new Properties();
    Enumeration<?> names = propertyNames();
    while (names.hasMoreElements()) {
      String sKey = (String)names.nextElement();
      FilterResult result = filter.accepts(sKey);
      if (result == ILocalSettingsFilter.ACCEPTED) {
        _acceptedKeys.add(sKey);
        String sValue = getProperty(sKey);
        // Properties.getProperty returns null for non-String values, so such entries count as
        // accepted but are not copied.
        if (sValue != null) {
          props.setProperty(sKey, sValue);
        }
        _invalidKeys.remove(sKey);
      } else if (result == ILocalSettingsFilter.INVALID) {
        // If an earlier filter accepted the key, a later INVALID result from another filter does
        // not mark it invalid.
        if (!_acceptedKeys.contains(sKey)) {
          _invalidKeys.add(sKey);
        }
      }
    }
    return props;
  }

  /**
   * Gets properties defined in the set of accepted keys.
   *
   * @param asKeys set of accepted keys.
   * @return properties defined in the set of accepted keys.
   */
  public Properties getProperties(String[] asKeys) {
    Set<String> accepted = new HashSet<String>();
    accepted.addAll(Arrays.asList(asKeys));
    // For keys {"a.b.x", "a.b.y"} the prefix is "a.b", so another key such as "a.b.z" in the
    // settings becomes INVALID. For {"a.b.x", "c.y"} there is no prefix and only exact keys are
    // matched.
    String sCommonPrefix = findCommonPrefix(asKeys);
    ILocalSettingsFilter filter = (sCommonPrefix != null)
                                  ? new DefaultLocalSettingsFilter(accepted, Collections.singletonList(sCommonPrefix))
                                  : new DefaultLocalSettingsFilter(accepted);
    return getProperties(filter);
  }

  /**
   * Gets keys accepted by previous calls to <code>getProperties(*)</code> methods.
   *
   * @return accepted keys.
   */
  public String[] getAcceptedKeys() {
    return _acceptedKeys.toArray(new String[_acceptedKeys.size()]);
  }

  /**
   * Gets keys rejected by previous calls to <code>getProperties(*)</code> methods.
   * Entries found in the localsettings file that do not match any rules and that have
   * not been marked as valid are invalid.
   *
   * @return invalid keys.
   */
  public String[] getInvalidKeys() {
    return _invalidKeys.toArray(new String[_invalidKeys.size()]);
  }

  /**
   * Gets keys that have not been accepted or rejected yet by previous calls to
   * <code>getProperties(*)</code> methods.
   *
   * @return all local settings keys that have not been used yet.
   * @see #getInvalidKeys()
   * @see #getAcceptedKeys()
   */
  public String[] getUnusedKeys() {
    Set<?> keySet = keySet();
    // Until some key has been accepted or marked invalid, every key counts as unused.
    if (_acceptedKeys.isEmpty() && _invalidKeys.isEmpty()) {
      // If both are empty then getProperties(ILocalSettingsFilter filter) has not been called yet.
      return keySet.toArray(new String[keySet.size()]);
    } else if (_acceptedKeys.size() == size()) {
      // Optimization for checking unused keys - avoids always using the list check
      return new String[0];
    }

    // Algorithm used here is consistent with algorithm used by getProperties(ILocalSettingsFilter filter).
    List<String> unusedKeys = new ArrayList<String>(size());
    for (Object name : keySet) {
      String sKey = (String)name;
      if (!_acceptedKeys.contains(sKey) && !_invalidKeys.contains(sKey)) {
        unusedKeys.add(sKey);
      }
    }
    return unusedKeys.toArray(new String[unusedKeys.size()]);
  }

  /**
   * Returns the part before the last dot when every dotted key shares it: "a.b.c" gives "a.b". The
   * prefix has no trailing dot, so "a.bz" also starts with it. Keys without a dot or starting with
   * one are ignored. Returns null when none qualify or two prefixes differ.
   */
  private static String findCommonPrefix(String[] asKeys) {
    String sCommonPrefix = null;
    for (String asKey : asKeys) {
      // prefix is everything before the last dot
      int pos = asKey.lastIndexOf('.');
      if (pos > 0) { // skip keys with no dot or starting with dot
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

  /**
   * Only existing keys get new values, so no keys are added while the names are enumerated.
   */
  private static void trimValues(Properties props) {
    Enumeration<?> names = props.propertyNames();
    while (names.hasMoreElements()) {
      String key = (String)names.nextElement();
      props.setProperty(key, props.getProperty(key).trim());
    }
  }
}
