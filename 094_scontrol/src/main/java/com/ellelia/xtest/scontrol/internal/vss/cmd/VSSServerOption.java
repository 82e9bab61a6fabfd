package com.ellelia.xtest.scontrol.internal.vss.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.vss.VSSRepositoryProperties;

/**
 * Class for basic VSS repository authentication parameters.
 *
 */
public final class VSSServerOption {

  //MEMBER DATA
  private String _ssDir = null;
  private String _userName = null;
  private String _password = null;
  private String _vssIniFile = null;

  //-------------------------------------------------------
  //CONSTRUCTORS

  /**
   * @param desc Description of repository.
   */
  public VSSServerOption( RepositoryDescription desc ) {
    // The casts throw ClassCastException if the description holds properties or credentials of
    // another repository type.
    this( (VSSRepositoryProperties)desc.getRepositoryProperties(),
          (VSSRepositoryCredentials)desc.getRepositoryCredentials() );
  }

  //-------------------------------------------------------

  /**
   * CONSTRUCTOR
   * @param props {@link VSSRepositoryProperties} instance.
   * @param creds {@link VSSRepositoryCredentials} instance.
   */
  public VSSServerOption( VSSRepositoryProperties props, VSSRepositoryCredentials creds ) {
    // Both arguments must be non-null; each value is copied once here, so later changes to props
    // or creds are not seen.
    _ssDir = props.getSSDIR();
    _userName = creds.getUser();
    _password = creds.getPassword();
    _vssIniFile = props.getVssIniFile();
  }

  //MEMBER METHOD
  /**
   * @return {@link #_password}
   */
  public String getPassword() {
    return _password;
  }

  /**
   * @return {@link #_ssDir}
   */
  public String getSsDir() {
    return _ssDir;
  }

  /**
   * @return {@link #_userName}
   */
  public String getUserName() {
    return _userName;
  }

  /**
   * @return {@link #_vssIniFile}
   */
  public String getVssIniFile() {
    return _vssIniFile;
  }

  @Override
  public boolean equals( Object other ) {
    if( !(other instanceof VSSServerOption) ) {
      return false;
    }
    VSSServerOption otherOption = (VSSServerOption)other;
    // Only the database directory and user name count; two options differing just in password or
    // ini file are equal.
    if( UString.equals( _ssDir, otherOption._ssDir ) && UString.equals( _userName, otherOption._userName ) ) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Consistent with equals since both use only these two fields; a null field is concatenated as
    // the text "null".
    return (_ssDir + _userName).hashCode();
  }
}
