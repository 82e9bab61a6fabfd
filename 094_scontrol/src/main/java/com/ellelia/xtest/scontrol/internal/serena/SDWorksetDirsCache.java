/*
 * Keeps, per repository description, the directory trees from SDListWorksetDirs keyed by workset
 * spec string, so it can tell whether a local file is known without listing again. Callers store
 * trees with addRoot. isItemCached resolves the file's workset and workset-relative path through
 * SDUtil and then walks the stored tree to the parent directory. getInstance never rebuilds an
 * existing entry; only resetCaches drops them, and the instance methods are not synchronized.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDListWorksetDirs;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches information for workset directories. 
 */
public final class SDWorksetDirsCache {

  private final RepositoryDescription _description;
  private final IScmPreferences _preferences;

  private static final Map _INSTANCES = new HashMap();

  /**
   * Keyed by spec string, so two SDWorkset objects with the same spec share one root.
   */
  private final Map _worksetDirs = new HashMap(); // map: <WorksetSpec, WSRoot>

  public static synchronized SDWorksetDirsCache getInstance( RepositoryDescription description, IScmPreferences prefs ) {
    SDWorksetDirsCache cache = (SDWorksetDirsCache)_INSTANCES.get( description );
    if( cache == null ) {
      cache = new SDWorksetDirsCache( description, prefs );
      _INSTANCES.put( description, cache );
    }
    return cache;
  }

  public static synchronized void resetCaches() {
    for( Iterator iter = _INSTANCES.values().iterator(); iter.hasNext(); ) {
      SDWorksetDirsCache cache = (SDWorksetDirsCache)iter.next();
      cache.resetCache();
    }
    _INSTANCES.clear();
  }

  //
  // End of static declarations
  //

  private SDWorksetDirsCache( RepositoryDescription description, IScmPreferences prefs ) {
    _description = description;
    _preferences = prefs;
  }

  public void resetCache() {
    _worksetDirs.clear();
  }

  public SDListWorksetDirs.WSRoot getRoot( SDWorkset workset ) {
    return (SDListWorksetDirs.WSRoot)_worksetDirs.get( workset.getWorksetSpec() );
  }

  public void addRoot( SDWorkset workset, SDListWorksetDirs.WSRoot root ) {
    _worksetDirs.put( workset.getWorksetSpec(), root );
  }

  /**
   * Answers false when no tree is stored for the workset, no relative path is found, or the parent
   * directory is not in the tree; otherwise the parent is asked about the file name.
   */
  public boolean isItemCached( File file ) throws SourceControlException {
    SDListWorksetDirs.WSDir parent = getParentDir( file );
    if( parent == null ) {
      return false;
    }
    return parent.hasItem( file.getName() );
  }

  private SDListWorksetDirs.WSDir getParentDir( File file ) throws SourceControlException {
    SDWorkset workset = SDUtil.getWSInfo( _description, _preferences, file );
    SDListWorksetDirs.WSRoot cachedRoot = (SDListWorksetDirs.WSRoot)_worksetDirs.get( workset.getWorksetSpec() );
    if( cachedRoot == null ) {
      return null;
    }

    String sRelativePath = SDUtil.getWorksetRelativePath( _description, _preferences, file );
    // Without a relative path there is no parent entry to look in, so the file counts as not
    // cached.
    if( UString.isEmpty( sRelativePath ) ) {
      return null;
    }
    File relativeFile = new File( sRelativePath );
    String sParentPath = relativeFile.getParent();
    SDListWorksetDirs.WSDir parent = null;
    // A single-segment relative path such as "a.txt" has no parent, so the workset root itself
    // holds the item.
    if( sParentPath == null ) {
      parent = cachedRoot;
    }
    else {
      // Looks up the parent path below the stored root; a null result makes isItemCached answer
      // false.
      parent = cachedRoot.findDir( sParentPath, false );
    }
    return parent;
  }

}
