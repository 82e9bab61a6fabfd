/*
 * Builds the list of changes between the current stream and a reference stream by running
 * cleartool "diffbl -first_only -versions" on the two stream selectors and reading its "<<" lines.
 * diffWithStream passes the output to parseOutput, which merges repeated paths through FileSpec
 * and keeps the highest-numbered revision of each. It then keeps only existing files under the
 * root directory whose version is above zero, fetches version-tree merge info for all of them in
 * one call, and rebuilds each as a Version change against its previous revision in the reference
 * stream, or as an Added change when none is found. getDefaultReferenceStream supplies the current
 * stream's default deliver stream.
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
import com.ellelia.xtest.scontrol.api.extensions.Change.ChangeType;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.CCasePath;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseSourceControl;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseUtil;
import com.ellelia.xtest.scontrol.internal.ccase.cmd.ClearLsVTree.VTree;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class ClearDiffStreams {

  private ClearDiffStreams() {
    // cannot instantiate
  }

  /**
   * Calculates {@link Change } list by performing a diff between two streams. Only exists in compare stream, will be added.
   * @param scontrol
   *          client class
   * @param sReferenceStream
   *          left side of diff
   * @param rootDirectory
   *          working directory
   * @throws SourceControlException
   */
  public static List<Change> diffWithStream( CCaseSourceControl scontrol, String sReferenceStream, File rootDirectory )
    throws SourceControlException {
    IScmPreferences preferences = scontrol.getPreferences();
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)scontrol.getProperties();
    String sCurrentSelector = ClearLsStream.getStreamSelector( props, preferences );

    if( UString.isEmptyTrimmed( sCurrentSelector ) ) {
      throw new ExplainedSourceControlException( Messages.CANNOT_FIND_STREAM_NAME );
    }

    // A branch is turned into its stream before the selector lookup, and this converted value is
    // also the one passed to getPreviousRevision further down.
    if( CCaseUtil.isBranch( sReferenceStream ) ) {
      sReferenceStream = CCaseUtil.getStream( sReferenceStream );
    }
    String sRefStreamSelector = ClearLsStream.getStreamSelector( props, preferences, sReferenceStream );
    String[] asCommand = getCommand( sCurrentSelector, sRefStreamSelector );
    String sOutput = CleartoolCommand.execute( preferences, asCommand, props.getVobRootDirectory() );
    List<Change> changes = parseOutput( sOutput, props, preferences );

    // Filled in the same loop as filteredChanges, so the version-tree query covers exactly the
    // files that passed the filters.
    List<String> relativePaths = new ArrayList<String>( changes.size() );
    List<Change> filteredChanges = new ArrayList<Change>( changes.size() );
    for( Change change : changes ) {
      if( !change.getLocalFile().isFile() ) {
        // only keep files which are accessible to the file system
        continue;
      }
      if( !FileUtil.isParent( rootDirectory, change.getLocalFile() ) ) {
        // skip files which do not belong to specified root directory
        continue;
      }
      int version = CCaseUtil.getVersionNumber( change.getVersionAfter() );
      if( version <= 0 ) {
        // skip new files (version 0 or CHECK_OUT) as they have no parent version
        continue;
      }
      filteredChanges.add( change );
      CCasePath path = (CCasePath)change.getPathAfter();
      relativePaths.add( path.getVobRelativePath() );
    }

    // Returning here means ClearLsVTree is never called with an empty path list.
    if( filteredChanges.isEmpty() ) {
      return filteredChanges;
    }

    // fetch VTree
    Map<String, VTree> mergeInfo = ClearLsVTree.getMergeInfo( props, preferences, relativePaths );

    List<Change> result = new ArrayList<Change>( filteredChanges.size() );
    for( Change change : filteredChanges ) {
      // The repository path comes from scontrol for the local file rather than reusing the
      // CCasePath built in parseOutput, whose view-private part is empty.
      IRepositoryPath repositoryPath = scontrol.getRepositoryPath( change.getLocalFile() );

      CCasePath path = (CCasePath)change.getPathAfter();
      String sVobRelativePath = path.getVobRelativePath();
      VTree tree = mergeInfo.get( sVobRelativePath );
      if( tree != null ) {
        String sVersion = change.getVersionAfter();
        // A null result means no earlier revision was found for the reference stream, so the
        // change falls through to the Added case.
        String sPrevVersion = tree.getPreviousRevision( sVersion, sReferenceStream );
        if( sPrevVersion != null ) {
          Change newChange = new Change( change.getLocalFile(), ChangeType.Version, repositoryPath, sPrevVersion,
            repositoryPath, sVersion );
          result.add( newChange );
          continue;
        }
      }
      // Also reached when the file is missing from the merge info; there is no before path or
      // before version.
      Change newChange = new Change( change.getLocalFile(), ChangeType.Added, null, null, repositoryPath,
        change.getVersionAfter() );
      result.add( newChange );
    }
    return result;
  }

  /**
   * Throws with the current selector in the message when no deliver stream is found; a blank
   * current selector is not checked here, unlike in diffWithStream.
   */
  public static String getDefaultReferenceStream( CCaseSourceControl scontrol ) throws SourceControlException {
    IScmPreferences preferences = scontrol.getPreferences();
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)scontrol.getProperties();
    String sCurrentSelector = ClearLsStream.getStreamSelector( props, preferences );
    String sReferenceStream = ClearLsStream.getDefaultDeliverStream( props, preferences, sCurrentSelector );
    if( UString.isEmptyTrimmed( sReferenceStream ) ) {
      throw new ExplainedSourceControlException( NLS.getFormatted( Messages.CANNOT_FIND_PARENT_STREAM,
        new Object[] { sCurrentSelector } ) );
    }
    return sReferenceStream;
  }

  /**
   * Current stream goes first, reference second: getCommand("a", "b") yields {"diffbl",
   * "-first_only", "-versions", "a", "b"}.
   */
  private static String[] getCommand( String sStream1, String sStream2 ) {
    List<String> cmd = new ArrayList<String>( 5 );
    // use "-first_only" ver of cmd
    cmd.add( "diffbl" ); //$NON-NLS-1$
    cmd.add( "-first_only" ); //$NON-NLS-1$
    cmd.add( "-versions" ); //$NON-NLS-1$
    cmd.add( sStream1 );
    cmd.add( sStream2 );
    return cmd.toArray( new String[cmd.size()] );
  }

  public static List<Change> parseOutput( String sOutput, CCaseRepositoryProperties props, IScmPreferences preferences ) {
    Map<String, FileSpec> outgoingChanges = new LinkedHashMap<String, FileSpec>();
    // Lines arrive trimmed and non-empty, so startsWith sees the first real character.
    List<String> lines = CCaseUtil.getNonEmptyLines( sOutput, true /*trim*/);
    for( String sLine : lines ) {
      // look for lines starting with "<<"
      if( sLine.startsWith( "<<" ) ) { //$NON-NLS-1$
        // For a line "<< X", dropping two characters and trimming leaves "X".
        String sFileSpec = sLine.substring( 2 ).trim();
        // remove vob tag from file specification
        sFileSpec = removeVobTag( sFileSpec, props.getVobTag( preferences ) );

        // FileSpec splits the spec at the extended naming suffix into a path and an optional
        // revision.
        FileSpec spec = new FileSpec( sFileSpec, props.getExtendedNamingSuffix() );
        addSpec( spec, outgoingChanges );
      }
    }
    List<Change> result = new ArrayList<Change>( outgoingChanges.size() );
    // LinkedHashMap keeps paths in the order they first appeared in the output.
    for( Entry<String, FileSpec> entry : outgoingChanges.entrySet() ) {
      String sRelativePath = entry.getKey();
      File localFile = new File( props.getVobRootDirectory(), sRelativePath );
      String sRevision = entry.getValue().getLatestRevision();
      IRepositoryPath path = entry.getValue().getRepositoryPath();
      // Every parsed entry is Added with no before side; diffWithStream later decides between
      // Version and Added.
      result.add( new Change( localFile, ChangeType.Added, null, null, path, sRevision ) );
    }
    return result;
  }

  /**
   * Add {FileSpec} to the list: don't add duplicates, we need this only for file name and version
   */
  private static void addSpec( FileSpec spec, Map<String, FileSpec> changes ) {
    // Entries with a blank path or no revision are dropped, since a Change needs both.
    if( UString.isEmptyTrimmed( spec.path ) || spec.revisions.isEmpty() ) {
      return;
    }
    FileSpec existingSpec = changes.get( spec.path );
    if( existingSpec != null ) {
      // A repeated path merges its revisions into the first spec, so getLatestRevision picks among
      // all lines seen for that file.
      existingSpec.revisions.addAll( spec.revisions );
    }
    else {
      changes.put( spec.path, spec );
    }
  }

  private static String removeVobTag( String sFileSpec, String sVobTag ) {
    // When the tag is absent the spec is only logged and returned unchanged, so the path stays
    // prefixed.
    if( !sFileSpec.startsWith( sVobTag ) ) {
      Logger.getLogger().warn( MessageFormat.format( "Expected vob tag in path: {0}, vob={1}", sFileSpec, sVobTag ) ); //$NON-NLS-1$
      return sFileSpec;
    }
    // Drops the tag plus one following character: tag "T" on "T/a/b" yields "a/b".
    return sFileSpec.substring( sVobTag.length() + 1 );
  }

  /**
   * Represents local or vob-relative file specification with or without appended revision.
   */
  private static final class FileSpec {
    /**
     * Vob-relative path after tag removal; used as the de-duplication key in addSpec.
     */
    final String       path;
    /**
     * Mutable so addSpec can append revisions from duplicate lines.
     */
    final List<String> revisions = new ArrayList<String>();

    private FileSpec( String spec, String separator ) {
      TwoString pair = CCaseUtil.parseFileSpec( spec, separator );
      this.path = pair.getFirstString();
      if( UString.isNonEmpty( pair.getSecondString() ) ) {
        this.revisions.add( pair.getSecondString() );
      }
    }

    /**
     * Returns latest revision from revisions list
     */
    private String getLatestRevision() {
      // Starting at -1 lets any revision numbered zero or more win; for numbers 2, 5, 3 the 5 is
      // chosen, a tie keeps the earlier one, and if every number is below zero the result stays
      // null.
      String result = null;
      int maxVersion = -1;
      for( String sVersion : this.revisions ) {
        int version = CCaseUtil.getVersionNumber( sVersion );
        if( version > maxVersion ) {
          result = sVersion;
          maxVersion = version;
        }
      }
      return result;
    }

    private IRepositoryPath getRepositoryPath() {
      // The path is split into segments for CCasePath; no view-private value is available at parse
      // time.
      String[] asPath = PathUtil.splitPath( this.path );
      return new CCasePath( asPath , UString.EMPTY/*view-pvt is not known*/);
    }
  }
}
