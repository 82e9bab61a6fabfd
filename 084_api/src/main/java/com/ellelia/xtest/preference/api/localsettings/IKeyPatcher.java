package com.ellelia.xtest.preference.api.localsettings;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.Properties;

/**
 * Converts between the values of local settings keys and the values of preference store keys,
 * where they do not map one to one.
 */
public interface IKeyPatcher
{
  /** @return <code>true</code> if the local settings key is handled by this patcher */
  boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey );

  /** @return <code>true</code> if the preference store key is handled by this patcher */
  boolean isStoreKeyRecognized( String sStoreKey );

  /**
   * @param properties local settings
   * @return values of the preference store keys made from the local settings, or <code>null</code>
   *         to keep the defaults
   */
  Properties createPatchValue( Properties properties );

  /**
   * @param store preference store
   * @return values of the local settings keys made from the store, or <code>null</code> for none
   */
  Properties reversePatchValue( IParasoftPreferenceStore store );

  /**
   * @return properties holding the one given value
   */
  default Properties createProperties( String sKey, String sValue )
  {
    // A null value gives an empty Properties rather than null, because Properties, like Hashtable,
    // rejects null values.
    Properties result = new Properties();
    if( sValue != null ) {
      result.setProperty( sKey, sValue );
    }
    return result;
  }
}
