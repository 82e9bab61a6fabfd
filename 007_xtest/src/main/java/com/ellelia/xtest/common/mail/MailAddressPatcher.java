/*
 * Derives one sender-address store value from separate username and domain local-settings keys.
 * getKey and isStoreKeyRecognized identify the single store key, while getPatchedKeys and
 * isLocalsettingsKeyRecognized cover the two source keys. createPatchValue joins them into an
 * address, and reversePatchValue returns null, so no value is mapped back.
 */
package com.ellelia.xtest.common.mail;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MailAddressPatcher implements IKeyPatcher
{
  private final String _sMailFromKey;
  private final String _sUsernameKey;
  private final String _sDomainKey;

  public MailAddressPatcher( String sMailFromKey, String sUsernameKey, String sDomainKey )
  {
    _sMailFromKey = sMailFromKey;
    _sUsernameKey = sUsernameKey;
    _sDomainKey = sDomainKey;
  }

  public String getKey()
  {
    return _sMailFromKey;
  }

  public List<String> getPatchedKeys()
  {
    // A fresh list on every call, holding the username key then the domain key.
    List<String> result = new ArrayList<String>();
    result.add( _sUsernameKey );
    result.add( _sDomainKey );
    return result;
  }

  @Override
  public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey )
  {
    if( _sUsernameKey.equals( sLocalsettingsKey ) )
    {
      return true;
    }
    if( _sDomainKey.equals( sLocalsettingsKey ) )
    {
      return true;
    }

    return false;
  }

  @Override
  public boolean isStoreKeyRecognized( String sStoreKey )
  {
    if( _sMailFromKey.equals( sStoreKey ) )
    {
      return true;
    }

    return false;
  }

  @Override
  public Properties createPatchValue( Properties properties )
  {
    // With no username there is nothing to build, so null means no patch, even when a domain is
    // present.
    if( !properties.containsKey( _sUsernameKey ) )
    {
      return null;
    }

    Properties result = new Properties();
    String sUserName = properties.getProperty( _sUsernameKey );
    // Username "u" with domain "d" gives "u@d"; a username already holding "@", or a missing
    // domain key, leaves the username unchanged as the address.
    if( !sUserName.contains( "@" ) && properties.containsKey( _sDomainKey ) ) //$NON-NLS-1$
    {
      result.setProperty( _sMailFromKey, sUserName + "@" + properties.getProperty( _sDomainKey ) ); //$NON-NLS-1$
    }
    else
    {
      result.setProperty( _sMailFromKey, sUserName );
    }
    return result;
  }

  @Override
  public Properties reversePatchValue( IParasoftPreferenceStore store )
  {
    // Not supported at the moment
    return null;
  }
}
