/*
 * Holds a user name and password for a repository, loads them from Properties under the login and
 * password keys, and writes them back with the password passed through CryptUtil encryption. load
 * also accepts the legacy loginname key and decrypts a password that CryptUtil reports as
 * encrypted. Subclasses can relax the password requirement by overriding isPasswordRequired.
 * equals and hashCode compare both fields, so two instances with the same user and password match
 * as map keys.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Default set of user credentials - <code>user/password</code> based set
 */
public class DefaultCredentials implements IRepositoryCredentials
{
  ///////////////////////////////////////////////////////////////////////////////
  // Fields 
  ///////////////////////////////////////////////////////////////////////////////
  private String _sUser = null;
  private String _sPassword = null;

 ///////////////////////////////////////////////////////////////////////////////
 // Constants 
 ///////////////////////////////////////////////////////////////////////////////
  public static final String LOGIN_NAME = "login"; //$NON-NLS-1$
  public static final String PASSWORD = "password"; //$NON-NLS-1$
  /**
   * Older key for the user name, read by load only when LOGIN_NAME is absent; toProperties never
   * writes it.
   */
  private static final String LOGIN_NAME_OLD = "loginname"; //$NON-NLS-1$
  
  /**
   * Creates set of credentials
   * @param sUser User name
   * @param sPassword User password
   */
  public DefaultCredentials( String sUser, String sPassword ){
    _sUser = sUser;
    _sPassword = sPassword;
  }

  /**
   * Returns user name
   */
  public String getUser(){
    return _sUser;
  }

  /**
   * Returns user password
   */
  public String getPassword(){
    return _sPassword;
  }

  /**
   * Sets credentials.
   * @param sUser User name.
   * @param sPassword password.
   */
  public void setCredentials( String sUser, String sPassword ){
    _sUser = sUser;
    _sPassword = sPassword;
  }

  /**
   * @throws IllegalKeysException if required keys are missing
   */
  public void load( Properties props )
    throws IllegalKeysException
  {
    List<String> missingReqKeys = new ArrayList<String>();
    List<String> missingOptKeys = new ArrayList<String>();
    
    // The user field is overwritten here, before the key check below, so a load that throws still
    // leaves the user read from props (possibly null) in place, while the password keeps its
    // earlier value.
    _sUser = props.getProperty( LOGIN_NAME );
    if( _sUser == null ) {
      _sUser = props.getProperty( LOGIN_NAME_OLD ); // for backwards compatibility
    }
    
    if( _sUser == null ) {
      missingReqKeys.add( LOGIN_NAME );
    } 
    
    String sPassword = props.getProperty( PASSWORD );
    // With the default isPasswordRequired, a missing password is a required-key error; when a
    // subclass returns false, it is listed only among optional keys and an empty password is used.
    if( sPassword == null ){
      if( isPasswordRequired() ) {
        missingReqKeys.add( PASSWORD );
      } else {
      missingOptKeys.add( PASSWORD );
      }
      sPassword = ""; //$NON-NLS-1$
    } 

    if( !missingReqKeys.isEmpty() ) {
      throw new IllegalKeysException( UString.toArray(missingReqKeys), UString.toArray(missingOptKeys) );
    }

    // A password that CryptUtil cannot decode, or cannot decrypt for lack of the encoding, is kept
    // exactly as read, and one not reported as encrypted is used as is.
    try {
      if( CryptUtil.isEncryptedPassword( sPassword ) ) {
       _sPassword = CryptUtil.decryptPassword( sPassword );    
      } else {
       _sPassword = sPassword;
      } 
    } catch( IllegalArgumentException iae ) {
      //cannot decode, use default
      Logger.getLogger().debug("Password in " + getClass().getSimpleName() + " cannot be decoded: " + iae.toString() ); //$NON-NLS-1$ //$NON-NLS-2$
      _sPassword = sPassword;
    } catch( UnsupportedEncodingException uee ) {
      Logger.getLogger().error( uee );
      _sPassword = sPassword;
    }
  }

  public Properties toProperties()
  {
    Properties props = new Properties();
    props.setProperty( LOGIN_NAME, _sUser );
    try {
      // If encryption throws, the error is logged and the returned Properties holds only the login
      // key.
      props.setProperty( PASSWORD, CryptUtil.encryptPassword( _sPassword ) );
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
    return props;
  }

  /**
   * @see java.lang.Object#equals
   */
  @Override
  public boolean equals( Object obj ){
    if( !(obj instanceof DefaultCredentials) ) {
      return false;
    }

    DefaultCredentials cred = (DefaultCredentials)obj;
    if( Objects.equals( _sUser, cred._sUser ) && Objects.equals( _sPassword, cred._sPassword ) ) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode(){
    // Null fields add nothing; for example, a user hash of 5 and a password hash of 2 give 5 +
    // 31*2 = 67, consistent with equals, which also compares both fields.
    int hashCode = 0;
    if (_sUser != null){
      hashCode = _sUser.hashCode();
    }

    if (_sPassword != null){
      hashCode += 31 * _sPassword.hashCode();
    }

    return hashCode;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Protected features 
  ///////////////////////////////////////////////////////////////////////////////
  /**
   * Returns true if Password is required.
   * @return true  
   */
  protected boolean isPasswordRequired(){
    return true;
  }
}
