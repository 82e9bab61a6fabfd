/*
 * Adds a Perforce client workspace name to the user and password credentials of
 * DefaultCredentials. The client is written under the "client" property, and on load it is read
 * from there with a fallback to the older "p4client" key. The client takes part in equality and
 * hashing, and a password is not required.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.scontrol.DefaultCredentials;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PerforceRepositoryCredentials extends DefaultCredentials
{
  private String _sClient = null;
  final static String P4CLIENT = "client";
  /**
   * Read only as a fallback in load; toProperties never writes it.
   */
  private static final String P4CLIENT_OLD = "p4client";

  public PerforceRepositoryCredentials(final String sUser, final String sPassword, final String sClient)
  {
    super(sUser, sPassword);
    _sClient = sClient;
  }

  @Override
  public Properties toProperties()
  {
    Properties props = super.toProperties();
    // A null client is simply left out of the properties.
    if (getClient() != null) {
      props.setProperty(P4CLIENT, getClient());
    }
    return props;
  }

  @Override
  public void load(Properties props) throws IllegalKeysException
  {
    // Errors from the base load are collected rather than thrown, so one exception can report both
    // base key problems and a missing client.
    final List<IllegalKeysException> invalidKeysExceptions = new ArrayList<IllegalKeysException>();
    try {
      super.load(props);
    } catch (IllegalKeysException ex) {
      invalidKeysExceptions.add(ex);
    }
    _sClient = props.getProperty(P4CLIENT);
    if (_sClient == null) {
      _sClient = props.getProperty(P4CLIENT_OLD);
    }
    if (_sClient == null) {
      invalidKeysExceptions.add(new IllegalKeysException(P4CLIENT));
    }
    if (invalidKeysExceptions.size() > 0) {
      throw new IllegalKeysException(invalidKeysExceptions);
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equal only when the base credentials match and the client names match, where two null
    // clients count as equal.
    if (!super.equals(obj)) {
      return false;
    }
    if (!(obj instanceof PerforceRepositoryCredentials)) {
      return false;
    }
    PerforceRepositoryCredentials cred = (PerforceRepositoryCredentials)obj;
    return UObject.equals(_sClient, cred._sClient);
  }

  @Override
  public int hashCode()
  {
    final int superHashCode = super.hashCode();
    // A null client leaves the base hash unchanged, which stays consistent with equals treating
    // two null clients as equal.
    if (null != _sClient) {
      return 31 * superHashCode + _sClient.hashCode();
    } else {
      return superHashCode;
    }
  }

  public String getClient()
  {
    return _sClient;
  }

  public void setClient(String client)
  {
    _sClient = client;
  }

  @Override
  protected boolean isPasswordRequired()
  {
    return false;
  }
}
