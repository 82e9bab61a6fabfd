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
 * Helpful utilities for interaction with the StarTeam SDK.
 */
public final class SDKUtils {

   private SDKUtils() {}


   /**
    * Establishes connection with server and logs in user.
    * 
    * @param p
    *           repository properties defining host and port
    * @param cred
    *           repository credentials defining user name and password
    * @param factory
    *           StarTeam elements factory
    * @return active server
    * @throws SourceControlException
    *            if an error occurred while connecting to repository
    */
   public static IServer getServer( STRepositoryProperties p, STRepositoryCredentials cred, IElementsFactory factory ) throws SourceControlException {

      // Creating the server object does not contact the host; the connection is made by connect()
      // below.
      IServer server = factory.createServer( p.getHost(), p.getPort() );
      Logger.getLogger().debug( "Connecting to StarTeam server: " + server.toString() );

      // Connect to the server/repository
      try {
         server.connect();
      }
      catch( Throwable exc ) {
         // Any failure to reach the server is unrecoverable, so callers should not retry with the
         // same properties.
         throw new UnrecoverableSourceControlException( createCannotConnectMessage( p, exc ), exc );
      }

      // A server already logged on is returned as is, without sending the credentials again.
      if( !server.isLoggedOn() ) {
         // Login to the server
         try {
            Logger.getLogger().debug( "Logging on to StarTeam server: " + p.getHost() + "with user: " + cred.getUser() );
            server.logOn( cred.getUser(), cred.getPassword() );
         }
         catch( Throwable exc ) {
            // The error text is matched case-insensitively; this assumes the exception carries a
            // message.
            String sErr = exc.getMessage().toLowerCase();

            // Only a "logon failure" is reported as unrecoverable with the host/port message;
            // other login errors pass through with their own text.
            if( sErr.contains( "logon failure" ) ) {
               throw new UnrecoverableSourceControlException( createCannotConnectMessage( p, exc ), exc );
            }

            throw new ExplainedSourceControlException( exc.getMessage(), exc );
         }
      }

      return server;
   }


   /**
    * Logs the cause at info level and builds the localized message from host, port and cause text.
    */
   private static String createCannotConnectMessage( STRepositoryProperties p, Throwable exc ) {

      Logger.getLogger().info( "Cannot connect: " + exc.getMessage() );
      String sMessage = NLS.getFormatted( Messages.CANNOT_CONNECT_TO_SERVER_2, new Object[]{ p.getHost(), String.valueOf( p.getPort() ), exc.getMessage() } );

      return sMessage;
   }


   /**
    * Finds project with specified name.
    * 
    * @param server
    *           StarTeam server
    * @param sName
    *           name of project
    * @return found IProject or null if project cannot be found
    */
   public static IProject getProject( IServer server, String sName ) {

      // Names match case-insensitively and the first match wins; a null project list yields null.
      IProject project = null;
      IProject[] projs = server.getProjects();
      if( projs != null ) {
         for( IProject proj : projs ) {
            if( sName.equalsIgnoreCase( proj.getName() ) ) {
               project = proj;
               break;
            }
         }
      }

      return project;
   }


   /**
    * Finds view with specified name.
    * 
    * @param project
    *           StarTeam project
    * @param sName
    *           name of view
    * @return found IView or null if view cannot be obtained
    */
   public static IView getView( IProject project, String sName ) {

      // Names match case-insensitively and the first match wins; a null view list yields null.
      IView view = null;
      IView[] aViews = project.getViews();
      if( aViews != null ) {
         for( IView aView : aViews ) {
            if( sName.equalsIgnoreCase( aView.getName() ) ) {
               view = aView;
               break;
            }
         }
      }

      return view;
   }


   /**
    * Finds folder in view with specified view-relative path.
    * 
    * @param view
    *           StarTeam view
    * @param sViewRelativePath
    *           view-relative path to folder
    * @param factory
    *           StarTeam elements factory
    * @return found IFolder or null if folder cannot be obtained
    */
   public static IFolder getFolder( IView view, String sViewRelativePath, IElementsFactory factory ) {

      // A view with no root folder yields null rather than an exception.
      IFolder root = view.getRootFolder();
      if( root == null ) {
         Logger.getLogger().warnTrace( "Got null root folder!" );
         return null;
      }
      return getFolder( root, sViewRelativePath, factory );
   }


   /**
    * Finds folder within the given parent folder.
    * 
    * @param parent
    *           parent folder
    * @param sRelativePath
    *           relative path to folder
    * @param factory
    *           StarTeam elements factory
    * @return found IFolder or null if folder cannot be obtained
    */
   public static IFolder getFolder( IFolder parent, String sRelativePath, IElementsFactory factory ) {
      return getFolder( parent, sRelativePath, false, factory );
   }


   /**
    * Finds or creates folder within the given parent folder.
    * 
    * @param parent
    *           parent folder
    * @param sRelativePath
    *           relative path to folder
    * @param bCreate
    *           whether to create nonexisting folder
    * @param factory
    *           StarTeam elements factory
    * @return found or created IFolder or null if folder cannot be obtained
    */
   public static IFolder getFolder( IFolder parent, String sRelativePath, boolean bCreate, IElementsFactory factory ) {
      // An empty path means the parent itself, so a null or empty path never resolves to null.
      if( UString.isEmpty( sRelativePath ) ) {
         return parent;
      }

      IFolder folder = parent;

      // Both '/' and '\' act as separators and empty segments are skipped, so "a//b\c" walks a, b,
      // c.
      StringTokenizer tokenizer = new StringTokenizer( sRelativePath, "/\\" );
      while( tokenizer.hasMoreTokens() ) {
         String sName = tokenizer.nextToken();
         IFolder child = factory.getStarTeamUtil().findSubFolder( folder, sName );
         // A missing folder is created only when bCreate is set; otherwise the walk stops and null
         // is returned.
         if( child == null && bCreate ) {
            child = createFolder( folder, sName, factory );
         }
         folder = child;
         if( folder == null ) {
            break;
         }
      }

      return folder;
   }


   /**
    * Creates a child folder and calls update() so it exists on the server before further lookups
    * inside it.
    */
   public static IFolder createFolder( IFolder parent, String sName, IElementsFactory factory ) {

      IFolder folder = factory.createFolder( parent, sName );
      folder.update();

      return folder;
   }


   /**
    * Finds file in the given parent folder.
    * 
    * @param parent
    *           parent folder
    * @param sName
    *           name of file to be found
    * @param factory
    *           StarTeam elements factory
    * @return found IFile or null if error occured while accessing the starteam repository
    */
   public static IFile getFile( IFolder parent, String sName, IElementsFactory factory ) {

      // Name matching follows the local OS: case-sensitive on Unix, case-insensitive elsewhere.
      return factory.getStarTeamUtil().findFile( parent, sName, isCaseSensitiveFileNames() );
   }


   /**
    * Disconnects from server.
    * 
    * @param server
    *           server object
    */
   public static void disconnect( IServer server ) {

      // Null is accepted so callers can disconnect in cleanup code without checking first.
      if( server == null ) {
         return;
      }

      try {
         server.disconnect();
      }
      catch( Throwable thr ) {
         // Disconnect errors are only logged, so cleanup never throws.
         Logger.getLogger().warn( thr.getMessage() );
      }
   }


   /**
    * Obtains sync info for the given file.
    * 
    * @param sPath
    *           absolute path to the selected file
    * @param factory
    *           StarTeam elements factory
    * @return sync info of the given file or null if the file does not exist
    */
   public static IFileSyncInfo getFileSyncInfo( String sPath, IElementsFactory factory ) throws IOException {

      File file = new File( sPath );
      if( !file.isFile() ) {
         Logger.getLogger().info( "File not found: " + file.getAbsolutePath() );
         return null;
      }

      // Remember whether .sbas existed beforehand so that only a directory created by the
      // sync-info lookup is removed.
      File sbasDir = new File( file.getParent(), SDKUtils.SBAS );
      boolean bSbasExists = sbasDir.exists();

      /* Get the file's sync info, removing a .sbas directory created meanwhile */
      PerformanceMeter meter = SCProfiler.getMeter( SDKUtils.class, "getFileSyncInfo" );
      meter.start();
      try {
         IFileSyncInfo fileSyncInfo = factory.getStarTeamUtil().getFileSyncInfo( file, isCaseSensitiveFileNames() );
         // A .sbas directory that existed before the call is left in place.
         if( (!bSbasExists) && sbasDir.isDirectory() ) {
            SourceControlUtil.rmdir( sbasDir );
         }
         return fileSyncInfo;
      }
      finally {
         // The meter stops even when the lookup throws.
         meter.stop();
      }
   }


   public final static String SBAS = ".sbas";


   /**
    * Normalizes file path, removes trailing delimiter.
    * 
    * @param sPath
    *           original StarTeam file path
    * @param sPathDelim
    *           server path delimiter
    * @return normalized path
    */
   public static String normalizePath( String sPath, String sPathDelim ) {

      // On non-Unix systems the path is lowercased so comparisons ignore case.
      final boolean bCaseSensitive = isCaseSensitiveFileNames();
      if( !bCaseSensitive ) {
         sPath = sPath.toLowerCase();
      }

      // Only the first character of the delimiter is used.
      char delim = sPathDelim.charAt( 0 );
      sPath = SourceControlUtil.normalizeSeparators( sPath, delim );

      // Assumes a non-empty path; one trailing delimiter is dropped, e.g. "/a/b/" becomes "/a/b".
      if( sPath.charAt( sPath.length() - 1 ) == delim ) {
         return sPath.substring( 0, sPath.length() - 1 );
      }
      else {
         return sPath;
      }
   }


   /**
    * Unix file names are treated as case-sensitive, all other systems as case-insensitive.
    */
   static boolean isCaseSensitiveFileNames() {

      return SystemInfoUtil.isUnixOS();
   }


   static String getPathDelimiter() {

      return SystemInfoUtil.isWindowsOS() ? "\\" : "/";
   }
}
