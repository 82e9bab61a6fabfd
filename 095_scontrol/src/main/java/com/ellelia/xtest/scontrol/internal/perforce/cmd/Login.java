package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.internal.VCMProcessRunner;

import java.io.IOException;

/**
 * Authenticates against the server, first with a stored ticket, then the configured password, then
 * an empty password, and falls back to "p4 login -p".
 */
public class Login extends SourceControlObject
{

  private String _sTicket = null;
  private boolean _bLogedIn = false;
  private final StringBuilder _message = new StringBuilder();

  public Login(Env env, IScmPreferences prefs) {
    super(env, prefs);
  }

  @Override
  public void commit()
  {
    // does nothing
  }

  @Override
  public void sync()
  {
    Env env = getEnv();
    // Ticket lookup needs both port and user; without either it returns null and the password is
    // tried.
    String sPassword = getCurrentTicket(); // try ticket
    if (isEmpty(sPassword)) {
      sPassword = env.getPassword(); // try password
      if (isEmpty(sPassword)) {
        sPassword = ""; // try empty password
      }
    }

    // The candidate that passes "login -s" is kept as the ticket, even when it is the password or
    // the empty string.
    if (isAuthenticated(sPassword)) {
      _bLogedIn = true;
      _sTicket = sPassword;
    }
    else {
      login(); // try to login again with username/password
    }
  }

  public void logout()
  {
    Env env = getEnv();
    String[] cmd = {"logout"};
    P4Command process = new P4Command(env, getPreferences(), null);
    try {
      process.exec(cmd);
    }
    catch (IOException e) {
      // ignore logout error
    }
  }

  /**
   * Returns the valid ticket.
   * 
   * @return Valid ticket.
   */
  public String getTicket()
  {
    return _sTicket;
  }

  /**
   * Returns true if client is logged in successfully.
   * 
   * @return true if client is logged in.
   */
  public boolean isLogIn()
  {
    return _bLogedIn;
  }

  /**
   * Returns the error/warning messages the server sent during login
   * 
   * @return Error/warning messages
   */
  public String getMessage()
  {
    return _message.toString();
  }

  /**
   * Checks whether the password or ticket is still correct.
   * 
   * @param sPassword
   *          the password or ticket
   * @return <code>true</code> if the password is correct.
   */
  private boolean isAuthenticated(String sPassword)
  {
    boolean bAuthenticated = false;
    Env env = getEnv();
    // temporarily use the given password or ticket, the old one is restored afterwards
    String sOldPassword = env.getPassword();
    if (sOldPassword == null)
      sOldPassword = "";
    if (!sOldPassword.equals(sPassword)) {
      env.setPassword(sPassword);
    }
    String[] cmd = {"login", "-s"};
    P4Command process = new P4Command(env, getPreferences(), null);
    try {
      process.exec(cmd);
      // Only exit code 0 counts as authenticated; the exit code is also read after an IOException,
      // from the last run.
      bAuthenticated = (process.getExitCode() == 0);
    }
    catch (IOException e) {
      // the exit code decides, exception is not logged
      bAuthenticated = (process.getExitCode() == 0);
    }
    finally {
      // Restore the caller's password so a probe never leaves a different credential in the shared
      // Env.
      if (!sOldPassword.equals(sPassword)) {
        env.setPassword(sOldPassword);
      }
    }
    return bAuthenticated;
  }

  /**
   * Gets the ticket for a user for a particular port.
   * 
   * @return Ticket for the current port and user.
   */
  private String getCurrentTicket()
  {
    Env env = getEnv();
    // ticket queries needs a port and user
    String sPort = env.getPort();
    if (sPort == null) {
      return null;
    }
    String sUser = env.getUser();
    if (sUser == null) {
      return null;
    }

    String sTicked = null;
    // get all tickets
    String[] cmd = {"tickets"};
    P4Command process = new P4Command(env, getPreferences(), null);
    try {
      // Raw mode keeps labels and "exit:" lines, so each tickets line starts with the port. The
      // expected form is "port (user) ticket".
      process.setRawMode(true);
      process.exec(cmd);
      String sLine = null;
      while ((sLine = process.readLine()) != null) {
        sLine = sLine.trim();
        if (sLine.length() == 0 || !sLine.startsWith(sPort)) {
          continue;
        }
        // found line for specified sPort
        sLine = sLine.substring(sPort.length()).trim();
        int lidx = sLine.indexOf('(');
        int ridx = sLine.indexOf(')');
        if (0 <= lidx && ridx > lidx && sUser.equals(sLine.substring(lidx + 1, ridx))) {
          // found line for specified sUser
          int idx = sLine.lastIndexOf(' ');
          // No space after the user part means no ticket on this line, so scanning goes on.
          if (idx <= 0) {
            continue;
          }
          sTicked = sLine.substring(idx + 1).trim();
          break; // found ticket for specified sPort and sUser
        }
      }
    }
    catch (IOException e) {
      // ignore error
    }
    return sTicked;
  }

  protected void login()
  {
    int exitCode = 0;
    Env env = getEnv();
    String[] cmd = {"login", "-p"};
    // The handler answers the "Enter password:" prompt on stdin, so the password is never placed
    // on the command line by this call.
    P4Command process = new P4Command(env, getPreferences(), new PasswordHandler(env.getPassword()), null);
    try {
      process.exec(cmd);
      String line = null;
      while ((line = process.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0) {
          continue;
        }

        // Output lines containing a space are treated as messages and gathered for getMessage; a
        // single word is taken as the ticket.
        if (line.indexOf(' ') > 0) {
          // log all errors and warnings
          if (_message.length() > 0) {
            _message.append(IStringConstants.LINE_SEPARATOR);
          }
          _message.append(line);
        }
        else {
          _sTicket = line;
          _bLogedIn = true;
        }
      }
    }
    catch (IOException e) {
      exitCode = process.getExitCode();
    }
    finally {
      // The finally block always overrides the catch block, so the exit code of the last run
      // decides the result.
      exitCode = process.getExitCode();
    }

    _bLogedIn = (exitCode == 0);
    // On failure the ticket is "", never null, so callers can test it without a null check.
    if (_sTicket == null || !_bLogedIn) {
      _sTicket = "";
    }
  }

  private static class PasswordHandler implements VCMProcessRunner.IInteractionHandler
  {

    private final String _sPassword;

    PasswordHandler(String sPassword) {
      // A null password is sent as an empty line so the prompt is still answered.
      _sPassword = (sPassword != null) ? sPassword : "";
    }


    @Override
    public void outputReceived(int streamId, String sLine, VCMProcessRunner.InputSender sender)
    {
      if (sLine.startsWith("Enter password:")) {
        sender.sendInput(_sPassword);
      }
    }

    @Override
    public void processStarted(VCMProcessRunner.InputSender sender)
    {
    }

  }

  private static boolean isEmpty(String sPassword)
  {
    return (sPassword == null || sPassword.length() == 0);
  }

}
