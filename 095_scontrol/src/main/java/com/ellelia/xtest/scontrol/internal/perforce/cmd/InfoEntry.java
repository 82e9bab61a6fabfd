package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.IOException;

/**
 * Class to obtain P4 repository information for the current client.
 * 
 * 
 */
public final class InfoEntry extends SourceControlObject
{

  private String _sUserName = null;
  private String _sClient = null;
  private String _sClientRoot = null;
  private String _sServerAddr = null;

  private static final String USERNAME_TAG = "User name";
  private static final String CLIENTNAME_TAG = "Client name";
  private static final String CLIENTROOT_TAG = "Client root";
  private static final String SERVERADDR_TAG = "Server address";

  // Constants for parsing p4 output
  private static final String UNKNOWNCLIENT = "Client unknown.";

  /**
   * Runs "p4 info" at once; a SourceControlException is swallowed, so every getter may return null
   * afterwards.
   */
  public InfoEntry(Env env, IScmPreferences prefs) {
    super(env, prefs);
    try {
      sync();
    } catch (SourceControlException e) {
    }
  }

  @Override
  public void commit() {
    // nothing to do
  }

  @Override
  public void sync() throws SourceControlException {
    // Only the subcommand is given; P4Command adds the executable, "-s" and the port, user, client
    // and password options.
    String[] cmd = {"info"};
    try {
      P4Command p4 = new P4Command(getEnv(), getPreferences(), null);
      p4.exec(cmd);
      parseInfo(p4);
    }
    catch (IOException ex) {
      Logger.getLogger().warn(ex);
    }
  }

  /**
   * Reads "key: value" lines; a line with no ": " or with more than one ": " splits into other
   * than two parts and is skipped.
   */
  private void parseInfo(P4Command p4)
  {
    String line = null;
    // readLine already strips the label before the first colon, so with "-s" output a line like
    // "info: User name: bob" arrives as "User name: bob".
    while ((line = p4.readLine()) != null) {
      // ignore non-critical errors like "Client unknown."
      if (UNKNOWNCLIENT.equals(line)) {
        continue;
      }
      // A value that itself contains ": " gives three parts and is dropped, leaving that field
      // null.
      String[] output = line.split(": "); // NON-NLS-1
      if (output != null && output.length == 2) {
        String key = null;
        if (output[0] != null) {
          key = output[0].trim();
        }
        String value = null;
        if (output[1] != null) {
          value = output[1].trim();
        }
        if (USERNAME_TAG.equals(key)) {
          setUserName(value);
        }
        else if (CLIENTNAME_TAG.equals(key)) {
          setClient(value);
        }
        else if (CLIENTROOT_TAG.equals(key)) {
          setClientRoot(value);
        }
        else if (SERVERADDR_TAG.equals(key)) {
          setServerAddr(value);
        }
      }
    }
  }

  /**
   * Returns the name of the current client.
   * 
   * @return client name
   */
  public String getClient()
  {
    return _sClient;
  }

  /**
   * Sets the name of the client.
   * 
   * @param c
   *          Name of the client.
   */
  private void setClient(String c)
  {
    _sClient = c;
  }

  /**
   * Returns the name of the client root directory.
   * 
   * @return client root directory name
   */
  public String getClientRoot()
  {
    return _sClientRoot;
  }

  /**
   * Sets the name to client root directory.
   * 
   * @param cr
   *          Name of the client root directory.
   */
  private void setClientRoot(String cr)
  {
    _sClientRoot = cr;
  }

  public String getServerAddr()
  {
    return _sServerAddr;
  }

  private void setServerAddr(String sa)
  {
    _sServerAddr = sa;
  }

  /**
   * Gets the user name.
   * 
   * @return The user name
   */
  public String getUserName()
  {
    return _sUserName;
  }

  /**
   * Sets the user name.
   * 
   * @param un
   *          name of the user.
   */
  private void setUserName(String un)
  {
    _sUserName = un;
  }
}
