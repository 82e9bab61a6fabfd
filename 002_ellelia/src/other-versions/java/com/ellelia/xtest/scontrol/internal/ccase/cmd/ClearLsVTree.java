package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.collections.BidirectionalMap11;
import com.ellelia.xtest.common.collections.IBidirectionalMap11;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.GroupedPathArrayIterator;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for 'cleartool lsvtree' command.
 * Usage example:
 * <pre>
 * lsvtree -nco -short -merge -vob /Data ./codequality_windows/solutions/pc0737/src/java/com/ellelia/pc0737/AppConfig.java
 * ->
 * Data\codequality\solutions\pc0737\src\java\com\parasoft\pc0737\AppConfig.java@@\main\soatest_9_5_X\2
 * ->\main\soatest_9_5_X\0    >> \main\soatest_9_5_2\soatest_9_5\0
 * Data\codequality\solutions\pc0737\src\java\com\parasoft\pc0737\AppConfig.java@@\main\soatest_9_4_X\2
 * ->\main\soatest_9_4_X\0    >> \main\soatest_9_4_3\soatest_9_4\0
 * Data\codequality\solutions\pc0737\src\java\com\parasoft\pc0737\AppConfig.java@@\main\soatest_9_5_2\soatest_9_5\0
 * ->\main\soatest_9_5_X\2    >> @@\main\soatest_9_5_X\soatest_9_5_2\1
 * </pre>
 */
public final class ClearLsVTree
{
  private ClearLsVTree()
  {
    // empty
  }

  public static Map<String, VTree> getMergeInfo( CCaseRepositoryProperties props, IScmPreferences preferences, List<String> localPaths )
    throws SourceControlException
  {
    Map<String, VTree> result = new HashMap<>();
    GroupedPathArrayIterator iterator = new GroupedPathArrayIterator( localPaths );
    // The limit keeps each cleartool command line bounded; the maps from each batch are merged
    // into one result.
    iterator.setFileLimit( 50 ); // at most 50 files per command
    while( iterator.hasNext() ) {
      String[] asPaths = iterator.next();
      String[] asCommand = getCommand( asPaths );
      String sOutput = CleartoolCommand.execute( preferences, asCommand, props.getVobRootDirectory() );
      Map<String, VTree> map = parseOutput( sOutput, props.getExtendedNamingSuffix() );
      result.putAll( map );
    }
    return result;
  }

  private static String[] getCommand( String[] asPaths )
  {
    List<String> cmd = new ArrayList<>( 4 + asPaths.length );
    cmd.add( "lsvtree" ); //$NON-NLS-1$
    cmd.add( "-nco" ); //$NON-NLS-1$ // do not print comments
    cmd.add( "-short" ); //$NON-NLS-1$
    cmd.add( "-merge" ); //$NON-NLS-1$ // shows from-to
    for( String path : asPaths ) {
      cmd.add( CCaseUtil.quote( path ) );
    }
    return cmd.toArray( new String[cmd.size()] );
  }

  /**
   * Parses the command output and returns structure:
   * VTree per file -> revision list - in increasing order
   */
  public static Map<String, VTree> parseOutput( String sOutput, String sVersionSeparator )
  {
    Map<String, VTree> result = new HashMap<>();
    List<String> lines = CCaseUtil.getNonEmptyLines( sOutput, true );
    TwoString fileSpec = null;
    for( String sLine : lines ) {
      // A "->" line is only used after a file spec line and records a merge from that spec's
      // revision to the target after the arrow.
      if( sLine.startsWith( "->" ) && fileSpec != null ) { //$NON-NLS-1$
        sLine = sLine.substring( "->".length() ).trim(); //$NON-NLS-1$
        String sFromRevision = fileSpec.getSecondString();
        VTree tree = result.get( fileSpec.getFirstString() );
        // This relies on the preceding spec line having created a VTree for the same path in the
        // else branch.
        tree._merges.put( sFromRevision, sLine );
      } else {
        // Any line that is not a merge line is read as a file spec, and it becomes the source for
        // the merge lines that follow.
        fileSpec = CCaseUtil.parseFileSpec( sLine, sVersionSeparator );
        VTree tree = result.get( fileSpec.getFirstString() );
        if( tree == null ) {
          tree = new VTree( fileSpec.getFirstString() );
          result.put( tree._path, tree );
        }
        tree.addRevision( fileSpec.getSecondString() );
      }
    }
    return result;
  }

  /**Extracts numeric version as the last numeric element of the path.*/
  private static int getNumber( String sRevision )
  {
    String sNormalized = sRevision.replace( '\\', '/' );
    int index = sNormalized.lastIndexOf( '/' );
    // Index 0 or no separator means no branch part; such revisions count as 0 and are skipped by
    // addRevision.
    if( index <= 0 ) {
      // should be at least one character for branch and '/'
      return 0;
    }
    try {
      // For "\main\br\12" the text after the last separator gives 12; non-numeric endings such as
      // LATEST give 0.
      return Integer.parseInt( sNormalized.substring( index + 1 ) );
    } catch( NumberFormatException e ) {
      return 0;
    }
  }

  public final static class VTree
  {
    private final String _path;
    /**
     * Each revision's predecessors on its branch come first, because addRevision inserts missing
     * earlier numbers before it.
     */
    private final List<String> _revList = new ArrayList<>(); // in increasing order by allowed merge
    private final Map<String, Integer> _revPosMap = new HashMap<>(); // revision -> position in _revList
    private final IBidirectionalMap11<String, String> _merges = new BidirectionalMap11<>(); // from merge is the key

    private VTree( String sPath )
    {
      _path = sPath;
    }

    /**
     * Searches the tree going backward from the position of the current revision
     * and checks isTargetStream() for each known revision not merged from branch of the current revision.
     * @param sRevision - current revision
     * @param sTargetStream - stream to which previous revision should be found 
     * @return previous revision from the target stream, null if not found
     */
    public String getPreviousRevision( String sRevision, String sTargetStream )
    {
      // A revision that was itself merged in from the target stream answers at once with its merge
      // source.
      String sMergedFrom = _merges.getKey( sRevision );
      if( isTargetStream( sMergedFrom, sTargetStream ) ) {
        return sMergedFrom;
      }
      Integer index = _revPosMap.get( sRevision );
      // Position 0 has nothing before it to search, and revisions not in the list cannot be
      // located.
      if( index == null || index <= 0 ) {
        // unknown revision or first in the list
        return null;
      }
      for( int i = index - 1; i >= 0; i-- ) {
        String sPrevRevision = _revList.get( i );
        if( isTargetStream( sPrevRevision, sTargetStream ) ) {
          return sPrevRevision;
        }
        // Merge links are followed only on the same branch or an ancestor (prefix) branch of the
        // current revision.
        if( isSameOrParentBranch( sRevision, sPrevRevision ) ) {
          // search for the corresponding merge
          sMergedFrom = _merges.getKey( sPrevRevision );
          if( isTargetStream( sMergedFrom, sTargetStream ) ) {
            return sMergedFrom;
          }
          // not sure about target 'from' or 'to' was updated
          String sMergedTo = _merges.get( sPrevRevision );
          if( isTargetStream( sMergedTo, sTargetStream ) ) {
            return sMergedTo;
          }
        }
      }
      return null; // not found
    }

    private void addRevision( String sRevision )
    {
      int number = getNumber( sRevision );
      if( number <= 0 ) {
        // version zero and unparsable revisions are skipped
        return;
      }
      // For "\main\br\3", this recursion first adds "\main\br\1" and "\main\br\2" when absent,
      // keeping the list ordered.
      if( number > 1 ) {
        String sPrevRevision = CCaseUtil.getPreviousRevision( sRevision );
        if( !_revPosMap.containsKey( sPrevRevision ) ) {
          addRevision( sPrevRevision );
        }
      }
      _revList.add( sRevision );
      _revPosMap.put( sRevision, _revList.size() - 1 );
    }

    private static boolean isTargetStream( String sRevision, String sTargetStream )
    {
      if( UString.isEmpty( sRevision ) ) {
        return false;
      }
      String sBranch = CCaseUtil.getBranchName( sRevision );
      String sStream = CCaseUtil.getStream( sBranch );
      // Branch and stream are compared by their stream part, matching the stream name
      // sTargetStream is reduced to in ClearDiffStreams.
      return sTargetStream.equals( sStream );
    }

    private static boolean isSameOrParentBranch( String sRevision, String sPrevRevision )
    {
      String sBranch = CCaseUtil.getBranchName( sRevision );
      String sPrevBranch = CCaseUtil.getBranchName( sPrevRevision );
      // Prefix match: "\main\a\b" counts as under "\main\a", so a parent branch is treated like
      // the same branch. The prefix must end at a separator, so "\main\a_1" is not under "\main\a".
      if( !sBranch.startsWith( sPrevBranch ) ) {
        return false;
      }
      int len = sPrevBranch.length();
      return sBranch.length() == len || "\\/".indexOf( sBranch.charAt( len ) ) >= 0 //$NON-NLS-1$
        || ( len > 0 && "\\/".indexOf( sPrevBranch.charAt( len - 1 ) ) >= 0 ); //$NON-NLS-1$
    }

  }

}
