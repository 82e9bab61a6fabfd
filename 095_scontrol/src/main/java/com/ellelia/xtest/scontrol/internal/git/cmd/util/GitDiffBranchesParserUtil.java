/*
 * Turns a two-line diff header, holding the before and after paths, into a Change under a root
 * directory. Each line's path is the text after its first slash. A path of dev/null marks the file
 * as added or deleted; otherwise the change is a version change.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd.util;

import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.extensions.Change;

import java.io.File;
import java.util.List;

public class GitDiffBranchesParserUtil {
  
  public static Change parseHeader( List<String> header, String rootDir ) {
    // The header needs at least two lines: index 0 holds the old path and index 1 the new one.
    String sLine = header.get( 0 );
    String pathBefore = parsePathFromLine( sLine );
    if( pathBefore == null ) {
      return null;
    }
    
    sLine = header.get( 1 );
    String pathAfter = parsePathFromLine( sLine );
    if( pathAfter == null ) {
      return null;
    }
    
    Change.ChangeType type = Change.ChangeType.Version;
    String devNull = "dev/null";  // to handle added and deleted files
    String path = pathAfter;
    if( pathBefore.equals( devNull ) ) { // is a new file
      type = Change.ChangeType.Added;
      pathBefore = null;
    } else if ( pathAfter.equals( devNull ) ) { // is a delete file
      type = Change.ChangeType.Deleted;
      // A deleted file keeps its old path for both the Change file and its repository path.
      path = pathBefore;
    }
    IRepositoryPath repoPathBefore = (pathBefore != null ? new RepositoryPath( pathBefore ) : null );
    return new Change( new File( rootDir, path ), type, repoPathBefore, null, new RepositoryPath( path ), null );
  }

  private static String parsePathFromLine( String sLine ) {
    String path = null;
    
    // For example, "--- a/src/x.c" gives "src/x.c" and "+++ /dev/null" gives "dev/null"; a slash
    // at index 0, or no slash, yields null.
    int idx1 = sLine.indexOf( '/' );
    if( idx1 > 0 ) {
      path = sLine.substring( idx1 + 1, sLine.length() );
    } else {
      Logger.getLogger().warn( "Unexpected diff header line: " + sLine ); //$NON-NLS-1$
    }
    return path;
  }
}
