/*
 * Extends the user and password credentials with a Perforce client name, written under the
 * "client" key and read back from that key or the older "p4client" one. The password is optional
 * here, and equality and hashing include the client.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.scontrol.DefaultCredentials;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PerforceRepositoryCredentials extends DefaultCredentials {

  private String _sClient = null;
  final static String   P4CLIENT = "client";
  public final static String   P4CLIENT_OLD = "p4client";

  public PerforceRepositoryCredentials( String sUser_, String sPassword_, String sClient_ )
  {
    super( sUser_, sPassword_ );
    _sClient = sClient_;
  }

  @Override
  public Properties toProperties(){
    Properties props_ = super.toProperties();
    // A null client is left out because Properties rejects null values; loading such properties
    // later reports the client key as missing.
    if( getClient() != null ) {
      props_.setProperty( P4CLIENT, getClient() );
    }
    return props_;
  }

  @Override
  public void load( final Properties props_ ) throws IllegalKeysException
  {
    // Gathers the superclass's missing-key error and the client check into one
    // IllegalKeysException so that all missing keys are reported together; a missing client is
    // named by the new key only.
    List<IllegalKeysException> invalidKeysExceptions_ = new ArrayList<IllegalKeysException>();
    try {
      super.load( props_ );
    } catch (IllegalKeysException ex) {
      invalidKeysExceptions_.add(ex);
    }

    _sClient = props_.getProperty( P4CLIENT );
    if( _sClient == null ) {
      // possibly an older version of the repository credentials, try this property
      _sClient = props_.getProperty( P4CLIENT_OLD );
    }
    if( _sClient == null ) {
      invalidKeysExceptions_.add( new IllegalKeysException( new String[] { P4CLIENT } ) );
    }
    if (invalidKeysExceptions_.size()>0) {
      throw new IllegalKeysException(invalidKeysExceptions_);
    }
  }

  @Override
  public boolean equals( Object obj_ )
  {
    if( !super.equals( obj_ ) ) {
      return false;
    }
    if( !(obj_ instanceof PerforceRepositoryCredentials) ) {
      return false;
    }
    final PerforceRepositoryCredentials cred_ = (PerforceRepositoryCredentials) obj_;
    return UObject.equals( _sClient, cred_._sClient );
  }

  @Override
  public int hashCode()
  {
    int superHashCode_ = super.hashCode();
    // A null client leaves the superclass hash unchanged, which agrees with equals treating two
    // null clients as equal.
    if( _sClient != null ) {
      superHashCode_ = 31 * superHashCode_ + _sClient.hashCode();
    }
    return superHashCode_;
  }

  public String getClient() {
    return _sClient;
  }

  public void setClient( String client_ )
  {
    _sClient = client_;
  }

  @Override
  protected boolean isPasswordRequired() {
    return false;
  }

}
