/*
 * Runs the accurev info command in a given directory and turns its "key: value" output lines into
 * an Info holding host, port, user, depot and workspace top. getInfo collects once. When no depot
 * was reported and a repository description is available, it asks ARLoginStatus.checkLogin to log
 * in if needed. Only if a login actually happened does it run the command again and return the
 * second result. Keys are matched case-insensitively, and a later line with the same key
 * overwrites an earlier one.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;
import java.util.StringTokenizer;

public class ARInfo extends ARCommand
{
  /**
   * The absolute path is taken at construction, so runDirectory must not be null.
   */
  public ARInfo( IScmPreferences prefs, File runDirectory )
  {
    super( prefs );
    setRunDirectory( runDirectory.getAbsolutePath() );
  }

  public ARInfo( RepositoryDescription desc, IScmPreferences prefs, File runDirectory )
  {
    super( desc, prefs );
    setRunDirectory( runDirectory.getAbsolutePath() );
  }

  /**
   * @throws SourceControlException
   * @see ARInfo.Info
   */
  public Info getInfo() throws SourceControlException
  {
    Info info = collectInfo();
    // A null depot is taken as a sign of not being logged in; without a description there is
    // nothing to pass to checkLogin, so the first result is returned as is.
    if( info.getDepot() == null && getDescription() != null ) {
      // not logged In
      if( ARLoginStatus.checkLogin( getDescription(), getPreferences() ) ) {
        // after login! get new info
        info = collectInfo();
      }
    }
    return info;
  }

  private Info collectInfo() throws SourceControlException
  {
    executeCommand();
    String sUser = null;
    String sHost = null;
    String sDepot = null;
    String sWorkspace = null;
    // Kept when no port line appears or its value is not an integer; for example "Port: abc" logs
    // a warning and 5050 stays.
    int port = 5050; //default port
    String sOutput = getStdOut();
    // Splitting on both CR and LF handles Windows line endings, and blank lines produce no tokens.
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" );
    while( tokenizer.hasMoreTokens() ) {
      String sToken = tokenizer.nextToken().trim();
      // Lines without a colon, or starting with one, give a null key and are skipped.
      String sKey = getKey( sToken );
      if( sKey == null ) {
        continue;
      }
      // Only the first colon splits, so "Top: C:\ws\proj" yields key "Top" and value "C:\ws\proj".
      String sValue = getValue( sToken );

      if( PRINCIPAL.equalsIgnoreCase( sKey ) ) {
        sUser = sValue;
      }
      else if( HOST.equalsIgnoreCase( sKey ) || HOST_ALT.equalsIgnoreCase( sKey ) ) {
        sHost = sValue;
      }
      else if( DEPOT.equalsIgnoreCase( sKey ) ) {
        sDepot = sValue;
      }
      else if( TOP.equalsIgnoreCase( sKey ) ) {
        sWorkspace = sValue;
      }
      else if( PORT.equalsIgnoreCase( sKey ) ) {
        if( sValue != null ) {
          String sPort = sValue;
          try {
            port = Integer.parseInt( sPort );
          }
          catch( NumberFormatException e ) {
            // invalid port value!!!
            Logger.getLogger().warn( e );
          }
        }
      }
    }
    return new Info( sHost, port, sUser, sDepot, sWorkspace );
  }

  @Override
  protected String[] getCommand()
  {
    return getFullCommand( new String[]{ INFO } );
  }

  @Override
  protected String getId()
  {
    return INFO;
  }

  /**
   * Returns the trimmed text after the first colon, or null when the first colon is not at index 1
   * or later; a line like "Depot:" yields an empty string, not null, so getInfo counts it as a
   * depot and skips the login check.
   */
  private static String getValue( String sKeyValue )
  {
    int index = sKeyValue.indexOf( ':' );
    if( index > 0 ) {
      return sKeyValue.substring( index + 1 ).trim();
    }
    return null;
  }

  private static String getKey( String sKeyValue )
  {
    int index = sKeyValue.indexOf( ':' );
    if( index > 0 ) {
      return sKeyValue.substring( 0, index ).trim();
    }
    return null;
  }

  public static class Info
  {
    private String _sHost = null;
    /**
     * Never left at -1 by collectInfo, which always passes a port.
     */
    private int _port = -1;
    private String _sUser = null;
    private String _sDepot = null;
    private String _sWorkspaceDir = null;

    Info( String sHost, int port, String sUser, String sDepot, String sWorkspaceDir )
    {
      _sHost = sHost;
      _port = port;
      _sUser = sUser;
      _sDepot = sDepot;
      _sWorkspaceDir = sWorkspaceDir;
    }

    public String getHost()
    {
      return _sHost;
    }

    public int getPort()
    {
      return _port;
    }

    public String getUser()
    {
      return _sUser;
    }

    public String getDepot()
    {
      return _sDepot;
    }

    public String getWorkspaceDir()
    {
      return _sWorkspaceDir;
    }
  }

  private static final String INFO = "info";
  private static final String PORT = "port";
  private static final String TOP = "top";
  private static final String DEPOT = "depot";
  private static final String HOST = "server name";
  private static final String HOST_ALT = "server_name";
  private static final String PRINCIPAL = "principal";

}
