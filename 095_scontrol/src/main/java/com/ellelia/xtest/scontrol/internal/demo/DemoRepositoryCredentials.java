/*
 * Holds the single user name for a demo repository and moves it to and from a Properties object
 * under the "user" key. Equality, hashing and the text form all come from that one value.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.util.Properties;

public class DemoRepositoryCredentials implements IRepositoryCredentials {

  public DemoRepositoryCredentials()
  {
    // Starts with an empty user so equals and hashCode have a non-null string to work with.
    this("");
  }

  public DemoRepositoryCredentials( String sUser )
  {
    _sUser = sUser;
  }

  public Properties toProperties()
  {
    Properties props = new Properties();
    props.setProperty( USER_KEY, _sUser );
    return props;
  }

  /**
   * @see IRepositoryCredentials#load(Properties)
   */
  public void load( Properties props ) throws IllegalKeysException
  {
    if (!props.containsKey(USER_KEY)) {
      throw new IllegalKeysException(new String[]{"Missing required property: " + USER_KEY, USER_KEY});
    }
    // if user is not set method return null
    // for compatibility it method return empty String
    _sUser = props.getProperty( USER_KEY );
    // The key passed containsKey, yet getProperty returns null when the stored value is not a
    // String, so the empty string stands in.
    if(_sUser == null) {
      _sUser = "";
    }
  }

  public boolean equals( Object obj )
  {
    if( !(obj instanceof DemoRepositoryCredentials ) ) {
      return false;
    }
    return _sUser.equals( ((DemoRepositoryCredentials)obj)._sUser );
  }

  public int hashCode()
  {
    return _sUser.hashCode();
  }

  public String toString()
  {
    return "DirCredentials: " + _sUser;
  }


  private String _sUser;

  private static final String USER_KEY = "user";
}
