package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.starteam.api.IElementsFactory;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFile;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFileSyncInfo;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IProject;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServer;
import com.ellelia.xtest.scontrol.internal.starteam.api.IView;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Static helpers over the StarTeam element interfaces; every lookup goes through the given
 * IElementsFactory.
 */
public final class SDKUtils {

  /** StarTeam control directory. */
  public static final String SBAS = ".sbas";

  //////////////////////////////////////////////////////////////////////////////////////////////////

  private SDKUtils() {
    // not allowed
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * @param props StarTeam properties.
   * @param creds StarTeam credentials.
   * @param factory Elements factory.
   * @return Server for given properties.
   */
  static public IServer getServer(
    STRepositoryProperties props,
    STRepositoryCredentials creds,
    IElementsFactory factory )
    throws SourceControlException {
    IServer server = factory.createServer( props.getHost(), props.getPort() );
    //connect
    Logger.getLogger().debug( "Connecting to StarTeam server: " + server.toString() ); //$NON-NLS-1$
    try {
      // Any failure to connect, including errors, counts as unrecoverable, because later calls
      // cannot succeed without a connection.
      server.connect();
    }
    catch( Throwable exc ) {
      throw new UnrecoverableSourceControlException( createCannotConnectMessage( props, exc ), exc );
    }
    if( !server.isLoggedOn() ) {
      try {
        Logger.getLogger().debug( "Logging on to StarTeam server: " + props.getHost() +
          "with user: " + creds.getUser() ); //$NON-NLS-1$
        server.logOn( creds.getUser(), creds.getPassword() );
      }
      catch( Throwable exc ) {
        String sErr = exc.getMessage();
        // Only a message containing "logon failure" (checked in lower case) is unrecoverable; any
        // other logon error is passed on with its own message.
        if( (sErr != null) && sErr.toLowerCase().contains( "logon failure" ) ) { //$NON-NLS-1$
          throw new UnrecoverableSourceControlException( createCannotConnectMessage( props, exc ), exc );
        }
        else {
          throw new ExplainedSourceControlException( exc.getMessage(), exc );
        }
      }
    }
    return server;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////

  static private String createCannotConnectMessage( STRepositoryProperties props, Throwable exc ) {
    Logger.getLogger().info( "Cannot connect: " + exc.getMessage() ); //$NON-NLS-1$
    String sMessage = NLS.getFormatted( Messages.CANNOT_CONNECT_TO_SERVER_2,
      props.getHost(), String.valueOf( props.getPort() ), exc.getMessage() );
    return sMessage;
  }

  /**
   * @param server StarTeam server.
   * @param sName  Name of project.
   * @return       Requested project or null if it doesn't exist.
   */
  static public IProject getProject( IServer server, String sName ) {
    IProject project = null;
    IProject[] projs = server.getProjects();
    if( projs != null ) {
      for( IProject proj : projs ) {
        // Names are compared without regard to case, and the first match wins; a null project
        // array gives null.
        if( sName.equalsIgnoreCase( proj.getName() ) ) {
          project = proj;
          break;
        }
      }
    }
    return project;
  }

  /**
   * @param project StarTeam project.
   * @param sName   Name of view.
   * @return       Requested view or null if it doesn't exist.
   */
  static public IView getView( IProject project, String sName ) {
    IView view = null;
    final IView[] aViews = project.getViews();
    if( aViews != null ) {
      for( IView aView : aViews ) {
        // Names are compared without regard to case, and the first match wins; a null view array
        // gives null.
        if( sName.equalsIgnoreCase( aView.getName() ) ) {
          view = aView;
          break;
        }
      }
    }
    return view;
  }

  /**
   * @param view            StarTeam view.
   * @param sViewRltvPath   Path of folder relative to the view with the '/' or '\' separator.
   * @param factory         Elements factory.
   * @return                Requested folder or null.
   */
  static public IFolder getFolder( IView view, String sViewRltvPath, IElementsFactory factory ) {
    final IFolder root = view.getRootFolder();
    if( root != null ) {
      return getFolder( root, sViewRltvPath, factory );
    }
    Logger.getLogger().warnTrace( "Got null root folder!" ); //$NON-NLS-1$
    return null;
  }

  /**
   * @param parent          Parent folder.
   * @param sRelativePath   Path of folder relative to the folder with the '/' or '\' separator.
   * @param factory         Elements factory.
   * @return                Requested folder or null if doesn't exist.
   */
  static public IFolder getFolder( IFolder parent, String sRelativePath, IElementsFactory factory ) {
    return getFolder( parent, sRelativePath, false, factory );
  }

  /**
   * @param parent        Parent folder.
   * @param sRelativePath Path of folder relative to the folder with the '/' or '\' separator.
   * @param bCreate       Indicates that not existing folders should be created.
   * @param factory         Elements factory.
   * @return              Requested folder or null if it doesn't exist and creation is not allowed.
   */
  static public IFolder getFolder( IFolder parent,
                                   String sRelativePath,
                                   boolean bCreate,
                                   IElementsFactory factory ) {
    // An empty path stands for the parent itself.
    if( UString.isEmpty( sRelativePath ) ) {
      return parent;
    }
    IFolder folder = parent;
    // Both '/' and '\' split the path, and empty segments are skipped, so "a//b\" resolves as
    // "a/b".
    StringTokenizer tokenizer = new StringTokenizer( sRelativePath, "/\\" ); //$NON-NLS-1$
    while( tokenizer.hasMoreTokens() ) {
      String sName = tokenizer.nextToken();
      IFolder child = factory.getStarTeamUtil().findSubFolder( folder, sName );
      if( (child == null) && bCreate ) {
        child = createFolder( folder, sName, factory );
      }
      // When a segment is missing and creation is off, the result is null, not the deepest folder
      // found.
      if( (folder = child) == null ) {
        break;
      }
    }
    return folder;
  }

  /**
   * @param parent  Parent folder.
   * @param sName   Name of folder to be created.
   * @param factory         Elements factory.
   * @return        Created folder.
   */
  static public IFolder createFolder( IFolder parent, String sName, IElementsFactory factory ) {
    IFolder folder = factory.createFolder( parent, sName );
    // The new folder is saved right away so that the next segment can be looked up under it.
    folder.update();
    return folder;
  }

  /**
   * @param parent  Parent folder.
   * @param sName   File name.
   * @param factory         Elements factory.
   * @return        Requested file or null.
   */
  static public IFile getFile( IFolder parent, String sName, IElementsFactory factory ) {
    return factory.getStarTeamUtil().findFile( parent, sName, isCaseSensitiveFileNames() );
  }

  /**
   * Disconnects from server.
   */
  static public void disconnect( IServer server ) {
    // Null is accepted so callers can disconnect in cleanup without checking first.
    if( server == null ) {
      return;
    }
    try {
      server.disconnect();
    }
    catch( Throwable thr ) {
      Logger.getLogger().warn( thr.getMessage() );
    }
  }

  /**
   * @param sPath   Path of file.
   * @param factory         Elements factory.
   * @return        Sync info of given file.
   */
  static public IFileSyncInfo getFileSyncInfo( String sPath,
                                               IElementsFactory factory ) throws IOException {
    File file = new File( sPath );
    if( !file.isFile() ) {
      Logger.getLogger().info( "File not found: " + file.getAbsolutePath() ); //$NON-NLS-1$
      return null;
    }
    final File sbasDir = new File( file.getParent(), SBAS );
    // The .sbas state is recorded before the lookup so that a directory the lookup creates can be
    // told apart from one that already existed.
    final boolean bSbasExists = sbasDir.exists();
    PerformanceMeter meter = SCProfiler.getMeter( SDKUtils.class, "getFileSyncInfo" ); //$NON-NLS-1$
    meter.start();
    try {
      IFileSyncInfo fileSyncInfo = factory.getStarTeamUtil().getFileSyncInfo( file, isCaseSensitiveFileNames() );
      // A .sbas directory is removed only if the lookup created it, so the working tree is left as
      // it was found.
      if( !bSbasExists && sbasDir.isDirectory() ) {
        // the .sbas directory was created by the lookup - remove it
        SourceControlUtil.rmdir( sbasDir );
      }
      return fileSyncInfo;
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Normalizes path before it can be used by the StarTeam SDK.
   * @param sPath       Path to be normalized.
   * @param sPathDelim  Path delimiter.
   * @return Normalized path.
   */
  static public String normalizePath( String sPath, final String sPathDelim ) {
    // On systems without case-sensitive file names the path is lowercased so that equal paths
    // compare equal.
    final boolean bCaseSensitive = isCaseSensitiveFileNames();
    if( !bCaseSensitive ) {
      sPath = sPath.toLowerCase();
    }
    final char delim = sPathDelim.charAt( 0 );
    sPath = SourceControlUtil.normalizeSeparators( sPath, delim );
    // One trailing delimiter is stripped: "c:\a\" becomes "c:\a". An empty path would throw here.
    if( sPath.charAt( sPath.length() - 1 ) == delim ){
      return sPath.substring( 0, sPath.length() - 1 );
    }
    return sPath;
  }

  /**
   * Indicates that file names in the system are case sensitive.
   */
  static boolean isCaseSensitiveFileNames() {
    // Only Unix systems are treated as case sensitive.
    return SystemInfoUtil.isUnixOS();
  }

  /**
   * Returns path delimiter for the operating system.
   */
  static String getPathDelimiter() {
    return SystemInfoUtil.isWindowsOS() ? "\\" : "/"; //$NON-NLS-1$ //$NON-NLS-2$
  }

}
