package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Perforce settings (P4PORT, P4USER, P4CLIENT, P4PASSWD, P4IGNORE, ...) of the p4 processes started
 * by {@link P4Command}.
 */
public class Env
{
  private static final String P4PORT = "P4PORT"; // NON-NLS-1
  private static final String P4USER = "P4USER"; // NON-NLS-1
  private static final String P4CLIENT = "P4CLIENT"; // NON-NLS-1
  private static final String P4PASSWD = "P4PASSWD"; // NON-NLS-1
  private static final String P4IGNORE = "P4IGNORE"; // NON-NLS-1

  /**
   * TreeMap keeps the variables sorted by name, so getEnvp() lists them in the same order on every
   * call. Names are case-sensitive keys.
   */
  private final Map<String, String> _vars = new TreeMap<String, String>();

  /**
   * Creates settings with no variables.
   */
  public Env()
  {
  }

  /**
   * Reads the settings from a P4CONFIG file: one "NAME=value" per line, lines starting with '#' are
   * comments.
   */
  public Env(File p4ConfigFile)
  {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(p4ConfigFile),
        StandardCharsets.UTF_8))) {
      String sLine;
      while ((sLine = reader.readLine()) != null) {
        sLine = sLine.trim();
        int index = sLine.indexOf('=');
        // Skips '#' lines even when they hold '=', blank lines and lines with no '=' (index -1). A
        // line starting with '=' (index 0) has no name and is skipped too.
        if (sLine.startsWith("#") || index <= 0) { // NON-NLS-1
          continue;
        }
        // "P4USER=" stores an empty value, not a removal. A name repeated later in the file
        // overwrites the earlier value.
        setenv(sLine.substring(0, index).trim(), sLine.substring(index + 1).trim());
      }
    }
    catch (IOException e) {
      // Variables read before the error are kept, and the constructor does not throw.
      Logger.getLogger().warn("Cannot read P4CONFIG file " + p4ConfigFile, e); // NON-NLS-1
    }
  }

  public String getPort()
  {
    return _vars.get(P4PORT);
  }

  public void setPort(String sPort)
  {
    setenv(P4PORT, sPort);
  }

  public String getUser()
  {
    return _vars.get(P4USER);
  }

  public void setUser(String sUser)
  {
    setenv(P4USER, sUser);
  }

  public String getClient()
  {
    return _vars.get(P4CLIENT);
  }

  public void setClient(String sClient)
  {
    setenv(P4CLIENT, sClient);
  }

  public String getPassword()
  {
    return _vars.get(P4PASSWD);
  }

  public void setPassword(String sPassword)
  {
    setenv(P4PASSWD, sPassword);
  }

  /**
   * @return the P4IGNORE file name or <code>null</code>
   */
  public String getIgnore()
  {
    return _vars.get(P4IGNORE);
  }

  /**
   * Sets a variable; a <code>null</code> value removes it.
   */
  public void setenv(String sName, String sValue)
  {
    if (sValue == null) {
      _vars.remove(sName);
    }
    else {
      _vars.put(sName, sValue);
    }
  }

  public boolean hasEnv(String sName)
  {
    return _vars.containsKey(sName);
  }

  /**
   * @return the environment of a p4 process: the variables of this process (PATH, HOME, ...)
   *         without its Perforce ones, and the variables of this object, as "NAME=value" entries
   */
  public String[] getEnvp()
  {
    List<String> result = new ArrayList<String>();
    for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
      // Every inherited variable whose name starts with "P4" is dropped, so only the values set on
      // this object reach p4. The prefix check is case-sensitive.
      if (!entry.getKey().startsWith("P4")) { // NON-NLS-1
        result.add(entry.getKey() + '=' + entry.getValue());
      }
    }
    // A name set here that does not start with "P4" and also exists in this process's environment
    // appears twice.
    for (Map.Entry<String, String> entry : _vars.entrySet()) {
      result.add(entry.getKey() + '=' + entry.getValue());
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Checks that the server is reached with these settings ("p4 info").
   * 
   * @throws SourceControlException with the p4 error when it is not
   */
  public void checkValidity(IScmPreferences prefs) throws SourceControlException
  {
    // A blank or whitespace-only port counts as unset and fails without starting p4.
    if (UString.isEmptyTrimmed(getPort())) {
      throw new SourceControlException("P4PORT is not set"); // NON-NLS-1
    }
    P4Command p4 = new P4Command(this, prefs, null);
    try {
      if (p4.exec(new String[] {"info"}) != 0) { // NON-NLS-1
        String sError = p4.getStdErr();
        // Stderr is preferred; stdout is the message only when stderr is empty or blank.
        throw new SourceControlException(UString.isNonEmptyTrimmed(sError) ? sError.trim() : p4.getStdOut());
      }
    }
    catch (IOException e) {
      throw new SourceControlException(e);
    }
  }

  /**
   * The password is left out.
   */
  @Override
  public String toString()
  {
    return "P4PORT=" + getPort() + " P4USER=" + getUser() + " P4CLIENT=" + getClient(); // NON-NLS-1 // NON-NLS-2 // NON-NLS-3
  }
}
