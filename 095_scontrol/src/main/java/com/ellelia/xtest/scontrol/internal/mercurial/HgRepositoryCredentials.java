package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;

import java.util.Properties;

/**
 * The credentials for the Mercurial repository.
 */
@SuppressWarnings("nls")
public class HgRepositoryCredentials implements IRepositoryCredentials {

  private String _sUser = null;


  /**
   * Constructs empty credentials.
   */
  public HgRepositoryCredentials() {
    // A null user means toProperties() writes no "login" key.
    this(null);
  }


  /**
   * Constructs the credentials using the given user name.
   * 
   * @param sUser
   *          the user name
   */
  public HgRepositoryCredentials(String sUser) {
    _sUser = sUser;
  }


  /**
   * Gets the user.
   * 
   * @return the user name
   */
  public String getUser() {
    return _sUser;
  }


  /**
   * Loads properties.
   * 
   * @param props
   *          the properties
   * @see IRepositoryCredentials#load(java.util.Properties)
   */
  @Override
  public void load( Properties props ) throws IllegalArgumentException {
    // Replaces any previous user, and a missing "login" key clears it to null; no key is required.
    _sUser = props.getProperty( "login" );
  }


  /**
   * Converts this object to properties.
   * 
   * @return the properties
   * @see IRepositoryCredentials#toProperties()
   */
  @Override
  public Properties toProperties() {
    Properties props = new Properties();
    // A null user is left out rather than stored, so load() on the result restores a null user.
    if( _sUser != null ) {
      props.setProperty( "login", _sUser );
    }
    return props;
  }


  /**
   * Indicates whether the specified object is equal to this object.
   * 
   * @param obj
   *          the object to compare with
   * 
   * @return <code>true</code> if this object is the same as the specified
   *         object; <code>false</code> otherwise
   * @see Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof HgRepositoryCredentials) ) {
      return false;
    }
    HgRepositoryCredentials other = (HgRepositoryCredentials)obj;
    // Compares only the user, so two instances with the same user, or both with null, are equal.
    return UObject.equals( _sUser, other._sUser );
  }


  /**
   * Returns a hash code value for this object.
   * 
   * @return a hash code value for this object
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    // A null user hashes to 1; equal objects still hash alike because equals looks only at the
    // user.
    return _sUser != null ? _sUser.hashCode() : 1;
  }

}
