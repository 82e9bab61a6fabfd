/*
 * Maps a path in one branch onto the matching path in a target branch. It lists the target's
 * immediate child folders and looks for one whose name occurs in the source path. If none matches,
 * it lists the source path's own child folders and returns the target root when a folder name is
 * shared with the target, otherwise null. Both listings ask the client for the latest version, one
 * level deep.
 */
package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.scontrol.tfs.api.IItem;
import com.ellelia.xtest.scontrol.tfs.api.IVersionControlClient;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemType;
import com.ellelia.xtest.scontrol.tfs.api.TFSRecursionType;
import com.ellelia.xtest.scontrol.tfs.api.TFSVersionSpec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the utility class to support comparing branches.
 *
 */
final class TFSCompareBranchUtil {

  private TFSCompareBranchUtil() {}

  /**
   * Get new url for comparing branches.
   */
  public static String getUrlForBranch( IVersionControlClient client, String sUrl, String sTargetBranch ) {
    // The one-level listing also returns the target folder itself, which the loop skips.
    List<IItem> items = client.getItems( sTargetBranch, TFSVersionSpec.LATEST, TFSRecursionType.OneLevel );

    // Collects the target's child folder names for the fallback check after the loop.
    Set<String> names = new HashSet<String>();

    for( IItem item : items ) {
      if( item.getItemType() == TFSItemType.Folder ) {
        String serverItem = item.getServerItem();
        if( sTargetBranch.equals( serverItem ) ) {
          // folder item is the root folder
          continue;
        }
        String sDirName = getDirName( serverItem );
        names.add( sDirName );

        // Example: target "$/P/Dev" with child "$/P/Dev/src" and url "$/P/Main/src/a" finds
        // "/src/" at index 8, giving "$/P/Dev" + "/src/a" = "$/P/Dev/src/a".
        int urlIndex = sUrl.indexOf( NLS.getFormatted( "/{0}/", sDirName ) );
        // A match at index 0 is not used; the first folder that matches in the listing order wins.
        if( urlIndex > 0 ) {
          return sTargetBranch + sUrl.substring( urlIndex );
        }
        // Covers a url that ends in the folder name with no trailing slash, so the target folder's
        // own server path is returned.
        if( sUrl.endsWith( NLS.getFormatted( "/{0}", sDirName ) ) ) {
          return serverItem;
        }
      }
    }
    // Fallback: a shared child folder name means the url is treated as the branch root.
    List<IItem> urlItems = client.getItems( sUrl, TFSVersionSpec.LATEST, TFSRecursionType.OneLevel );
    for( IItem item : urlItems ) {
      if( item.getItemType() == TFSItemType.Folder ) {
        String sDirName = getDirName( item.getServerItem() );
        if( names.contains( sDirName ) ) {
          return sTargetBranch;
        }
      }
    }
    return null;
  }

  /**
   * Returns the last path segment, e.g. "$/P/Dev/src" gives "src"; with no slash, or a slash only
   * at index 0, the whole string is returned.
   */
  private static String getDirName( String serverPath ) {
    int index = serverPath.lastIndexOf( '/' );
    if( index > 0 ) {
      return serverPath.substring( index + 1 );
    }
    return serverPath;
  }
}
