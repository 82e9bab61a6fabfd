/*
 * Maps local working folder paths to repository paths of the form project/view/subfolders, filling
 * the map lazily from server data. getRepositoryPath answers from FOLDERS_MAP when it can. On a
 * miss it walks the server's projects and views, most likely ones first, and records every folder
 * of a view's tree until the requested path appears. SCANNED_VIEWS_MAP records, per server
 * address, which project/view pairs have already been walked, so later misses skip them;
 * invalidate clears one mark and resetCache empties both maps. Every public method is synchronized
 * on the class and the private helpers are reached only through them, so both maps are only
 * touched under that lock.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IProject;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServer;
import com.ellelia.xtest.scontrol.internal.starteam.api.IView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class caching working folder paths defined in Starteam, and providing access to them.
 */
public final class WorkingFoldersCache {

  /**
   * Only static members exist; the private constructor keeps the class from being instantiated.
   */
  private WorkingFoldersCache() {
  }

  /**
   * Folders map contains:
   * <p>Key - normalized local working folder path
   * <p>Value - repository path (project/view/subfolders)
   */
  private static final Map<String, String> FOLDERS_MAP = new HashMap<>();
  /**
   * Key is the server address; value holds getViewKey strings (project name, file separator, view
   * name) for each view marked before its folder tree was walked.
   */
  private static final Map<String, Set<String>> SCANNED_VIEWS_MAP = new HashMap<>();

  public static synchronized String getRepositoryPath (
                                                       IServer server,
                                                       String sProject,
                                                       String sView,
                                                       String sPath) {

    // Stored keys go through the same normalization, so the lookup compares like with like.
    final String sNormalizedPath = SDKUtils.normalizePath( sPath, IStringConstants.FILE_SEPARATOR );
    String sRepositoryPath;
    if ( (sRepositoryPath = FOLDERS_MAP.get( sNormalizedPath )) != null ) {
      return sRepositoryPath;
    }

    final PerformanceMeter meter = SCProfiler.getMeter( WorkingFoldersCache.class, "STCache.updateCache" );
    meter.start();

    updateWorkingFoldersMap( server, sProject, sView, sNormalizedPath );

    meter.stop();

    // Still null when no walked view has a folder at this path; the views marked during this call
    // are skipped on the next miss, so they are not walked again until invalidate or resetCache.
    return FOLDERS_MAP.get( sNormalizedPath );
  }

  public static synchronized void resetCache () {
    FOLDERS_MAP.clear();
    SCANNED_VIEWS_MAP.clear();
  }

  public static synchronized void invalidate (
                                              IServer server,
                                              String sProject,
                                              String sView) {

    // Only the scanned mark is removed: mappings already in FOLDERS_MAP stay, and
    // getRepositoryPath keeps returning them until the view is walked again or resetCache runs.
    Set<String> scannedViews = SCANNED_VIEWS_MAP.get( server.getAddress() );
    if ( scannedViews != null ) {
      scannedViews.remove( getViewKey( sProject, sView ) );
    }
  }

  /**
   * Fills the map with working folders of the server's views until the given path is found.
   * Key - local folder path, Value - repository path.
   */
  private static void updateWorkingFoldersMap (
                                               IServer server,
                                               String sProject,
                                               String sView,
                                               String sNormalizedPath) {

    log( "UpdateWorkingFoldersMap started..." ); //$NON-NLS-1$

    IProject[] aProjects = server.getProjects();
    // Returns with both maps unchanged, so the caller gets null.
    if ( aProjects == null ) {
      Logger.getLogger().warn( "Null project array returned by starteam server." ); //$NON-NLS-1$
      return;
    }

    // check project we're looking for in working folders as the first one
    aProjects = sortProjects( aProjects, sProject, sNormalizedPath );

    // root folders not containing the path are scanned last
    List<IFolder> rootFolders = new ArrayList<>( 100 );

    for ( IProject project : aProjects ) {

      IView[] aViews = getAllViews( project );
      if ( aViews != null ) {
        // check view we're looking for in working folders as the first one
        aViews = sortViews( aViews, sView, sNormalizedPath );
        // Empty when a view name was given and no view matched it exactly.
        if ( aViews.length == 0 ) {
          continue;
        }

        // scan possible working views
        for ( IView view : aViews ) {
          // check cache - is that view checked
          if ( isScanned( project, view ) ) {
            continue;
          }
          try {
            IFolder folder = view.getRootFolder();
            // Views whose root folder does not prefix the path are deferred to the second pass and
            // are not marked scanned yet.
            if ( !isRootFolder( folder, sNormalizedPath ) ) {
              rootFolders.add( folder );
              continue;
            }

            // Marked before the walk, so a view whose walk throws is caught below yet not tried
            // again on later misses until invalidated.
            setScanned( project, view );
            if ( !scanRootFolder( folder, project, view, sNormalizedPath ) ) {
              continue;
            }
            // Stops at the first view whose tree contains the path; the remaining views stay
            // unwalked and unmarked.
            return;
          } catch ( Throwable thr ) {
            // A failure in one view is logged and the loop moves on to the next view.
            Logger.getLogger().warn( thr.getMessage() );
          }
        }
      }
    }

    // Reached only when no prefix-matching view yielded the path; deferred roots are walked whole,
    // in collection order, until one contains it.
    for ( IFolder folder : rootFolders ) {
      IView view = folder.getView();
      if ( view == null ) {
        Logger.getLogger().warnTrace( "Got null view" ); //$NON-NLS-1$
        continue;
      }

      IProject project = view.getProject();

      if ( project == null ) {
        Logger.getLogger().warnTrace( "Got null project" );
        // Unlike a null view, a null project ends the update here, so the remaining deferred
        // folders are left unwalked.
        return;
      }

      setScanned( project, view );
      if ( !scanRootFolder( folder, project, view, sNormalizedPath ) ) {
        continue;
      }
      return;
    }

    // Logged only when both loops finish without a match; the early returns skip it.
    log( "UpdateWorkingFoldersMap finished." ); //$NON-NLS-1$
  }

  /*
   * Returns <b>true</b> if the path was found after scanning.
   */
  private static boolean scanRootFolder (
                                         IFolder folder,
                                         IProject project,
                                         IView view,
                                         String sNormalizedPath) {

    Logger.getLogger().debug( "Scanning: " + project.getName() + ':' + view.getName()
                              + " Path=" + folder.getPath() );

    // With project P and view V the root folder is recorded as P/V, subfolder src as P/V/src and
    // its child main as P/V/src/main. The result is true when the key is present after the walk.
    updateWorkingFoldersMap( folder, project.getName() + '/' + view.getName() );
    return FOLDERS_MAP.containsKey( sNormalizedPath );
  }

  /**
   * Put the best project on top of project array.
   */
  private static IProject[] sortProjects (
                                          IProject[] aProjects,
                                          String sProjectToScan,
                                          String sNormalizedPath) {

    // With a project name given, the result holds at most one project, the first whose name equals
    // it ignoring case. Without one, matching projects are inserted at index 0: for A, B, C where
    // A and C match, the list grows as [A], [A,B], [C,A,B].
    List<IProject> sorted = new ArrayList<>( aProjects.length );
    for ( IProject aProject : aProjects ) {
      try {
        String sProjectName = aProject.getName();
        // Surrounding the name with backslashes before normalizing means it matches only between
        // separators, not as part of a longer segment.
        String sFullName = '\\' + sProjectName + '\\';

        if ( UString.isNonEmpty( sProjectToScan ) ) {
          if ( sProjectName.equalsIgnoreCase( sProjectToScan ) ) {
            sorted.add( aProject );
            break;
          }
        } else if ( sNormalizedPath.indexOf( SDKUtils.normalizePath( sFullName, IStringConstants.FILE_SEPARATOR ) )
                    >= 0 ) {
          sorted.add( 0, aProject );
        } else {
          sorted.add( aProject );
        }
      } catch ( Throwable thr ) {
        // A project whose name cannot be read is dropped from the result.
        Logger.getLogger().warn( thr.getMessage() );
      }
    }
    return sorted.toArray( new IProject[sorted.size()] );
  }

  /**
   * Put the best view on top of view array.
   */
  private static IView[] sortViews (
                                    IView[] aViews,
                                    String sViewToScan,
                                    String sNormalizedPath) {

    // check view we're looking for in working folders as the first one
    List<IView> sorted = new ArrayList<>( aViews.length );
    // Same ordering as sortProjects, except a given view name must match case-sensitively and
    // yields at most one view.
    for ( IView aView : aViews ) {
      if ( UString.isNonEmpty( sViewToScan ) ) {
        if ( sViewToScan.equals( aView.getName() ) ) {
          sorted.add( aView );
          break;
        }
      } else {
        try {
          if ( isPossibleWorkingDirectory( aView, sNormalizedPath ) ) {
            sorted.add( 0, aView );
          } else {
            sorted.add( aView );
          }
        } catch ( Throwable e ) {
          // view is skipped
        }
      }
    }
    return sorted.toArray( new IView[sorted.size()] );
  }

  private static boolean isRootFolder (
                                       IFolder folder,
                                       String sNormalizedPath) {

    try {
      String sFolderPath = folder.getPath();
      if ( sFolderPath == null ) {
        return false;
      }
      sFolderPath = SDKUtils.normalizePath( sFolderPath, IStringConstants.FILE_SEPARATOR );
      // A plain string-prefix test: true when the path lies at or below the root folder's
      // normalized local path. A null path or an exception gives false, which defers the view.
      return sNormalizedPath.startsWith( sFolderPath );
    } catch ( Throwable thr ) {
      Logger.getLogger().warn( thr.toString() );
    }
    return false;
  }

  private static boolean isPossibleWorkingDirectory (
                                                     IView view,
                                                     String sNormalizedPath) {

    String sViewName = '\\' + view.getName() + '\\';
    // Same separator-bounded segment test as in sortProjects; an exception from getName propagates
    // to sortViews, which drops the view.
    if ( sNormalizedPath.indexOf( SDKUtils.normalizePath( sViewName, IStringConstants.FILE_SEPARATOR ) ) >= 0 ) {
      return true;
    }
    return false;
  }

  private static IView[] getAllViews (IProject project) {

    IView[] aViews = null;

    try {

      aViews = project.getViews();

    } catch ( Throwable e ) {
      // An empty array makes the caller skip the project; null comes back only when getViews
      // itself returns null.
      aViews = new IView[0];
      // views unavailable - nothing to scan for this project
    }
    return aViews;
  }

  /**
   * Recursively fills a map with relevant paths.
   */
  private static void updateWorkingFoldersMap (
                                               IFolder folder,
                                               String sRepositoryPath) {

    // Depth-first: a folder is recorded before its children, and a later put for the same local
    // path replaces the earlier repository path. A folder with a null path is not recorded, but
    // its children are still walked.
    String sPath = folder.getPath();
    if ( sPath != null ) {
      String sNormalizedPath = SDKUtils.normalizePath( sPath, IStringConstants.FILE_SEPARATOR );
      FOLDERS_MAP.put( sNormalizedPath, sRepositoryPath );
    }

    IFolder[] children = null;
    try {

      children = folder.getSubFolders();

    } catch ( Throwable thr ) {
      // A failure to list children is logged and ends only this branch.
      Logger.getLogger().warn( thr.getMessage() );
    }

    if ( children != null ) {
      for ( IFolder element : children ) {
        updateWorkingFoldersMap( element, sRepositoryPath + '/' + element.getName() );
      }
    }
  }

  private static void setScanned (
                                  IProject project,
                                  IView view) {

    IServer server = project.getServer();
    // With no server nothing is marked, so this view is walked again on the next miss.
    if ( server == null ) {
      Logger.getLogger().warnTrace( "Got null server!" );
      return;
    }

    Set<String> scannedViews = SCANNED_VIEWS_MAP.get( server.getAddress() );
    // The set for a server address is created on first use.
    if ( scannedViews == null ) {
      scannedViews = new HashSet<>();
      SCANNED_VIEWS_MAP.put( server.getAddress(), scannedViews );
    }

    scannedViews.add( getViewKey( project.getName(), view.getName() ) );
  }

  private static boolean isScanned (
                                    IProject project,
                                    IView view) {

    IServer server = project.getServer();
    // A missing server counts as not scanned, so the view is walked.
    if ( server == null ) {
      Logger.getLogger().warnTrace( "Got null server!" );
      return false;
    }

    Set<String> scannedViews = SCANNED_VIEWS_MAP.get( server.getAddress() );
    if ( scannedViews == null ) {
      return false;
    }

    return scannedViews.contains( getViewKey( project.getName(), view.getName() ) );
  }

  private static void log (String sMessage) {

    Logger.getLogger().info( sMessage );
  }

  private static String getViewKey (
                                    String sProjectName,
                                    String sViewName) {

    // invalidate builds this key from caller-supplied names; they must equal the project and view
    // names exactly, since the set is case-sensitive, or the mark stays.
    return sProjectName + IStringConstants.FILE_SEPARATOR + sViewName;
  }
}
