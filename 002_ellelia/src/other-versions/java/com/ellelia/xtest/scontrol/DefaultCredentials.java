package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;
import com.ellelia.xtest.scontrol.internal.ccvs.CVSUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Default implementation for {@link IRepositoryCredentials} interface. Uses
 * basic user/password approach.
 */
public class DefaultCredentials implements IRepositoryCredentials {

  /** User (login) name */
  private String _sUser = null;

  /** Password */
  private String _sPassword = null;

  /** Property field (key name) for the user (login) name */
  public static final String LOGIN_NAME = "login";

  /** Property field (key name) for the password */
  public static final String PASSWORD = "password";

  /** Property field (key name) for the old version of the user (login) name -- for backward compatibility */
  private static final String LOGIN_NAME_OLD = "loginname";

  /**
   * <p>
   * Default constructor
   * </p>
   * <p>
   * Use user name and password that are used to authenticate with an SCM Provider
   * </p>
   * 
   * @param sUser
   *          User (login) name. Not null.
   * @param sPassword
   *          Password
   */
  public DefaultCredentials( String sUser, String sPassword ) {
    _sUser = sUser;
    _sPassword = sPassword;
  }

  public String getUser() {
    return _sUser;
  }

  public String getPassword() {
    return _sPassword;
  }

  public void setCredentials( String sUser, String sPassword ) {
    _sUser = sUser;
    _sPassword = sPassword;
  }

  /**
   * The password is decoded here. toProperties() writes it back encrypted.
   */
  public void load( Properties props ) throws IllegalKeysException {
    List<String> missingReqKeys = new ArrayList<String>();
    List<String> missingOptKeys = new ArrayList<String>();

    _sUser = props.getProperty( LOGIN_NAME );
    // Backward compatibility
    if ( _sUser == null ) {
      _sUser = props.getProperty( LOGIN_NAME_OLD );
    }

    if ( _sUser == null ) {
      missingReqKeys.add( LOGIN_NAME );
    }

    String sPassword = props.getProperty( PASSWORD );
    if ( sPassword == null ) {
      if ( isPasswordRequired() ) {
        missingReqKeys.add( PASSWORD );
      } else {
        missingOptKeys.add( PASSWORD );
      }
      // A missing password becomes "" and still goes through decoding below.
      sPassword = "";
    }

    // When this throws, _sUser has already been overwritten, while _sPassword keeps its previous
    // value. The exception lists missing required and optional keys separately.
    if ( !missingReqKeys.isEmpty() ) {
      throw new IllegalKeysException( UString.toArray( missingReqKeys ), UString.toArray( missingOptKeys ) );
    }

    try {
      // Values without the encryption marker are treated as CVS-scrambled. If that decoding
      // rejects the value, the raw string is kept.
      if ( CryptUtil.isEncrypted( sPassword ) ) {
        _sPassword = CryptUtil.decryptPassword( sPassword );
      } else {
        // cvs-default decryption is used when Encrypted flag is not used
        _sPassword = CVSUtil.doCvsDecryption( sPassword );
      }
    } catch ( IllegalArgumentException e ) {
      Logger.getLogger().debug( "Password in " + this.getClass().getSimpleName() + " cannot be decoded with cvs-default algorithm: " + e.toString() ); //$NON-NLS-1$ //$NON-NLS-2$
      _sPassword = sPassword;
    } catch ( UnsupportedEncodingException e ) {
      Logger.getLogger().error( e );
      _sPassword = sPassword;
    }
  }

  public Properties toProperties() {
    Properties props = new Properties();

    // _sUser must be non-null here, because Properties rejects null values.
    props.setProperty( LOGIN_NAME, _sUser );

    try {
      // If encryption fails, the password key is left out. Loading these properties back would
      // then report the password as missing.
      props.setProperty( PASSWORD, CryptUtil.encryptPassword( _sPassword ) );
    } catch ( UnsupportedEncodingException e ) {
      Logger.getLogger().error( e );
    }

    return props;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals( Object obj ) {
    if ( !( obj instanceof DefaultCredentials ) ) {
      return false;
    }
    DefaultCredentials cred = ( DefaultCredentials )obj;
    boolean bSameUser = ( _sUser == null ) ? ( cred._sUser == null ) : _sUser.equals( cred._sUser );
    boolean bSamePassword = ( _sPassword == null ) ? ( cred._sPassword == null ) : _sPassword.equals( cred._sPassword );
    if ( bSameUser && bSamePassword ) {
      return true;
    }
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode() {
    int hashCode = 0;
    if ( _sUser != null ) {
      hashCode = _sUser.hashCode();
    }
    if ( _sPassword != null ) {
      // A null field adds 0. Otherwise the result is user hash + 31 × password hash, which matches
      // the field-by-field equals().
      hashCode += 31 * _sPassword.hashCode();
    }
    return hashCode;
  }

  /**
   * Indicate whether a password is required for this authentication type.
   * Default: <code>true</code>.
   * <p>
   * Subclasses can override this method.
   * </p>
   * 
   * @return true if a password is required for this authentication type.
   */
  protected boolean isPasswordRequired() {
    return true;
  }
}
