/*
 * Carries out the generic source-control operations against a CVS repository using the NetBeans
 * CVS client library. Each operation takes the lock on _serverListener and connects through
 * doCheckConnection. It then runs a command through execute, reads the file info containers the
 * listener collected, and disconnects in a finally block. Commands run on a separate CVSThread
 * while the caller polls with join, watching a server-silence timeout and progress cancellation.
 * The listener fills shared state: the container list, message lists, termination flag and last
 * response time. cleanUp resets that state before every command, so results must be read before
 * the next execute. The working directory lives in the user.dir property, _sLocalWorkingDir and
 * the client's local path at once, and setCWD keeps all three aligned.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.regex.WildcardListMatcher;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.FullFileStatus;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scontrol.api.extensions.ListFilesResult;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.ccvs.ext.CVSExtSSHConnection;
import com.ellelia.xtest.scontrol.internal.ccvs.ext.CVSExtShellConnection;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.netbeans.lib.cvsclient.Client;
import org.netbeans.lib.cvsclient.admin.AdminHandler;
import org.netbeans.lib.cvsclient.admin.Entry;
import org.netbeans.lib.cvsclient.admin.StandardAdminHandler;
import org.netbeans.lib.cvsclient.command.BasicCommand;
import org.netbeans.lib.cvsclient.command.BuildableCommand;
import org.netbeans.lib.cvsclient.command.CommandAbortedException;
import org.netbeans.lib.cvsclient.command.CommandException;
import org.netbeans.lib.cvsclient.command.FileInfoContainer;
import org.netbeans.lib.cvsclient.command.GlobalOptions;
import org.netbeans.lib.cvsclient.command.add.AddCommand;
import org.netbeans.lib.cvsclient.command.annotate.AnnotateCommand;
import org.netbeans.lib.cvsclient.command.annotate.AnnotateInformation;
import org.netbeans.lib.cvsclient.command.annotate.AnnotateLine;
import org.netbeans.lib.cvsclient.command.checkout.CheckoutCommand;
import org.netbeans.lib.cvsclient.command.commit.CommitCommand;
import org.netbeans.lib.cvsclient.command.diff.DiffCommand;
import org.netbeans.lib.cvsclient.command.diff.DiffInformation;
import org.netbeans.lib.cvsclient.command.log.LogCommand;
import org.netbeans.lib.cvsclient.command.log.LogInformation;
import org.netbeans.lib.cvsclient.command.remove.RemoveCommand;
import org.netbeans.lib.cvsclient.command.status.StatusCommand;
import org.netbeans.lib.cvsclient.command.status.StatusInformation;
import org.netbeans.lib.cvsclient.command.update.UpdateCommand;
import org.netbeans.lib.cvsclient.connection.AbstractConnection;
import org.netbeans.lib.cvsclient.connection.AuthenticationException;
import org.netbeans.lib.cvsclient.connection.Connection;
import org.netbeans.lib.cvsclient.connection.LocalConnection;
import org.netbeans.lib.cvsclient.connection.PServerConnection;
import org.netbeans.lib.cvsclient.event.BinaryMessageEvent;
import org.netbeans.lib.cvsclient.event.CVSAdapter;
import org.netbeans.lib.cvsclient.event.CVSListener;
import org.netbeans.lib.cvsclient.event.EventManager;
import org.netbeans.lib.cvsclient.event.FileAddedEvent;
import org.netbeans.lib.cvsclient.event.FileInfoEvent;
import org.netbeans.lib.cvsclient.event.FileRemovedEvent;
import org.netbeans.lib.cvsclient.event.FileToRemoveEvent;
import org.netbeans.lib.cvsclient.event.FileUpdatedEvent;
import org.netbeans.lib.cvsclient.event.MessageEvent;
import org.netbeans.lib.cvsclient.event.ModuleExpansionEvent;
import org.netbeans.lib.cvsclient.event.TerminationEvent;

/**
 * Implements access to CVS repository.
 * NetBeans CVS library is used.
 */
public class CVSSourceControl extends AbstractSourceControl implements ISourceControl2
{
  /**
   * Revision state names compared after lowercasing in isAddedRevision and isDeletedRevision, so a
   * server state of "Dead" also counts as deleted.
   */
  private static final String _ADDED_STATE = "added"; //$NON-NLS-1$
  private static final String _DEAD_STATE = "dead"; //$NON-NLS-1$

  /** Server listener. */
  private final CVSSourceControlListener _serverListener;
  /** Last text messages. */
  private final List<String> _lastMessages = new ArrayList<>();
  /** Last text error messages. */
  private final List<String> _lastErrorMessages = new ArrayList<>();
  /** Server File info container. */
  private List<FileInfoContainer> _alFileInfoContainer = null;

  /** Connection flag - has this client already been connected. */
  private boolean _bConnected = false;
  /** CVS command terminated normally. */
  private boolean _bTerminatedOK = false;
  /** Synchronization. */
  private final Object _syncMutex = new Object();

  /** Local working directory. */
  private String _sLocalWorkingDir = System.getProperty(USER_DIR);

  /**
   * Parsed .cvsignore matchers keyed by the ignore file, held in an LRU map of capacity 20; an
   * entry is rebuilt when the file's modification time is newer than the stored one, and
   * resetCache empties the map.
   */
  private final Map<File, CVSIgnoreMatcherItem> _cvsignoreMatchers = CommonsCollectionsUtil.createLRUMap(20);

  /** Cache of full author names keyed by truncated author names. */
  private final Map<String, String> _authors = new HashMap<>();

  /** Set active connection timeout. */
  public static final int SO_TIMEOUT = 5*60*1000;
  /**
   * Thirty seconds expressed in milliseconds (30,000), a shorter limit than SO_TIMEOUT.
   */
  public static final int UI_SO_TIMEOUT = 30*1000;
  /**
   * Name of the trunk's first revision; getHistoryTree roots the main line here and skips it when
   * scanning for unlinked revisions.
   */
  private static final String FIRST_REVISION = "1.1"; //$NON-NLS-1$

  /**
   * System property key holding the JVM-wide working directory; getCWD reads it and setCWD writes
   * it, so every instance and thread shares one value.
   */
  private static final String USER_DIR = "user.dir"; //$NON-NLS-1$

  /**
   * Name of the per-directory admin folder; its presence serves as a local test that a directory
   * is controlled, and it is excluded from recursive adds and always reported as ignored.
   */
  private static final String CVS = "CVS"; //$NON-NLS-1$
  private static final String ENTRIES = "Entries"; //$NON-NLS-1$

  /**
   * Largest number of files passed to one log command in the multi-file doGetHistory; for example
   * 1,200 files run as batches of 500, 500 and 200.
   */
  private static final int MAX_FILES_BUCKET = 500;

  /*
   * The NetBeans CVS API contains the defect - files checked by another user
   * can have fill name cvsauthor, but only the first eight characters are saved.
   * So we will try to find full names. If file has 8 characters in author field
   * we will check other files from the same directory and try to find full name.
   */
  private static final int _CVS_AUTHOR_LENGHT = 8;

  /**
   * Prefix and suffix of the server error message for a directory the blind update skips; the
   * listener from getCVSListener takes the text between them as a directory name.
   */
  private static final String _DIR_FINDER_MAGIC_START = ": New directory `";
  private static final String _DIR_FINDER_MAGIC_END = "' -- ignored";

  /** Client object. */
  private Client _client = null;

  /** Global options context. */
  private GlobalOptions _globalOptions = null;

  /**
   * Builds the global options and client from the repository properties. The CVS root gets the
   * credential user before being stored in _globalOptions, which getConnection later parses for
   * pserver connections. The listener is registered once here and moved to a new client whenever
   * connect recreates it. cleanUp is called so the container list is non-null before the first
   * command.
   */
  public CVSSourceControl( RepositoryDescription repository, IScmPreferences preferences )
  {
    super( repository, preferences );

    CVSRepositoryProperties repositoryProperties = (CVSRepositoryProperties)getProperties();
    CVSRepositoryCredentials repositoryCredentials = (CVSRepositoryCredentials)getCredentials();

    CVSRoot cvsRoot = repositoryProperties.getRoot();
    // substitute user name
    cvsRoot.setUser( repositoryCredentials.getUser() );

    _globalOptions = new GlobalOptions();
    _globalOptions.setCVSRoot( cvsRoot.toString() );

    Connection connection = getConnection();

    _client = new Client( connection, new StandardAdminHandler() );
    _serverListener = new CVSSourceControlListener();
    _client.getEventManager().addCVSListener( _serverListener );

    cleanUp();

    // Sets a JVM-wide property read by the CVS library that turns off its warning about running
    // several commands, since this one client object runs many commands in sequence.
    System.setProperty( "javacvs.multiple_commands_warning", "false" ); //$NON-NLS-1$ //$NON-NLS-2$

  }

  // Implementation of ISourceControl

  @Override
  protected void doCheckConnection() throws SourceControlException
  {
    // disconnect clears _bConnected in the finally block of nearly every operation, so in practice
    // most operations open a new connection here.
    if( !isConnected() ) {
      connect();
    }
  }

  /**
   * Builds a new Connection from the repository properties on every call. An aborted client, left
   * behind when execute aborts on cancel or timeout, is replaced before reuse and the listener is
   * moved to it. _bConnected is set only after doConnect returns without throwing.
   */
  private Connection connect() throws SourceControlException
  {
    Connection connection = getConnection();

    // the client has to be recreated, due to connection timeouts
    if( _client.isAborted() ) {
      // save current client working dir
      String sCWD = _client.getLocalPath();
      // clean up old eventManager
      _client.getEventManager().removeCVSListener( _serverListener );
      // recreate
      _client = new Client( connection, new StandardAdminHandler() );
      // restore the working dir if it still exists
      if( IOUtils.isExistingDirectory( sCWD ) ) {
        _client.setLocalPath( sCWD );
      }
      // recreate eventManager
      _client.getEventManager().addCVSListener( _serverListener );
    }
    _client.setConnection( connection );
    // Runs after the optional restore above, so the client always ends up at _sLocalWorkingDir.
    _client.setLocalPath( _sLocalWorkingDir );
    // Opening is bounded by SO_TIMEOUT, five minutes.
    doConnect( connection, SO_TIMEOUT );
    _bConnected = true;
    return connection;
  }

  /**
   * Opens the connection on an OpenConnRunnable thread so that a hanging open can be bounded. It
   * waits at most timeout milliseconds, interrupts the thread and throws a timeout error if it is
   * still running, and otherwise rethrows whatever error the thread recorded. Being protected, a
   * subclass may replace how the connection is opened.
   */
  protected void doConnect( Connection connection, int timeout ) throws SourceControlException
  {
    try {
      OpenConnRunnable openConn = new OpenConnRunnable( connection );
      openConn.start();
      openConn.join( timeout );

      if( openConn.isAlive() ) {
        openConn.interrupt();
        throw new SourceControlException( Messages.CONNECTION_ATTEMPT_TIMEOUT );
      }

      if( openConn.getError() != null ) {
        // The recorded error is already mapped, unrecoverable for refused connections, unreachable
        // hosts and failed authentication, plain otherwise.
        throw openConn.getError();
      }
    }
    catch( InterruptedException e ) {
      throw new SourceControlException( Messages.CONNECTION_ATTEMPT_TIMEOUT );
    }
  }

  /**
   * Closes the client's current connection; the connected flag is cleared only if close succeeds,
   * and an IOException is only logged, leaving the flag set.
   */
  public void disconnect()
  {
    try {
      _client.getConnection().close();
      _bConnected = false;
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
  }

  /**
   * Returns local working directory.
   *
   * @return Local working directory
   */
public String getLocalWorkingDir()
  {
    return _sLocalWorkingDir;
  }

  /**
   * Sets local working directory.
   *
   * @param sPath Local working directory
   * @throws SourceControlException when path is not valid.
   */
public void setLocalWorkingDir( String sPath ) throws SourceControlException
  {
    // A null path is silently ignored and leaves the working directory unchanged.
    if( sPath == null ) {
      return;
    }

    File file = new File( sPath );
    if( !file.isDirectory() ) {
      throw new SourceControlException( "No such directory: " + sPath ); //$NON-NLS-1$
    }

    // Only the field and the client path change here; user.dir is left alone, unlike setCWD.
    _sLocalWorkingDir = sPath;

    // current working directory (from java.lang.System) will be changed
    // each time before execution of source control command
    if( _client != null ) {
      _client.setLocalPath( _sLocalWorkingDir );
    }
  }

  @Override
public boolean isUseAnnotateToComputeChangedLines()
  {
    return true;
  }

  /**
   * Checks if file is controlled by source control system.
   * Note: CVS isControlled() check communicates with server.
   */
  @Override
protected boolean doIsControlled( String sPath ) throws SourceControlException
  {
    // Answers locally where possible. A relative path is resolved against the working directory
    // only if the resolved file exists. An existing path without a CVS folder is not controlled. A
    // directory with one is controlled. Anything else asks the server for status. Exceptions other
    // than explained ones are logged and the answer stays false.
    boolean bControlled = false;
    File file = new File( sPath );
    if( !file.isAbsolute() && _sLocalWorkingDir != null ) {
      File absoluteFile = new File( _sLocalWorkingDir, sPath );
      if( absoluteFile.exists() ) {
        file = absoluteFile;
      }
    }

    boolean bDirectory = file.isDirectory();
    // For a directory the admin folder is inside it; for a file, or a path that does not exist, it
    // is looked up in the parent.
    File cvsDir = bDirectory
                ? new File( file, CVS )
                : new File( file.getParent(), CVS );

    synchronized( _serverListener ) {
      try {
        // A missing file fails isDirectory and this test, so it falls through to a server status
        // query even when there is no local CVS folder.
        if( file.exists() && !cvsDir.exists() ) {
          Logger.getLogger().debug( "CVS directory doesn't exists: " + cvsDir.getAbsolutePath() ); //$NON-NLS-1$
          bControlled = false;
        } else if( bDirectory ) {
          bControlled = true;
        } else {
          doCheckConnection();
          FileInfoContainer info = getStatus( sPath );
          if( info instanceof StatusInformation ) {
            StatusInformation statusInfo = (StatusInformation)info;
            bControlled = isControlledStatus( statusInfo );
          } else if( _alFileInfoContainer.size() > 0 ) {
            bControlled = true;
          }
        }
      }
      catch( ExplainedSourceControlException e ) {
        // Explained errors, such as the command timeout that execute raises, reach the caller;
        // every other exception is logged and swallowed.
        throw e;
      }
      catch( Exception e ) {
        Logger.getLogger().warn( e );
      }
      finally {
        log( "isControlled", sPath, bControlled ); //$NON-NLS-1$
        // Runs even when doCheckConnection was never reached, for example for an existing file
        // with no CVS folder.
        disconnect();
      }

      return bControlled;
    }
  }

  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor progress )
    throws SourceControlException, InterruptedException
  {
    // Splits the files into groups with GroupedFileArrayIterator and runs one status command per
    // group from the parent of its first file. The results of all groups are merged into one
    // FilesStatuses. An empty input returns an empty result without connecting. The previous
    // working directory is restored at the end, even on failure or cancellation.
    FilesStatuses result = new FilesStatuses();
    if( aFiles.length == 0 ) {
      return result;
    }
    ProgressWrapper  progressWrapper = new ProgressWrapper ( progress, this, 6, aFiles.length );

    synchronized( _serverListener ) { // make sure statusesList won't be overwritten
      String sOldCWD = getCWD();
      try {
        GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( aFiles );
        while( iterator.hasNext() ) {
          File[] aRequestArray = iterator.next();
          if( aRequestArray.length == 0 ) {
            continue;
          }

          // getStatusImpl runs the command from this directory, so every file of the group is
          // expected to share the first file's parent.
          String sBaseDir = aRequestArray[0].getParent();
          progressWrapper.checkCancel();
          progressWrapper.startWork( aRequestArray.length );
          ProgressAdapter adapter = null;
          if( progress != null ) {
            adapter = new ProgressAdapter( progressWrapper, aRequestArray );
            // The adapter counts only containers for this group's files and is removed in finally,
            // so later groups are not counted twice.
            _client.getEventManager().addCVSListener( adapter );
          }
          try {
            FilesStatuses statuses = getStatusImpl( sBaseDir, aRequestArray, progress );
            result.addAll( statuses );
          }
          finally {
            if( adapter != null ) {
              _client.getEventManager().removeCVSListener( adapter );
            }
          }
        }
      }
      finally {
        if( sOldCWD != null ) {
          setCWD( sOldCWD );
        }
        progressWrapper.done();
      }

      return result;
    }
  }

  /**
   * Runs a non-recursive status for one group from sBaseDir. When sBaseDir has no CVS folder,
   * every file is NOT_CONTROLLED without contacting the server. Otherwise each path is matched to
   * a container by getContainer, first by path and then by position. A path with no
   * StatusInformation is only logged and is left out of the result.
   */
  private FilesStatuses getStatusImpl( String sBaseDir, File[] aFiles, IProgressMonitor progress )
    throws SourceControlException, InterruptedException
  {
    FilesStatuses result = new FilesStatuses();
    String[] asPaths = FileUtil.toAbsolutePaths( aFiles );

    // setCWD also rewrites user.dir and the client path; doGetStatus restores the earlier value
    // after all groups.
    setCWD( sBaseDir );

    if( !(new File( sBaseDir, CVS ).isDirectory()) ) {
      for( File file: aFiles ) {
        result.addStatus( file, FileStatus.NOT_CONTROLLED );
      }
      return result;
    }

    StatusCommand command = new StatusCommand();
    command.setRecursive( false );
    command.setFiles(getFileArray(asPaths));
    doCheckConnection();

    try {
      execute( command, progress );
    }
    finally {
      // Disconnects after each group, so the next group's doCheckConnection opens a new
      // connection.
      disconnect();
    }

    for( int i = 0; i < asPaths.length; ++i ) {
      FileInfoContainer info = getContainer( asPaths[i], i );
      if( info instanceof StatusInformation ) {
        StatusInformation statusInfo = (StatusInformation)info;
        boolean bControlled = isControlledStatus( statusInfo );
        // Modification and revision are computed only for controlled files; for example an ADDED
        // status yields controlled false, modified false and revision null.
        boolean bModified = bControlled ? isModifiedStatus( statusInfo ) : false;
        String sWorkingRev = bControlled ? statusInfo.getWorkingRevision() : null;

        IFileStatus status = new FullFileStatus( bControlled, bModified, sWorkingRev );
        result.addStatus( new File( asPaths[i] ), status );
      } else {
        Logger.getLogger().warn( "Missing StatusInformation for: " + asPaths[i] ); //$NON-NLS-1$
      }
    }

    return result;
  }

  /**
   * Returns true if file is modified and should be committed.
   * Note: CVS isModified() check communicates with server.
   */
protected boolean doIsModified( String sPath ) throws SourceControlException
  {
    // A file counts as modified only when its status is MODIFIED, NEEDS_MERGE or HAS_CONFLICTS; a
    // missing or non-status container leaves the answer false, and errors from the command
    // propagate.
    boolean bModified = false;

    synchronized( _serverListener ) {
      doCheckConnection();

      try {
        FileInfoContainer info = getStatus( sPath );
        if( info instanceof StatusInformation ) {
          StatusInformation statusInfo = (StatusInformation)info;
          bModified = isModifiedStatus( statusInfo );
        }
      }
      finally {
        log( "isModified", sPath, bModified ); //$NON-NLS-1$
        disconnect();
      }

      return bModified;
    }
  }

  /**
   * Always returns true.
   */
  @Override
protected boolean doIsEditable( String sLocalPath ) throws SourceControlException
  {
    return true;
  }

  /**
   * Find files that are ignored.
   *
   * @param aLocalPaths Array of files to analyze
   * @return Array of files that aren't ignored.
   */
  @Override
protected File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException
  {
    // Works on a sorted copy so files of one directory sit together, which means the result
    // follows the sort order rather than the input order. When an ignored file's parent has no CVS
    // folder and is itself ignored, the remaining files of that parent are skipped as ignored
    // without testing each one. Progress advances one unit per file, including skipped ones.
    if( aLocalPaths.length == 0 ) {
      return aLocalPaths;
    }

    ProgressWrapper  progressWrapper = new ProgressWrapper ( progress, this, 4, aLocalPaths.length );
    try {
      // copy the array for sorting
      File[] aFiles = new File[aLocalPaths.length];
      System.arraycopy( aLocalPaths, 0, aFiles, 0, aFiles.length );
      // Sorting puts siblings next to each other, which the sibling-skipping loop below depends
      // on.
      Arrays.sort( aFiles, GroupedFileArrayIterator.FILE_COMPARATOR );
      Collection<File> nonIgnoredResult = new ArrayList<>( aFiles.length );

      int fileIndex = 0;
      while( fileIndex < aFiles.length ) {
        progressWrapper.checkCancel();
        File file = aFiles[fileIndex];
        boolean bIgnored = isIgnored( file );
        ++fileIndex;
        progressWrapper.worked( 1 );
        if( !bIgnored ) {
          nonIgnoredResult.add( file );
          continue;
        }
        // The sibling shortcut is tried only when more files remain after the ignored one.
        if( fileIndex < aFiles.length ) {
          File parent = file.getParentFile();
          if( parent == null ) {
            continue;
          }
          // optimization: if directory is controlled, it won't be ignored
          boolean bControlled = new File( parent, CVS ).isDirectory();
          if( bControlled ) {
            continue;
          }
          // if entire folder is ignored, skip all files
          if( isIgnored( parent ) ) {
            // For example, sorted files a/x, a/y and a/z where directory a is ignored: x is
            // tested, then y and z are consumed here and logged as ignored without consulting
            // .cvsignore again.
            while( fileIndex < aFiles.length && parent.equals( aFiles[fileIndex].getParentFile() ) ) {
              log( "isIgnored", aFiles[fileIndex].getAbsolutePath(), true ); //$NON-NLS-1$
              ++fileIndex;
              progressWrapper.worked( 1 );
            }
          }
        }
      }
      return nonIgnoredResult.toArray( new File[nonIgnoredResult.size()] );
    } finally {
      progressWrapper.done();
    }
  }

  /**
   * Tests a path against the .cvsignore of its parent directory, matching only the path's name. A
   * parent with no .cvsignore but a CVS folder means not ignored, and a parent with neither makes
   * the question recurse to the parent itself. An unreadable file, a read error or reaching the
   * filesystem root gives false.
   */
  public boolean isIgnored( File localPath  )
  {
    // don't let accidental file name match with CVS folder name
    if( localPath.isDirectory() && CVS.equals( localPath.getName() ) ) {
      return true;
    }

    File parent = localPath.getParentFile();
    if( parent == null ) {
      return false;
    }
    File cvsIgnoreFile = new File( parent, ".cvsignore" ); //$NON-NLS-1$
    if( !cvsIgnoreFile.exists() ) {
      File cvsDir = new File( parent, CVS );
      if( cvsDir.isDirectory() ) {
        return false;
      }
      // For example, for /w/build/out/a.class, where out has neither .cvsignore nor CVS folder,
      // the answer becomes whether /w/build/.cvsignore matches the name out.
      return isIgnored( parent );
    }
    if( !cvsIgnoreFile.canRead() ) {
      return false;
    }

    // check the file modification time
    try {
      CVSIgnoreMatcherItem matcherItem = _cvsignoreMatchers.get( cvsIgnoreFile );
      // A cached matcher is dropped when the ignore file was modified after the time recorded with
      // it.
      if( matcherItem != null && cvsIgnoreFile.lastModified() > matcherItem.getLastModTime() ) {
        _cvsignoreMatchers.remove( cvsIgnoreFile );
        matcherItem = null;
      }

      if( matcherItem == null ) {
        // no cached matcher or .cvsignore file has been modified, so read and save a matcher
        List<String> lines = new ArrayList<>();
        FileUtil.readFile( cvsIgnoreFile, lines );
        // Lines are joined with single spaces and the matcher splits on spaces, so several
        // patterns on one line work as well as one pattern per line.
        StringBuffer sb = new StringBuffer();
        for( Iterator<String> iter = lines.iterator(); iter.hasNext(); ) {
          sb.append( iter.next() ).append( ' ' );
        }

        WildcardListMatcher matcher = WildcardListMatcher.createMatcher( sb.toString(), " " ); //$NON-NLS-1$
        matcherItem = new CVSIgnoreMatcherItem( cvsIgnoreFile.lastModified(), matcher );
        _cvsignoreMatchers.put( cvsIgnoreFile, matcherItem );
      }

      // A cached item without a matcher means nothing in that directory is ignored.
      if( matcherItem.getMatcher() ==  null ) {
        return false;
      }

      boolean bIgnore = matcherItem.getMatcher().matches( localPath.getName() );
      if( bIgnore ) {
        log( "isIgnored", localPath.getAbsolutePath(), true ); //$NON-NLS-1$
      }
      return bIgnore;
    }
    catch( IOException e ) {
      // On a read failure nothing is cached, so the next call tries the file again.
      log(e.getMessage());
      return false;
    }
  }

  @Override
protected String[] doListFiles( String sDirPath, boolean bRecursive ) throws SourceControlException
  {
    // Runs a status command over the directory, recursively if asked. It returns repository paths
    // only for files whose status is known and neither ADDED nor UNKNOWN. Every container is cast
    // to StatusInformation. When no container list exists, an empty array is returned.
    String[] asFiles = null;
    synchronized( _serverListener ) {
      doCheckConnection();

      try {
        StatusCommand command = new StatusCommand();
        command.setRecursive( bRecursive );
        execute( command, sDirPath );
        if( _alFileInfoContainer != null ) {
          List<String> fileList = new ArrayList<>( _alFileInfoContainer.size() );
          for( FileInfoContainer info: _alFileInfoContainer ) {
            StatusInformation statusInfo = (StatusInformation)info;
            if( statusInfo.getStatus() == null ||
                org.netbeans.lib.cvsclient.file.FileStatus.ADDED.equals( ((StatusInformation)info).getStatus() ) ||
                org.netbeans.lib.cvsclient.file.FileStatus.UNKNOWN.equals( ((StatusInformation)info).getStatus() ) )
            {
              continue;
            }
            String sPath = info.getFile().getAbsolutePath();
            sPath = getRepositoryPath( sPath );
            fileList.add( sPath );
          }
          asFiles = fileList.toArray( new String[fileList.size()]);
        } else {
          asFiles = UString.NO_LINES;
        }
      }
      finally {
        disconnect();
      }

      return asFiles;
    }
  }

  @Override
  protected ListFilesResult[] doListFilesFull( IRepositoryPath path ) throws SourceControlException
  {
    // Lists remote content without a checkout. A blind update runs with doNoChanges set and a
    // VirtualAdminHandler that reports no local entries and maps every directory to the requested
    // repository path. The client's local path is the temp directory during the run. Files come
    // from the info containers, subdirectories from server error messages caught by the listener
    // from getCVSListener. The admin handler, doNoChanges flag and listener are restored in
    // finally.
    String sRepositoryPath = path.toExternalForm();
    ListFilesResult[] results;
    synchronized( _serverListener ) {
      doCheckConnection();

      // Saved because _globalOptions is shared by every command and must get its old value back in
      // finally.
      boolean doNoChanges = _globalOptions.isDoNoChanges();
      AdminHandler originalHandler = _client.getAdminHandler();
      List<String> dirsList = new ArrayList<>();
      CVSListener cvsListener = getCVSListener( dirsList );

      try {
        // fetch list of files with blind update command
        _globalOptions.setDoNoChanges( true );
        UpdateCommand blindUpdate = new UpdateCommand();
        blindUpdate.setBuildDirectories( true );
        AdminHandler localEnv = new VirtualAdminHandler(
            new CVSRoot( _globalOptions.getCVSRoot() ), sRepositoryPath );
        _client.setAdminHandler( localEnv );
        File tmp = new File( PropertiesUtil.TMP_DIR_PATH );
        // getCWD reads user.dir; restoring it through setCWD afterwards also puts the client path
        // and _sLocalWorkingDir back to that value.
        String sWorkingDir = getCWD();

        /* FIXME
         * Is there any way to test files existence in remote repository
         * without changing local working directory ?
         */
        _client.setLocalPath( tmp.getAbsolutePath() );
        EventManager mgr = _client.getEventManager();
        mgr.addCVSListener( cvsListener );
        try {
          execute( blindUpdate, EmptyProgressMonitor.getInstance() );
        } catch( InterruptedException e ) {
          // Interruption is only logged; the listing continues with whatever containers had
          // arrived.
          Logger.getLogger().warn( e );
        } finally {
          setCWD( sWorkingDir );
        }

        List<ListFilesResult> fileList = new ArrayList<>( _alFileInfoContainer.size() + dirsList.size() );
        for( FileInfoContainer info: _alFileInfoContainer ) {
          File file = info.getFile();
          String sRepPath = getRepositoryPath( file.getAbsolutePath() );
          fileList.add( ListFilesResult.createFile( sRepPath ) );
        }
        for( String sDirName: dirsList ) {
          // For example, path src with a reported directory util gives src/util.
          String sDirRepPath = sRepositoryPath + "/" + sDirName; //$NON-NLS-1$
          fileList.add( ListFilesResult.createDir( sDirRepPath ) );
        }
        results = fileList.toArray( new ListFilesResult[fileList.size()] );
      } finally {
        disconnect();
        _client.setAdminHandler( originalHandler );
        _globalOptions.setDoNoChanges( doNoChanges );
        _client.getEventManager().removeCVSListener(  cvsListener );
      }
    }
    return results;
  }

  /**
   * Builds a listener that reacts only to error messages that end with the ignored-directory
   * suffix and contain the prefix. The text between prefix and suffix is appended to list; every
   * other event is ignored.
   */
  protected CVSListener getCVSListener( final List<String> list )
  {
    return new CVSListener() {
      @Override
      public void messageSent( MessageEvent e )
      {
        if( e.isError() ) {
          String message = e.getMessage();
          if( message.endsWith( _DIR_FINDER_MAGIC_END ) ) {
            int start = message.indexOf( _DIR_FINDER_MAGIC_START );
            if( start != -1 ) {
              // For example, in the message "cvs update: New directory `lib' -- ignored" the path
              // starts right after the prefix and ends before the suffix, giving lib.
              int pathStart = start + _DIR_FINDER_MAGIC_START.length();
              int pathEnd = message.length() - _DIR_FINDER_MAGIC_END.length();
              String path = message.substring( pathStart, pathEnd );
              list.add( path );
            }
          }
        }
      }

      @Override
      public void messageSent( BinaryMessageEvent e ) {}

      @Override
      public void fileAdded( FileAddedEvent e ) {}

      @Override
      public void fileToRemove( FileToRemoveEvent e ) {}

      @Override
      public void fileRemoved( FileRemovedEvent e ) {}

      @Override
      public void fileUpdated( FileUpdatedEvent e ) {}

      @Override
      public void fileInfoGenerated( FileInfoEvent e ) {}

      @Override
      public void commandTerminated( TerminationEvent e ) {}

      @Override
      public void moduleExpanded( ModuleExpansionEvent e ) {}
    };
  }

  /**
   * Returns map of deleted files from given directory.
   *
   * @param sDirPath Local path
   * @param startDate start date (inclusive value)
   * @param endDate end date (inclusive value)
   * @return Map of repository paths and history trees of files that have
   *            a deleted revision.
   */
  @Override
protected Map<String, HistoryTree> doFindDeletedFiles( String sDirPath, Date startDate, Date endDate ) throws SourceControlException
  {
    // Runs one log command over the directory and collects every LogInformation that has at least
    // one dead revision, keyed by repository path. Each file's whole history tree is stored, not
    // only the deleted part.
    HashMap<String, HistoryTree> result = new HashMap<>();
    doCheckConnection();
    try {
      LogCommand log = new LogCommand();
      List<? extends FileInfoContainer> output = executeGetFullOutput( log, sDirPath );
      for( FileInfoContainer container: output ) {
        if( container instanceof LogInformation &&
            containsDeletedRevision( (LogInformation)container ) )
        {
          String sFilePath = getRepositoryPath( container.getFile().getAbsolutePath() );
          // date range is not applied
          result.put( sFilePath, getHistoryTree( (LogInformation)container ) );
        }
      }
      log( "doFindDeletedFiles", sDirPath, result.size() ); //$NON-NLS-1$
    } finally {
      disconnect();
    }
    return result;
  }

  /**
   * True as soon as any revision object in the list is in the dead state; a null or empty list
   * gives false.
   */
  private static boolean containsDeletedRevision( LogInformation logInfo )
  {
    List revisionList = logInfo.getRevisionList();
    if( revisionList == null || revisionList.isEmpty() ) {
      return false;
    } else {
      boolean bFound = false;
      for( Iterator iterator = revisionList.iterator(); iterator.hasNext() && !bFound; ) {
        Object revision = iterator.next();
        if( revision instanceof LogInformation.Revision ) {
          bFound = isDeletedRevision( revision );
        }
      }

      return bFound;
    }
  }

  /**
   * Blank or null states give false; the comparison ignores case through toLowerCase.
   */
  private static boolean isDeletedRevision( Object revision )
  {
    String sState = ((LogInformation.Revision)revision).getState();
    if( UString.isEmptyTrimmed( sState ) ) {
      return false;
    }
    return _DEAD_STATE.equals( sState.toLowerCase() );
  }

  /**
   * Same test as isDeletedRevision but for the added state; its result is passed to the scan
   * processor in getHistoryTree.
   */
  private static boolean isAddedRevision( Object revision )
  {
    String sState = ((LogInformation.Revision)revision).getState();
    if( UString.isEmptyTrimmed( sState ) ) {
      return false;
    }
    return _ADDED_STATE.equals( sState.toLowerCase() );
  }

  /**
   * Prepare a name suitable for building statics and facilitate
   * creation of 'RepositoryDescription'.
   *
   * @param sPath Path to normalize
   * @return Normalized repository path
   */
  @Override
  protected String doGetRepositoryPath( String sPath ) throws SourceControlException
  {
    // Canonicalizes the path and asks the client for the repository of the directory, which is the
    // file's parent when the path is not a directory. It strips the root plus one separator,
    // normalizes the rest and, for a file, appends the file name. When the directory's repository
    // does not start with the root, the directory part stays empty.
    String name = ""; //$NON-NLS-1$
    File file = new File( sPath );
    try {
      String sCanonicalPath = file.getCanonicalPath();
      file = new File( sCanonicalPath );
    } catch( IOException e ) {
      throw new SourceControlException( e );
    }

    // For a directory the original path is passed to the client, while for a file the parent of
    // the canonical path is used.
    String sDirPath = sPath;
    if( !file.isDirectory() ) {
      sDirPath = file.getParent();
    }
    try {
      // Root (e.g.: :pserver:...@...:/cvsroot/xtest)
      String repository = _client.getRepository();
      //  Repo-dir (e.g.: :pserver:...@...:/cvsroot/xtest/src/com/ellelia/xtest/common )
      String full = _client.getRepositoryForDirectory( sDirPath );
      if( full.startsWith( repository ) ) {
        // The +1 drops the slash after the root; for example root /cvsroot/xtest and full
        // /cvsroot/xtest/src/com give src/com.
        name = full.substring( repository.length() + 1 );
      }
    } catch( IOException e ) {
      throw new SourceControlException( e );
    }

    String sRepositoryPath = SourceControlUtil.normalizeRepositoryPath( name );
    if( !file.isDirectory() ) {
      sRepositoryPath = sRepositoryPath + "/" + file.getName(); //$NON-NLS-1$
    }
    log( "getRepositoryPath", sPath, sRepositoryPath ); //$NON-NLS-1$
    return sRepositoryPath;
  }

  @Override
protected void doSetEditable( String path, String comment ) throws SourceControlException
  {
    // works transparently with CVS
    // there is no need for handling checkin locks
  }

  @Override
protected void doCheckin( String sPath, String comment ) throws SourceControlException
  {
    synchronized( _serverListener ) {
      doCheckConnection();
      try {
        CommitCommand command = new CommitCommand();
        command.setMessage( comment );
        execute( command, sPath );
      }
      finally {
        disconnect();
      }
    }
  }

  @Override
protected void doUpdate( String sPath, boolean bOverwriteLocalModifications ) throws SourceControlException
  {
    log( "update", sPath ); //$NON-NLS-1$
    File file = new File( sPath );
    synchronized( _serverListener ) {
      doCheckConnection();
      try {
        UpdateCommand command = new UpdateCommand();
        command.setRecursive( true );
        command.setBuildDirectories( true );
        command.setPruneDirectories( true );
        command.setCleanCopy( bOverwriteLocalModifications );
        if( bOverwriteLocalModifications && file.exists() ) {
          file.delete(); // local copy is replaced by the repository version
        }
        execute( command, sPath );
      }
      finally {
        disconnect();
      }
    }
  }

  @Override
protected void doUpdateToStream( String sRepositoryPath, String sRevisionName,
                                 OutputStream out ) throws SourceControlException
  {
    // Checks the module out into a new unique temp directory, with the revision only when one is
    // named. It copies the resulting file to out, then restores the working directory and removes
    // the temp directory in finally. A failure to remove the temp directory is only logged.
    synchronized( _serverListener ) {
      doCheckConnection();
      String sWorkingDir = getLocalWorkingDir();
      File tmpDir = SourceControlUtil.getUniqueTmpDir( new File( System.getProperty( "java.io.tmpdir" ) ), //$NON-NLS-1$
                                                       "cvs_tmp" ); //$NON-NLS-1$
      // mkdirs returns false when the directory cannot be created or already exists, and either
      // case stops the export before any command runs.
      if( !tmpDir.mkdirs() ) {
        throw new SourceControlException( "Cannot create temporary directory: " + tmpDir.getAbsolutePath() ); //$NON-NLS-1$
      }
      setLocalWorkingDir( tmpDir.getAbsolutePath() );
      try {
        CheckoutCommand command = new CheckoutCommand();
        command.setModule( CVSUtil.normalizePath( sRepositoryPath ) );
        if( UString.isNonEmpty( sRevisionName ) ) {
          command.setCheckoutByRevision( sRevisionName );
        }
        execute( command, EmptyProgressMonitor.getInstance() );
        // The checkout recreates the repository path under the temp directory, so the file is
        // found by appending that path to it.
        File file = new File( getLocalWorkingDir(), sRepositoryPath );
        CVSUtil.copyFileToStream( file, out );
      }
      catch( IOException e ) {
        throw new SourceControlException( e );
      }
      catch( InterruptedException ex ) {
        // no reaction from User
      }
      finally {
        setLocalWorkingDir( sWorkingDir );
        disconnect();
        try { SourceControlUtil.rmdir( tmpDir );
        } catch( IOException e ) { Logger.getLogger().warn( e.getMessage() ); }
      }
    }
  }

  @Override
protected void doAdd( String sPath, String sComment ) throws SourceControlException
  {
    // Adds and always commits in one step.
    add( sPath, sComment, true );
  }

  /**
   * Ensures the parent directories are controlled, adding them if needed, and throws when that
   * fails. Directories go to addDir recursively. A file is added and, when bCommit is set,
   * committed from its own directory under the lock.
   */
  public void add( String sPath, String sComment, boolean bCommit ) throws SourceControlException
  {
    log( "add", new String[] { sPath, sComment } ); //$NON-NLS-1$
    File file = new File( sPath );
    if( !SourceControlUtil.ensureParentIsControlled( this, file, sComment ) ) {
      throw new SourceControlException( "Cannot add: " + sPath + ". Cannot add parent directories." ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    if( file.isDirectory() ) {
      addDir( file, sComment, true );
      return;
    }
    /*
     * Order of request ensures that the server response will be parsed
     * with the same context.
     */
    synchronized( _serverListener ) {
      doCheckConnection();
      _client.setLocalPath( file.getParent() );
      // assert that dummy Entries file exists.
      File entriesFile = new File( file.getParent(), CVS + File.separator + ENTRIES );
      // An empty Entries file is created when missing; a creation failure is only logged.
      if( !entriesFile.exists() ) {
        try {
          entriesFile.createNewFile();
        } catch( IOException e ) { Logger.getLogger().warn( e ); }
      }

      try {
        // addImpl and checkinImpl run from the file's parent and restore the previous working
        // directory afterwards.
        addImpl( getFileArray( sPath ) );
        if( bCommit ) {
          checkinImpl( getFileArray( sPath ), sComment );
        }
      }
      finally {
        disconnect();
      }
    }
  }

  @Override
protected void doAddDir( String sDirPath, String sComment, boolean bRecursive ) throws SourceControlException
  {
    // Adds the directory entry itself from its parent directory. When recursive,
    // addDirectoryRecursive adds and commits files and adds subdirectories at each level below.
    log( "addDir", new Object[] { sDirPath, sComment, toBoolean( bRecursive ) } ); //$NON-NLS-1$
    File dir = new File( sDirPath );
    /*
     * Order of request ensures that the server response will be parsed
     * with the same context.
     */
    synchronized( _serverListener ) {
      doCheckConnection();
      _client.setLocalPath( dir.getParent() );

      try {
        addImpl( getFileArray( sDirPath ) );
        if( bRecursive ) {
          addDirectoryRecursive( dir, sComment );
        }
      }
      finally {
        disconnect();
      }
    }
  }

  @Override
protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException
  {
    // Refuses directories with only a warning. An existing local file is deleted before the remove
    // command runs. The removal is committed only when the server reported that the remove command
    // terminated without error.
    log( "remove", new String[] { sLocalPath, sComment } ); //$NON-NLS-1$
    File file = new File( sLocalPath );
    if( file.isDirectory() ) {
      // can't remove directory from CVS. Only from disk.
      Logger.getLogger().warn( "Cannot remove directory from CVS: " + sLocalPath ); //$NON-NLS-1$
      return;
    }

    if( file.exists() ) {
      file.delete();
    }

    synchronized( _serverListener ) {
      doCheckConnection();
      try {
        RemoveCommand command = new RemoveCommand();
        execute( command, sLocalPath );
      }
      finally {
        disconnect();
      }

      // The flag was set by the listener during the remove command and is only reset by the next
      // command's cleanUp, so it still describes the remove here.
      if( isTerminatedOK() ) {
        checkin( file, sComment );
      }
    }
  }

  /**
   * Returns working revision for the file.
   *
   * @param sPath Path to file.
   * @return Revision name.
   * @throws SourceControlException
   */
  @Override
  protected String doGetWorkingRevision( String sPath )
    throws SourceControlException
  {
    // Reads the revision locally from the CVS/Entries file of the file's directory without
    // contacting the server. It throws when Entries is missing or holds no revision for the name.
    File file = new File( sPath );
    File entriesFile = new File( file.getParent(), CVS + File.separator + ENTRIES );
    if( !entriesFile.isFile() ) {
      throw new SourceControlException( "Cannot find Entries file: " + entriesFile.getPath() ); //$NON-NLS-1$
    }
    // working revision is read from the Entries file
    String sFileName = file.getName();
    Entries entries = new Entries( entriesFile );
    String sWorkingRevision = entries.getRevision( sFileName );
    if( sWorkingRevision == null ) {
      throw new SourceControlException( "File isn't controlled " + sPath ); //$NON-NLS-1$
    }
    log( "getWorkingRevision", sPath, sWorkingRevision ); //$NON-NLS-1$
    return sWorkingRevision;
  }

  /**
   * Returns revision history of a file: revision number, and author.
   */
  @Override
protected HistoryTree doGetHistory( String path ) throws SourceControlException
  {
    // A null processor, no branch and zero dates mean the full history as a tree.
    return getBranchHistory(null, path, null, 0, 0);
  }

  /**
   * A more sophisticated version of {@link #doGetHistory(String)} allowing to fetch file history with custom processor,
   * date and branch filters.
   *
   * @param processor optional processor that implements {@link IScanProcessor} interface
   * @param path path in repository
   * @param branch specifies a branch/tag symbol from which a history has to be collected. If null, then will be used a
   *               default branch/tag.
   * @param after the earliest date to be get (inclusive)
   * @param before the latest date to be get (inclusive)
   * @return history tree if {@code processor} parameter is null, else returns always null
   * @throws SourceControlException
   */
  public HistoryTree getBranchHistory(IScanProcessor processor, String path, String branch, long after, long before)
      throws SourceControlException {
    // Runs a log command with optional branch and date filters. Without a processor, the result is
    // parsed into a HistoryTree. With a processor, each revision is streamed to it and null is
    // returned. A missing LogInformation raises an error.
    synchronized( _serverListener ) {
      HistoryTree historyTree = null;

      doCheckConnection();
      try {
        LogCommand log = new LogCommand();
        if (branch != null) {
          log.setRevisionFilter(branch);
        }
        // The filter is built only when at least one bound is positive; an open side stays empty,
        // so after alone gives date<=, before alone gives <=date, and both give date<=date.
        if (after > 0 || before > 0) {
          StringBuilder dateFilter = new StringBuilder();
          if (after > 0) {
            dateFilter.append(SourceControlUtil.getSimpleDate(after));
          }
          dateFilter.append("<=");
          if (before > 0) {
            dateFilter.append(SourceControlUtil.getSimpleDate(before));
          }
          log.setDateFilter(dateFilter.toString());
        }

        FileInfoContainer info = execute(log, path);

        if( !(info instanceof LogInformation) ) {
          throw new SourceControlException( "Unable to retrieve history" );
        }

        LogInformation logInfo = (LogInformation)info;
        historyTree = getHistoryTree( processor, logInfo );

        log( "getHistory", path, historyTree != null ? historyTree.getCount() : 0 ); //$NON-NLS-1$
      }
      finally {
        disconnect();
      }
      return historyTree;
    }
  }

  /**
   * Returns revision history of given files: revision number, and author.
   */
  @Override
protected Map<String, HistoryTree> doGetHistory( String[] asFiles, IProgressMonitor progress ) throws SourceControlException, InterruptedException
  {
    // One file goes straight to single-file history. Otherwise the paths are sorted and logged in
    // batches of MAX_FILES_BUCKET. A failing batch falls back to the base class for just that
    // batch. Results go into a TreeMap keyed by the input path, and the working directory is
    // restored at the end.
    synchronized( _serverListener ) {
      Map<String, HistoryTree> historyMap = new TreeMap<>(); // return value, store resulting map here
      if( asFiles.length == 1 ) { // optimize out in case of single file
        HistoryTree tree = getHistory( asFiles[0] );
        historyMap.put( asFiles[0], tree );
        return historyMap;
      }

      doCheckConnection();
      // Sorts the caller's array in place; neighbouring paths then share directories.
      Arrays.sort( asFiles ); // sort array for better performance
      String sOldCWD = getCWD();
      ProgressAdapter progressAdapter = null;
      ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 2, asFiles.length );
      if( progress != null ) {
        progressAdapter = new ProgressAdapter( progressWrapper, null );
        _client.getEventManager().addCVSListener( progressAdapter );
      }
      try {
        List<String> chunk = new ArrayList<>( MAX_FILES_BUCKET );
        for( int i = 0; i < asFiles.length; ++i ) {
          // handle only MAX_FILES_BUCKET or tail files at once
          chunk.add( asFiles[i] );
          // For example, 1,001 files flush after the 500th, the 1,000th and the last file.
          if( chunk.size() == MAX_FILES_BUCKET || i == asFiles.length - 1 ) {
            try {
              getHistoryImpl( chunk.toArray( new String[chunk.size()] ), historyMap, progress );
            } catch ( SourceControlException sce ) {
              Logger.getLogger().warn( sce );
              // fall back to super implemented version, which will use doGetHistory(String))
              historyMap.putAll( super.doGetHistory( chunk.toArray( new String[chunk.size()] ), progress ) );
            }
            chunk.clear();
          }
        }
      } finally {
        progressWrapper.done();
        if( progressAdapter != null ) {
          _client.getEventManager().removeCVSListener( progressAdapter );
        }

        if( sOldCWD != null ) {
          setCWD( sOldCWD );
        }
        disconnect();
      }
      return historyMap;
    }
  }

  /**
   * Runs one log command for a batch from the batch's common base directory. When findBaseDir
   * returns empty, the working directory stays as it was. Containers are matched to paths by
   * getContainer; a path without LogInformation is logged together with the server's error text
   * and left out of the map.
   */
  private void getHistoryImpl( String[] asFiles, Map<String, HistoryTree> historyMap, IProgressMonitor progress )
    throws SourceControlException, InterruptedException
  {
    LogCommand command = new LogCommand();

    String sBaseDir = findBaseDir( asFiles );
    if( UString.isNonEmpty( sBaseDir ) ) {
      setCWD( sBaseDir );
    }
    // file can be relative
    command.setFiles( getFileArray( asFiles ) );
    execute( command, progress );

    for( int i = 0; i < asFiles.length; i++ ) {
      FileInfoContainer info = getContainer( asFiles[i], i );
      if( info instanceof LogInformation ) {
        HistoryTree tree = getHistoryTree( (LogInformation)info );
        historyMap.put( asFiles[i], tree );
      } else {
        Logger.getLogger().warn( "Missing LogInformation for: " + asFiles[i] ); //$NON-NLS-1$
        Logger.getLogger().warn( "Last error msg: " + getLastErrorMessage() ); //$NON-NLS-1$
      }
    }
  }

  /**
   * Returns list of differences between file on disk and one on server.
   *
   * @param sPath File path.
   * @return List of differences.
   */
  @Override
protected List<Difference> doDiff( String sPath ) throws SourceControlException
  {
    // Diffs the working file against its base revision, ignoring all whitespace. execute lets diff
    // commands fail without an exception, so a failed diff yields an empty list.
    List<Difference> diffs = new ArrayList<>( 5 );

    synchronized( _serverListener ) {
      doCheckConnection();
      try {
        DiffCommand command = new DiffCommand();
        command.setIgnoreAllWhitespace( true );
        FileInfoContainer info = execute( command, sPath );
        processDiffInfo( info, diffs );
      }
      finally {
        disconnect();
      }
    }

    log( "diff", sPath, diffs.size() ); //$NON-NLS-1$
    return diffs;
  }

  @Override
  protected List<Difference> doDiff( String sPath, Revision revision ) throws SourceControlException
  {
    return doDiff( sPath, revision, null );
  }

  /**
   * Returns list of differences between two revisions of file.
   *
   * @param sPath File path.
   * @param rev1 Revision.
   * @param rev2 Optional second revision defaults to server revision.
   * @return List of differences.
   */
  @Override
  protected List<Difference> doDiff( String sPath, Revision rev1, Revision rev2 ) throws SourceControlException
  {
    // rev1 must be non-null since its name is read directly; without rev2, the diff compares rev1
    // with the working file.
    List<Difference> diffs;

    synchronized( _serverListener ) {
      doCheckConnection();
      diffs = new ArrayList<>( 5 );
      DiffCommand command = new DiffCommand();
      command.setRevision1( rev1.getName() );
      if( rev2 != null ) {
        command.setRevision2( rev2.getName() );
      }

      command.setIgnoreAllWhitespace( true );

      try {
        FileInfoContainer info = execute( command, sPath );
        processDiffInfo( info, diffs );
      }
      finally {
        log( "diff", new Object[] { sPath, rev1, rev2 }, diffs.size() ); //$NON-NLS-1$
        disconnect();
      }
    }

    return diffs;
  }

  /**
   * Walks the changes with the first/next iteration of DiffInformation and copies each change's
   * left and right line ranges. Type 0 becomes 'a', type 1 becomes 'd' and any other type becomes
   * 'c'. A container that is not DiffInformation adds nothing.
   */
  private static void processDiffInfo( FileInfoContainer info, List<Difference> outDifferences )
  {
    if( info instanceof DiffInformation ) {
      DiffInformation.DiffChange change = ((DiffInformation)info).getFirstChange();
      while( change != null ) {
        // change type: 0 - add, 1 - delete, otherwise change
        char type = 'c';
        if( change.getType() == 0 ) {
          type = 'a';
        } else if( change.getType() == 1 ) {
          type = 'd';
        }
        outDifferences.add( new Difference( change.getLeftMin(),
                                            change.getLeftMax(),
                                            change.getRightMin(),
                                            change.getRightMax(),
                                            type ) );

        change = ((DiffInformation)info).getNextChange();
      }
    }
  }

  /**
   * Returns file annotations.
   *
   * @param sPath File to be annotated.
   * @return Line-by-line annotations.
   */
  @Override
protected FileAnnotations doGetAnnotations( String sPath )
    throws SourceControlException
  {
    // For an existing file, annotates its working revision from Entries, so the lines match the
    // local content rather than the newest revision. getWorkingRevision throws for an uncontrolled
    // file. A path that is not a file gets no revision option.
    AnnotateCommand command = new AnnotateCommand();

    File file = new File( sPath );
    if( file.isFile() ) {
      String sRevision = getWorkingRevision( sPath );
      if( UString.isNonEmptyTrimmed( sRevision ) ) {
        command.setAnnotateByRevision( sRevision );
      }
    }

    return getAnnotationsImpl( sPath, command );
  }

/**
 * A date of zero or less means no date option; otherwise CVSUtil formats the date for the command.
 */
protected FileAnnotations doGetAnnotations( String sPath, long date ) throws SourceControlException
  {
    AnnotateCommand command = new AnnotateCommand();
    if( date > 0 ) {
      String sDate = CVSUtil.formatDateString( date );
      command.setAnnotateByDate( sDate );
    }
    return getAnnotationsImpl( sPath, command );
  }

  /**
   * Runs annotate and reads the local file, logging a read failure. The $Log area is realigned
   * with fixRCSHeader, then one AnnotationLine is kept per revision and reused for every line of
   * that revision. Author names of exactly eight characters are expanded through
   * getFullAuthorName.
   */
  private FileAnnotations getAnnotationsImpl( String sPath, AnnotateCommand command )
    throws SourceControlException
  {
    FileAnnotations annotations = new FileAnnotations();

    synchronized( _serverListener ) {
      doCheckConnection();

      try {
        FileInfoContainer info = execute( command, sPath );
        if( info instanceof AnnotateInformation ) {
          List<String> localLines = new ArrayList<>();
          try {
            FileUtil.readFile( new File( sPath ), localLines );
          } catch( IOException exc ) {
            Logger.getLogger().warn( exc );
          }
          List<AnnotateLine> cvsLines = getAnnotateLines( (AnnotateInformation)info );
          fixRCSHeader( localLines, cvsLines );
          // the map contain already created FileAnnotations.AnnotationLine
          Map<String, FileAnnotations.AnnotationLine> annotateMap = new HashMap<>();
          int linesSize = cvsLines.size();
          FileAnnotations.AnnotationLine annotate = null;
          for( int i = 0; i < linesSize; i++ ) {
            AnnotateLine line = cvsLines.get( i );
            if( annotateMap.containsKey( line.getRevision() ) ) {
              annotate = annotateMap.get( line.getRevision() );
            } else {
              String sAuthor = line.getAuthor();
              String sRevision = line.getRevision();
              Date date = line.getDate();
              // Names of exactly eight characters may be truncated, so a longer name is looked up;
              // shorter names are used as they are.
              if( sAuthor.length() == _CVS_AUTHOR_LENGHT ) {
                // The annotate lines were already copied into cvsLines, so the log command run
                // here, which resets the shared container list, does not disturb this loop.
                sAuthor = getFullAuthorName( sAuthor, sPath );
              }
              if( date != null ) {
                annotate = new FileAnnotations.AnnotationLine(
                    sRevision, date.getTime(), sAuthor );
                annotateMap.put( sRevision, annotate );
              }
            }
            if( annotate != null ) {
              annotations.addLineAnnotation( annotate );
            }
          }
        }
      }
      finally {
        disconnect();
      }
    }

    log( "getAnnotations", sPath, annotations.getLineCount() ); //$NON-NLS-1$
    return annotations;
  }

  /**
   * Checkouts given subdirectory from repository.
   * The method assumes that repository path starts with server reference.
   * E.g.: :pserver:user@host:/cvsroot/project/src
   *
   * @param destDir User's local directory.
   * @param path Repository subdirectory.
   * @return Full path to destionation directory.
   */
  String checkout( File destDir, IRepositoryPath path ) throws SourceControlException
  {
    // Delegates a recursive checkout; the returned path is destDir plus the last segment of the
    // repository path.
    String sLocation = destDir.getAbsolutePath();
    return checkoutFromRepository( sLocation, path.toExternalForm(), true );
  }

  @Override
  public void resetCache()
  {
    // Also empties the .cvsignore matcher cache, so every ignore file is read again on next use.
    super.resetCache();
    CVSExtSSHConnection.cleanConnections();
    _cvsignoreMatchers.clear();
  }

  /**
   * Returns the branch name.
   */
  @Override
public String doGetBranchName( File file ) throws SourceControlException
  {
    // Reads the sticky tag from a status query and keeps the text before the first parenthesis,
    // trimmed; for example release_2 (branch: 1.4.2) gives release_2. No tag, no parenthesis or an
    // empty name gives HEAD.
    String sBranch = null;
    String sPath = file.getAbsolutePath();

    synchronized( _serverListener ) {
      doCheckConnection();
      try {
        FileInfoContainer info = getStatus( sPath );

        if( info instanceof StatusInformation ) {
          StatusInformation statusInfo = (StatusInformation)info;

          String stickyTag = statusInfo.getStickyTag();
          if( stickyTag != null ) {
            // assume format: [branch-name] (revision-number)
            int index = stickyTag.indexOf( "(" ); //$NON-NLS-1$
            if( index != -1 ) {
              sBranch = stickyTag.substring( 0, index ).trim();
            }
          }
        }

        if( UString.isEmpty( sBranch ) ) {
          sBranch = "HEAD"; //$NON-NLS-1$
        }
      }
      finally {
        disconnect();
      }
      return sBranch;
    }
  }



  // Others

  private FileInfoContainer getStatus( String sPath ) throws SourceControlException
  {
    // Runs status on one path; execute(BasicCommand, String) returns its container by getContainer
    // with index 0.
    StatusCommand command = new StatusCommand();
    return execute( command, sPath );
  }

  /**
   * Checks the normalized repository path out under sLocation into a directory named after its
   * last segment. The client's local path is restored afterwards. Only cancellation is swallowed;
   * command errors propagate.
   */
  private String checkoutFromRepository( String sLocation, String sRepositoryPath, boolean bRecursive )
    throws SourceControlException
  {
    synchronized( _serverListener ) {
      sRepositoryPath = CVSUtil.normalizePath( sRepositoryPath );
      log( "checkoutFromRepository", new String[] { sLocation, sRepositoryPath } ); //$NON-NLS-1$
      doCheckConnection();
      String pwd = _client.getLocalPath();
      String sDirName = new File( sRepositoryPath ).getName();
      try {
        CheckoutCommand command = new CheckoutCommand();
        _client.setLocalPath( sLocation );
        command.setModule( sRepositoryPath );
        command.setRecursive( bRecursive );
        command.setCheckoutDirectory( sDirName );
        execute( command, EmptyProgressMonitor.getInstance() );
      }
      catch( InterruptedException ex ) {
        // no reaction from User
      }
      finally {
        _client.setLocalPath( pwd );
        disconnect();
      }

      File destDir = new File( sLocation, sDirName );
      return destDir.getAbsolutePath();
    }
  }

  private String getLastMessage()
  {
    return getLastMessage( _lastMessages );
  }

  private String getLastErrorMessage()
  {
    return getLastMessage( _lastErrorMessages );
  }

  /**
   * Joins the messages, each followed by a newline; an empty list gives an empty string, which
   * execute uses to decide whether to fall back to standard output.
   */
  private static String getLastMessage( List<String> messages )
  {
    StringBuffer sb = new StringBuffer();
    for( String string : messages ) {
      sb.append( string ).append( '\n' );
    }

    return sb.toString();
  }

  /**
   * Picks the connection type from the CVS root's method. local gives a LocalConnection. server
   * and ext give a shell or SSH connection depending on the ext properties. pserver gives a
   * PServerConnection with a socket factory timed at SO_TIMEOUT and the encrypted password. Any
   * other method throws IllegalArgumentException. The time spent is recorded by the profiler.
   */
  private Connection getConnection() throws IllegalArgumentException
  {
    CVSRepositoryProperties props = (CVSRepositoryProperties)getProperties();
    CVSRepositoryCredentials creds = (CVSRepositoryCredentials)getCredentials();

    CVSRoot cvsRoot = props.getRoot();
    String sMethod = cvsRoot.getConnectionType();

    PerformanceMeter meter = SCProfiler.getMeter( CVSSourceControl.class, "CVSSourceControl.getConnection" ); //$NON-NLS-1$
    meter.start();
    try {
      if( "local".equals( sMethod ) ) { //$NON-NLS-1$
        LocalConnection cn = new LocalConnection();
        cn.setRepository( cvsRoot.getRepository() );
        return cn;
      } else if( "server".equals( sMethod ) || "ext".equals( sMethod ) ) { //$NON-NLS-1$ //$NON-NLS-2$
        AbstractConnection cn = null;
        if(props.getCVSExtProperties().isUseExtShell()){
          cn = new CVSExtShellConnection(props, creds);
        }else{
          cn = new CVSExtSSHConnection( props, creds );  
        }
        cn.setRepository( cvsRoot.getRepository() );
        return cn;
      } else if( "pserver".equals( sMethod ) ) { //$NON-NLS-1$
        // Parsed from the global options, whose root already carries the credential user set in
        // the constructor.
        org.netbeans.lib.cvsclient.CVSRoot root = org.netbeans.lib.cvsclient.CVSRoot.parse( _globalOptions.getCVSRoot() );
        PServerConnection cn = new PServerConnection( root, new CVSSocketFactory(SO_TIMEOUT) );
        cn.setEncodedPassword( creds.getEncryptedPassword() );
        return cn;
      } else {
        // error in repository description - invalid connection method
        throw new IllegalArgumentException( "Unrecognized method: " + sMethod ); //$NON-NLS-1$
      }
    }
    finally {
      meter.stop();
    }
  }

  private boolean isTerminatedOK()
  {
    // Read under _syncMutex because the listener writes the flag on the command thread.
    synchronized( _syncMutex ) {
      return _bTerminatedOK;
    }
  }

  /**
   * Resets the shared state, starts a CVSThread and polls it every SO_TIMEOUT. Cancellation aborts
   * the client and throws InterruptedException, and an error recorded by the thread is rethrown.
   * Server silence longer than SO_TIMEOUT aborts and throws an explained timeout. Otherwise a
   * clean termination, any diff command, or a log command that produced containers returns
   * normally; all other failures throw with the error messages, or standard output when those are
   * empty.
   */
  private void execute( BuildableCommand command, IProgressMonitor monitor )
    throws SourceControlException, InterruptedException
  {
    cleanUp();

    Logger.getLogger().debug( command.getCVSCommand() );

    PerformanceMeter meter = SCProfiler.getMeter( getClass(), getCmdForProfiling( command ) );
    meter.start();
    try {
      CVSThread thread = new CVSThread( command );
      thread.setName( "CVS thread" ); //$NON-NLS-1$

      boolean bTimeout = false;
      long lStart = System.currentTimeMillis();
      // Seeded with the start time, so the first silence check measures from launch rather than
      // from an older command.
      _serverListener.setLastResponseTime( lStart );
      thread.start();
      try {
        do {
          thread.join( SO_TIMEOUT );
          if( !thread.isAlive() || (monitor != null && monitor.isCanceled()) ) {
            break;
          }
          // Activity resets the clock: a command that sends an event every minute never times out,
          // while more than five minutes without any listener event ends the loop.
          bTimeout = System.currentTimeMillis() - _serverListener.getLastResponseTime() > SO_TIMEOUT;
        }
        while( !bTimeout );
      }
      catch( InterruptedException e ) {
        bTimeout = true;
        Logger.getLogger().warn( e );
      }
      finally {
        StringBuffer sb = new StringBuffer();
        sb.append( "StdOut: " ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
        sb.append( _lastMessages ).append( IStringConstants.LINE_SEPARATOR );
        sb.append( "StdErr: " ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
        sb.append( _lastErrorMessages ).append( IStringConstants.LINE_SEPARATOR );
        SourceControlUtil.logCmdOutput( getPreferences(), sb.toString() );
      }
      // Cancellation is handled only when no timeout was detected first.
      if( !bTimeout && monitor != null && monitor.isCanceled() ) {
        // Aborting marks the client as aborted, so the next connect replaces it with a new one.
        _client.abort();
        thread.join( SO_TIMEOUT );
        while( thread.isAlive() ) {
          thread.interrupt();
        }
        throw new InterruptedException();
      }

      if( thread.getException() != null ) {
        throw thread.getException();
      }

      if( bTimeout ) {
        _client.abort();
        while( thread.isAlive() ) {
          thread.interrupt();
        }
        throw new ExplainedSourceControlException( NLS.getFormatted( Messages.COMMAND_TIMEOUT,
                                                                     command.getCVSCommand() ) );
      }
      if( isTerminatedOK() ) {
        // no problem to report
        return;
      }
      /*
       * Diff is used in conjunction with File history. If a file has no
       * repository revision, it makes little sense to use a diff command against it.
       * However, we only know that a repository revision is missing once the history
       * information has been computed. Therefore, we can't be precise in our disabling.
       * As best solution, diff commands fail quietly against revisions
       * that have no repository counterpart.
       */
      if( command instanceof DiffCommand ) {
        return;
      }
      // A log command that produced at least one container is accepted despite an error
      // termination, so a multi-file log keeps the histories that did arrive.
      if( _alFileInfoContainer.isEmpty() || !(command instanceof LogCommand) ) {
        String sErrorMessage = getLastErrorMessage();
        if( UString.isEmpty( sErrorMessage ) ) {
          sErrorMessage = getLastMessage();
        }
        throw new SourceControlException( sErrorMessage );
      }
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Runs the command for one path and returns its container; when only one container exists it is
   * returned whatever its path.
   */
  private FileInfoContainer execute( BasicCommand command, String sPath )
    throws SourceControlException
  {
    executeImpl( command, sPath );
    return getContainer( sPath, 0 );
  }

  /**
   * An absolute path runs from its parent directory, and a relative one is resolved against the
   * current working directory. The earlier working directory is restored afterwards. Cancellation
   * is swallowed, so callers see either an exception or a finished command.
   */
  protected void executeImpl( BasicCommand command, String sPath ) throws SourceControlException
  {
    File file = new File( sPath );
    String sWorkingDir = getCWD();
    // NetBeans API can handle only absolute paths
    if( file.isAbsolute() ) {
      String sParent = file.getParent();
      setCWD( sParent );
    } else {
      file = new File( sWorkingDir, sPath );
    }
    command.setFiles( new File[] { file } );
    try {
      execute( command, EmptyProgressMonitor.getInstance() );
    }
    catch( InterruptedException ex ) {
      // ignore
    }
    finally {
      setCWD( sWorkingDir );
    }
  }

  /**
   * Returns the shared list itself, which stays valid until the next command's cleanUp replaces
   * it.
   */
  private List<? extends FileInfoContainer> executeGetFullOutput( BasicCommand command, String sPath ) throws SourceControlException
  {
    executeImpl( command, sPath );
    return _alFileInfoContainer;
  }

  /**
   * Builds the profiler key from cvs and the first word of the command line; for example log -r1.2
   * a.txt gives cvs log.
   */
  private static String getCmdForProfiling( BuildableCommand command )
  {
    StringBuffer sb = new StringBuffer( CVS.toLowerCase() );
    sb.append( ' ' );
    String sFullCommand = command.getCVSCommand();
    int idx = sFullCommand.indexOf( ' ' );
    if( idx > 0 ) {
      sb.append( sFullCommand.substring( 0, idx ) );
    } else {
      sb.append( sFullCommand );
    }

    return sb.toString();
  }

  /*
   * Builds history tree from given log information.
   */
  public static HistoryTree getHistoryTree( LogInformation logInformation )
  {
    // Public form without a processor, so it always returns a tree.
    return getHistoryTree( null, logInformation );
  }

  /**
   * Has two modes. With a processor, each revision is passed to it in reverse list order and null
   * is returned. Without one, it builds name-to-revision and name-to-branches maps, roots the tree
   * at 1.1 and lets CVSUtil.buildTree link the rest. Revisions still unlinked then start their own
   * trunk line or branch.
   */
  private static HistoryTree getHistoryTree( IScanProcessor processor,
                                             LogInformation logInformation )
  {
    List<LogInformation.Revision> revList = logInformation.getRevisionList();
    HistoryTree historyTree = new HistoryTree();
    // A null revision list produces an empty tree after the warning, in either mode.
    if( revList == null ) {
      Logger.getLogger().warn( "Got empty CVS revision list" ); //$NON-NLS-1$
    } else if( processor != null ) {
      for( int i = revList.size() - 1; i >= 0; i-- ) {
        LogInformation.Revision item = revList.get( i );
        Date revisionDate = CVSUtil.getRevisionDate( item );
        processor.scanFile( null, // path to file is not calculated here
                            CVSUtil.getRevisionNumber( item ),
                            revisionDate != null ? revisionDate.getTime() : -1,
                            item.getAuthor(),
                            item.getMessage(),
                            isAddedRevision( item ),
                            isDeletedRevision( item ) );
      }
      return null;
    } else {
      // get list of all revisions
      Map<String, Revision> revisionsMap = new HashMap<>();  // name --> Revision
      // Branch information keyed by revision name, passed to CVSUtil.buildTree to follow branch
      // points.
      Map<String, String> branchMap = new HashMap<>();  // revision --> branches
      for( LogInformation.Revision item: revList ) {
        // NetBeans API does not give data as long
        Date revisionDate = CVSUtil.getRevisionDate( item );
        Revision revision = new Revision( CVSUtil.getRevisionNumber( item ),
                                          revisionDate != null ? revisionDate.getTime() : -1,
                                          item.getAuthor(),
                                          item.getMessage() );
        revision.setDeleted( isDeletedRevision( item ) );
        revisionsMap.put( revision.getName(), revision );
        if( item.getBranches() != null ) {
          branchMap.put( revision.getName(), item.getBranches() );
        }
      }

      // build tree starting with first revision
      Revision root = revisionsMap.get( FIRST_REVISION );
      // Without a 1.1 revision the tree starts empty, and revisions are reached only through the
      // unlinked-revision loop below.
      if( root != null ) { // first version
        historyTree.add( root, null );
        CVSUtil.buildTree( historyTree, root, revisionsMap, branchMap );
      }

      // deal with all branches
      Iterator<Revision> revIter = revisionsMap.values().iterator();
      while( revIter.hasNext() ) {
        Revision revision = revIter.next();
        // A revision with neither previous nor next link was not reached by buildTree from any
        // root so far.
        if( !FIRST_REVISION.equals( revision.getName() ) && // first already processed
            revision.getPrev() == null &&
            revision.getNext() == null )
        {  // original branch was deleted - only one sub node
          Revision branchRoot = revision;
          int[] rev = CVSUtil.parseVersion( revision.getName() );
          if( UArrays.isEmpty( rev ) ) {
            continue;
          }
          if( rev[rev.length - 1] > 1 ) { // find real root of the branch
            String sRoot = revision.getName();
            while( revisionsMap.containsKey( sRoot ) ) {
              branchRoot = revisionsMap.get( sRoot );
              rev[rev.length - 1]--;
              sRoot = CVSUtil.getVersion( rev );
            }
          }
          // Two-part names such as 1.5 belong to the trunk and are added as main line; longer
          // names are added as branches.
          if( rev.length == 2 ) { // main branch
            historyTree.add( branchRoot, null );
          } else {
            historyTree.addBranch( branchRoot, null );
          }
          CVSUtil.buildTree( historyTree, branchRoot, revisionsMap, branchMap );
        }
      }
    }
    return historyTree;
  }

  /**
   * Handles one directory level, then recurses into each subdirectory except CVS folders, compared
   * ignoring case. All files of the level are added and committed in one batch. Subdirectories are
   * only added here, and their contents are handled by the recursion.
   */
  private void addDirectoryRecursive( File dir, String sComment ) throws SourceControlException
  {
    String[] asChildren = dir.list();
    List<File> files = new ArrayList<>( 10 ); // List<File>
    List<File> dirs = new ArrayList<>( 10 ); // List<File>
    for( String element : asChildren ) {
      File child = new File( dir, element );
      if( child.isFile() ) {
        files.add( child );
      } else if( !CVS.equalsIgnoreCase( child.getName() ) ) {
        dirs.add( child );
      }
    }
    // files and directories should be processed separately
    File[] aFiles = files.toArray( new File[files.size()] );
    if( aFiles.length > 0 ) {
      addImpl( aFiles );
      checkinImpl( aFiles, sComment );
    }
    File[] aDirs = dirs.toArray( new File[dirs.size()] );
    if( aDirs.length > 0 ) {
      addImpl( aDirs );
    }

    for( File child: dirs ) {
      addDirectoryRecursive( child, sComment );
    }
  }

  private void addImpl( File[] aFiles ) throws SourceControlException
  {
    // Rejects a null or empty array before any command runs.
    if( UArrays.isEmpty( aFiles ) ) {
      throw new SourceControlException( "Null or empty file array passed" ); //$NON-NLS-1$
    }

    String sCurrentDir = getCWD();
    AddCommand command = new AddCommand();
    command.setFiles( aFiles );

    try {
      //run from the directory of the first file; all files are expected
      //to be in the same directory, otherwise CVS client will fail
      setCWD( aFiles[0] );
      execute( command, EmptyProgressMonitor.getInstance() );
    }
    catch( InterruptedException ex ) {
      // ignore
    }
    finally {
      setCWD( sCurrentDir );
    }
  }

  private void checkinImpl( File[] aFiles, String sComment ) throws SourceControlException
  {
    // Rejects a null or empty array before any command runs; the comment becomes the commit
    // message for every file of the batch.
    if( UArrays.isEmpty( aFiles ) ) {
      throw new SourceControlException( "Null or empty file array passed" ); //$NON-NLS-1$
    }

    String sCurrentDir = getCWD();
    CommitCommand command = new CommitCommand();
    command.setFiles( aFiles );
    command.setMessage( sComment );

    try {
      //run from the directory of the first file; all files are expected
      //to be in the same directory, otherwise CVS client will fail
      setCWD( aFiles[0] );
      execute( command, EmptyProgressMonitor.getInstance() );
    }
    catch( InterruptedException ex ) {
      // ignore
    }
    finally {
      setCWD( sCurrentDir );
    }
  }

  /**
   * Returns a cached full name when known. Otherwise it runs a log on the file and records every
   * author of eight or more characters under their first eight characters; for example abcdefghij
   * is stored under abcdefgh. A later author with the same prefix replaces an earlier one, and the
   * short name is returned when no match exists.
   */
  private String getFullAuthorName( String sAuthor, String sPath )
  {
    String sFullAuthor = _authors.get( sAuthor );
    if( sFullAuthor != null ) {
      return sFullAuthor;
    }

    LogCommand command = new LogCommand();
    try {
      FileInfoContainer container = execute( command, sPath );
      if( container instanceof LogInformation ) {
        LogInformation logInfo = (LogInformation)container;
        List revisions = logInfo.getRevisionList();
        Iterator iter = revisions.iterator();
        while( iter.hasNext() ) {
          LogInformation.Revision revision = (LogInformation.Revision)iter.next();
          String sRevAuthor = revision.getAuthor();
          if( sRevAuthor.length() >= _CVS_AUTHOR_LENGHT ) {
            _authors.put( sRevAuthor.substring( 0, _CVS_AUTHOR_LENGHT ), sRevAuthor );
          }
        }
      }
    } catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
    }

    String sResult = _authors.get( sAuthor );
    return sResult != null ? sResult : sAuthor;
  }

  /*
   * Returns info container with path the same as parameter.
   * If such container does not exist, return info container that corresponds
   * to the i-th path.
   */
  private FileInfoContainer getContainer( String sPath, int idx )
  {
    // Returns the only container when there is exactly one, whatever its path. Otherwise it
    // searches for the container whose file has the same path string or equals the absolute file.
    // Failing that it takes the idx-th container, or null when idx is out of range.
    if( sPath == null ) return null;
    if( _alFileInfoContainer.size() == 1 ) {
      return _alFileInfoContainer.get( 0 );
    }

    File theFile = new File( sPath );
    for( int i = 0, length = _alFileInfoContainer.size(); i < length; i++ ) {
      FileInfoContainer result = _alFileInfoContainer.get( i );
      File file = result.getFile();
      if( file != null && (file.getPath().equals( sPath ) ||
                           file.equals( theFile.getAbsoluteFile() )) )
      {
        return result;
      }
    }
    if( idx < _alFileInfoContainer.size() ) {
      return _alFileInfoContainer.get( idx );
    }
    return null;
  }

  public void cleanUp()
  {
    // Runs before every command. A new synchronized list is created instead of clearing the old
    // one, because the listener adds to it from the command thread; a reference taken earlier
    // keeps its old contents.
    synchronized( _syncMutex ) {
      _bTerminatedOK = false;
      _lastMessages.clear();
      _lastErrorMessages.clear();
      _alFileInfoContainer = Collections.synchronizedList( new ArrayList<FileInfoContainer>() );
    }
  }

  /**
   * The connection can be reused while session is valid.
   *
   * @return True, if user is already connected to cvs server.
   */
  private boolean isConnected()
  {
    // Only reflects this object's flag, set by connect and cleared by a successful disconnect; the
    // connection itself is not queried.
    return _bConnected;
  }

  /**
   * Not controlled for UNKNOWN, INVALID and ADDED, and for UP_TO_DATE whose working revision reads
   * No entry for; every other status, including null, counts as controlled.
   */
  private static boolean isControlledStatus( StatusInformation statusInfo )
  {
    if( org.netbeans.lib.cvsclient.file.FileStatus.UNKNOWN.equals( statusInfo.getStatus() ) ) {
      return false;
    } else if( org.netbeans.lib.cvsclient.file.FileStatus.INVALID.equals( statusInfo.getStatus() ) ) {
      return false;
    } else if( org.netbeans.lib.cvsclient.file.FileStatus.ADDED.equals( statusInfo.getStatus() ) ) {
      // not yet committed file
      return false;
    } else if( org.netbeans.lib.cvsclient.file.FileStatus.UP_TO_DATE.equals( statusInfo.getStatus() ) ) {
      String sWorkingRevision = statusInfo.getWorkingRevision();
      if( sWorkingRevision != null && sWorkingRevision.indexOf( "No entry for" ) >= 0 ) { //$NON-NLS-1$
        // it could be deleted file
        return false;
      }
    }
    return true;
  }

  private static boolean isModifiedStatus( StatusInformation statusInfo )
  {
    // Only MODIFIED, NEEDS_MERGE and HAS_CONFLICTS count as modified; UP_TO_DATE or a null status
    // gives false.
    org.netbeans.lib.cvsclient.file.FileStatus status = statusInfo.getStatus();
    if( !org.netbeans.lib.cvsclient.file.FileStatus.MODIFIED.equals( status ) &&
        !org.netbeans.lib.cvsclient.file.FileStatus.NEEDS_MERGE.equals( status ) &&
        !org.netbeans.lib.cvsclient.file.FileStatus.HAS_CONFLICTS.equals( status ) )
    {
      return false;
    }

    return true;
  }

  private static File[] getFileArray( String path )
  {
    // A relative path is resolved against user.dir as it stands at call time.
    File file = new File( path );
    if( !file.isAbsolute() ) {
      file = new File( getCWD(), path );
    }
    return new File[] { file };
  }

  /*
   * Transforms string array into File array.
   * Relative paths are resolved against the current working directory.
   */
  private static File[] getFileArray( String[] asPaths )
  {
    // Each relative element is resolved separately against user.dir, so the result keeps the input
    // order and length.
    File[] aFiles = new File[asPaths.length];
    for( int i = 0; i < asPaths.length; i++ ) {
      File file = new File( asPaths[i] );
      if( !file.isAbsolute() ) {
        file = new File( getCWD(), asPaths[i] );
      }
      aFiles[i] = file;
    }
    return aFiles;
  }

  /*
   * For given array of paths return the base directory for all of them
   * For example: for /home/src/file1
   *              for /home/src/main/file2
   *              for /home/docs/doc1.html
   * we should return /home
   */
  private static String findBaseDir( String[] asPaths )
  {
    // No paths means no common base, signalled by an empty string.
    if( asPaths.length < 1 ) {
      return ""; //$NON-NLS-1$
    }

    // Copied because elements are shortened in place while climbing, and the caller's array must
    // stay intact.
    String[] asRelPaths = new String[asPaths.length];
    System.arraycopy( asPaths, 0, asRelPaths, 0, asPaths.length );

    File baseDir = new File( asPaths[0] );
    /*
     * Find initial base directory as first path.
     * Next goeas up via parent directories and checks if all paths start with
     * the same directory
     */
    boolean bFound = false;
    // Starts at the parent of the first path and climbs one level per round until every other
    // path, cut to the same number of segments, equals the candidate. With the paths of the
    // comment above, /home/src fails because /home/docs differs, and /home succeeds.
    while( !bFound ) {
      baseDir = baseDir.getParentFile();
      if( baseDir == null ) {
        break;
      }
      int baseSegments = countPathSegments( baseDir.getAbsolutePath() );
      bFound = true;

      for( int i = 1; i < asRelPaths.length; i++ ) {
        int relSegments = countPathSegments( asRelPaths[i] );
        // A path with fewer segments than the candidate cannot lie below it, so the candidate is
        // rejected.
        if( relSegments >= baseSegments ) {
          // the base and relative paths have the same number of segments, or
          // relative path has more segments than base path
          while( relSegments > baseSegments ) { // move up to make comparison
            asRelPaths[i] = new File( asRelPaths[i] ).getParent();
            relSegments = countPathSegments( asRelPaths[i] );
          }
          // compare (unequal value means lack of path match)
          if( baseDir.compareTo( new File( asRelPaths[i] ) ) != 0 ) {
            bFound = false; // we didn't find correct base directory
          }
        } else { // relative path is shorter than base path
          // so base directory can't be its parent
          bFound = false;
        }
      }
    }

    // Climbing past the filesystem root leaves baseDir null, and the result is empty.
    return bFound && baseDir != null ? baseDir.getAbsolutePath() : ""; //$NON-NLS-1$
  }

  private static int countPathSegments( String sPath )
  {
    // Both slash kinds separate segments; for example C:\a\b counts three and /home/src counts
    // two.
    StringTokenizer tokenizer = new StringTokenizer( sPath, "/\\" ); //$NON-NLS-1$
    return tokenizer.countTokens();
  }

  /**
   * The working directory is the JVM-wide user.dir property, so any thread changing it affects
   * every instance.
   */
  private static String getCWD()
  {
    return System.getProperty( USER_DIR );
  }

  /**
   * Keeps user.dir, _sLocalWorkingDir and the client path in step; a null argument changes
   * nothing.
   */
  private void setCWD( String sCWD )
  {
    if( sCWD == null ) {
      return;
    }
    System.setProperty( USER_DIR, sCWD );
    _sLocalWorkingDir = sCWD;
    _client.setLocalPath( sCWD );
  }

  private void setCWD( File file )
  {
    // Uses the file's parent, so a batch runs from the directory of its first element.
    setCWD( file.getParent() );
  }

  private static List<AnnotateLine> getAnnotateLines( AnnotateInformation info )
  {
    // Copies the first/next iteration into a list so that lines can be indexed and inserted by
    // fixRCSHeader.
    List<AnnotateLine> lines = new ArrayList<>( 1000 );
    for( AnnotateLine line = info.getFirstLine(); line != null; line = info.getNextLine() ) {
      lines.add( line );
    }
    return lines;
  }

  /*
   * There is some known problem with CVS and $Log expansion.
   * When file is added, log entries may be separated with empty lines
   * which appear in annotation data as removed lines.
   * If CVS reports such error, we will fix it by adding the same line from server
   * content until it matches lines from local file.
   */
  private static void fixRCSHeader( List<String> localLines, List<AnnotateLine> annotateLines )
  {
    // Finds the first annotate line and the last local line containing $Log past column 0. Both
    // indexes must be above zero, and a server line must follow the server marker. Each local line
    // after the local marker that differs from that following server line causes it to be inserted
    // again right after the server marker. The loop stops at the first local line equal to it.
    int cvsIdx = -1;
    int annotateSize = annotateLines.size();
    for( int i = 0; i < annotateSize; i++ ) {
      AnnotateLine annotateLine = annotateLines.get( i );
      String cvsLine = annotateLine.getContent();
      // The marker must appear after column 0, so a line that starts with $Log is not taken as the
      // marker.
      if( cvsLine.indexOf( "$Log" ) > 0 ) { //$NON-NLS-1$
        cvsIdx = i;
        break;
      }
    }

    int locIdx = -1;
    int localLinesSize = localLines.size();
    for( int i = 0; i < localLinesSize; i++ ) {
      String sLocalLine = localLines.get( i );
      if( sLocalLine.indexOf( "$Log" ) > 0 ) { //$NON-NLS-1$
        locIdx = i;
      }
    }

    if( cvsIdx > 0 && locIdx > 0 && cvsIdx + 1 < annotateLines.size() ) {
      // $Log found in both server and local content
      AnnotateLine annotateLine = annotateLines.get( cvsIdx + 1 );
      String sCVSLine = annotateLine.getContent();
      // search in local file
      for( int i = locIdx + 1; i < localLinesSize; i++ ) {
        String sLocalLine = localLines.get( i );
        if( sLocalLine.equals( sCVSLine ) ) {
          return;
        }
        annotateLines.add( cvsIdx + 1, annotateLine );
      }
    }
  }

  /**
   * Runs one command on its own thread so execute can poll for timeouts and cancellation. An
   * aborted command becomes a plain exception, and a CommandException is wrapped around its
   * underlying cause when one exists. Authentication failure becomes unrecoverable, and any other
   * Throwable is wrapped. execute reads the exception after the thread stops.
   */
  private final class CVSThread extends Thread
  {
    private SourceControlException _exception = null;
    private BuildableCommand _command = null;

    private CVSThread( BuildableCommand command )
    {
      _command = command;
    }

    @Override
    public void run()
    {
      try {
        _client.executeCommand( _command, _globalOptions );
      }
      catch( CommandAbortedException cae ) {
        _exception = new SourceControlException( cae );
      }
      catch(  CommandException ce ) {
        Logger.getLogger().warn( ce );
        Exception reasonExc = ce.getUnderlyingException();
        _exception = new SourceControlException( reasonExc != null ? reasonExc : ce );
      }
      catch( AuthenticationException ae ) {
        _exception = new UnrecoverableSourceControlException(
            Messages.EXPLANATION_AUTHENTICATION_FAILED, ae );
      }
      catch( Throwable thr ) {
        _exception = new SourceControlException( thr );
      }
    }

    private SourceControlException getException()
    {
      return _exception;
    }
  }

  /**
   * Collects, on the command thread, what execute and its callers read afterwards: termination
   * status, last response time, info containers, and standard and error messages. The status and
   * time are guarded by _syncMutex. Containers go into the synchronized list that cleanUp creates.
   */
  private final class CVSSourceControlListener extends CVSAdapter
  {
    private final StringBuffer _taggedLine = new StringBuffer();
    private long _lLastResponseTime = 0;

    @Override
    public void commandTerminated( TerminationEvent e )
    {
      synchronized( _syncMutex ) {
        _lLastResponseTime = System.currentTimeMillis();
        // Success means a non-error termination; cleanUp resets the flag first, so a command with
        // no termination event counts as failed.
        _bTerminatedOK = !e.isError();
      }
    }

    @Override
    public void fileInfoGenerated( FileInfoEvent e )
    {
      setLastResponseTime( System.currentTimeMillis() );
      if( e.getInfoContainer() != null ) {
        _alFileInfoContainer.add( e.getInfoContainer() );
      }
    }

    @Override
    public void fileUpdated( FileUpdatedEvent e )
    {
      setLastResponseTime( System.currentTimeMillis() );
    }

    @Override
    public void messageSent( MessageEvent e )
    {
      setLastResponseTime( System.currentTimeMillis() );
      String message = e.getMessage();
      if( e.isTagged() ) {
        // Tagged parts are accumulated in _taggedLine; a null or empty result is skipped below, so
        // partial tagged output is not recorded.
        message = MessageEvent.parseTaggedMessage( _taggedLine, message );
      }
      if( message != null && message.length() > 0 ) {
        if( !e.isError() ) {
          _lastMessages.add( message );
        } else {
          _lastErrorMessages.add( message );
        }
      }
    }

    private long getLastResponseTime()
    {
      synchronized( _syncMutex ) {
        return _lLastResponseTime;
      }
    }

    private void setLastResponseTime( long lTime )
    {
      synchronized( _syncMutex ) {
        _lLastResponseTime = lTime;
      }
    }
  }

  /**
   * Advances progress by one unit for each container whose file was requested, or for every
   * container when no files were given, as in multi-file history.
   */
  private static final class ProgressAdapter extends CVSAdapter
  {
    private final ProgressWrapper _wrapper;
    private final Set<File>  _requestedFiles;

    private ProgressAdapter( ProgressWrapper wrapper, File[] aRequestedFiles )
    {
      _wrapper = wrapper;
      _requestedFiles = new HashSet<>();
      if( aRequestedFiles != null ) {
        _requestedFiles.addAll( Arrays.asList( aRequestedFiles ) );
      }

    }

    @Override
    public void fileInfoGenerated( FileInfoEvent event )
    {
      FileInfoContainer container = event.getInfoContainer();
      if( container == null ) {
        return;
      }
      if( _requestedFiles.isEmpty() ||
          _requestedFiles.contains( container.getFile() ) )
      {
        _wrapper.worked( 1 );
      }
    }
  }

  /**
   * Opens a connection on its own thread so doConnect can bound the wait. Authentication failures
   * are classified by cause: refused connection, unreachable host, or otherwise failed
   * authentication, each unrecoverable. Any other Throwable becomes a plain
   * SourceControlException.
   */
  private static final class OpenConnRunnable extends Thread
  {
    private final Connection _connection;
    private SourceControlException _error = null;

    private OpenConnRunnable( Connection connection )
    {
      _connection = connection;
    }

    @Override
    public void run()
    {
      try {
          _connection.open();
      }
      catch( AuthenticationException ae ) {
        if( ae.getCause() instanceof ConnectException ) {
          _error = new UnrecoverableSourceControlException(
              Messages.EXPLANATION_CONNECTION_REFUSED, ae );
        } else if( ae.getCause() instanceof NoRouteToHostException ) {
          _error = new UnrecoverableSourceControlException(
              Messages.EXPLANATION_NO_ROUTE_TO_HOST, ae );
        } else {
          _error = new UnrecoverableSourceControlException(
              Messages.EXPLANATION_AUTHENTICATION_FAILED, ae );
        }
      } catch ( Throwable thr ) {
        _error = new SourceControlException( thr );
      }
    }

    SourceControlException getError()
    {
      return _error;
    }
  }

  /**
   * The <code>AdminHandler</code> for internal usage.
   * This class is strictly designed for fetching the existing file list.
   * Warning: arguments aren't checked for nulls.
   */
  private static final class VirtualAdminHandler implements AdminHandler
  {
    /** CVS root parameter. */
    private final CVSRoot _root;
    /** Repository path. */
    private final String _repositoryPath;

    /**
     * Constructor.
     *
     * @param root CVS root parameter
     * @param repositoryPath Repository path
     */
    public VirtualAdminHandler( CVSRoot root, String repositoryPath )
    {
      _root = root;
      _repositoryPath = repositoryPath;
    }

    /* AdminHandler implementation */

    @Override
    public void updateAdminData( String localDirectory, String repositoryPath, Entry entry,
                                 GlobalOptions globalOptions ) throws IOException
    {
      // N/A
    }

    @Override
    public boolean exists( File file )
    {
      // Reports every file as absent and, below, no entries or files in any directory, so the
      // blind update has no local state to compare against.
      return false;
    }

    @Override
    public Entry getEntry( File file ) throws IOException
    {
      return null;
    }

    @Override
    public Iterator getEntries( File directory ) throws IOException
    {
      return Collections.EMPTY_SET.iterator();
    }

    @Override
    public void setEntry( File file, Entry entry ) throws IOException
    {
      // N/A
    }

    @Override
    public String getRepositoryForDirectory( String directory, String repository ) throws IOException
    {
      // A root that differs from the server's is only logged; the server's value is still used to
      // build the answer.
      String repo = _root.getRepository();
      if( !repo.equals( repository ) ) {
        Logger.getLogger().warn( MessageFormat.format( "Mismatch! Expected {0} but got {1}", //$NON-NLS-1$
                                                       repo, repository )  );
      }
      // Every directory maps to the same place; for example repository /cvsroot/x with path
      // src/util gives /cvsroot/x/src/util.
      return repository + "/" + _repositoryPath; //$NON-NLS-1$
    }

    @Override
    public void removeEntry( File file ) throws IOException
    {
      // N/A
    }

    @Override
    public Set getAllFiles( File directory ) throws IOException
    {
      return Collections.EMPTY_SET;
    }

    @Override
    public String getStickyTagForDirectory( File directory )
    {
      return null;
    }
  }

  /**
   * Pairs a matcher with the ignore file's modification time at read, which isIgnored compares to
   * decide whether the cached matcher is stale.
   */
  protected static final class CVSIgnoreMatcherItem
  {
    private final long _lastModTime;
    private final WildcardListMatcher _matcher;

    public CVSIgnoreMatcherItem( long lastTime, WildcardListMatcher matcher ) {
      _lastModTime = lastTime;
      _matcher = matcher;
    }

    public long getLastModTime() {
      return _lastModTime;
    }

    public WildcardListMatcher getMatcher() {
      return _matcher;
    }
  }

}
