/*
 * Finds the files that the current ClearCase stream has changed relative to a target stream. It
 * runs cleartool diffbl between the two stream selectors and parses the output into one Change for
 * each VOB-relative path. diffWithStream keeps only regular files under the root directory whose
 * version number is above zero. It then asks ClearLsVTree for merge history to find each file's
 * previous revision in the target stream. A file with such a revision becomes a Version change,
 * and any other file is reported as Added.
 */
package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.CCasePath;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseSourceControl;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for 'cleartool diffbl' command.
 * Note: when running this command from different Stream View there may be different results.
 */
public final class ClearDiffStreams
{
  private ClearDiffStreams()
  {
    // empty
  }

  /**
   * Issues the 'cleartool diffbl {selector1} {selector2}' command.
   * @param scontrol - current source control instance
   * @param sTargetStream - by default deliver stream of the current location
   * @param rootDirectory - only compare changes in this directory
   * @return list of changes with previous revision values.
   * @throws SourceControlException - on issued command error
   */
  public static List<Change> diffWithStream( CCaseSourceControl scontrol, String sTargetStream, File rootDirectory )
    throws SourceControlException
  {
    IScmPreferences preferences = scontrol.getPreferences();
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)scontrol.getProperties();

    // A current stream selector is required, because it is the first operand of diffbl, so a blank
    // one fails at once with an explained exception.
    String sCurrentSelector = ClearLsStream.getStreamSelector( props, preferences );
    if( UString.isEmptyTrimmed( sCurrentSelector ) ) {
      throw new ExplainedSourceControlException( Messages.CANNOT_FIND_STREAM_NAME );
    }
    // The default deliver stream is looked up only when the caller gives no target; it must be
    // non-blank or the call fails with the current selector in the message.
    if( UString.isEmpty( sTargetStream ) ) {
      // cleartool diffbl checks /main/{stream name}/LATEST, so do not use selector name
      sTargetStream = ClearLsStream.getDefaultDeliverStream( props, preferences, sCurrentSelector );
      if( UString.isEmptyTrimmed( sTargetStream ) ) {
        throw new ExplainedSourceControlException( NLS.getFormatted( Messages.CANNOT_FIND_PARENT_STREAM, sCurrentSelector ) );
      }
    }
    // A branch path is reduced to its stream name because VTree.isTargetStream later compares
    // sTargetStream against stream names taken from revision branches.
    if( CCaseUtil.isBranch( sTargetStream ) ) {
      // return stream name instead of branch name
      sTargetStream = CCaseUtil.getStream( sTargetStream );
    }

    String sTargetSelector = ClearLsStream.getStreamSelector( props, preferences, sTargetStream );

    // Order matters: with -first_only diffbl lists only items from the first selector, so the
    // current stream must come first and the target second.
    String[] asCommand = getCommand( sCurrentSelector, sTargetSelector );
    String sOutput = CleartoolCommand.execute( preferences, asCommand, props.getVobRootDirectory() );

    List<Change> changes = parseOutput( sOutput, props, preferences );
    List<String> relativePaths = new ArrayList<>( changes.size() );
    List<Change> filteredChanges = new ArrayList<>( changes.size() );
    for( Change change : changes ) {
      // The filter drops paths that are not existing regular files, lie outside rootDirectory, or
      // whose version number is not above zero; relativePaths is kept in step for the lsvtree
      // batch.
      if( change.getLocalFile().isFile() && //
        FileUtil.isParent( rootDirectory, change.getLocalFile() ) //
        && CCaseUtil.getVersionNumber( change.getVersionAfter() ) > 0 ) { //
        filteredChanges.add( change );
        relativePaths.add( ((CCasePath)change.getPathAfter()).getVobRelativePath() );
      }
    }
    // The early return avoids running lsvtree when nothing passed the filter.
    if( filteredChanges.isEmpty() ) {
      return filteredChanges;
    }
    Map<String, ClearLsVTree.VTree> mergeInfo = ClearLsVTree.getMergeInfo( props, preferences, relativePaths );
    List<Change> result = new ArrayList<>( filteredChanges.size() );
    for( Change change : filteredChanges ) {
      IRepositoryPath repositoryPath = scontrol.getRepositoryPath( change.getLocalFile() );
      String sVobRelativePath = ((CCasePath)change.getPathAfter()).getVobRelativePath();
      // A missing tree, or a revision with no predecessor found in the target stream, falls
      // through to the Added case below.
      ClearLsVTree.VTree tree = mergeInfo.get( sVobRelativePath );
      if( tree != null ) {
        String sVersion = change.getVersionAfter();
        // The previous revision is searched through merge arrows and earlier versions for one
        // whose branch belongs to sTargetStream.
        String sPrevVersion = tree.getPreviousRevision( sVersion, sTargetStream );
        if( sPrevVersion != null ) {
          Change newChange = new Change( change.getLocalFile(), //
            Change.ChangeType.Version, //
            repositoryPath, //
            sPrevVersion, //
            repositoryPath, //
            sVersion ); //
          result.add( newChange );
          continue;
        }
      }
      // Added changes carry no before path or version, only the current repository path and
      // revision.
      Change newChange = new Change( change.getLocalFile(), //
        Change.ChangeType.Added, //
        null, //
        null, //
        repositoryPath, //
        change.getVersionAfter() ); //
      result.add( newChange );
    }

    return result;
  }

  /**
   * Returns only the cleartool arguments; the two operands are passed as given, so the caller
   * fixes their order.
   */
  private static String[] getCommand( String sStream1, String sStream2 )
  {
    List<String> cmd = new ArrayList<>( 5 );
    cmd.add( "diffbl" ); //$NON-NLS-1$
    cmd.add( "-first_only" ); //$NON-NLS-1$
    cmd.add( "-versions" ); //$NON-NLS-1$
    cmd.add( sStream1 );
    cmd.add( sStream2 );
    return cmd.toArray( new String[cmd.size()] );
  }

  /**
   * Parses the following output:
   * <pre>
   * ====================[  1516]  ====================< 1249 >
   * ..........
   * &lt;&lt;   codequality_windows_xpod\solutions\xforrest_solution\src\java\com\parasoft\xtest\checkers\forrest\ForrestPlatformData.java@@\main\codequality_windows_xpiod\1
   * ..........
   * ==================================================< 1249 >
   * ..........
   * ....
   * ..........
   * &lt;&lt;   codequality_windows_xpod\solutions\xforrest_solution\src\java\com\parasoft\xtest\checkers\forrest\ForrestSettings.java@@\main\codequality_windows_xpiod\2
   * ..........
   * ==================================================>  591<
   * </pre>
   */
  public static List<Change> parseOutput( String sOutput, CCaseRepositoryProperties props, IScmPreferences preferences )
  {
    // LinkedHashMap - to preserve same order as in the output
    Map<String, FileSpec> outgoingChanges = new LinkedHashMap<>();

    List<String> lines = CCaseUtil.getNonEmptyLines( sOutput, true );
    for( String sLine : lines ) {
      // Only lines starting with "<<" name file versions; the "====" and "...." separator lines
      // are ignored.
      if( sLine.startsWith( "<<" ) ) { //$NON-NLS-1$
        String sFileSpec = sLine.substring( "<<".length() ).trim(); //$NON-NLS-1$
        // Removing the VOB tag leaves a VOB-relative spec, which FileSpec splits at the extended
        // naming suffix into a path and a version.
        sFileSpec = removeVobTag( sFileSpec, props.getVobTag( preferences ) );
        FileSpec spec = new FileSpec( sFileSpec, props.getExtendedNamingSuffix() );
        addSpec( spec, outgoingChanges );
      }
    }

    // Each distinct path gives one Added change holding its highest-numbered revision, with the
    // local file resolved against the VOB root.
    List<Change> result = new ArrayList<>( outgoingChanges.size() );
    for( Map.Entry<String, FileSpec> entry : outgoingChanges.entrySet() ) {
      String sRelativePath = entry.getKey();
      File localFile = new File( props.getVobRootDirectory(), sRelativePath );
      String sRevision = entry.getValue().getLatestRevision();
      IRepositoryPath path = entry.getValue().getRepositoryPath();
      result.add( new Change( localFile, Change.ChangeType.Added, null, null, path, sRevision ) );
    }
    return result;
  }

  private static void addSpec( FileSpec spec, Map<String, FileSpec> changes )
  {
    // Specs with a blank path or no revision are dropped; a repeated path merges its revisions
    // into the first spec, keeping output order.
    if( UString.isEmptyTrimmed( spec.path ) || spec.revisions.isEmpty() ) {
      return;
    }

    FileSpec existingSpec = changes.get( spec.path );
    if( existingSpec != null ) {
      existingSpec.revisions.addAll( spec.revisions );
    } else {
      changes.put( spec.path, spec );
    }

  }

  private static String removeVobTag( String sFileSpec, String sVobTag )
  {
    // If the tag is absent, a warning is logged and the spec is kept unchanged.
    if( !sFileSpec.startsWith( sVobTag ) ) {
      Logger.getLogger()
        .warn( MessageFormat.format( "Expected vob tag in path: {0}, vob={1}", sFileSpec, sVobTag ) ); //$NON-NLS-1$
      return sFileSpec;
    }
    // The +1 also skips the separator after the tag, e.g. tag "\V" and spec "\V\a\b.java@@\main\2"
    // give "a\b.java@@\main\2".
    return sFileSpec.substring( sVobTag.length() + 1 );
  }

  /**
   * Holds one path and every revision seen for it in the diffbl output.
   */
  private final static class FileSpec
  {
    final String path;
    final List<String> revisions = new ArrayList<>();

    private FileSpec( String spec, String separator )
    {
      TwoString pair = CCaseUtil.parseFileSpec( spec, separator );
      path = pair.getFirstString();
      // A spec without a version part keeps an empty revision list, which makes addSpec discard
      // it.
      if( UString.isNonEmpty( pair.getSecondString() ) ) {
        revisions.add( pair.getSecondString() );
      }
    }

    /**
     * Picks the revision with the largest version number; on ties the earliest one wins, e.g.
     * "\main\s\1", "\main\s\3", "\main\s\3" gives the first "\main\s\3". Starting at -1 means a
     * version 0 can still be chosen.
     */
    private String getLatestRevision()
    {
      String result = null;
      int maxVersion = -1;
      for( String sVersion : revisions ) {
        int version = CCaseUtil.getVersionNumber( sVersion );
        if( version > maxVersion ) {
          result = sVersion;
          maxVersion = version;
        }
      }
      return result;
    }

    private IRepositoryPath getRepositoryPath()
    {
      // The path is split into segments for CCasePath, with an empty string as the second
      // argument.
      String[] asPath = PathUtil.splitPath( path );
      return new CCasePath( asPath, UString.EMPTY );
    }
  }
}
