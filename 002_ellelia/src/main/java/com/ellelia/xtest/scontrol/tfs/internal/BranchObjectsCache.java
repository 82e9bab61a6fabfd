package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.scontrol.tfs.api.IBranchObject;
import com.ellelia.xtest.scontrol.tfs.api.IVersionControlClient;
import com.ellelia.xtest.scontrol.tfs.api.TFSRecursionType;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the branch that holds a server path: the nearest folder of the path (the path itself for a
 * folder) that is the root of a branch. The answers of the server are kept per folder.
 */
final class BranchObjectsCache {

  /** Folder -> its branch object, or no entry value (null) when the folder is no branch root */
  private final Map<String, IBranchObject> _branches = new HashMap<String, IBranchObject>();

  /**
   * @param bFolder whether the path is a folder (then it may be a branch root itself)
   * @return the branch of the path or <code>null</code> if it is in no branch
   */
  synchronized IBranchObject getBranch( IVersionControlClient client, String sServerPath, boolean bFolder ) {
    // A file is never a branch root, so the search starts at its folder.
    String sFolder = bFolder ? sServerPath : getParent( sServerPath );
    while( sFolder != null ) {
      // Lower-case keys make paths that differ only in case share one entry. The server is still
      // queried with the original case.
      String sKey = sFolder.toLowerCase();
      IBranchObject branch;
      // containsKey rather than get, so a cached null (no branch root) is not queried again.
      if( _branches.containsKey( sKey ) ) {
        branch = _branches.get( sKey );
      }
      else {
        IBranchObject[] branches = client.queryBranchObjects( sFolder, TFSRecursionType.None );
        // Only the first branch object is used when the server returns several.
        branch = (branches != null && branches.length > 0) ? branches[0] : null;
        _branches.put( sKey, branch );
      }
      if( branch != null ) {
        return branch;
      }
      // Walks up to the top folder, caching each answer, until a branch root is found.
      sFolder = getParent( sFolder );
    }
    return null;
  }

  synchronized void resetCache() {
    _branches.clear();
  }

  /**
   * @return the parent of a server path ("$/a/b" gives "$/a"), <code>null</code> above "$/"
   */
  private static String getParent( String sServerPath ) {
    int index = sServerPath.lastIndexOf( '/' );
    // "$/a/b" gives "$/a". "$/a" has its last '/' at index 1 and gives null, and a path without
    // '/' (index -1) also gives null.
    if( index <= 1 ) {
      return null;
    }
    return sServerPath.substring( 0, index );
  }
}
