package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;

/**
 * Tell if the user is currently logged into AccuRev server
 */
public class ARLoginStatus extends ARCommand
{

  public ARLoginStatus( RepositoryDescription desc, IScmPreferences preferences )
  {
    super( desc, preferences );
  }

  /**
   * @return <code>true</code> if login is Ok
   * @throws SourceControlException 
   */
  public boolean isLoginOK() throws SourceControlException
  {
    executeCommand();
    String sResponse = getStdOut().trim();
    if( AUTHUSER_RESPONSE.equals( sResponse ) || ANYUSER_RESPONSE.equals( sResponse ) ) {
      return true;
    }
    return false;
  }

  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#getCommand()
   */
  @Override
  protected String[] getCommand()
  {
    return getFullCommand( new String[]{ SEC_INFO } );
  }
  
  /**
   * A failed secinfo run must not throw, because failure simply means a login is needed.
   */
  @Override
  protected boolean raiseExceptionOnExeError()
  {
    return false;
  }
  
  @Override
  protected String getId()
  {
    return SEC_INFO;
  }
  
  /**
   * Checks the login status and logs in when not logged in
   * @param desc - description of repository, user, password, URL, project
   * @param prefs - prefences
   * @return <code>true</code> if a login was performed, <code>false</code> if already logged in
   * @throws SourceControlException
   */
  public static boolean checkLogin( RepositoryDescription desc, IScmPreferences prefs ) throws SourceControlException {
    ARLoginStatus secInfo = new ARLoginStatus( desc, prefs );
    if( secInfo.isLoginOK() ) {
      return false;
    }
    else {
      ARLogin login = new ARLogin( desc, prefs );
      login.executeCommand();
      return true;      
    }    
  } 
  
  private static final String SEC_INFO = "secinfo";
  private static final String AUTHUSER_RESPONSE = "authuser";
  private static final String ANYUSER_RESPONSE = "anyuser";

}
