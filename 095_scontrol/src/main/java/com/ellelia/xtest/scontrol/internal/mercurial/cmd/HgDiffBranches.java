/*
 * Compares the working directory with another branch and reports each changed file as a Change.
 * The branch is passed to HgDiff as the only revision, so hg diffs that revision against the
 * working copy. parseOutput() reads only the three header lines of each file section: "diff -r
 * ...", "--- ..." and "+++ ...". changes() then puts the working revision from HgSourceControl on
 * added and modified files as the after-version.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.internal.VCMCommandUtil;
import com.ellelia.xtest.scontrol.internal.mercurial.HgSourceControl;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Compare two branches using diff. */
public class HgDiffBranches extends HgDiff {

  public HgDiffBranches( IScmPreferences preferences, String sWorkspaceRoot, File dir,
      String sBranchToCompareWith ) {
    // The second revision is null, so the command line carries a single "-r branch". Whitespace
    // handling comes from VCMCommandUtil rather than from the caller.
    super( preferences, sWorkspaceRoot, dir, sBranchToCompareWith, null, VCMCommandUtil.isDiffBranchesIgnoreWhitespaces() );
  }

  public List<Change> changes( HgSourceControl sc ) throws SourceControlException {
    executeCommand();

    InputStream is = getStdOutStream();
    List<Change> changes = parseOutput( is, getRunDirectory() );

    List<Change> result = new ArrayList<Change>( changes.size() );
    for( Change change : changes ) {
      // Deleted changes keep the revisions parsed from the header.
      if( change.getType() != Change.ChangeType.Added && change.getType() != Change.ChangeType.Version ) {
        result.add( change );
        continue;
      }
      File file = change.getLocalFile();
      try {
        // A null revision, or one that fails to load, drops the change from the result; failures
        // are only logged.
        String rev = sc.getWorkingRevision( file );
        if( rev != null ) {
          result.add( new Change( file, change.getType(), change.getPathBefore(), change.getVersionBefore(),
              change.getPathAfter(), rev ) );
        }
      } catch( SourceControlException e ) {
        Logger.getLogger().warn( e.getMessage() );
      }
    }

    return result;
  }

  public static List<Change> parseOutput( InputStream is, String rootDir ) {
    List<Change> result = new ArrayList<Change>();
    List<String> header = new ArrayList<String>( 3 );

    // Header lines are gathered per file, and the "+++ " line closes a header and triggers
    // parsing.
    for( String sLine : VCMCommandUtil.lines( is ) ) {
      if( sLine.startsWith( "diff -r " ) ) {
        // A new "diff -r" line starts a fresh header, so lines left from an earlier section cannot
        // mix in.
        header.clear();
        header.add( sLine );
      } else if( sLine.startsWith( "--- " ) ) {
        header.add( sLine );
      } else if( sLine.startsWith( "+++ " ) ) {
        header.add( sLine );
        Change change = parseHeader( header, rootDir );
        if( change != null ) {
          result.add( change );
        }
      }
    }

    return result;
  }

  private static Change parseHeader( List<String> header, String rootDir ) {
    // A header that did not start with a "diff -r" line, or that gathered extra lines, is skipped.
    if( header.size() != 3 ) {
      return null;
    }

    String sRev1 = null;
    String sRev2 = null;
    IRepositoryPath pathBefore = null;
    IRepositoryPath pathAfter = null;

    // diff -r cdb5eccbf6cf -r e75ea6ef0f77 build.xml
    String sLine = header.get( 0 );
    // From "diff -r cdb5eccbf6cf -r e75ea6ef0f77 build.xml", tokens[2] and tokens[4] give both
    // revisions. With a single "-r", tokens[3] is the path, so sRev2 stays null.
    String[] tokens = sLine.split( "\\s" );
    if( tokens.length > 2 && "-r".equals( tokens[ 1 ] ) ) {
      sRev1 = tokens[ 2 ];
    }
    if( tokens.length > 4 && "-r".equals( tokens[ 3 ] ) ) {
      sRev2 = tokens[ 4 ];
    }
    if( sRev1 == null && sRev2 == null ) {
      Logger.getLogger().warn( "Unexpected diff header line: " + sLine );
      return null;
    }

    // --- a/build.xml<TAB><timestamp>
    sLine = header.get( 1 );
    // The path lies between the first slash and the tab. "--- a/src/X.java<TAB>..." gives
    // "src/X.java", and "--- /dev/null<TAB>..." gives "dev/null".
    int idx1 = sLine.indexOf( '/' );
    int idx2 = sLine.indexOf( '\t' );
    if( idx1 > 0 && idx2 > idx1 ) {
      String sPathBefore = sLine.substring( idx1 + 1, idx2 );
      pathBefore = new RepositoryPath( sPathBefore );
    } else {
      Logger.getLogger().warn( "Unexpected diff header line: " + sLine );
      return null;
    }

    // +++ b/build.xml<TAB><timestamp>
    sLine = header.get( 2 );
    idx1 = sLine.indexOf( '/' );
    idx2 = sLine.indexOf( '\t' );
    if( idx1 > 0 && idx2 > idx1 ) {
      String sPathAfter = sLine.substring( idx1 + 1, idx2 );
      pathAfter = new RepositoryPath( sPathAfter );
    } else {
      Logger.getLogger().warn( "Unexpected diff header line: " + sLine );
      return null;
    }

    // With one revision, the after side is the working copy; it takes the before revision until
    // changes() replaces it.
    if( sRev2 == null ) {
      sRev2 = sRev1;
    }

    Change result = null;
    File localFile = new File( rootDir, pathAfter.toExternalForm() );
    // A before path of "dev/null" marks the file as added and an after path of "dev/null" as
    // deleted. A deleted file is located by its old path, since no after path exists.
    if( "dev/null".equals( pathBefore.toExternalForm() ) ) {
      result = new Change( localFile, Change.ChangeType.Added, null, null, pathAfter, sRev2 );
    } else if( "dev/null".equals( pathAfter.toExternalForm() ) ) {
      localFile = new File( rootDir, pathBefore.toExternalForm() );
      result = new Change( localFile, Change.ChangeType.Deleted, pathBefore, sRev1, pathBefore, sRev2 );
    } else {
      result = new Change( localFile, Change.ChangeType.Version, pathBefore, sRev1, pathAfter, sRev2 );
    }

    return result;
  }
}
