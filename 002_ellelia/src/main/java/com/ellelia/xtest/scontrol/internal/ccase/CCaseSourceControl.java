/*
 * Implements the abstract source control operations by running cleartool commands and parsing
 * their text output into statuses, file lists, histories, diffs and annotations. Most methods
 * build an argument list, run it with the VOB root as working directory, or with a group's parent
 * directory for batch calls, and read the reply. The repository properties supply the VOB root and
 * the extended naming suffix that joins an element path to a version, and ClearDescribe answers
 * the describe-style queries. Batch status and history split the files into groups with
 * GroupedFileArrayIterator and report progress per group. Adding a directory moves it aside and
 * rebuilds it element by element.
 */
package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.FullFileStatus;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IFullFileStatus;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scontrol.internal.ccase.cmd.ClearDescribe;
import com.ellelia.xtest.scontrol.internal.ccase.cmd.ClearDiffStreams;
import com.ellelia.xtest.scontrol.internal.ccase.cmd.CleartoolCommand;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ClearCase source control implementation
 */
public class CCaseSourceControl extends AbstractSourceControl implements ISourceControl2
{
  /**
   * Revision marker of a checked-out version. Status code counts it as present at any index above
   * zero, while listing and revision lookup test whether the revision ends with it.
   */
  public static final String CHECKEDOUT_VERSION = "CHECKEDOUT"; //$NON-NLS-1$

  /**
   * Substring searched for in error messages; finding it makes history and annotation queries
   * retry with a shorter output format.
   */
  private static final String SUPPLIED_BUFFER_TOO_SMALL_ERROR = "Supplied buffer too small"; //$NON-NLS-1$
  static final String FILES_IDENTICAL_MSG = "Files are identical"; //$NON-NLS-1$

  public CCaseSourceControl( RepositoryDescription repository, IScmPreferences preferences )
  {
    super( repository, preferences );
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public void resetCache()
  {
    // The repository recognizer keeps its own static cache apart from the inherited one, so it is
    // cleared here as well.
    super.resetCache();
    // Make sure to reset it!
    CCaseRepositoryRecognizer.resetCache();
  }

  //---------------------------------------------------------------
  // Implementation of Source Control interface
  //---------------------------------------------------------------

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doCheckConnection() throws SourceControlException
  {
    // The connection counts as working when the configured VOB root yields a tag that is not
    // blank; a blank or whitespace-only tag is reported as the path not being within a VOB.
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    String sVobLocation = props.getVobRootDirectory();
    String sVobTag = CCaseRepositoryProperties.getVobTag( sVobLocation, _preferences );

    if( UString.isEmptyTrimmed( sVobTag ) )
    {
      throw new SourceControlException( NLS.getFormatted( "Pathname {0} is not within a VOB", sVobLocation ) ); //$NON-NLS-1$
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected boolean doIsControlled( String sPath ) throws SourceControlException
  {
    boolean bControlled = false;
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    String vobRootDirectory = props.getVobRootDirectory();

    File file = new File( sPath );
    // A relative path is resolved against the VOB root. If it parses as a repository path, its
    // display form is joined instead; otherwise it is joined unchanged after a warning.
    if( !file.isAbsolute() ) {
      CCasePath path = CCasePath.parse( sPath );
      if( path != null ) {
        file = new File( vobRootDirectory, path.toDisplayForm() );
      } else {
        Logger.getLogger().warn( "Invalid repository path!" );
        file = new File( vobRootDirectory, file.getPath() );
      }
    }
    sPath = file.getAbsolutePath();

    // The VOB root short-circuits to true without running describe.
    if( vobRootDirectory.equals( sPath ) ) {
      // VOBRoot is always controlled (actually this is repository path)
      return true;
    }

    // A path is controlled only when describe returns a version and that version still resolves to
    // a real revision after CHECKEDOUT and version-0 entries are walked back, so an element whose
    // only version is 0 counts as not controlled.
    try {
      ClearDescribe desc = new ClearDescribe( getPreferences(), getProperties() );
      String sRevision = desc.getVersion( sPath );
      if( UString.isNonEmpty( sRevision ) ) {
        bControlled = isControlledRevision( sPath, sRevision );
      }
    } catch( SourceControlException e ) {
      // Swallow exception when non existent file is passed
      if( file.exists() ) {
        // A describe failure is rethrown only when the local file exists; for a missing file the
        // method returns false.
        throw e;
      }
    }

    log( "isControlled", sPath, bControlled ); //$NON-NLS-1$

    return bControlled;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor progress ) throws InterruptedException
  {
    // Builds one status for every input file, working group by group with a single describe call
    // for each group.
    FilesStatuses result = new FilesStatuses();

    // statuses are requested for groups of files
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 6, aFiles.length );
    // Progress is counted in files and advanced one group at a time.
    GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( aFiles );

    while( fileGroupIterator.hasNext() ) {
      //iterating for all groups
      File[] aRequestArray = fileGroupIterator.next();
      // Empty groups are skipped before the cancel check and without touching progress.
      if( aRequestArray.length == 0 ) {
        continue;
      }
      progressWrapper.checkCancel();
      progressWrapper.startWork( aRequestArray.length );
      // The parent directory of the group's first file is the run directory for the whole group's
      // describe call.
      File runDir = aRequestArray[0].getParentFile();
      Map<File, IFileStatus> outputStatuses = new HashMap<File, IFileStatus>();
      try {
        ClearDescribe desc = new ClearDescribe( getPreferences(), getProperties() );
        Map<File, RevisionSpec> specs = desc.getRevisionSpecs( aRequestArray, runDir );
        for( Map.Entry<File, RevisionSpec> entry : specs.entrySet() ) {
          File file = entry.getKey();
          String sPath = file.getAbsolutePath();
          RevisionSpec spec = entry.getValue();
          String sRevision = spec.getName();
          String sObjectId = spec.getObjectID();
          // getRealRevision may run more describe calls to step back from a CHECKEDOUT or
          // version-0 revision; a blank result marks the file as not controlled.
          String sWorkingRevision = getRealRevision( sPath, sRevision );

          boolean bControlled = UString.isNonEmptyTrimmed( sWorkingRevision );
          // Editable needs CHECKEDOUT at an index above zero; for example "/main/CHECKEDOUT" has
          // it at index 6. Only editable files are diffed for modification, so each checked-out
          // file costs one extra diff command.
          boolean bEditable = bControlled ? (sRevision.indexOf( CHECKEDOUT_VERSION ) > 0) : false;
          boolean bModified = bEditable ? doIsModified( sPath ) : false;

          // The reported spec keeps the object ID but swaps the raw name for the working revision,
          // so a checked-out file reports the revision it was checked out from.
          spec = new RevisionSpec( sWorkingRevision, sObjectId );
          outputStatuses.put( file, new FullFileStatus( bControlled, bModified, spec.toString() ) );
        }

      } catch( SourceControlException e ) {
        // A failure for the group is logged rather than thrown, and all of that group's files then
        // fall through to NOT_CONTROLLED below.
        Logger.getLogger().warn( e );
      }
      // files without a computed status are reported as not controlled
      for( File file : aRequestArray ) {
        // Walking the request array rather than the describe map gives every requested file
        // exactly one status, including files that describe left out.
        IFileStatus status = outputStatuses.get( file );
        if( status != null ) {
          result.addStatus( file, status );
        } else {
          result.addStatus( file, FileStatus.NOT_CONTROLLED );
        }
      }
      progressWrapper.finishWork();
    }

    return result;
  }

  private boolean doIsModified( String sPath ) throws SourceControlException
  {
    // Directories and missing paths count as unmodified without running a diff.
    File file = new File( sPath );
    if( !file.isFile() ) {
      return false;
    }

    // A file counts as modified when the inherited diff call returns at least one difference.
    List<Difference> diffList = diff( file );
    boolean bModified = !diffList.isEmpty();

    log( "isModified", sPath, bModified ); //$NON-NLS-1$

    return bModified;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected boolean doIsEditable( String sPath ) throws SourceControlException
  {
    ClearDescribe desc = new ClearDescribe( getPreferences(), getProperties() );
    // Any non-empty checkout information from describe means the path is checked out in this view.
    String sOut = desc.getCheckoutVersionInfo( sPath );
    boolean bResult = UString.isNonEmpty( sOut );

    log( "isEditable", sPath, bResult ); //$NON-NLS-1$

    return bResult;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected String[] doListFiles( String sPath, boolean bRecursive ) throws SourceControlException
  {
    log( "listFiles", sPath ); //$NON-NLS-1$

    // bAbsolute is taken from the normalized input before any conversion to display form, and it
    // later decides whether the results are mapped to repository paths.
    sPath = CCaseUtil.normalizeClearCaseDir( sPath );
    File file = new File( sPath );
    boolean bAbsolute = file.isAbsolute();

    CCasePath path = CCasePath.parse( sPath );
    if( path != null ) {
      sPath = path.toDisplayForm();
    }

    // The "ls -long" output is read line by line, and only lines whose first word is "version" are
    // used.
    List<String> cmd = new ArrayList<String>();
    cmd.add( "ls" ); //$NON-NLS-1$
    if( bRecursive ) {
      cmd.add( "-r" ); //$NON-NLS-1$
    }
    cmd.add( "-long" ); //$NON-NLS-1$
    appendPathArg( cmd, sPath );
    String sOutput = cleartool( cmd );

    String[] asFiles = null;
    StringTokenizer st = new StringTokenizer( sOutput, "\r\n" ); //$NON-NLS-1$
    List<String> fileList = new ArrayList<String>();
    String sType = "version"; //$NON-NLS-1$
    while( st.hasMoreTokens() ) {
      String sListPath = st.nextToken().trim();

      if( !sListPath.startsWith( sType ) ) {
        continue;
      }

      CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
      String sSep = props.getExtendedNamingSuffix();
      // The element path is the text between "version" and the first extended naming suffix; a
      // line where the suffix is missing or sits at index 0 is logged and skipped.
      int lIdx = sListPath.indexOf( sSep );
      if( lIdx <= 0 ) {
        Logger.getLogger().info( "Skipping cleartool ls line: " + sListPath ); //$NON-NLS-1$
        continue;
      }

      String sPath2 = sListPath.substring( sType.length(), lIdx ).trim();

      // look for whitespace delimiter
      int rIdx = lIdx + sSep.length();
      // The scan moves rIdx to the first whitespace after the suffix, or to the end of the line,
      // so the revision is the single token that follows the suffix.
      for( int listPathLength = sListPath.length(); rIdx < listPathLength
           && !Character.isWhitespace( sListPath.charAt( rIdx ) ); rIdx++ ) {
        // empty statement
      }

      // For example, with suffix "@@" the line "version src/a.c@@/main/3 Rule: x" gives path
      // "src/a.c" and revision "/main/3".
      String sRevision = sListPath.substring( lIdx + sSep.length(), rIdx ).trim();
      // Elements listed at version 0 are left out.
      if( isZeroRevision( sRevision ) ) {
        continue;
      }
      if( sRevision.endsWith( CHECKEDOUT_VERSION ) ) {
        // filter elements checked out from a version 0 element, e.g.:
        // "Source\Parsers@@\main\ccase\10" from "Source\Parsers@@\main\ccase\0" [reserved]
        lIdx = sListPath.indexOf( "from", rIdx ); //$NON-NLS-1$
        if( lIdx > 0 ) {
          StringTokenizer fromTok = new StringTokenizer( sListPath.substring( lIdx ) );
          fromTok.nextToken();
          // The token after "from" replaces the revision only for the zero check. The element is
          // still listed when that predecessor is nonzero or when no token follows "from".
          if( fromTok.hasMoreTokens() ) {
            sRevision = fromTok.nextToken();
            if( isZeroRevision( sRevision ) ) {
              continue;
            }
          }
        }
      }

      // Absolute input gives repository paths without branch information; relative input keeps the
      // listed path and only normalizes it.
      if( bAbsolute ) {
        fileList.add( internalGetRepositoryPath( sPath2, false ) );
      } else {
        // Remove extended parts of name, don't convert to repository path.
        fileList.add( SourceControlUtil.normalizeRepositoryPath( sPath2 ) );
      }
    }

    asFiles = new String[fileList.size()];
    asFiles = fileList.toArray( asFiles );

    return asFiles;
  }

  private static boolean isZeroRevision( String sRevision )
  {
    // Both separators are checked so either slash style works; "/10" ends with "0" but not with
    // "/0", so it is not a zero revision.
    if( sRevision.endsWith( "/0" ) || sRevision.endsWith( "\\0" ) ) { //$NON-NLS-1$//$NON-NLS-2$
      return true;
    }
    return false;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected String doGetRepositoryPath( String sFilePath )
  {
    String sRepositoryPath = internalGetRepositoryPath( sFilePath, true );
    log( "getRepositoryPath", sFilePath, sRepositoryPath ); //$NON-NLS-1$
    return sRepositoryPath;
  }

  private String internalGetRepositoryPath( String sFilePath, boolean bAddBranchInfo )
  {
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    String sVobRoot = props.getVobRootDirectory();
    // A cheap textual overlap test comes first; only when it fails is the path canonicalized and
    // tested again.
    if( !FileUtil.overlaps( sVobRoot, sFilePath ) ) {
      sFilePath = FileUtil.getCanonicalPath( new File( sFilePath ) );
    }

    // If the path is still outside the configured root, a VOB root is looked up from the file path
    // itself, and a null result gives an empty repository path.
    if( !FileUtil.overlaps( sVobRoot, sFilePath ) ) {
      Logger.getLogger().warn(
          "Path " + sFilePath + " is not within repository properties vob root: " //$NON-NLS-1$ //$NON-NLS-2$
              + sVobRoot );
      sVobRoot = CCaseUtil.findVobRootDirectory( sFilePath );
    }

    if( sVobRoot == null ) {
      Logger.getLogger().warn( "Null VOB root for " + sFilePath ); //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }

    // The repository path is what remains after the root prefix; for example, root "/vobs/p" and
    // file "/vobs/p/src/a.c" give "/src/a.c".
    String sRepositoryPath = sFilePath.substring( sVobRoot.length() );
    // With branch information, a directory listing of every ancestor prefix supplies the version
    // of each directory on the path.
    if( bAddBranchInfo ) {
      // Add branch info!
      String[] asSegments = PathUtil.splitPath( sRepositoryPath );

      // Remove file name
      List<String> segments = new ArrayList<String>();
      // The leading "." entry means the prefixes start at the run directory, which is the VOB
      // root.
      segments.add( "." ); //Start path with "." to better reflect real directory nature  //$NON-NLS-1$
      segments.addAll( Arrays.asList( asSegments ) );

      // There is one prefix fewer than segments because the file name gets none. If splitPath
      // returns ["src", "a.c"], the segments are ".", "src", "a.c" and the prefixes are "." and
      // "./src" (with the platform separator).
      String[] asSubDirsPaths = new String[segments.size() - 1];
      StringBuffer sb = new StringBuffer();
      for( int i = 0; i < asSubDirsPaths.length; i++ ) {
        sb.append( segments.get( i ) );
        asSubDirsPaths[i] = sb.toString();
        sb.append( IStringConstants.FILE_SEPARATOR );
      }

      String[] asRevisions;
      // A failed listing is logged and the path is still built, from an empty revisions array.
      try {
        asRevisions = ls( asSubDirsPaths, true );
      } catch( SourceControlException e ) {
        Logger.getLogger().warn( e.getMessage() );
        asRevisions = new String[0];
      }

      String[] asSegmentsProcessed = segments.toArray( new String[segments.size()] );
      CCasePath path = new CCasePath( asSegmentsProcessed, asRevisions );
      // add branch info to the path
      sRepositoryPath = path.toExternalForm();
    }
    // Both branches end in the same normalization, so callers get one path form either way.
    sRepositoryPath = SourceControlUtil.normalizeRepositoryPath( sRepositoryPath );

    log( "getRepositoryPath", sFilePath, sRepositoryPath ); //$NON-NLS-1$

    return sRepositoryPath;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doSetEditable( String sPath, String sComment ) throws SourceControlException
  {
    // A path that is already checked out is left as it is, so repeated calls never issue a second
    // checkout.
    if( !isEditable( sPath ) ) {
      log( "setEditable", sPath ); //$NON-NLS-1$

      List<String> cmd = new ArrayList<String>();
      cmd.add( "checkout" ); //$NON-NLS-1$

      File commentFile = appendCommentArgs( cmd, sComment );

      // The checkout is unreserved, and -ptime keeps the file's modification time.
      cmd.add( "-ptime" ); //$NON-NLS-1$
      cmd.add( "-unreserved" ); //$NON-NLS-1$

      appendPathArg( cmd, sPath );

      // The temporary comment file is deleted even when the command fails.
      try {
        cleartool( cmd );
      } finally {
        if( commentFile != null ) {
          commentFile.delete();
        }
      }

    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doCheckin( String sPath, String sComment ) throws SourceControlException
  {
    log( "checkin", sPath ); //$NON-NLS-1$

    List<String> cmd = new ArrayList<String>();
    cmd.add( "checkin" ); //$NON-NLS-1$
    // -identical lets the checkin go ahead when the content matches its predecessor.
    cmd.add( "-identical" ); //$NON-NLS-1$
    File commentFile = appendCommentArgs( cmd, sComment );
    cmd.add( "-ptime" ); //$NON-NLS-1$
    appendPathArg( cmd, sPath );

    try {
      cleartool( cmd );
    } finally {
      if( commentFile != null ) {
        commentFile.delete();
      }
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doRevert( String sPath ) throws SourceControlException
  {
    log( "revert", sPath ); //$NON-NLS-1$

    // Only checked-out paths are reverted; for anything else the call does nothing.
    if( isEditable( sPath ) ) {
      List<String> cmd = new ArrayList<String>();
      cmd.add( "uncheckout" ); //$NON-NLS-1$
      // -rm discards the checked-out copy instead of keeping it.
      cmd.add( "-rm" ); //$NON-NLS-1$

      appendPathArg( cmd, sPath );

      try {
        cleartool( cmd );
      } catch( SourceControlException sce ) {
        // The error text is scanned line by line. Lines starting with the listed informational
        // prefixes are tolerated, the first other line rethrows, and if every line is tolerated
        // the failure is ignored.
        StringTokenizer st = new StringTokenizer( sce.getMessage(), "\r\n" ); //$NON-NLS-1$
        String line;

        while( st.hasMoreTokens() ) {
          line = st.nextToken();

          if( line.startsWith( "Loading " ) //$NON-NLS-1$
              || line.startsWith( "Checkout cancelled" ) //$NON-NLS-1$
              || line.startsWith( "cleartool: Warning:" ) ) { //$NON-NLS-1$
            continue;
          }

          throw sce;
        }
      }
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doUpdate( String sPath, boolean bOverwriteLocalModifications ) throws SourceControlException
  {
    log( "update", sPath ); //$NON-NLS-1$

    File file = new File( sPath );
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    // A directory in a dynamic view returns before any revert.
    if( file.isDirectory() && !props.isSnapshot( getPreferences() ) ) {
      log( "update(" + sPath + ") - skipping dynamic view" ); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }

    // Overwriting reverts a checkout first, and this also runs for files in a dynamic view, which
    // then get no update command.
    if( bOverwriteLocalModifications && isEditable( sPath ) ) {
      doRevert( sPath );
    }

    if( !props.isSnapshot( getPreferences() ) ) {
      // Only snapshot views are updated
      return;
    }

    // The update log goes to the platform null device, and -overwrite or -noverwrite follows
    // bOverwriteLocalModifications.
    final String sDevNull = SystemInfoUtil.isWindowsOS() ? "NUL" : "/dev/null"; //$NON-NLS-1$ //$NON-NLS-2$
    final String sOverwrite = bOverwriteLocalModifications ? "-overwrite" : "-noverwrite"; //$NON-NLS-1$ //$NON-NLS-2$
    List<String> cmd = new ArrayList<String>();
    cmd.add( "update" ); //$NON-NLS-1$
    cmd.add( "-force" ); //$NON-NLS-1$
    cmd.add( "-log" ); //$NON-NLS-1$
    cmd.add( sDevNull );
    cmd.add( sOverwrite );
    cmd.add( "-ptime" ); //$NON-NLS-1$
    appendPathArg( cmd, sPath );

    cleartool( cmd );
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doUpdateToStream( String sRepoPath, String sRevisionSpec, OutputStream out )
      throws SourceControlException
  {
    // A null path writes nothing to the stream.
    if( sRepoPath == null ) {
      return;
    }

    log( "updateToStream", new String[]{ sRepoPath, sRevisionSpec } ); //$NON-NLS-1$

    // Only paths that parse as repository paths are accepted.
    CCasePath path = CCasePath.parse( sRepoPath );
    if( path == null ) {
      // unsupported path format
      throw new SourceControlException( "Unsupported repository path format: " + sRepoPath ); //$NON-NLS-1$
    }

    // The content is fetched into a temporary file with "get -to" and then copied to the stream;
    // the outer finally always removes the temporary file.
    File tmpFile = null;
    IParasoftServiceContext context = _preferences.getContext();
    try {
      tmpFile = FileUtil.createTempFile( context, "ccase_get", ".tmp" ); //$NON-NLS-1$ //$NON-NLS-2$
    } catch( IOException e ) {
      throw new SourceControlException( e );
    }
    try {
      try {
        // The first attempt uses the fully versioned path, which comes from the object ID when the
        // spec carries one.
        String sFullPath = getFullVersionedPath( path, sRevisionSpec );
        updateToStreamImpl( tmpFile, sFullPath );
      } catch( SourceControlException e ) {
        // Fall back to the VOB relative path when the file exists locally
        String sVobRelativePath = path.getVobRelativePath();
        CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
        File localFile = new File( props.getVobRootDirectory(), sVobRelativePath );
        if( !localFile.isFile() ) {
          throw e;
        }

        // In the fallback, a null spec fetches the plain VOB-relative path; otherwise suffix and
        // revision name are appended, as in "src/a.c" plus "@@" plus "/main/4".
        if( sRevisionSpec != null ) {
          RevisionSpec spec = RevisionSpec.parse( sRevisionSpec );
          sVobRelativePath += props.getExtendedNamingSuffix() + spec.getName();
        }
        updateToStreamImpl( tmpFile, sVobRelativePath );
      }
      // The copy runs only after one of the get attempts has succeeded; a failed copy is wrapped
      // in SourceControlException.
      try {
        CCaseUtil.copyFileToStream( tmpFile, out );
      } catch( IOException e ) {
        throw new SourceControlException( e );
      }
    } finally {
      tmpFile.delete();
    }
  }

  private void updateToStreamImpl( File tmpFile, String sExtendedPath ) throws SourceControlException
  {
    // The placeholder file is removed first so the target path is free for get to create,
    // including on the fallback attempt after a failed first one.
    tmpFile.delete();

    List<String> cmd = new ArrayList<String>();
    cmd.add( "get" ); //$NON-NLS-1$
    cmd.add( "-to" ); //$NON-NLS-1$
    appendPathArg( cmd, tmpFile.getAbsolutePath() );
    appendPathArg( cmd, sExtendedPath );

    cleartool( cmd );
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doAdd( String sPath, String sComment ) throws SourceControlException
  {
    // Single adds always check a new file element in right away.
    addImpl( sPath, sComment, true );
  }

  //---------------------------------------------------------------
  // Implementation of Extended Source Control interface
  //---------------------------------------------------------------
  public void addImpl( String sPath, String sComment, boolean bAutoCheckin ) throws SourceControlException
  {
    log( "add", new String[]{ sPath, sComment } ); //$NON-NLS-1$

    // check if parents are in repository
    // check whether as well parent is checked out
    boolean bParentCheckout = false;
    // The path must exist locally, and its parent chain must be controlled or made so, before
    // anything is created.
    File file = new File( sPath );
    if( !file.exists() ) {
      throw new SourceControlException( "Can't add element. No such file or directory." ); //$NON-NLS-1$
    }
    if( !SourceControlUtil.ensureParentIsControlled( this, file, sComment ) ) {
      throw new SourceControlException( "Can't add element: " + sPath //$NON-NLS-1$
          + " Parent not under source control" ); //$NON-NLS-1$
    }
    // The parent directory must be checked out to take a new element; it is checked in again only
    // if this call checked it out, so a parent that was already checked out stays that way.
    File parent = file.getParentFile();
    if( !isEditable( parent ) ) {
      setEditable( parent, sComment );
      bParentCheckout = true;
    }
    // Directories are always added recursively here, and bAutoCheckin applies only to single
    // files.
    if( file.isDirectory() ) {
      addDirectory( file, sComment, true );
    } else {
      addFileImpl( sPath, sComment, bAutoCheckin );
    }
    if( bParentCheckout ) {
      checkin( parent, sComment );
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doAddDir( String sPath, String sComment, boolean bRecursive ) throws SourceControlException
  {
    log( "addDir", new String[]{ sPath, sComment } ); //$NON-NLS-1$

    // check whether parent is checked out
    boolean bParentCheckout = false;
    File file = new File( sPath );
    File parent = file.getParentFile();
    // Same parent checkout handling as addImpl, but without the existence and controlled-parent
    // checks, and bRecursive is honoured.
    if( !isEditable( parent ) ) {
      setEditable( parent, sComment );
      bParentCheckout = true;
    }

    addDirectory( file, sComment, bRecursive );

    if( bParentCheckout ) {
      checkin( parent, sComment );
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException
  {
    File file = new File( sLocalPath );
    // A missing local path is a logged no-op rather than an error.
    if( !file.exists() ) {
      Logger.getLogger().warn( "Can't remove element. No such file or directory: " + sLocalPath ); //$NON-NLS-1$
      return;
    }

    log( "remove", sLocalPath ); //$NON-NLS-1$

    List<String> cmd = new ArrayList<String>();
    cmd.add( "rmelem" ); //$NON-NLS-1$
    // -force removes the element without asking for confirmation.
    cmd.add( "-force" ); //$NON-NLS-1$

    File commentFile = appendCommentArgs( cmd, sComment );
    appendPathArg( cmd, sLocalPath );

    try {
      cleartool( cmd );
    } finally {
      if( commentFile != null ) {
        commentFile.delete();
      }
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected String doGetWorkingRevision( String sPath ) throws SourceControlException
  {
    File file = new File( sPath );
    // The working revision is the spec string a full status carries; any status that is not an
    // IFullFileStatus becomes an exception.
    IFileStatus status = doGetStatus( file );
    if( status instanceof IFullFileStatus ) {
      return ((IFullFileStatus)status).getWorkingRevision();
    } else {
      throw new SourceControlException(
          "Unable to obtain working revision for file: " + sPath ); //$NON-NLS-1$
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected HistoryTree doGetHistory( String sPath ) throws SourceControlException
  {
    // A parsable repository path is rebuilt with a null revision before lshistory runs.
    CCasePath path = CCasePath.parse( sPath );
    if( path != null ) {
      CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
      // lshistory doesn't work with branch info in file path!
      sPath = path.getFullVersionedPath( props.getExtendedNamingSuffix(), null );
    }

    HistoryTree historyTree = null;

    // The first attempt includes comments. On a buffer-too-small error it retries without them, so
    // that history has no comments; any other error propagates.
    try {
      List<String> cmd = new ArrayList<String>();
      cmd.add( "lshistory" ); //$NON-NLS-1$
      cmd.add( "-fmt" ); //$NON-NLS-1$
      cmd.add( CCaseHistoryParser.getQuotedFormat() );
      appendPathArg( cmd, sPath );
      String sOutput = cleartool( cmd );

      historyTree = CCaseHistoryParser.parseOutput( sOutput );
    } catch( SourceControlException e ) {
      if( isBufferToSmallError( e ) ) {
        // Retry for directory or text file history with comments longer then buffer size
        List<String> cmd = new ArrayList<String>();
        cmd.add( "lshistory" ); //$NON-NLS-1$
        cmd.add( "-fmt" ); //$NON-NLS-1$
        cmd.add( CCaseHistoryParser.getQuotedNoCommentFormat() );
        appendPathArg( cmd, sPath );
        String sOutput = cleartool( cmd );

        historyTree = CCaseHistoryParser.parseOutput( sOutput );
      } else {
        throw e;
      }
    }

    // A null parse result becomes an empty tree, so callers never receive null.
    if( historyTree == null ) {
      historyTree = new HistoryTree();
    }

    log( "getHistory", sPath, historyTree.getCount() ); //$NON-NLS-1$

    return historyTree;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected Map<String, HistoryTree> doGetHistory( String[] asPaths, IProgressMonitor progress )
      throws SourceControlException, InterruptedException
  {
    // Empty input, and arrays whose first path is relative, go to the superclass; only the first
    // element is checked.
    if( asPaths.length == 0 ) {
      return super.doGetHistory( asPaths, progress );
    }

    File file = new File( asPaths[0] );
    if( !file.isAbsolute() ) {
      // Only absolute paths are handled here, let the super class do the work
      return super.doGetHistory( asPaths, progress );
    }

    Map<String, HistoryTree> historyMap = new HashMap<String, HistoryTree>();
    // Files are canonicalized for grouping, and pathsMap turns each canonical File back into the
    // key string used in the result.
    File[] aFiles = SourceControlUtil.toCanonicalFileArray( asPaths );
    Map<File, String> pathsMap = getPathsMap( asPaths, aFiles );
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 2, asPaths.length );
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( aFiles );
    while( fileGroupIterator.hasNext() ) {
      //iterating for all groups
      File[] aRequestArray = fileGroupIterator.next();
      try {
        getHistoryImpl( aRequestArray, historyMap, progressWrapper, props, pathsMap );
      } catch( SourceControlException sce ) {
        //if the group history can not be obtained, just make a warn, and use super.doGetHistory for the files of the group
        Logger.getLogger().warn( sce );
        // If a group fails, it is logged and the superclass fetches history for that group's
        // paths, sharing the same progress monitor.
        historyMap.putAll( super.doGetHistory( getPathsArray( aRequestArray, pathsMap ), progress ) );
      }
    }

    log( MessageFormat.format(
        "getHistory(String[{0}]): {1}", new Integer( asPaths.length ), new Integer( historyMap.size() ) ) ); //$NON-NLS-1$

    return historyMap;
  }

  private void getHistoryImpl( File[] aRequestArray, Map<String, HistoryTree> historyMap,
      ProgressWrapper progressWrapper, CCaseRepositoryProperties props, Map<File, String> pathsMap )
      throws InterruptedException, SourceControlException
  {

    if( aRequestArray.length == 0 ) {
      return;
    }
    progressWrapper.checkCancel();
    progressWrapper.startWork( aRequestArray.length );

    // lshistory runs from the first file's parent directory, resolved against the VOB root when it
    // is relative.
    File runDir = aRequestArray[0].getParentFile();
    if( !runDir.isAbsolute() ) {
      runDir = new File( props.getVobRootDirectory(), runDir.getPath() );
    }
    List<String> cmd = new ArrayList<String>();
    cmd.add( "lshistory" ); //$NON-NLS-1$
    cmd.add( "-fmt" ); //$NON-NLS-1$
    cmd.add( CCaseHistoryParser.getQuotedFormat() );

    String sCmdOutput = ""; //$NON-NLS-1$
    try {
      sCmdOutput = cleartool( cmd, aRequestArray, runDir );
    } catch( SourceControlException e ) {
      // The retry builds a new list because the first one already had the file arguments appended
      // by the three-argument cleartool call.
      if( isBufferToSmallError( e ) ) {
        // Retry for directory or text file history with comments longer then buffer size
        cmd = new ArrayList<String>();
        cmd.add( "lshistory" ); //$NON-NLS-1$
        cmd.add( "-fmt" ); //$NON-NLS-1$
        cmd.add( CCaseHistoryParser.getQuotedNoCommentFormat() );
        sCmdOutput = cleartool( cmd, aRequestArray, runDir );
      } else {
        throw e;
      }
    }
    // Parsed histories are keyed by bare file name, and each requested file is matched by its name
    // alone.
    Map<String, HistoryTree> requestedHistory = CCaseHistoryParser.parseMultiFileOutput( sCmdOutput );

    // put parsed results to output map
    for( File element : aRequestArray ) {
      // A file missing from the output is logged and left out of the map rather than failing the
      // group.
      HistoryTree tree = requestedHistory.get( element.getName() );
      if( tree != null ) {
        historyMap.put( pathsMap.get( element ), tree );
      } else {
        Logger.getLogger()
            .warn( "Missing history for file: " + element.getAbsolutePath() ); //$NON-NLS-1$
      }
    }
    progressWrapper.finishWork();
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected List<Difference> doDiff( String sPath ) throws SourceControlException
  {
    // A path that is not checked out returns an empty list without running a diff; otherwise it is
    // compared with its predecessor, ignoring blank-only changes.
    if( !isEditable( sPath ) ) {
      return Collections.emptyList();
    }

    List<String> cmd = new ArrayList<String>();
    cmd.add( "diff" ); //$NON-NLS-1$
    cmd.add( "-pred" ); //$NON-NLS-1$
    cmd.add( "-options" ); //$NON-NLS-1$
    cmd.add( "-blank_ignore" ); //$NON-NLS-1$
    cmd.add( "-diff_format" ); //$NON-NLS-1$
    appendPathArg( cmd, sPath );

    String sDiffResult = cleartool( cmd );
    return CCaseDiffParser.parseDiffOutput( sDiffResult );
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected List<Difference> doDiff( String sPath, Revision revision ) throws SourceControlException
  {
    log( "diff", new Object[]{ sPath, revision.getName() } ); //$NON-NLS-1$
    // The second spec gets no revision, so the given revision is compared with the path as it
    // stands.
    return diffImpl( sPath, revision.getName(), null, true );
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected List<Difference> doDiff( String sPath, Revision rev1, Revision rev2 ) throws SourceControlException
  {
    log( "diff", new Object[]{ sPath, rev1, rev2 } ); //$NON-NLS-1$

    String sRevision1 = rev1.getName();
    // rev2 may be null, with the same meaning as in the one-revision overload.
    String sRevision2 = rev2 != null ? rev2.getName() : null;

    return diffImpl( sPath, sRevision1, sRevision2, true );
  }

  //---------------------------------------------------------------
  // Implementation of Extended Source Control2 interface
  //---------------------------------------------------------------

  /**
   * Compares two revisions of the given path.
   */
  public List<Difference> diffImpl( String sPath, String sRevSpec1, String sRevSpec2, boolean bIgnoreWhitespaces )
      throws SourceControlException
  {
    String sFileSpec1 = sPath;
    String sFileSpec2 = sPath;

    // Repository paths go through getFullVersionedPath, which tries the object ID first. Other
    // paths get suffix plus revision name appended: "src/a.c" with revision name "/main/4" and
    // suffix "@@" becomes "src/a.c@@/main/4".
    CCasePath path = CCasePath.parse( sPath );
    if( path != null ) {
      sFileSpec1 = getFullVersionedPath( path, sRevSpec1 );
      sFileSpec2 = getFullVersionedPath( path, sRevSpec2 );
    } else {
      // Not a repository path: append the revisions to the plain path
      CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
      if( sRevSpec1 != null ) {
        sFileSpec1 += props.getExtendedNamingSuffix() + RevisionSpec.parse( sRevSpec1 ).getName();
      }
      if( sRevSpec2 != null ) {
        sFileSpec2 += props.getExtendedNamingSuffix() + RevisionSpec.parse( sRevSpec2 ).getName();
      }
    }

    List<String> cmd = new ArrayList<String>();
    cmd.add( "diff" ); //$NON-NLS-1$
    // bIgnoreWhitespaces only adds the blank-ignore option; the diff output format is always
    // requested so CCaseDiffParser can read it.
    if( bIgnoreWhitespaces ) {
      cmd.add( "-options" ); //$NON-NLS-1$
      cmd.add( "-blank_ignore" ); //$NON-NLS-1$
    }
    cmd.add( "-diff_format" ); //$NON-NLS-1$

    appendPathArg( cmd, sFileSpec1 );
    appendPathArg( cmd, sFileSpec2 );

    String sOutput = cleartool( cmd );
    return CCaseDiffParser.parseDiffOutput( sOutput );
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected FileAnnotations doGetAnnotations( String sPath ) throws SourceControlException
  {
    FileAnnotations annots = null;

    String sOutput = null;
    try {
      List<String> cmd = new ArrayList<String>();
      cmd.add( "annotate" ); //$NON-NLS-1$
      cmd.add( "-nco" ); //$NON-NLS-1$
      cmd.add( "-out" ); //$NON-NLS-1$
      cmd.add( "-" ); //$NON-NLS-1$
      cmd.add( "-fmt" ); //$NON-NLS-1$
      cmd.add( CCaseAnnotationsParser.getQuotedFormat() );

      appendPathArg( cmd, sPath );
      // "-out -" sends the annotation to standard output, where it is captured as the command's
      // result.
      sOutput = cleartool( cmd );

      annots = CCaseAnnotationsParser.parseOutput( sOutput, true );
    } catch( SourceControlException e ) {
      // On failure, any element that is not text_file or compressed_text_file gets a synthetic
      // result. This includes elements whose type lookup failed. Text elements retry with -long
      // only on a buffer-too-small error, and any other error is rethrown.
      if( !isTextElementType( sPath ) ) {
        // For this kind of elements annotate doesn't work, but history can provide some results
        ClearDescribe desc = new ClearDescribe( getPreferences(), getProperties() );
        sOutput = desc.describe( sPath, CCaseHistoryParser.getQuotedNoCommentFormat() );
        HistoryTree tree = CCaseHistoryParser.parseOutput( sOutput );
        Revision rev = tree.getFirstRevision();
        // Every line is attributed to the first revision from describe. For example, a three-line
        // file whose first revision is "/main/1" gets three identical lines; no first revision
        // leaves annots null.
        if( rev != null ) {
          // A line count of 0, from a missing service or a failure, yields an annotation object
          // with no lines.
          int linesCount = getLinesCount( sPath, _preferences.getContext() );
          annots = new FileAnnotations();
          for( int i = 0; i < linesCount; i++ ) {
            annots.addLineAnnotation(
                new FileAnnotations.AnnotationLine( rev.getName(), rev.getDate(), rev.getAuthor() ) );
          }
        }
      } else if( isBufferToSmallError( e ) ) {
        // Retry for text file with comments longer then buffer size
        List<String> cmd = new ArrayList<String>();
        cmd.add( "annotate" ); //$NON-NLS-1$
        cmd.add( "-long" ); //$NON-NLS-1$
        cmd.add( "-nco" ); //$NON-NLS-1$
        cmd.add( "-out" ); //$NON-NLS-1$
        cmd.add( "-" ); //$NON-NLS-1$
        appendPathArg( cmd, sPath );
        sOutput = cleartool( cmd );

        annots = CCaseAnnotationsParser.parseLongOutput( sOutput );
      } else {
        throw e;
      }
    }

    // A null result becomes an empty annotation object, so callers never receive null.
    if( annots == null ) {
      annots = new FileAnnotations();
    }

    log( "getAnnotations", sPath, annots.getLineCount() ); //$NON-NLS-1$

    return annots;
  }

  protected FileAnnotations doGetAnnotations( String sPath, long date ) throws SourceControlException
  {
    FileAnnotations annots = null;
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();

    // The revision in effect at the given date is looked up first; if none is found, the exception
    // names that date.
    Revision revision = SourceControlUtil.getRevision( this, sPath, date );
    if( revision == null ) {
      throw new SourceControlException( "Cannot get revision for given date: " + new Date( date ) ); //$NON-NLS-1$
    }

    try {
      List<String> cmd = new ArrayList<String>();
      cmd.add( "annotate" ); //$NON-NLS-1$
      cmd.add( "-nco" ); //$NON-NLS-1$
      cmd.add( "-out" ); //$NON-NLS-1$
      cmd.add( "-" ); //$NON-NLS-1$
      cmd.add( "-fmt" ); //$NON-NLS-1$
      cmd.add( CCaseAnnotationsParser.getQuotedFormat() );

      // The path is annotated at the found revision by appending suffix and revision name.
      appendPathArg( cmd, sPath + props.getExtendedNamingSuffix() + revision.getName() );
      String sOutput = cleartool( cmd );

      annots = CCaseAnnotationsParser.parseOutput( sOutput, true );
    } catch( SourceControlException e ) {
      // Unlike the undated overload, there is no non-text fallback: only buffer-too-small errors
      // are retried.
      if( isBufferToSmallError( e ) ) {
        // Retry for text file with comments longer then buffer size
        List<String> cmd = new ArrayList<String>();
        cmd.add( "annotate" ); //$NON-NLS-1$
        cmd.add( "-long" ); //$NON-NLS-1$
        cmd.add( "-nco" ); //$NON-NLS-1$
        cmd.add( "-out" ); //$NON-NLS-1$
        cmd.add( "-" ); //$NON-NLS-1$
        appendPathArg( cmd, sPath + props.getExtendedNamingSuffix() + revision.getName() );
        String sOutput = cleartool( cmd );

        annots = CCaseAnnotationsParser.parseLongOutput( sOutput );
      } else {
        throw e;
      }
    }

    if( annots == null ) {
      annots = new FileAnnotations();
    }

    log( "getAnnotations", sPath, annots.getLineCount() ); //$NON-NLS-1$

    return annots;
  }
  //---------------------------------------------------------------
  // Implementation of Extended Source Control3 interface
  //---------------------------------------------------------------

  /**
   * @{inheritDoc}
   */
  @Override
  protected List<Change> doCompareWithBranch( File dir, String sTargetBranch, final IProgressMonitor monitor )
      throws SourceControlException, InterruptedException
  {
    // The whole comparison counts as one unit of progress.
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 7, 1 );
    progress.checkCancel();

    progress.startWork( 1 );
    try {
      List<Change> result = ClearDiffStreams.diffWithStream( this, sTargetBranch, dir );
      for( Change change : result ) {
        Logger.getLogger().debug( change.toString() );
      }
      progress.finishWork();
      return result;
    } finally {
      // done() runs even on failure, while finishWork runs only on success.
      progress.done();
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected String doGetBranchName( File file ) throws SourceControlException
  {
    // Uses the working revision from status, which for a checked-out file is the revision it was
    // checked out from.
    String sRev = getWorkingRevision( file.getAbsolutePath() );
    return CCaseUtil.getBranchName( sRev );
  }

  /**
   * @{inheritDoc}
   */
  @Override
  protected File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress )
  {
    // The only rule is that a path with a segment exactly equal to "lost+found" is dropped;
    // "/v/lost+found/x.c" is excluded and "/v/lost+found2/x.c" is kept.
    List<File> notIgnoredResult = new ArrayList<File>( aLocalPaths.length );
    for( File file : aLocalPaths ) {
      String path = file.getAbsolutePath();
      if( path != null ) {
        String[] elements = PathUtil.splitPath( path );
        if( !UArrays.contains( elements, "lost+found" ) ) { //$NON-NLS-1$
          notIgnoredResult.add( file );
        }
      }
    }
    return notIgnoredResult.toArray( new File[notIgnoredResult.size()] );
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public boolean isUseAnnotateToComputeChangedLines()
  {
    // Returns true unconditionally, so callers that consult it compute changed lines from
    // annotations.
    return true;
  }

  //--------------------------------------------------------------
  // Miscellaneous methods
  //--------------------------------------------------------------

  /*
   * Runs a cleartool command without specifying explicit current working directory.
   * In this case the VOB root is chosen as run directory.
   */
  public String cleartool( List<String> command ) throws SourceControlException
  {
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    return cleartool( command, props.getVobRootDirectory() );
  }

  /*
   * Runs a cleartool command using specified run directory as current working directory.
   */
  private String cleartool( List<String> command, String sRunDir ) throws SourceControlException
  {
    // The list is converted to an array for CleartoolCommand.execute, and its output text is
    // returned.
    String[] asCommand = command.toArray( new String[command.size()] );
    return CleartoolCommand.execute( getPreferences(), asCommand, sRunDir );
  }

  private String cleartool( List<String> command, File[] files, File runDir ) throws SourceControlException
  {
    // The file arguments are appended to the caller's command list for this run directory, so the
    // list is changed.
    CleartoolCommand.appendPathArgs( command, files, runDir );
    return cleartool( command, runDir.getAbsolutePath() );
  }

  private boolean isControlledRevision( String sPath, String sRevision ) throws SourceControlException
  {
    // Controlled means a revision remains after root, CHECKEDOUT and version-0 entries are walked
    // back.
    String sRealRevision = getRealRevision( sPath, sRevision );
    return UString.isNonEmptyTrimmed( sRealRevision );
  }

  /**
   * A root revision gives "". A CHECKEDOUT revision is replaced by its predecessor, and then
   * version-0 results keep stepping back. For example, "/main/dev/CHECKEDOUT" may step to
   * "/main/dev/0" and then to "/main/3", which is returned.
   */
  private String getRealRevision( String sPath, String sRevision ) throws SourceControlException
  {
    // Translate CHECKEDOUT or zero predecessors revisions to predecessor
    if( CCaseUtil.isRootRevision( sRevision ) ) {
      return ""; //$NON-NLS-1$
    }

    if( sRevision.endsWith( CHECKEDOUT_VERSION ) ) {
      sRevision = getPreviousRevision( sPath, sRevision );
    }

    String sVersion = CCaseUtil.getVersion( sRevision );

    // The walk ends at the first nonzero version or at a blank predecessor, which is returned as
    // it is.
    while( "0".equals( sVersion ) ) { //$NON-NLS-1$
      sRevision = getPreviousRevision( sPath, sRevision );
      if( UString.isEmptyTrimmed( sRevision ) ) {
        return sRevision;
      }
      sVersion = CCaseUtil.getVersion( sRevision );
    }
    return sRevision;
  }

  private String getPreviousRevision( String sPath, String sRevision ) throws SourceControlException
  {
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    String sExtendedPath = CCaseUtil.normalizeClearCaseDir( sPath );
    // A blank revision asks describe about the plain normalized path.
    if( UString.isNonEmptyTrimmed( sRevision ) ) {
      sExtendedPath += props.getExtendedNamingSuffix() + sRevision;
    }

    ClearDescribe desc = new ClearDescribe( getPreferences(), getProperties() );
    return desc.getPreviousVersion( sExtendedPath );
  }

  private boolean isTextElementType( String sPath )
  {
    // A failed type lookup is logged and reported as non-text, which sends doGetAnnotations to its
    // synthetic fallback.
    try {
      ClearDescribe desc = new ClearDescribe( getPreferences(), getProperties() );
      String sType = desc.getElementType( sPath );
      return "text_file".equals( sType ) || "compressed_text_file".equals( sType ); //$NON-NLS-1$ //$NON-NLS-2$
    } catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
    }
    return false;
  }

  private String[] ls( String[] asPaths, boolean bDirectory ) throws SourceControlException
  {
    // The caller's array is normalized in place.
    for( int i = 0; i < asPaths.length; i++ ) {
      asPaths[i] = CCaseUtil.normalizeClearCaseDir( asPaths[i] );
    }

    List<String> cmd = new ArrayList<String>();
    cmd.add( "ls" ); //$NON-NLS-1$
    if( bDirectory ) {
      cmd.add( "-short" ); //$NON-NLS-1$
      cmd.add( "-directory" ); //$NON-NLS-1$
    }
    // Without bDirectory no flags are added; with it, each path is listed as the directory itself
    // in short form.
    cmd.addAll( Arrays.asList( asPaths ) );

    String sOutput = cleartool( cmd );

    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    String sSeparator = props.getExtendedNamingSuffix();
    // One revision is taken per output line that parses, in output order; skipped lines shorten
    // the result.
    List<String> revisions = new ArrayList<String>( asPaths.length );
    List<String> lines = CCaseUtil.getNonEmptyLines( sOutput, true );
    for( String sLine : lines ) {
      int index = sLine.indexOf( sSeparator );
      if( index <= 0 ) {
        // wrong line
        Logger.getLogger().warn( "Unexpected 'ls' output format. " + sLine ); //$NON-NLS-1$
        continue;
      }

      // As in doListFiles, the revision runs from just past the suffix to the next whitespace.
      index += sSeparator.length();
      int endIndex = index;
      for( int length = sLine.length(); endIndex < length
           && !Character.isWhitespace( sLine.charAt( endIndex ) ); endIndex++ ) {
        // empty statement
      }
      String sRevision = sLine.substring( index, endIndex );
      // A checked-out entry followed by "from" takes the next token instead; for example,
      // "x@@/main/CHECKEDOUT from /main/7" gives "/main/7".
      if( sRevision.endsWith( CHECKEDOUT_VERSION ) && endIndex < sLine.length() ) {
        StringTokenizer lineTok = new StringTokenizer( sLine.substring( endIndex ) );
        if( "from".equals( lineTok.nextToken() ) ) { //$NON-NLS-1$
          sRevision = lineTok.nextToken();
        }
      }
      revisions.add( sRevision );
    }

    return revisions.toArray( new String[revisions.size()] );
  }

  private void addDirectory( File file, String sComment, boolean bRecursive ) throws SourceControlException
  {
    // Picks a free sibling path, lists the tree depth-first with each directory before its
    // contents, moves the whole tree there, and lists it again. The two lists are paired by index,
    // which needs both walks to visit entries in the same order.
    File tmpFile = createKeepDir( file );
    List<File> filesToAdd = new ArrayList<File>( 10 );
    // collect files from source path
    list( file, filesToAdd );
    // rename source path
    if( !file.renameTo( tmpFile ) ) {
      // If the rename fails, nothing has been moved and the add is abandoned.
      throw new SourceControlException( "Error during adding directory.\n" + //$NON-NLS-1$
          "Cannot rename from: " + file.getAbsolutePath() + " to " //$NON-NLS-1$ //$NON-NLS-2$
          + tmpFile.getAbsolutePath() );
    }
    List<File> tmpFilesToAdd = new ArrayList<File>( 10 );
    // collect files from renamed source
    list( tmpFile, tmpFilesToAdd );
    // A count mismatch puts the tree back and fails before any element is created.
    if( filesToAdd.size() != tmpFilesToAdd.size() ) {
      // restore source path to initial state
      tmpFile.renameTo( file );
      throw new SourceControlException( "Cannot add directory" ); //$NON-NLS-1$
    }
    // Directories made by mkdir stay checked out so their contents can be added, so they are
    // collected here for checkin afterwards.
    List<File> toCheckin = new ArrayList<File>( filesToAdd.size() );
    try {
      int size = tmpFilesToAdd.size();
      for( int i = 0; i < size; i++ ) {
        File tmp = tmpFilesToAdd.get( i );
        File orig = filesToAdd.get( i );
        // Because parents come before children, each directory is recreated as an element before
        // its files are moved back into it.
        if( tmp.isDirectory() ) {
          // create empty directory
          addDirImpl( orig.getAbsolutePath(), sComment );
          // directory must be checked int
          toCheckin.add( orig );
        } else {
          // restore files
          if( tmp.renameTo( orig ) ) {
            addFileImpl( orig.getAbsolutePath(), sComment, true );
          } else {
            Logger.getLogger().warn(
                "Cannot rename: " + tmp.getAbsolutePath() + " to " + orig.getAbsolutePath() ); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
        // Without recursion the loop stops after the first entry, the top directory itself, and
        // the finally block puts back everything else.
        if( !bRecursive ) {
          break;
        }
      }
    } finally {
      // restore all paths to previous state
      int size = filesToAdd.size();
      // Any original path that is still missing is restored from the moved-aside copy, and then
      // the moved-aside tree is removed.
      for( int i = 0; i < size; i++ ) {
        File orig = filesToAdd.get( i );
        try {
          if( !orig.exists() ) {
            File tmp = tmpFilesToAdd.get( i );
            tmp.renameTo( orig );
          }
        } catch( Exception e ) {
          Logger.getLogger().warn( e );
        }
      }
      try {
        SourceControlUtil.rmdir( tmpFile );
      } catch( IOException e ) {
        Logger.getLogger().warn( e.getMessage() );
      }
    }

    // check in directories
    for( int i = toCheckin.size() - 1; i >= 0; i-- ) {
      // Walking the list backwards checks in the deepest directories before their parents.
      File dir = toCheckin.get( i );
      checkin( dir, sComment );
    }
  }

  private void addDirImpl( String sPath, String sComment ) throws SourceControlException
  {
    List<String> cmd = new ArrayList<String>();
    // mkdir creates a new directory element, which stays checked out.
    cmd.add( "mkdir" ); //$NON-NLS-1$
    File commentFile = appendCommentArgs( cmd, sComment );
    appendPathArg( cmd, sPath );

    try {
      cleartool( cmd );
    } finally {
      if( commentFile != null ) {
        commentFile.delete();
      }
    }
  }

  private void addFileImpl( String sPath, String sComment, boolean bAutoCheckin ) throws SourceControlException
  {
    List<String> cmd = new ArrayList<String>();

    cmd.add( "mkelem" ); //$NON-NLS-1$
    // -ci checks the new element in at once; without it the element stays checked out.
    if( bAutoCheckin ) {
      cmd.add( "-ci" ); //$NON-NLS-1$
    }
    File commentFile = appendCommentArgs( cmd, sComment );
    appendPathArg( cmd, sPath );

    try {
      cleartool( cmd );
    } finally {
      if( commentFile != null ) {
        commentFile.delete();
      }
    }
  }

  private String getFullVersionedPath( CCasePath path, String sRevisionSpec )
  {
    CCaseRepositoryProperties props = (CCaseRepositoryProperties)getProperties();
    String sFullPath = null;
    String sRevision = null;
    if( sRevisionSpec != null ) {
      RevisionSpec spec = RevisionSpec.parse( sRevisionSpec );
      sRevision = spec.getName();
      String sObjectId = spec.getObjectID();
      // An object ID is preferred; a failed lookup is logged and the path is built from suffix and
      // revision name instead.
      if( UString.isNonEmpty( sObjectId ) ) {
        try {
          ClearDescribe desc = new ClearDescribe( getPreferences(), getProperties() );
          sFullPath = desc.getFullVersionedPathForObjectID( sObjectId );
        } catch( SourceControlException e ) {
          Logger.getLogger().warn( e );
        }
      }
    }

    // A null spec gives a null revision here.
    if( sFullPath == null ) {
      sFullPath = path.getFullVersionedPath( props.getExtendedNamingSuffix(), sRevision );
    }
    log( "getFullVersionedPath", new String[]{ path.toExternalForm(), sRevisionSpec }, sFullPath ); //$NON-NLS-1$
    return sFullPath;
  }

  /*
   * Lists all file a directory contains (includes the directory
   * itself and sub directories)
   */
  private void list( File dir, List<File> files )
  {
    // Pre-order walk: the directory is added first, files are added directly, and anything else is
    // recursed into.
    files.add( dir );
    String[] aChildren = dir.list();
    if( aChildren != null ) {
      for( String element : aChildren ) {
        File child = new File( dir, element );
        // An entry whose list() is null is still added, as a leaf.
        if( child.isFile() ) {
          files.add( child );
        } else {
          list( child, files );
        }
      }
    }
  }

  /*
   * Appends the comment arguments; returns the comment file to delete afterwards, if any.
   */
  private File appendCommentArgs( List<String> cmd, String sComment )
  {
    // Returns the comment file that the caller must delete, or null when none was created.
    return CleartoolCommand.appendCommentArgs( cmd, sComment, getPreferences() );
  }

  /*
   * Quotes path argument if necessary.
   */
  private static void appendPathArg( List<String> cmd, String sPath )
  {
    CleartoolCommand.appendPathArg( cmd, sPath );
  }

  private static File createKeepDir( File dir )
  {
    // Only chooses a path; nothing is created here, and renameTo creates it later.
    File keep = new File( dir.getParent(), dir.getName() + ".keep" ); //$NON-NLS-1$
    int counter = 1;
    // Each clash appends another "1": if "src.keep" exists, "src.keep1" is tried next, then
    // "src.keep11".
    while( keep.exists() ) {
      keep = new File( keep.getAbsoluteFile() + String.valueOf( counter ) );
    }
    return keep;
  }

  private static boolean isBufferToSmallError( SourceControlException e )
  {
    String sErrorMessage = e.getMessage();
    // The marker may appear anywhere in the message; a null or empty message is never a match.
    if( UString.isNonEmpty( sErrorMessage ) && sErrorMessage.indexOf( SUPPLIED_BUFFER_TOO_SMALL_ERROR ) >= 0 ) {
      return true;
    }
    return false;
  }

  static private int getLinesCount( String sPath, IParasoftServiceContext context )
  {
    File file = new File( sPath );
    try {
      // Returns 0 when the file info service is missing or throws, and both cases are logged.
      IFileInfoService fileInfoService = ServiceUtil.getService( IFileInfoService.class, context );
      if( fileInfoService != null ) {

        return fileInfoService.getLineCount( file );

      } else {
        Logger.getLogger().error( "Count lines failed: Failed to access IFileInfoService." ); //$NON-NLS-1$
      }
    } catch( Exception e ) {
      Logger.getLogger().warn( "Count lines failed: " + e.getMessage() ); //$NON-NLS-1$
    }
    return 0;
  }
}
