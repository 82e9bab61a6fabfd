/*
 * Connects the source-control layer to a Perforce server: each operation builds Perforce entries
 * or commands from a lazily connected environment and turns their results into file statuses,
 * histories, diffs, annotations and branch names. Paths are first normalised, either by
 * toAbsolutePath or by turning backslashes into slashes for '//' paths, before they reach
 * P4Connection, FileEntry or DirEntry. Branch names come from integration logs, searched on the
 * file, then its directory, then parents and siblings up to project level, with found directory
 * names cached. Repository paths use the inherited cache plus a memory cache for linked files,
 * which resetCache empties.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.FullFileStatus;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scontrol.internal.NormalizedPath;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.DirEntry;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.FileEntry;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.P4Command;
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;
import com.ellelia.xtest.scontrol.util.SourceControlCacheUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link com.ellelia.xtest.scontrol.api.ISourceControl} for the
 * Perforce SCM tool.
 */
public class PerforceSourceControl extends AbstractSourceControl implements ISourceControl2 {

   /**
    * Perforce environment, connected on first use by getEnv and then shared by every call that
    * obtains it through getEnv.
    */
   private Env _env = null;
   /**
    * Built lazily inside the synchronized doExcludeIgnored, so one engine is created per instance
    * from the connected environment.
    */
   private P4IgnoreEngine _ignoreEngine = null;
   /**
    * Repository paths of linked files, keyed by RepositoryPath. doGetRepositoryPath fills it,
    * getRepositoryPath reads it before the inherited cache, and resetCache empties it.
    */
   private final AbstractSourceControlCache _symlinkReposPathsCache;
   /**
    * Picks branch names out of integration logs for doGetFileBranchName and doGetDirBranchName.
    */
   protected final BranchNameComputer _branchNameComputer = new BranchNameComputer();

   /**
    * Prefix of depot paths. toAbsolutePath returns such paths unchanged, and splitRepositoryPath
    * strips it before splitting.
    */
   public static final String UNC_PATH = "//"; //$NON-NLS-1$
   public static final char PATH_SEPARATOR = '/';
   /**
    * Root prepended by toAbsolutePath to relative paths that do not exist locally, so 'proj/a.c'
    * becomes '//depot/proj/a.c'.
    */
   public static final String DEPOT = "//depot";

   /**
    * Creates new instance.
    */
   public PerforceSourceControl( RepositoryDescription descr, IScmPreferences prefs ) {
      super( descr, prefs );
      // The symlink cache is created per instance, so repository paths resolved for links are not
      // shared between instances.
      _symlinkReposPathsCache = SourceControlCacheUtil.<String> newMemoryCache( -1);
   }

   /**
    * Creates a new environment object.
    * @param descr - repository description
    * @return P4 environment object based on specified repository description.
    */
   public static Env newEnvironment( RepositoryDescription descr ) {
      // The description must carry Perforce properties and credentials; other types fail these
      // casts with ClassCastException.
      PerforceRepositoryProperties props = (PerforceRepositoryProperties)descr.getRepositoryProperties();
      PerforceRepositoryCredentials creds = (PerforceRepositoryCredentials)descr.getRepositoryCredentials();
      Env env = new Env();
      // The port string joins host and port with a colon, so host 'p4' and port 1666 give
      // 'p4:1666'.
      env.setPort( props.getHost() + ':' + props.getPort() );
      env.setUser( creds.getUser() );
      env.setPassword( creds.getPassword() );
      env.setClient( creds.getClient() );
      // The filled environment is then adjusted from the system environment by P4Connection before
      // it is returned.
      P4Connection.patchWithSystemEnv( env, false );
      return env;
   }

   /**
    * Synchronized so that concurrent callers connect only once and then share one environment. If
    * connect throws, _env stays null and the next call tries to connect again.
    */
   private synchronized Env getEnv() throws SourceControlException {
      if( _env == null ) {
         _env = P4Connection.connect( getRepositoryDescription(), _preferences );
      }
      return _env;
   }

   @Override
    public boolean isUseAnnotateToComputeChangedLines()
   {
      return true;
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#resetCache()
    */
   @Override
    public void resetCache() {
      // Besides the inherited caches, the recognizer's static cache and the symlink path cache are
      // cleared, so linked-file paths are looked up on the server again.
      super.resetCache();
      PerforceRepositoryRecognizer.resetCache();
      _symlinkReposPathsCache.clear();
   }

   /*
    * @see com.ellelia.xtest.scontrol.ISourceControl#doCheckConnection()
    */
   @Override
   protected void doCheckConnection() throws SourceControlException {
      // Uses a fresh connection instead of getEnv, so the check reflects the current description
      // and preferences rather than an environment connected earlier.
      PerforceRepositoryCredentials creds = (PerforceRepositoryCredentials)getCredentials();

      Env env = P4Connection.connect( getRepositoryDescription(), _preferences );
      env.checkValidity( _preferences );

      boolean bClientValid = false;
      // The configured client must be among the clients the server reports. The first match ends
      // the scan; with no match, a localized error naming the client is thrown.
      String[] asClients = P4Connection.getClients( env, _preferences );
      for( String asClient : asClients ) {
         if( creds.getClient().equals( asClient ) ) {
            bClientValid = true;
            break;
         }
      }
      if( !bClientValid ) {
         throw new SourceControlException( NLS.getFormatted( Messages.PerforceEditorUI_ClientNotFound,
               creds.getClient() ) );
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doIsControlled(java.lang.String)
    */
   @Override
   protected boolean doIsControlled( String sPath ) {
      boolean bControlled = false;

      // Any exception from the lookup, a failed connection included, is swallowed, so errors
      // report the path as not controlled. The finally block logs the outcome in both cases.
      try {
         String sUNCPath = toAbsolutePath( sPath );

         // check as a file first, then as a directory
         FileEntry entry = P4Connection.getFileEntry( sUNCPath, getEnv(), getPreferences() );
         if( isControlledEntry( entry ) ) {
            bControlled = true;
         } else {
            // Not a controlled file: the path is synced as a directory, without subtrees, and
            // counts as controlled when the server gives it a depot path.
            DirEntry dirEntry = new DirEntry( getEnv(), getPreferences(), sUNCPath, false );
            dirEntry.sync();
            bControlled = dirEntry.getDepotPath() != null;
         }
      } catch( Exception e ) {
         //-ignore exceptions, returned flag value is enough to determine error
      } finally {
         log( "isControlled", sPath, bControlled ); //$NON-NLS-1$
      }
      return bControlled;
   }

   /*
   * @see com.ellelia.xtest.scontrol.api.extensions.ISourceControl2#compareWithBranch(java.io.File, java.lang.String,
   * com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
    protected List<Change> doCompareWithBranch( File dir, String sTargetBranch, IProgressMonitor monitor )
         throws SourceControlException, InterruptedException {
      ProgressWrapper progress = new ProgressWrapper( monitor, this, 7, 1 );
      progress.checkCancel();
      progress.startWork( 1 );
      try {
         // A null target means the project's main branch, e.g. '//depot' for a directory under
         // '//depot/proj'.
         if( sTargetBranch == null ) {
            sTargetBranch = getMainBranchName( dir );
         }
         // The Perforce '...' wildcard makes the diff cover everything below dir on one side and
         // everything below the matching branch directory on the other.
         String sNormalizedPath = dir.getAbsolutePath() + '/' + "..."; //$NON-NLS-1$
         String sBranchPath = getBranchPath( dir, sTargetBranch );
         // When no branch mapping is found in the integration log, the result is an empty change
         // list rather than an error.
         if( sBranchPath == null ) {
            return Collections.emptyList();
         }
         List<Change> changes =
               P4Connection.getPathDiff( getEnv(), getPreferences(), sNormalizedPath, sBranchPath + '/' + "...", //$NON-NLS-1$
                     dir.getAbsolutePath() );
         progress.worked( 1 );
         progress.checkCancel();
         return changes;
      } finally {
         progress.done();
      }
   }


   /**
    * @param dir
    * @param sTargetBranch
    * @return <code>null</code> if path cannot be found
    * @throws SourceControlException
    */
   public String getBranchPath( final File dir, final String sTargetBranch ) throws SourceControlException {
      // Integrations are read for the whole subtree below dir. An empty log means no branch can be
      // derived, so null is returned after a warning.
      String sQueryPath = dir.getAbsolutePath() + '/' + "..."; //$NON-NLS-1$
      List<IntegrationRecord> integrations =
            P4Connection.getIntegrationsLog( getEnv(), getPreferences(), sQueryPath, dir.getAbsolutePath() );
      if( integrations.isEmpty() ) {
         Logger.getLogger().warn( "Unable to find branch path:" + dir + " in branch:" + sTargetBranch ); //$NON-NLS-1$
         return null;
      }

      IRepositoryPath repositoryPath = getRepositoryPath( dir );
      // Records are scanned in log order. The first BranchInto or BranchFrom record whose path2
      // starts with the target branch decides the result. Both kinds are read the same way, with
      // path1 as the project-side file and path2 as the branched file.
      for( IntegrationRecord record : integrations ) {
         if( record.getType() == IntegrationRecord.Type.BranchInto ) {
            String sSourcePathExample = record.getPath1();
            String sTargetPathExample = record.getPath2();
            if( sTargetPathExample.startsWith( sTargetBranch ) ) {
               // The branch directory is derived from one example file pair and this directory's
               // repository path; see buildBranchPath for a worked case.
               return buildBranchPath( sTargetPathExample, sSourcePathExample, repositoryPath.toExternalForm() );
            }
         }
         if( record.getType() == IntegrationRecord.Type.BranchFrom ) {
            String sTargetPathExample = record.getPath2();
            String sSourcePathExample = record.getPath1();
            if( sTargetPathExample.startsWith( sTargetBranch ) ) {
               return buildBranchPath( sTargetPathExample, sSourcePathExample, repositoryPath.toExternalForm() );
            }
         }
      }
      Logger.getLogger().warn( "Unable to find branch path:" + dir + " in branch:" + sTargetBranch ); //$NON-NLS-1$
      return null;
   }

   private static String buildBranchPath( String sTargetBranchFilePath, String sSourceBranchFilePath,
         String sSourcePath ) {
      // Cuts the project's repository path off the source file path to get the file's relative
      // tail, then removes that tail from the end of the target file path. Example: target
      // '//depot/rel/src/a.c', source '//depot/main/src/a.c' and project '//depot/main' give tail
      // '/src/a.c' (8 chars) and result '//depot/rel'. The method relies on the source starting
      // with sSourcePath and the target ending with the same tail.
      String sAdditionalFilePath = sSourceBranchFilePath.substring( sSourcePath.length() );
      return sTargetBranchFilePath.substring( 0, sTargetBranchFilePath.length() - sAdditionalFilePath.length() );
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetStatus(java.io.File[],
    * com.ellelia.xtest.common.api.progress.IProgressMonitor)
    */
   @Override
   protected FilesStatuses doGetStatus
      ( File[] aFiles,
        IProgressMonitor monitor ) throws SourceControlException, InterruptedException
   {
      FilesStatuses result = new FilesStatuses();
      // An empty array returns an empty result without connecting to the server.
      if( aFiles.length == 0 ) {
         return result;
      }

      ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, aFiles.length );
      try {
         // Files are requested in groups from GroupedFileArrayIterator, and each non-empty group
         // is resolved with one directory sync.
         GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( aFiles );
         while( iterator.hasNext() ) {
            File[] aRequestArray = iterator.next();
            if( aRequestArray.length == 0 ) {
               continue;
            }

            progress.checkCancel();
            progress.startWork( aRequestArray.length );

            // Create directory entry (synchronize with directory-contents on host)
            // and check all entries
            // NOTE do not sync all contents of subtrees
            String sParentDir = aRequestArray[0].getParent();
            // The directory is taken from the group's first file, and every file of the group is
            // looked up among that directory's entries. A file whose entry is missing there is
            // reported as not controlled.
            DirEntry dirEntry = new DirEntry(getEnv(), getPreferences(), sParentDir, false);
            dirEntry.sync();

            FileEntry[] fileEntries = dirEntry.getFiles();
            // Entries are keyed by the NormalizedPath of their client path, and each lookup wraps
            // the local absolute path the same way.
            Map<NormalizedPath, FileEntry> entriesMap = getPathsToEntriesMap( fileEntries );

            boolean bHasCheckouted = false;
            for( File file : aRequestArray ) {
               String sPathToSeek = file.getAbsolutePath();
               FileEntry entry = entriesMap.get( new NormalizedPath( sPathToSeek ) );
               // Controlled files get a status carrying their have revision, and bHasCheckouted
               // records whether any of them is open for edit.
               if( isControlledEntry( entry ) ) {
                  bHasCheckouted = bHasCheckouted || entry.isOpened();
                  String sWorkingRevision = String.valueOf( entry.getHaveRev() );
                  result.addStatus( file, new FullFileStatus( true, false, sWorkingRevision ) );
               } else {
                  result.addStatus( file, FileStatus.NOT_CONTROLLED );
               }
            }

            // If any of the entries from the folder is opened, mark the files that differ from the depot as modified
            if( bHasCheckouted ) {
               // Only when something in the group is opened is p4 diff run over the whole
               // directory with mask '*'. Reported files that belong to this request keep their
               // revision and are re-added with the modified flag set. Reported files outside the
               // request, which have a null status, are ignored.
               List<File> modifiedFiles = getDifferentFiles( new File( sParentDir ), "*" );
               for( File file : modifiedFiles ) {
                  FullFileStatus status = (FullFileStatus)result.getStatus( file );
                  if( status != null ) {
                     result.addStatus( file, new FullFileStatus( true, true, status.getWorkingRevision() ) );
                  }
               }
            }

            // Progress advances by one group.
            progress.finishWork();
         }
         return result;
      } finally {
         progress.done();
      }
   }

   /**
    * See {@link #doGetFileBranchName(File)} or {@link #doGetDirBranchName(File)}.
    */
   @Override
   protected String doGetBranchName( File file ) throws SourceControlException {
      // A branch set in the repository properties takes priority over every lookup below.
      PerforceRepositoryProperties props = (PerforceRepositoryProperties)getProperties();
      String sBranch = props.getBranch();
      if( !UString.isEmpty( sBranch ) ) {
         // nothing else to do, branch name is already set in preferences
         return sBranch;
      }

      File dir = file;
      // For a file, its own integration log is tried first. If that gives nothing, the search
      // continues from its parent directory.
      boolean bDir = file.isDirectory();
      if( !bDir ) {
         String sName = doGetFileBranchName( file );
         if( sName != null ) {
            return sName;
         } else {
            // no integration history for the file, try with one level up
            dir = file.getParentFile();
            Logger.getLogger().debug( "No branch name available directly for file " + file.getName() //$NON-NLS-1$
                  + ", will try to obtain branch name for its dir." ); //$NON-NLS-1$
         }
      }

      // The directory lookup goes through the branch cache in doGetDirBranchName.
      String sName = doGetDirBranchName( dir );
      if( sName != null ) {
         return sName;
      } else {
         // starting dir may have no integrations yet, but a branch could exist somewhere in parent dirs or siblings
         int doneLevels = 0;
         // The level limit is effectively unbounded. The walk ends at project level, at a null or
         // non-directory path, or when a parent or sibling supplies a name.
         int allowedLevelsUp = Integer.MAX_VALUE;
         Logger.getLogger().debug(
               "No branch name available directly for dir " + dir.getAbsolutePath() //$NON-NLS-1$
                     + ", will try to obtain branch name for its neighbouring structures." ); //$NON-NLS-1$
         while( doneLevels <= allowedLevelsUp && dir != null && dir.isDirectory() ) {
            IRepositoryPath repositoryPath = getRepositoryPath( dir );
            String sRepoPath = repositoryPath.toExternalForm();
            String[] split = splitRepositoryPath( sRepoPath );
            // Paths with two or fewer segments count as project level, where the walk stops;
            // '//depot/proj' splits into 'depot' and 'proj'.
            if( split.length <= 2 ) { // don't pass project level
               Logger.getLogger().debug(
                     "Reached project level, skipping looking for branch name on " //$NON-NLS-1$
                           + sRepoPath );
               break;
            }

            // check parents for initial branches
            if( doneLevels > 0 ) {
               // don't check dirs without any files, because it could be a branch node
               if( hasAnyFiles( dir ) ) {
                  // The starting directory was already queried above, so only ancestors
                  // (doneLevels above zero) are queried here, and only those that hold files
                  // directly.
                  String sDirBranchName = doGetDirBranchName( dir );
                  if( sDirBranchName != null ) {
                     Logger.getLogger().debug(
                           "Branch name will be taken from parent dir: " //$NON-NLS-1$
                                 + dir.getAbsolutePath() );
                     return sDirBranchName;
                  }
               }
            }

            // Siblings are tried at every level, including the starting one.
            String sSiblingsBranchName = getSiblingsBranchName( dir, repositoryPath );
            if( sSiblingsBranchName != null ) {
               Logger.getLogger().debug(
                     "Branch name will be taken from a sibling of: " //$NON-NLS-1$
                           + dir.getAbsolutePath() );
               return sSiblingsBranchName;
            }

            // Move one level up; the loop condition stops on a null parent.
            dir = dir.getParentFile();
            doneLevels++;
            Logger.getLogger().debug(
                  "Moving level up with structure penetration to " //$NON-NLS-1$
                        + dir.getAbsolutePath() );
         }

         // When nothing is found, the fallback is the first depot segment of the last directory
         // reached, e.g. '//depot'.
         String sMainBranchName = getMainBranchName( dir );
         Logger.getLogger().debug(
               "No branch name could be found, using default: " //$NON-NLS-1$
                     + sMainBranchName );
         return sMainBranchName;
      }
   }

   private String getSiblingsBranchName( File dir, IRepositoryPath dirRepoPath ) throws SourceControlException {
      // The segment count of the directory's own repository path is the yardstick for accepting a
      // sibling's branch.
      String[] asOriginalDir = splitRepositoryPath( dirRepoPath );

      // check siblings for the branch name
      for( File sibling : dir.getParentFile().listFiles() ) {
         // Plain files and the directory itself are skipped. Each other sibling goes through
         // doGetDirBranchName, which may query the server and caches any name it finds.
         if( !sibling.isDirectory() || sibling.equals( dir ) ) {
            continue;
         }
         String sName = doGetDirBranchName( sibling );
         if( sName != null ) {
            String[] asSiblingBranchName = splitRepositoryPath( sName );
            // Only a name with fewer segments than dir's path is accepted. For dir
            // '//depot/proj/feat/x' (4 segments), a sibling name '//depot/proj/main' (3) is
            // returned, while '//depot/proj/feat/y/z' is skipped. The first accepted sibling in
            // listFiles order wins.
            if( asSiblingBranchName.length < asOriginalDir.length ) {
               // accept sibling as branch if it covers wider range of files
               Logger.getLogger().debug(
                     "Sibling " + sibling.getAbsolutePath() + " has acceptable branch name: " + sName + " for: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                           + dir.getAbsolutePath() );
               return sName;
            } else {
               Logger.getLogger().debug(
                     "Must ignore branch name for sibling - it is too specific: " //$NON-NLS-1$
                           + sName + " for: " + dirRepoPath.toExternalForm() ); //$NON-NLS-1$
            }
         }
      }
      return null;
   }

   /**
    * Accepts only file path; see {@link #doGetBranchName(File)}.
    * @param file (file)
    * @return branch name; <code>null</code> if not computed and shouldn't check parents
    */
   protected String doGetFileBranchName( File file ) throws SourceControlException {
      // Queries the log for this single file. An empty log, or no match from the computer, gives
      // null, so the caller falls back to the directory.
      String sQueryPath = file.getAbsolutePath();
      List<IntegrationRecord> integrations =
            P4Connection.getIntegrationsLog( getEnv(), getPreferences(), sQueryPath, file.getAbsolutePath() );
      if( !integrations.isEmpty() ) {
         IRepositoryPath repositoryPath = getRepositoryPath( file );
         String sName = _branchNameComputer.findFileBranchName( integrations, repositoryPath );
         if( sName != null ) {
            return sName;
         }
      }
      return null;
   }

   /**
    * Accepts only directories path; see {@link #doGetBranchName(File)}.
    * Method performs caching with {@link #getBranchFromCache(File)} and {@link #addBranchToCache(File, String)}
    * @param dir (dir)
    * @return branch name; <code>null</code> if not computed and shouldn't check parents
    */
   protected String doGetDirBranchName( File dir ) throws SourceControlException {
      // check cache
      String sName = getBranchFromCache( dir );
      // A cached name returns without a server query. Only found names are cached, so a directory
      // without a branch is queried again on each call.
      if( sName != null ) {
         return sName;
      }

      // check integrations log
      String sQueryPath = dir.getAbsolutePath() + '/' + "..."; //$NON-NLS-1$
      // The '...' suffix covers the integrations of every file below dir.
      List<IntegrationRecord> integrations =
            P4Connection.getIntegrationsLog( getEnv(), getPreferences(), sQueryPath, dir.getAbsolutePath() );
      if( !integrations.isEmpty() ) {
         IRepositoryPath repositoryPath = getRepositoryPath( dir );
         sName = _branchNameComputer.findDirBranchName( integrations, repositoryPath );
         if( sName != null ) {
            // set cache
            addBranchToCache( dir, sName );
            return sName;
         }
      }
      return null;
   }

   /**
    * Find UNC path of the main branch.
    * @param file any file within a project
    */
   private String getMainBranchName( File file ) throws SourceControlException {
      // Returns '//' plus the first path segment, e.g. '//depot' for '//depot/proj/src'; an empty
      // split gives an empty string.
      IRepositoryPath repositoryPath = getRepositoryPath( file );
      String[] split = splitRepositoryPath( repositoryPath );
      if( split.length == 0 ) {
         return "";
      }
      return UNC_PATH + split[0];
   }

   protected boolean doIsModified( String sPath ) throws SourceControlException {
      File file = new File( sPath );
      // The diff runs on the parent directory with the file name as mask, so only that file can be
      // reported. Any reported existing file counts as modified.
      boolean bModified = getDifferentFiles( file.getParentFile(), file.getName() ).size() > 0;
      log( "isModified", sPath, bModified ); //$NON-NLS-1$
      return bModified;
   }

   /**
    * Runs p4 diff over the files matching the mask in the given directory.
    * @return existing files reported as different
    */
   private List<File> getDifferentFiles( File dir, String sFilenameMask ) throws SourceControlException {
      P4Command p4 = null;
      List<File> result = new ArrayList<File>(10);
      // Builds p4 diff over dir joined with the mask using the platform separator, run with dir as
      // the working directory.
      String[] cmd = {
            "diff", //$NON-NLS-1$
            "-sa",
            "-ds",
            "-f",
            dir.getAbsolutePath() + File.separator + sFilenameMask
      };
      try {
         p4 = new P4Command( getEnv(), getPreferences(), dir.getAbsolutePath() );
         p4.exec( cmd );

         String sFilePath = null;
         // Each output line is taken as a path, and lines naming files that do not exist locally
         // are dropped.
         while( (sFilePath = p4.readLine()) != null ) {
            File file = new File( sFilePath );
            if( file.exists() ) {
               result.add( file );
            }
         }
         return result;
      } catch( IOException e ) {
         // An IOException is logged and whatever was collected so far is returned. Callers then
         // see fewer or no modified files rather than an error.
         Logger.getLogger().warn( e );
      }
      return result;
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doIsEditable(java.lang.String)
    */
   @Override
   protected boolean doIsEditable( String sPath ) throws SourceControlException {
      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sPath );
      // A file counts as editable exactly when Perforce reports it opened in the client.
      boolean bCheckedOut = fent.isOpened();
      log( "isEditable", sPath, bCheckedOut ); //$NON-NLS-1$
      return bCheckedOut;
   }
   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doListFiles(java.lang.String, boolean)
    */
   @Override
   protected String[] doListFiles( String sDirPath, boolean bRecursive )
         throws SourceControlException {
      List<String> result = new ArrayList<String>();

      String sAbsolutePath = toAbsolutePath( sDirPath );
      FileEntry[] fileEntryList = null;
      // A recursive listing fetches entries through P4Connection.getFileEntries. A null or empty
      // list leaves fileEntryList null and the result empty.
      if( bRecursive ) {
         List<FileEntry> list = P4Connection.getFileEntries( sAbsolutePath, getEnv(), getPreferences(), 0L );
         if( list != null && list.size() > 0 ) {
            fileEntryList = new FileEntry[list.size()];
            list.toArray( fileEntryList );
         }
      } else {
         // A non-recursive listing syncs only the directory's immediate entries.
         DirEntry dirEntry = new DirEntry( getEnv(), getPreferences(), sAbsolutePath, false );
         dirEntry.sync();
         fileEntryList = dirEntry.getFiles();
      }
      if( fileEntryList != null && fileEntryList.length > 0 ) {
         for( FileEntry entry : fileEntryList ) {
            // Only controlled entries are returned, as depot paths rather than local paths.
            if( isControlledEntry( entry ) ) {
               String sPath = entry.getDepotPath();
               result.add( sPath );
            }
         }
      }

      log( "listFiles", sDirPath, result.size() ); //$NON-NLS-1$
      return result.toArray( new String[result.size()] );
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#getRepositoryPath(java.lang.String)
    */
   @Override
   protected String getRepositoryPath( String path ) throws SourceControlException {
      final RepositoryPath symlinkKeyPath = new RepositoryPath( path );
      // Reads check the symlink cache before the inherited path cache, so a linked file's stored
      // path wins over a plain entry for the same path.
      if( _bEnableCacheRead ) {
         String repositoryPath = (String)_symlinkReposPathsCache.getFromCache( symlinkKeyPath );
         if( repositoryPath != null ) {
            return repositoryPath;
         }
         repositoryPath = _reposPathsCache.get( path );
         if( repositoryPath != null ) {
            return repositoryPath;
         }
      }

      final String sResult = doGetRepositoryPathSafely( path );
      if( _bEnableCacheWrite ) {
         // The inherited cache is written only when the symlink cache has no entry for the path.
         // Paths of linked files therefore live only in the symlink cache, which resetCache
         // empties.
         if( _symlinkReposPathsCache.getFromCache( symlinkKeyPath ) == null ) {
            _reposPathsCache.put( path, sResult );
         }
      }
      return sResult;
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetRepositoryPath(java.lang.String)
    */
   @Override
   protected String doGetRepositoryPath( String sPath ) throws SourceControlException {
      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sPath );
      String depotPath = fent.getDepotPath();
      // When the entry has no depot path, P4Connection.getPath computes one from the entry.
      if( depotPath == null ) {
         // no depot path in the entry; compute the path from the entry instead
         depotPath = P4Connection.getPath( getPreferences(), fent, 0 );
      }
      // When cache writes are on, linked entries, and unmapped entries whose canonical target is
      // mapped, are stored in the symlink cache.
      if( _bEnableCacheWrite && shouldCachePathLocally( fent ) ) {
         RepositoryPath symlinkKeyPath = new RepositoryPath( sPath );
         _symlinkReposPathsCache.addToCache( symlinkKeyPath, depotPath );
      }
      log( "getRepositoryPath", sPath, depotPath ); //$NON-NLS-1$
      return depotPath;
   }

   private boolean shouldCachePathLocally( FileEntry fent ) throws SourceControlException {
      // Entries that P4Connection reports as symlinks are always cached.
      if( P4Connection.isSymlink( fent ) ) {
         return true;
      }
      // An entry with a depot path is not cached here. One without a depot path is cached only
      // when its canonical file exists as a file that has a depot path.
      if (fent.getDepotPath() == null) {
        // Check if the file links to the other one
         try {
            File canonicalFile = new File( fent.getClientPath() ).getCanonicalFile();
            if( !canonicalFile.isFile() ) {
               return false;
            }
            FileEntry canonicalEntry = new FileEntry( getEnv(), getPreferences(), canonicalFile.getPath() );
            if( canonicalEntry.getDepotPath() == null ) {
               return false;
            } else {
               return true;
            }
         } catch( IOException e ) {
            // A failure while resolving the canonical file is logged and the path is not cached.
            Logger.getLogger().error( e );
            return false;
         }
      } else {
         return false;
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doSetEditable(java.lang.String,
    * java.lang.String)
    */
   @Override
   protected void doSetEditable( String sPath, String sComment ) throws SourceControlException {
      log( "checkout", sPath ); //$NON-NLS-1$
      try {
         // Paths starting with '//' get backslashes turned into forward slashes; other paths are
         // passed unchanged.
         if( sPath.startsWith( UNC_PATH ) ) {
            sPath = sPath.replace( '\\', '/' );
         }
         FileEntry.openForEdit( getEnv(), getPreferences(), sPath, false, true, false, null );
      } catch( Exception e ) {
         // Every failure, checked or unchecked, surfaces as SourceControlException.
         throw new SourceControlException( e );
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doRevert(java.lang.String)
    */
   @Override
   protected void doRevert( String sPath ) throws SourceControlException {
      log( "revert", sPath ); //$NON-NLS-1$
      // The file is reverted first and then synced, so the workspace copy matches the server
      // again.
      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sPath );
      fent.revert();

      // Fetch changes from perforce server
      P4Connection.sync( sPath, getEnv(), getPreferences(), sPath );
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doCheckin(java.lang.String,
    * java.lang.String)
    */
   @Override
   protected void doCheckin( String sPath, String sComment ) throws SourceControlException {
      // Comment lines are rejoined with the check-in line break for this OS before submission.
      sComment = prepareP4Comment( sComment, false );
      log( "checkin", sPath ); //$NON-NLS-1$
      try {
         if( sPath.startsWith( UNC_PATH ) ) {
            sPath = sPath.replace( '\\', '/' );
         }
         // Only PerforceException is wrapped; other runtime exceptions propagate unchanged.
         FileEntry.checkIn( getEnv(), getPreferences(), sPath, sComment );
      } catch( PerforceException e ) {
         throw new SourceControlException( e );
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doUpdate(java.lang.String, boolean)
    */
   @Override
   protected void doUpdate( String sPath, boolean bOverwriteLocalModifications )
         throws SourceControlException {
      log( "update", sPath ); //$NON-NLS-1$
      // Ensure that we pass absolute path to the perforce
      String sNormalizedPath = toAbsolutePath( sPath );
      // For example, a local directory 'C:/w/proj' that is not a controlled file is synced as
      // 'C:/w/proj/...'.
      File file = new File( sNormalizedPath );
      // A non-file path that is not a controlled file in the depot is treated as a directory and
      // synced recursively through "/...".
      if( !file.isFile() && !isControlledEntry( new FileEntry( getEnv(), getPreferences(), sNormalizedPath ) ) ) {
         sNormalizedPath = sNormalizedPath + '/' + "..."; //$NON-NLS-1$
      }

      // Revert local modifications first if they should be overwritten
      if( bOverwriteLocalModifications ) {
         // Revert failures are only logged, so the sync below still runs.
         try {
            FileEntry fent = new FileEntry( getEnv(), getPreferences(), sNormalizedPath );
            fent.revert();
         } catch( Throwable thr ) {
            Logger.getLogger().warn( thr.getMessage() );
         }
      }

      boolean bSucces = false;
      // A failed sync is only logged, and the method returns normally.
      bSucces = P4Connection.sync( sNormalizedPath, getEnv(), getPreferences(), file.getAbsolutePath() );
      if( !bSucces ) {
         Logger.getLogger().warn( "Failed to update path (" + sPath + ')' ); //$NON-NLS-1$
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doUpdateToStream(java.lang.String,
    * java.lang.String, java.io.OutputStream)
    */
   @Override
   protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out )
         throws SourceControlException {
      sRepositoryPath = toAbsolutePath( sRepositoryPath );
      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sRepositoryPath );
      // An empty or null revision means the entry's head revision.
      if( UString.isEmpty( sRevision ) ) {
         sRevision = Integer.toString( fent.getHeadRev() );
      }

      try {
         InputStream content = P4Connection.getFileContentInString( fent, sRevision, getEnv() );
         // A null content stream writes nothing to out.
         if( content != null ) {
            IOUtils.copy( content, out );
         }
      } catch( IOException e ) {
         throw new SourceControlException( e );
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doAdd(java.lang.String,
    * java.lang.String)
    */
   @Override
   protected void doAdd( String sPath, String sComment ) throws SourceControlException {
      // The comment is prepared with the line break used for adds.
      String sFixedComment = prepareP4Comment( sComment, true );
      log( "add", sPath ); //$NON-NLS-1$
      File file = new File( sPath );
      // Directories are added recursively through addDir.
      if( file.isDirectory() ) {
         addDir( file, sFixedComment, /* recursive */true );
      } else {
         try {
            // The add sequence is: open for add, sync the entry, set the description, commit.
            FileEntry fent = FileEntry.openForAdd( getEnv(), getPreferences(), sPath, null );
            fent.sync();
            fent.setDescription( sFixedComment );
            fent.commit();
            String sDepotPath = fent.getDepotPath();
            // if the added file can't be found in the depot, retry with the other line-break style
            if( sDepotPath == null || !doIsControlled( sDepotPath ) ) {
               // The retry flips the OS choice: on Windows the comment is rejoined with '\n',
               // elsewhere with '\n\r'. The add is then repeated once, without a further check.
               sFixedComment = prepareP4Comment( !SystemInfoUtil.isWindowsOS(), sComment, true );
               fent = FileEntry.openForAdd( getEnv(), getPreferences(), sPath, null );
               fent.sync();
               fent.setDescription( sFixedComment );
               fent.commit();
            }
         } catch( Exception e ) {
            // A failure in either attempt is wrapped.
            throw new SourceControlException( e );
         }
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doAddDir(java.lang.String,
    * java.lang.String, boolean)
    */
   @Override
   protected void doAddDir( String sDirPath, String sComment, boolean bRecursive )
         throws SourceControlException {
      log( "addDir", sDirPath ); //$NON-NLS-1$
      File dir = new File( sDirPath );
      if( !dir.isDirectory() ) {
         // A missing path or a non-directory only logs a warning.
         Logger.getLogger().warn( "Cannot add not existing directory: " + sDirPath ); //$NON-NLS-1$
         return;
      }
      String[] asChildren = dir.list();
      // A null listing from dir.list() ends the loop at once.
      for( int i = 0; asChildren != null && i < asChildren.length; i++ ) {
         File child = new File( dir, asChildren[i] );
         if( child.isFile() ) {
            // Files go through add. Subdirectories are entered only when bRecursive is set;
            // otherwise they are skipped.
            add( child, sComment );
         } else if( bRecursive ) {
            addDir( child, sComment, bRecursive );
         }
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doRemove(java.lang.String,
    * java.lang.String)
    */
   @Override
   protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException {
      File file = new File( sLocalPath );
      log( "remove", sLocalPath ); //$NON-NLS-1$
      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sLocalPath );
      // When obliterate returns non-zero, the entry is also deleted and committed. In both cases
      // the local copy is then removed if present.
      if( fent.obliterate() != 0 ) {
         fent.delete();
         fent.commit();
      }
      if( file.exists() ) {
         file.delete();
      }
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetWorkingRevision(java.lang.String)
    */
   @Override
   protected String doGetWorkingRevision( String sPath ) throws SourceControlException {
      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sPath );
      // The working revision is the client's have revision, as a decimal string.
      String sRevision = String.valueOf( fent.getHaveRev() );
      log( "getWrokingRevision", sPath, sRevision ); //$NON-NLS-1$
      return sRevision;
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetHistory(java.lang.String)
    */
   @Override
   protected HistoryTree doGetHistory( String sPath ) throws SourceControlException {
      List<Revision> revList = new ArrayList<Revision>( 64 );

      sPath = toAbsolutePath( sPath );
      // A null log means the path is unknown and raises an error. Null entries are skipped, and an
      // empty revision list is also an error.
      List<FileEntry> feList = P4Connection.getFileLog( getEnv(), getPreferences(), sPath, false );
      if( feList == null ) {
         throw new SourceControlException( "Unknown path to get history for: " + sPath );
      }

      // The authorship mode from the properties decides which owner each revision reports.
      PerforceRepositoryProperties props = (PerforceRepositoryProperties)getProperties();
      for( FileEntry fent : feList ) {
         if( fent != null ) {
            revList.add( getRevision( fent, props.getAuthorshipMode() ) );
         }
      }
      if( revList.isEmpty() ) {
         throw new SourceControlException( "Cannot get history for path: " + sPath );
      }
      log( "getHistory", sPath, revList.size() ); //$NON-NLS-1$

      return new HistoryTree( revList );
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetHistory(java.lang.String[], com.ellelia.xtest.common.api.progress.IProgressMonitor)
    */
   @Override
   protected Map<String, HistoryTree> doGetHistory(
         String[] asMixedPaths, IProgressMonitor monitor )
         throws SourceControlException, InterruptedException
   {
      File file = new File( asMixedPaths[0] );
      // With one path, or when the first path does not exist locally, the inherited implementation
      // handles the request. Otherwise groups are fetched in batches.
      if( asMixedPaths.length == 1 || !file.exists() ) {
         // single path or not existing first path is handled by the default implementation
         return super.doGetHistory( asMixedPaths, monitor );
      }

      PerforceRepositoryProperties props = (PerforceRepositoryProperties)getProperties();
      Map<String, HistoryTree> historyMap = new HashMap<String, HistoryTree>();

      // performs separate request for each group of files
      ProgressWrapper progress = new ProgressWrapper( monitor, this, 2, asMixedPaths.length );
      try {
         // Each group is fetched with one filelog request, and answers are matched back through
         // NormalizedPath.
         GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( asMixedPaths );
         while( fileGroupIterator.hasNext() ) {
            File[] aRequestArray = fileGroupIterator.next();
            String[] asRequestedPaths = FileUtil.toAbsolutePaths( aRequestArray );

            progress.checkCancel();
            progress.startWork( aRequestArray.length );

            Map<NormalizedPath, List<FileEntry>> feMap =
                  P4Connection.getFileLog( getEnv(), getPreferences(), asRequestedPaths, false );
            for( String sPath : asRequestedPaths ) {
               List<FileEntry> entries = feMap.get( new NormalizedPath( sPath ) );
               // Paths without log entries or without non-null revisions are left out of the map,
               // so callers must expect missing keys.
               if( entries != null ) {
                  List<Revision> revList = new ArrayList<Revision>();
                  for( FileEntry fent : entries ) {
                     if( fent != null ) {
                        revList.add( getRevision( fent, props.getAuthorshipMode() ) );
                     }
                  }
                  if( !revList.isEmpty() ) {
                     historyMap.put( sPath, new HistoryTree( revList ) );
                  }
               }
               // else wasn't able to find history for path
            }
            progress.finishWork();
         }

         return historyMap;
      } finally {
         progress.done();
      }
   }

   /**
    * Creates a {@link Revision} object from a {@link FileEntry} object.
    *
    * @param fent
    *           <code>FileEntry</code> defining a file revision.
    * @param mode
    *           specifies the way basic commit date is taken
    * @return A new revision.
    */
   private static Revision getRevision( FileEntry fent, PerforceRepositoryProperties.AuthorshipMode mode ) {
      // The revision name is the head revision number. Head time is multiplied by 1000, turning
      // seconds into the milliseconds that diffImpl later reads back through Revision.getDate.
      return new Revision( String.valueOf( fent.getHeadRev() ),
                           (1000L * fent.getHeadTime()),
                           fent.getOwner( mode ),
                           fent.getDescription() );
   }

   /*
    * @see
    * com.ellelia.xtest.scontrol.AbstractSourceControl#doDiff(java.lang.String)
    */
   @Override
   protected List<Difference> doDiff( String sPath )
         throws SourceControlException {
      // Date 0 leaves the date string null, so FileEntry.diff gets no date.
      return diffImpl( sPath, 0, true );
   }

   /*
    * @see com.ellelia.xtest.scontrol.ISourceControl#doDiff(java.lang.String, com.ellelia.xtest.scontrol.api.Revision)
    */
   @Override
   protected List<Difference> doDiff(
         String sPath, Revision revision ) throws SourceControlException {
      // The server revision is chosen by the revision's date, not its name.
      return diffImpl( sPath, revision.getDate(), true );
   }

   /**
    * Returns difference between local file version and the one stored in the repository at specified date.
    * @param sPath local path
    * @param date date used to find the repo version to compare with
    * @param bIgnoreWhitespaces ignore white spaces in diff
    * @return list of differences
    */
   private List<Difference> diffImpl( String sPath, long date, boolean bIgnoreWhitespaces ) throws SourceControlException {
      sPath = toAbsolutePath( sPath );

      String sDate = null;
      // Positive dates are formatted with P4_DATE_FORMAT; zero or negative dates leave sDate null.
      if( date > 0 ) {
         Date dBeginDate = new Date( date );
         StringBuffer append = new StringBuffer();
         FieldPosition pos = new FieldPosition( 0 );
         sDate = P4Connection.P4_DATE_FORMAT.format( dBeginDate, append, pos ).toString();
      }

      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sPath );
      List<String> diffList = fent.diff( sDate, bIgnoreWhitespaces );
      List<Difference> differences = PerforceDiffParser.parseDiffOutput( diffList );
      // The log records the date as a Date object, even when it is zero.
      log( "diff", new Object[] { sPath, new Date( date ) }, differences.size() ); //$NON-NLS-1$
      return differences;
   }

   /*
    * @see com.ellelia.xtest.scontrol.ISourceControl#doDiff(String, com.ellelia.xtest.scontrol.api.Revision, com.ellelia.xtest.scontrol.api.Revision)
    */
   @Override
   protected List<Difference> doDiff( String sPath, Revision rev1, Revision rev2 ) throws SourceControlException {
      // With no second revision, the local file is compared against rev1's date.
      if( rev2 == null ) {
         // if rev2 is missing, then diff against local
         return diffImpl( sPath, rev1.getDate(), true );
      }
      sPath = toAbsolutePath( sPath );
      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sPath );
      // Both revisions are given by name, i.e. the head revision numbers set in getRevision.
      List<String> diffList = fent.diff( rev1.getName(), rev2.getName() );
      List<Difference> differences = PerforceDiffParser.parseDiffOutput( diffList );
      log( "diff", new Object[] { sPath, rev1, rev2 }, differences.size() ); //$NON-NLS-1$
      return differences;
   }

   /*
    * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetAnnotations(java.lang.String)
    */
   @Override
   protected FileAnnotations doGetAnnotations( String sPath ) throws SourceControlException {
      // Date 0 requests annotations of the latest version.
      return doGetAnnotations( sPath, 0 );
   }

   /**
    * Find annotations for a file.
    *
    * @param sPath
    *           path to a file
    * @param date
    *           date of a specific revision that we are interesting in (millis from
    *           Epoch Time). If the value <= 0 then time of the latest version is
    *           taken.
    * @return annotations object
    *
    */
   protected FileAnnotations doGetAnnotations( String sPath, long date ) throws SourceControlException {
      sPath = toAbsolutePath( sPath );

      String sDate = null;
      if( date > 0 ) {
         Date dBeginDate = new Date( date );
         StringBuffer append = new StringBuffer();
         FieldPosition pos = new FieldPosition( 0 );
         // The '@' prefix turns the formatted date into a Perforce date revision specifier.
         sDate = "@" + P4Connection.P4_DATE_FORMAT.format( dBeginDate, append, pos ).toString(); //$NON-NLS-1$
      }
      if( sPath.startsWith( UNC_PATH ) ) {
         sPath = sPath.replace( '\\', '/' );
      }
      FileEntry fent = new FileEntry( getEnv(), getPreferences(), sPath );
      // For a symlink, the owner and dates come from the linked entry, so lines are not all
      // credited to the link itself.
      if( P4Connection.isSymlink( fent ) ) {
         // if annotations are requested for a symlink, then take owner and modified date from the linked entry
         try {
            // A null linked entry keeps the original entry.
            FileEntry linked = P4Connection.getLinkedEntry( fent, null, _env );
            if( linked != null ) {
               fent = linked;
            }
         } catch( IOException e ) {
            // don't use original fent in this case
            // will cause link author and date to be used as an annotation for each line
            throw new SourceControlException( e );
         }
      }
      // The annotate output is parsed, together with the entry and the authorship mode, into
      // per-line annotations.
      List<String> output = fent.annotate( sDate, true );
      PerforceRepositoryProperties props = (PerforceRepositoryProperties)getProperties();
      FileAnnotations annotations = PerforceAnnotationParser.parseOutput( output, fent, props.getAuthorshipMode() );

      log( "getAnnotations", sPath, annotations.getLineCount() ); //$NON-NLS-1$
      return annotations;
   }

   @Override
   protected synchronized File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress ) throws SourceControlException, InterruptedException {
      // The engine is created on the first call from the connected environment and reused
      // afterwards; the method lock covers both creation and use.
      if( _ignoreEngine == null ) {
         _ignoreEngine = new P4IgnoreEngine( getEnv() );
      }
      return _ignoreEngine.excludeIgnored( aLocalPaths );
   }

   /**
    * Makes sure the passed string represents the UNC path.
    */
   private static String toAbsolutePath( String sPath ) {
      // Depot paths pass through unchanged, and so do local paths that exist or are absolute.
      // Anything else is treated as relative to '//depot', e.g. 'proj/a.c' gives
      // '//depot/proj/a.c'.
      if( sPath.startsWith( UNC_PATH ) ) {
         return sPath;
      }
      String sAbsolutePath = sPath;
      File file = new File( sPath );
      if( !file.exists() && !file.isAbsolute() ) {
         sAbsolutePath = DEPOT + '/' + sPath;
      }
      return sAbsolutePath;
   }

   /**
    * Creates map of canonical paths to the file entries.
    *
    * @param fileEntries
    *           <code>FileEntry</code> objects to be transformed into map
    * @return reference to created map.
    */
   private static Map<NormalizedPath, FileEntry> getPathsToEntriesMap( FileEntry[] fileEntries )
   {
      // A null array gives an empty map. Entries with blank client paths are skipped, and a later
      // entry with the same normalised path replaces an earlier one.
      Map<NormalizedPath, FileEntry> result = new HashMap<NormalizedPath, FileEntry>();
      if( fileEntries != null ) {
         for( FileEntry entry : fileEntries ) {
            String sLocalPath = entry.getClientPath();
            if( UString.isNonEmptyTrimmed( sLocalPath ) ) {
               result.put( new NormalizedPath( sLocalPath ), entry );
            }
         }
      }

      return result;
   }

   /**
    * Checks if given file entry is under supervision of source control system.
    *
    * @param entry
    *           <code>FileEntry</code> object to be checked.
    * @return <code>true</code> if the entry is under supervision of source
    *         control.
    */
   private static boolean isControlledEntry(FileEntry entry) {
      // Controlled means a positive head revision and a head action other than 'delete'. Files
      // deleted at head therefore count as not controlled, and a null entry never does.
      if (entry != null && entry.getHeadRev() > 0 && !"delete".equals(entry.getHeadAction())) {
         return true;
      }
      return false;
   }

   /**
    * Joins the comment lines with a line break chosen by the OS: "\n\r" (add) or "\r\n" on Windows, "\n" elsewhere.
    * @param sComment unfixed comment
    * @return fixed comment
    */
    private static String prepareP4Comment( String sComment, boolean bAddNew ) {
    // Uses the current OS to choose the line break.
    return prepareP4Comment( SystemInfoUtil.isWindowsOS(), sComment, bAddNew );
   }

    private static String prepareP4Comment( boolean bOsWindows, String sComment, boolean bAddNew ) {
    // The comment is split into lines by UString.split and rejoined. Windows uses '\n\r' for adds
    // and '\r\n' otherwise, and other systems use '\n'. Example: lines 'a' and 'b' in a Windows
    // check-in give 'a\r\nb'.
    return StringUtil.join( bOsWindows?(bAddNew?"\n\r":"\r\n"):"\n", UString.split( sComment ) );
   }

   private static boolean hasAnyFiles( File dir ) {
      // Only direct children count; subdirectories are not searched.
      for( File child : dir.listFiles() ) {
         if( child.isFile() ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Splits repository path by the path separator.
    */
   public static String[] splitRepositoryPath( IRepositoryPath repositoryPath ) {
      return splitRepositoryPath( repositoryPath.toExternalForm() );
   }

   /**
    * Splits repository path by the path separator, ignoring the leading UNC prefix.
    */
   public static String[] splitRepositoryPath( String sRepositoryPath ) {
      // Strips a leading '//' and splits on '/', so '//depot/proj/main' gives 'depot', 'proj' and
      // 'main'. A path without the prefix is split as it is.
      sRepositoryPath = StringUtil.removePrefix( sRepositoryPath, UNC_PATH );
      return sRepositoryPath.split( String.valueOf( PATH_SEPARATOR ) );
   }
}
