/*
 * Holds a CVS user name, a plain-text password and extended connection credentials, and converts
 * them to and from a Properties map. A password given in CVS-encoded form is decoded in the
 * constructor. getEncryptedPassword re-encodes it lazily and caches the result until load clears
 * the cache. load rewrites legacy keys and fills in a user taken from the root before passing the
 * map to the superclass. toProperties adds the extended credentials only when they hold something
 * for the user.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.DefaultCredentials;
import com.ellelia.xtest.scontrol.internal.ccvs.ext.CVSExtCredentials;

import java.util.Properties;

/** 
   <p> Credentials for CVS repository. </p>
*/
public class CVSRepositoryCredentials extends DefaultCredentials {

  /**
   * Cache for getEncryptedPassword. Null means it has not been computed yet, and load sets it back
   * to null so that a newly loaded password is encoded again.
   */
  private String _sEncryptedPassword = null;
  private CVSExtCredentials _extCustomCredentials = new CVSExtCredentials();
  /**
   * Legacy key for the password; load copies its value to "password".
   */
  private static final String OLD_CVS_PASSWORD = "pass";

  public CVSRepositoryCredentials( String sUser, String sPassword, boolean bEncoded ) 
  {
    super( sUser, bEncoded ? CVSUtil.doCvsDecryption( sPassword ) : sPassword );
  } // CVSRepositoryCredentials

  public CVSRepositoryCredentials( String sUser, String sPassword, boolean bEncoded, CVSExtCredentials sshCredentials )
  {
    super( sUser, bEncoded ? CVSUtil.doCvsDecryption( sPassword ) : sPassword );
    this._extCustomCredentials = sshCredentials;
  } // CVSRepositoryCredentials

  /*package*/ CVSRepositoryCredentials( String sUser ) 
  {
    super( sUser, "" );
  } // CVSRepositoryCredentials

  public String getEncryptedPassword() 
  {
    if( _sEncryptedPassword == null ) {
      try {
        _sEncryptedPassword = CVSUtil.doCvsEncryption( getPassword() );
      } catch( IllegalArgumentException ix ) {
        Logger.getLogger().warn( ix );
        // An empty string is cached when encoding fails, so the failing encryption is not retried
        // until load clears the cache.
        _sEncryptedPassword = "";
      }
    }
    return _sEncryptedPassword;
  } // getEncryptedPassword
  
  public CVSExtCredentials getExtCredentials() {
    return _extCustomCredentials;
  } // getExtCredentials

  public void setExtCredentials( CVSExtCredentials extCustomProperties ) {
    this._extCustomCredentials = extCustomProperties;
  } // setExtCredentials

  public void load( Properties properties )
    throws IllegalArgumentException
  {
    // The key rewrites below go into this copy, so the caller's map stays as it was.
    Properties self = new Properties();
    self.putAll( properties );

    CVSRoot cvsRoot = null;
    
    String sRoot = properties.getProperty( CVSRepositoryProperties.CVSROOT );
    if( UString.isNonEmptyTrimmed( sRoot ) ) {
      cvsRoot = new CVSRoot( sRoot );
      // A local root needs no login, so loading stops here and the current user, password and
      // extended credentials stay unchanged.
      if( cvsRoot.isLocal() ) {
        return;
      } // if
    } // if

    // An explicit "login" entry wins. Otherwise the user named in the root, if there is one, fills
    // it in.
    if( !self.containsKey( "login" ) ) {
      String sUser = null;
      if( cvsRoot != null ) {
        sUser = cvsRoot.getUser();
      } // if
      if( sUser != null ) {
        self.setProperty( "login", sUser );
      } // if
    } // if
    // The legacy key overrides any "password" entry that is already present.
    if( self.containsKey( OLD_CVS_PASSWORD ) ) {
      self.setProperty( "password", properties.getProperty( OLD_CVS_PASSWORD ) );
    } // if
    super.load( self );
    _sEncryptedPassword = null;
    _extCustomCredentials = CVSExtCredentials.load( self, getUser(), "" );
  } // load

  public Properties toProperties()
  {
    Properties properties = super.toProperties();
    // Extended credentials are written only when they are non-null and not empty for the current
    // user.
    if( _extCustomCredentials != null && !_extCustomCredentials.isEmpty( getUser() ) ) {
      properties = (Properties)_extCustomCredentials.toProperties( properties, getUser(), "" );
    } // if
    return properties;
  } // toProperties

  public boolean hasPassword()
  {
    return UString.isNonEmpty( getPassword() );
  } // hasPassword

} // CVSRepositoryCredentials
