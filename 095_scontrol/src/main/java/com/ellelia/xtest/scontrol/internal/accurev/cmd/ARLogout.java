/*
 * Runs accurev logout with the repository description's settings and returns false from
 * raiseExceptionOnExeError, opting out of raising on execution errors.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;

public class ARLogout extends ARCommand
{

  /**
   * @param desc
   * @param prefs
   */
  public ARLogout( RepositoryDescription desc, IScmPreferences prefs )
  {
    super( desc, prefs );
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#getCommand()
   */
  @Override
  protected String[] getCommand()
  {
    return getFullCommand( new String[]{ LOGOUT } );
  }

  @Override
  protected boolean raiseExceptionOnExeError()
  {
    return false;
  }

  @Override
  protected String getId()
  {
    return LOGOUT;
  }
  
  private static final String LOGOUT = "logout";

}
