package com.ellelia.xtest.preference.api.localsettings;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes.KeyType;

import java.util.Properties;

/**
 * A local settings key and the preference store key it maps to. Keys whose values do not map one
 * to one are converted by an {@link IKeyPatcher}.
 */
public class LocalSettingsKey
{
  private final String _sLocalsettingsKey;
  private final String _sPreferenceStoreKey;
  private final KeyType _keyType;
  private final IKeyPatcher _valuePatcher;
  private final String[] _asDeprecatedLocalsettingsKeys;

  /** The same key in the local settings and in the store, with a text value. */
  public LocalSettingsKey( String sKey )
  {
    this( sKey, sKey, KeyType.NORMAL );
  }

  public LocalSettingsKey( String sLocalsettingsKey, String sPreferenceStoreKey, KeyType keyType )
  {
    this( sLocalsettingsKey, sPreferenceStoreKey, keyType, null, null );
  }

  /**
   * @param asDeprecatedLocalsettingsKeys former names of the local settings key, still read
   */
  public LocalSettingsKey( String sLocalsettingsKey, String sPreferenceStoreKey, KeyType keyType,
    String[] asDeprecatedLocalsettingsKeys )
  {
    this( sLocalsettingsKey, sPreferenceStoreKey, keyType, null, asDeprecatedLocalsettingsKeys );
  }

  /** A key whose values are converted by the patcher. */
  public LocalSettingsKey( String sKey, KeyType keyType, IKeyPatcher valuePatcher )
  {
    this( sKey, sKey, keyType, valuePatcher, null );
  }

  /**
   * The array of former names is kept as given, not copied, and getDeprecatedLocalsettingsKeys
   * returns that same array.
   */
  public LocalSettingsKey( String sLocalsettingsKey, String sPreferenceStoreKey, KeyType keyType, IKeyPatcher valuePatcher,
    String[] asDeprecatedLocalsettingsKeys )
  {
    _sLocalsettingsKey = sLocalsettingsKey;
    _sPreferenceStoreKey = sPreferenceStoreKey;
    _keyType = keyType;
    _valuePatcher = valuePatcher;
    _asDeprecatedLocalsettingsKeys = asDeprecatedLocalsettingsKeys;
  }

  /** @return the local settings key */
  public String getLocalsettingsKey()
  {
    return _sLocalsettingsKey;
  }

  /** @return the preference store key */
  public String getPreferenceStoreKey()
  {
    return _sPreferenceStoreKey;
  }

  /** @return type of the value */
  public KeyType getKeyType()
  {
    return _keyType;
  }

  /** @return the patcher converting the values, or <code>null</code> */
  public IKeyPatcher getValuePatcher()
  {
    return _valuePatcher;
  }

  /** @return former names of the local settings key, or <code>null</code> */
  public String[] getDeprecatedLocalsettingsKeys()
  {
    return _asDeprecatedLocalsettingsKeys;
  }

  /** @return <code>true</code> if the key can be set in the local settings */
  public boolean isLocalsettingsMapped()
  {
    // A key built with a null local settings key lives only in the store. Without a patcher it is
    // never exported.
    return _sLocalsettingsKey != null;
  }

  /**
   * @return <code>true</code> if the local settings key is this key, one of its former names or a
   *         key handled by its patcher
   */
  public boolean containsLocalsettingsKey( String sKey )
  {
    if( sKey == null ) {
      return false;
    }
    if( sKey.equals( _sLocalsettingsKey ) ) {
      return true;
    }
    // A null array means there are no former names.
    if( _asDeprecatedLocalsettingsKeys != null ) {
      for( String sDeprecated : _asDeprecatedLocalsettingsKeys ) {
        if( sKey.equals( sDeprecated ) ) {
          return true;
        }
      }
    }
    // The patcher is asked last, after the exact name and the former names.
    return ( _valuePatcher != null ) && _valuePatcher.isLocalsettingsKeyRecognized( sKey );
  }

  /**
   * @param store the preference store
   * @return the local settings made from the value in the store, or <code>null</code> if the store
   *         has none
   */
  public Properties exportToLocalsettings( IParasoftPreferenceStore store )
  {
    // A patcher handles export on its own, even when the local settings key is null or the store
    // lacks the store key.
    if( _valuePatcher != null ) {
      return _valuePatcher.reversePatchValue( store );
    }
    if( !isLocalsettingsMapped() || !store.contains( _sPreferenceStoreKey ) ) {
      return null;
    }
    // Boolean keys are written as "true" or "false" from getBoolean, not from the stored string.
    String sValue = ( _keyType == KeyType.BOOLEAN ) ? String.valueOf( store.getBoolean( _sPreferenceStoreKey ) )
      : store.getString( _sPreferenceStoreKey );
    Properties result = new Properties();
    result.setProperty( _sLocalsettingsKey, sValue );
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !( obj instanceof LocalSettingsKey ) ) {
      return false;
    }
    LocalSettingsKey other = (LocalSettingsKey)obj;
    // Only the two key names count. Type, patcher and former names are ignored, so keys that
    // differ only there are equal. hashCode uses the same two fields to stay consistent.
    return equals( _sLocalsettingsKey, other._sLocalsettingsKey ) && equals( _sPreferenceStoreKey, other._sPreferenceStoreKey );
  }

  @Override
  public int hashCode()
  {
    return ( _sLocalsettingsKey != null ? _sLocalsettingsKey.hashCode() : 0 ) * 31
      + ( _sPreferenceStoreKey != null ? _sPreferenceStoreKey.hashCode() : 0 );
  }

  @Override
  public String toString()
  {
    return _sLocalsettingsKey + " -> " + _sPreferenceStoreKey; //$NON-NLS-1$
  }

  /**
   * A null-safe comparison in which two nulls are equal.
   */
  private static boolean equals( String s1, String s2 )
  {
    return s1 == null ? s2 == null : s1.equals( s2 );
  }
}
