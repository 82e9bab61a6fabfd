package com.ellelia.xtest.preference.api.localsettings;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Helpers for the key patchers.
 */
public final class KeyPatcherUtil
{
  private KeyPatcherUtil()
  {}

  /**
   * @return the keys of the local settings (with their defaults) handled by the patcher
   */
  public static List<String> getPatchedKeys( IKeyPatcher patcher, Properties localSettings )
  {
    List<String> result = new ArrayList<String>();
    // propertyNames also walks the defaults of localSettings. It throws ClassCastException if any
    // key is not a String.
    for( Enumeration<?> names = localSettings.propertyNames(); names.hasMoreElements(); ) {
      String sKey = (String)names.nextElement();
      if( patcher.isLocalsettingsKeyRecognized( sKey ) ) {
        result.add( sKey );
      }
    }
    return result;
  }
}
