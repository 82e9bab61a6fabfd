package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.util.Properties;

/**
 * Credentials holding only a user name; equality, hash and the single "user" property all derive
 * from it.
 */
public class DemoRepositoryCredentials implements IRepositoryCredentials {

  private String       _sUser;

  private static final String USER_KEY = "user";

  public DemoRepositoryCredentials() {
    this( "" );
  }

  public DemoRepositoryCredentials( String sUser ) {
    _sUser = sUser;
  }
  
  /**
   * Converts this object to a set of properties.
   * 
   * @return a set of properties
   */
  public Properties toProperties() {
    Properties properties = new Properties();
    properties.setProperty( USER_KEY, _sUser );
    return properties;
  }

  /**
   * Loads this object state from a set of properties. If this object must have
   * data (i.e. user name) then it throws an IllegalKeysException
   * that must contain information about the missing properties.
   * 
   * @param properties
   *          the object properties
   * @throws IllegalKeysException
   *           if this object can not be created due to wrong or missing
   *           properties
   */
  public void load( Properties properties ) throws IllegalKeysException {
    // containsKey ignores the Properties defaults table, so a user set only in the defaults is
    // reported as missing.
    if ( !properties.containsKey( USER_KEY ) ) {
      throw new IllegalKeysException( "Missing required property: " + USER_KEY, USER_KEY );
    }
    _sUser = properties.getProperty( USER_KEY );
    // getProperty returns null when the stored value is not a String; the user then falls back to
    // empty.
    if ( _sUser == null ) {
      _sUser = "";
    }
  }

  @Override
  public boolean equals( Object obj ) {
    if ( !(obj instanceof DemoRepositoryCredentials) ) {
      return false;
    }
    return _sUser.equals( ((DemoRepositoryCredentials)obj)._sUser );
  }

  @Override
  public int hashCode() {
    return _sUser.hashCode();
  }

  @Override
  public String toString() {
    return "DirCredentials: " + _sUser;
  }

}
