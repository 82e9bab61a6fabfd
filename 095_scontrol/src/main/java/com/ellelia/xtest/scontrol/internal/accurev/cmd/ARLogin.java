/*
 * Builds and runs the accurev login command with the user and password from the repository
 * credentials, and supplies a copy of the command with the password masked.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARRepositoryCredentials;

public class ARLogin extends ARCommand
{

  /**
   * @param desc - host, user, passw
   */
  public ARLogin( RepositoryDescription desc, IScmPreferences preferences )
  {
    super( desc, preferences );
  }
  
  /**
   * Same as executeCommand with the return code discarded.
   */
  public void login() throws SourceControlException {
    executeCommand();
  }  
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#getCommand()
   */
  @Override
  protected String[] getCommand()
  {
    //prepare command
    ARRepositoryCredentials creds = getCredentials();
    // Without credentials the command is still built and run, with a quoted empty user and
    // password.
    String sUser = creds != null ? creds.getUser() : "";
    String sPass = creds != null ? creds.getPassword() : "";

    return getFullCommand( new String[]{ LOGIN, getQuoted( sUser ), getQuoted( sPass ) } );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#getMaskedCommand(java.lang.String[])
   */
  @Override
  protected String[] getMaskedCommand( String[] asCommand )
  {
    // Works on a copy so the real command array keeps the password; only the last element is
    // replaced, so this relies on getFullCommand leaving the password last.
    String[] asMaskedCmd = new String[ asCommand.length ];
    System.arraycopy( asCommand, 0, asMaskedCmd, 0, asCommand.length );
    asMaskedCmd[ asMaskedCmd.length-1 ] = "******"; // password
    return asMaskedCmd;
  }

  @Override
  protected String getId()
  {
    return LOGIN;
  }
  
  private static final String LOGIN = "login";
}
