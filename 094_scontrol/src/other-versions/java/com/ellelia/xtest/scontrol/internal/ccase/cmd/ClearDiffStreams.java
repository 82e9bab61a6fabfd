/*
 * Lists file changes made in the current stream but not in a target stream, by running cleartool
 * diffbl and parsing its output. Each reported element is grouped by path with all its versions,
 * filtered to existing files under a root directory with a version above zero, and then checked
 * against version-tree merge info. A file with a known previous version on the target stream
 * becomes a version change; any other becomes an added file. Stream selectors and the default
 * deliver target come from ClearLsStream, and repository paths from the source control object.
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
 * Wrapper for "cleartool diffbl" command.
 */
public final class ClearDiffStreams
{
  /**
   * Private constructor to prevent instantiation.
   */
  private ClearDiffStreams() { /** NOP **/}


  public static List<Change> diffWithStream(
    CCaseSourceControl scontrol,
    String sTargetStream,
    File rootDirectory ) throws SourceControlException
  {
    final IScmPreferences preferences = scontrol.getPreferences();
    final CCaseRepositoryProperties props = (CCaseRepositoryProperties)scontrol.getProperties();

    String sCurrentSelector = ClearLsStream.getStreamSelector( props, preferences );

    // Without a current stream selector there is nothing to compare, so this fails before running
    // any command.
    if( UString.isEmptyTrimmed( sCurrentSelector ) ) {
      throw new ExplainedSourceControlException( Messages.CANNOT_FIND_STREAM_NAME );
    }

    // An empty target means the current stream's default deliver target; if none is found, the
    // error names the current selector.
    if( UString.isEmpty( sTargetStream ) ) {
      sTargetStream = ClearLsStream.getDefaultDeliverStream( props, preferences, sCurrentSelector );
      if( UString.isEmptyTrimmed( sTargetStream ) ) {
        throw new ExplainedSourceControlException( NLS.getFormatted(
          Messages.CANNOT_FIND_PARENT_STREAM,
          new Object[]{sCurrentSelector} ) );
      }
    }

    // if the target stream is given as a branch, extract the stream name
    if( CCaseUtil.isBranch( sTargetStream ) ) {
      // For example \main\dev passes isBranch after backslashes become slashes, and getStream
      // keeps only the last segment, dev.
      sTargetStream = CCaseUtil.getStream( sTargetStream );
    }

    final String sTargetSelector = ClearLsStream.getStreamSelector( props, preferences, sTargetStream );

    String[] asCommand = getCommand( sCurrentSelector, sTargetSelector );
    // diffbl runs from the VOB root, and parseOutput rebases its relative paths on the same root.
    final String sOutput = CleartoolCommand.execute( preferences, asCommand, props.getVobRootDirectory() );
    final List<Change> changes = parseOutput( sOutput, props, preferences );

    final List<String> relativePaths = new ArrayList<String>( changes.size() );
    final List<Change> filteredChanges = new ArrayList<Change>( changes.size() );

    // Kept files must exist as regular files, lie under rootDirectory and have a version above
    // zero; version 0 and unparsable versions both give 0 and are dropped.
    for( final Change change : changes ) {
      if( !change.getLocalFile().isFile() ) {
        continue;
      }
      if( !FileUtil.isParent( rootDirectory, change.getLocalFile() ) ) {
        continue;
      }
      final int version = CCaseUtil.getVersionNumber( change.getVersionAfter() );
      if( version <= 0 ) {
        continue;
      }
      filteredChanges.add( change );
      relativePaths.add( ((CCasePath)change.getPathAfter()).getVobRelativePath() );
    }

    // Returning here avoids the merge-info lookup when nothing is left.
    if( filteredChanges.isEmpty() ) {
      return filteredChanges;
    }

    // Merge info is fetched in one call for all kept files, keyed by the same VOB-relative path
    // used in the lookup below.
    final Map<String, ClearLsVTree.VTree> mergeInfo = ClearLsVTree.getMergeInfo( props, preferences, relativePaths );
    final List<Change> result = new ArrayList<Change>( filteredChanges.size() );

    for( final Change change : filteredChanges ) {
      final IRepositoryPath repositoryPath = scontrol.getRepositoryPath( change.getLocalFile() );
      final String sVobRelativePath = ((CCasePath)change.getPathAfter()).getVobRelativePath();
      final ClearLsVTree.VTree tree = mergeInfo.get( sVobRelativePath );
      // A predecessor on the target stream makes this a version change from that revision to the
      // current one; with no tree or no predecessor the file is recorded as added.
      if( tree != null ) {
        final String sVersion = change.getVersionAfter();
        final String sPrevVersion = tree.getPreviousRevision( sVersion, sTargetStream );
        if( sPrevVersion != null ) {
          final Change newChange = new Change(
            change.getLocalFile(),
            Change.ChangeType.Version,
            repositoryPath,
            sPrevVersion,
            repositoryPath,
            sVersion );
          result.add( newChange );
          continue;
        }
      }
      final Change newChange = new Change(
        change.getLocalFile(),
        Change.ChangeType.Added,
        null,
        null,
        repositoryPath,
        change.getVersionAfter() );
      result.add( newChange );
    }

    return result;
  }


  private static String[] getCommand( String sStream1, String sStream2 )
  {
    // The current stream is the first argument, so -first_only limits the output to versions found
    // only on it.
    List<String> cmd = new ArrayList<String>( 5 );
    cmd.add( "diffbl" );
    cmd.add( "-first_only" );
    cmd.add( "-versions" );
    cmd.add( sStream1 );
    cmd.add( sStream2 );
    return cmd.toArray( new String[cmd.size()] );
  }


  /**
   * "diffbl -first_only -versions locationStream localStream" output look like this:
   * &lt;&lt; /vobs/pti_project/examples/src/Foo.java /main/5 /main/localStream/2
   * &lt;&lt; ./sub/dir/Bar.java
   * &lt;&lt; ./sub/dir
   * @param sOutput command output
   * @return changes found in the output
   */
  public static List<Change> parseOutput( String sOutput, CCaseRepositoryProperties props, IScmPreferences preferences )
  {
    // LinkedHashMap keeps files in output order while merging repeated lines for one path.
    final Map<String, FileSpec> outgoingChanges = new LinkedHashMap<String, FileSpec>();
    final List<String> lines = CCaseUtil.getNonEmptyLines( sOutput, true );
    for( String sLine : lines ) {
      // Only lines starting with << are used; all other lines are ignored.
      if( sLine.startsWith( "<<" ) ) { //$NON-NLS-1$
        String sFileSpec = sLine.substring( 2 ).trim();
        sFileSpec = removeVobTag( sFileSpec, props.getVobTag( preferences ) );
        FileSpec spec = new FileSpec( sFileSpec, props.getExtendedNamingSuffix() );
        addSpec( spec, outgoingChanges );
      }
    }

    final List<Change> result = new ArrayList<Change>( outgoingChanges.size() );
    for( Map.Entry<String, FileSpec> entry : outgoingChanges.entrySet() ) {
      final String sRelativePath = entry.getKey();
      final File localFile = new File( props.getVobRootDirectory(), sRelativePath );
      // Each change carries only the highest-numbered revision seen for its path.
      final String sRevision = entry.getValue().getLatestRevision();
      final IRepositoryPath path = entry.getValue().getRepositoryPath();
      final Change change = new Change( localFile, Change.ChangeType.Added, null, null, path, sRevision );
      result.add( change );
    }

    return result;
  }


  private static void addSpec( FileSpec spec, Map<String, FileSpec> changes )
  {
    // Specs with no path or no revision are dropped, for example a bare ./sub/dir line, which has
    // no version separator and so no revision.
    if( UString.isEmptyTrimmed( spec.path ) || spec.revisions.isEmpty() ) {
      return;
    }

    FileSpec existingSpec = changes.get( spec.path );
    if( existingSpec != null ) {
      // A repeated path appends its revisions to the first spec, so getLatestRevision sees them
      // all.
      existingSpec.revisions.addAll( spec.revisions );
    } else {
      changes.put( spec.path, spec );
    }
  }


  private static String removeVobTag( String sFileSpec, String sVobTag )
  {
    // A path that does not start with the VOB tag is logged and kept as given.
    if( !sFileSpec.startsWith( sVobTag ) ) {
      Logger.getLogger().warn( MessageFormat.format( "Expected vob tag in path: {0}, vob={1}", //$NON-NLS-1$
        sFileSpec,
        sVobTag ) );
      return sFileSpec;
    }
    // The tag and one more character, the separator after it, are cut:
    // /vobs/pti_project/src/Foo.java with tag /vobs/pti_project becomes src/Foo.java.
    return sFileSpec.substring( sVobTag.length() + 1 );
  }

  ///////////////////////////////////////////////////////////////////////////////////////////

  private static final class FileSpec
  {
    private FileSpec( String spec, String separator )
    {
      final TwoString pair = CCaseUtil.parseFileSpec( spec, separator );
      this.path = pair.getFirstString();
      // A spec without the separator gives an empty revision, which is not stored.
      if( UString.isNonEmpty( pair.getSecondString() ) ) {
        revisions.add( pair.getSecondString() );
      }
    }


    // main/10,11,12 ---> main/12
    private String getLatestRevision()
    {
      // Versions are compared as numbers, so between /main/9 and /main/12 the latter wins; an
      // unparsable number counts as 0, which still beats the starting -1, so null comes back only
      // for an empty list.
      String result = null;
      int maxVersion = -1;
      for( String sVersion : revisions ) {
        final int version = CCaseUtil.getVersionNumber( sVersion );
        if( version > maxVersion ) {
          result = sVersion;
          maxVersion = version;
        }
      }
      return result;
    }


    // /vobs/pti_project/examples/src/ ----> RepositoryPath
    private IRepositoryPath getRepositoryPath()
    {
      final String[] asPath = PathUtil.splitPath( this.path );
      return new CCasePath( asPath, UString.EMPTY );
    }


    final String path;
    final List<String> revisions = new ArrayList<String>();
  }
}
