/*
 * Implements source control over plain directories: each controlled file has an XML log beside it
 * in a metadata folder, and LogParser turns that log into revision entries holding name, author,
 * date, comment and the full file body. Repository paths map to disk by joining them with the root
 * directory from the repository properties, and getRepositoryPath does the reverse. Status,
 * working revision and content reparse the log on every call and take the last entry in log order
 * as the current revision. Diff results are always empty, and editing, connection checks and cache
 * resets do nothing.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.FileRevisionInfoStatus;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.ChangeSet;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.RevisionInfo;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.demo.LogParser.LogEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple directory-based source control.
 * This implementation is intended only for testing purposes.
 */
public class DemoSourceControl implements ISourceControl
{
  /**
   * Keeps the description as given. Every later path lookup casts its properties to
   * DemoRepositoryProperties, so the description must carry that type.
   */
  public DemoSourceControl( RepositoryDescription repos )
  {
    _repository = repos;
  }

  /**
   * @see ISourceControl#getRepositoryDescription()
   */
  public RepositoryDescription getRepositoryDescription()
  {
    return _repository;
  }

  /**
   * @see ISourceControl#checkConnection()
   */
  public void checkConnection() throws SourceControlException
  {
  }

  /**
   * @see ISourceControl#exists(IRepositoryPath)
   */
  public boolean exists( IRepositoryPath path ) throws SourceControlException
  {
    // A path is controlled when its log exists and holds at least one rev entry.
    File localFile = toFile( path );
    return getStatus(localFile).isControlled();
  }

  /**
   * @see ISourceControl#getStatus(File)
   */
  public IFileStatus getStatus( File file ) throws SourceControlException
  {
    // A missing log short-circuits here before the parser is reached; a log that exists but cannot
    // be parsed still throws from LogParser.
    File logFile = getLogFile( file );
    if( !logFile.isFile() ) {
      return FileStatus.NOT_CONTROLLED;
    }

    List<LogEntry> entries = LogParser.parseLogForFile( file );
    if( entries.isEmpty() ) {
      return FileStatus.NOT_CONTROLLED;
    }

    // Entries keep the order of rev elements in the log, so the last one written is taken as
    // current regardless of its date.
    LogEntry last = entries.get( entries.size() - 1 );
    // The file counts as modified only if it changed after the latest entry's date. For example, a
    // file touched at 10:05 with a last revision at 10:00 is modified; equal times are not.
    boolean bModified = file.lastModified() > last.date;
    RevisionInfo rev = new RevisionInfo( last.name, last.date, last.author, "" );

    return new FileRevisionInfoStatus(true, bModified,rev);
  }

  public FilesStatuses getStatus( File[] aFiles,
                                        IProgressMonitor notify )
      throws SourceControlException, InterruptedException
  {
    FilesStatuses statuses = new FilesStatuses();
    for (File file : aFiles) {
      // Cancellation is checked before each file, so a monitor that is already canceled stops
      // before any status is read.
      if (notify.isCanceled() ) {
        throw new InterruptedException();
      }
      statuses.addStatus(file,getStatus( file ));
    }
    return statuses;
  }

  /**
   * The revision-details flag changes nothing; results match the two-argument form.
   */
  public FilesStatuses getStatus( File[] aFiles, boolean bRevisionDetails, IProgressMonitor notify )
      throws InterruptedException, SourceControlException
  {
    FilesStatuses statuses = new FilesStatuses();
    for (File file : aFiles) {
      if (notify.isCanceled() ) {
        throw new InterruptedException();
      }
      statuses.addStatus(file,getStatus( file ));
    }
    return statuses;
  }

  /**
   * @see ISourceControl#getWorkingRevision(File)
   */
  public String getWorkingRevision( File file ) throws SourceControlException
  {
    List<LogEntry> entries = LogParser.parseLogForFile( file );
    // The parser wraps any read failure, such as a missing log, in SourceControlException, so this
    // branch covers a log with no rev elements.
    if( entries.isEmpty() ) {
      throw notControlledException( file );
    }
    LogEntry last = entries.get( entries.size() - 1 );
    return last.name;
  }

  /**
   * @see ISourceControl#isEditable(File)
   */
  public boolean isEditable( File file ) throws SourceControlException
  {
    // Files are always editable, which matches the helper reporting that no checkout is needed
    // before editing.
    return true;
  }

  /**
   * @see ISourceControl#setEditable(File,String)
   */
  public void setEditable( File file, String sComment )
      throws SourceControlException
  {
    // Do nothing.
  }

  /**
   * @see ISourceControl#excludeIgnored(File[],IProgressMonitor)
   */
  public File[] excludeIgnored( File[] aFiles, IProgressMonitor notify )
    throws SourceControlException,
           InterruptedException
  {
    List<File> result = new ArrayList<File>( aFiles.length );
    for (File file : aFiles) {
      String path = file.getAbsolutePath();
      // Backslashes become slashes so one test works for both separator styles. For example,
      // "C:\proj\.ldr\.a.log" becomes "C:/proj/.ldr/.a.log" and is dropped.
      path = path.replace( '\\', '/' );
      // Only files inside a folder named exactly ".ldr" are removed, and the kept files stay in
      // their original order.
      if( !path.contains( "/" + METADIR + "/" ) ) {
        result.add( file );
      }
    }
    return result.toArray( new File[ result.size() ] );
  }

  /**
   * @see ISourceControl#diff(File)
   */
  public List<Difference> diff(File file)
      throws SourceControlException
  {
    try{
      // Reads the working copy and the latest logged body, then compares them; the comparison
      // itself yields an empty list.
      String sLocalBody = FileUtil.readFile(file);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      getContent( getRepositoryPath(file), out );
      String sPrevBody = out.toString();
      return diff(sPrevBody, sLocalBody);
    }
    catch (IOException e) {
      throw new SourceControlException(e);
    }
  }

  /**
   * @see ISourceControl#diff(File, Revision)
   */
  public List<Difference> diff(File file,
                                       Revision revision)
      throws SourceControlException
  {
    try {
      String sLocalBody = FileUtil.readFile(file);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      getContent( getRepositoryPath(file),revision.getName(), out );
      String sPrevBody = out.toString();
      return diff(sPrevBody, sLocalBody);
    } catch (IOException e) {
      throw new SourceControlException(e);
    }
  }

  /**
   * @see ISourceControl#diff(File, Revision, Revision)
   */
  public List<Difference> diff(File file,
                                       Revision newRevision,
                                       Revision oldRevision)
      throws SourceControlException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The newer revision's body is read first, so the comparison is new against old.
    getContent( getRepositoryPath(file),newRevision.getName(), out );
    String sContent1 = out.toString();
    // reset clears the buffer so the second revision's body is not appended to the first.
    out.reset();
    getContent( getRepositoryPath(file),oldRevision.getName(), out );
    String sContent2 = out.toString();
    return diff(sContent1, sContent2);
  }

  /**
   * @see ISourceControl#diff(File[], IProgressMonitor)
   */
  public Map<File, List<Difference>> diff( File[] files,
                                                              IProgressMonitor progress)
      throws SourceControlException, InterruptedException
  {
    Map<File, List<Difference>> result = new HashMap<File, List<Difference>>();
    for (File file : files) {
      result.put( file, diff( file ) );
    }
    return result;
  }

  /**
   * @see ISourceControl#diff(IRepositoryPath, Revision, Revision)
   */
  public List<Difference> diff( IRepositoryPath path,
                                        Revision oldRevision,
                                        Revision newRevision )
      throws SourceControlException
  {
    File localFile = toFile( path );
    return diff( localFile, oldRevision, newRevision );
  }

  /**
   * @see ISourceControl#getHistory(IRepositoryPath)
   */
  public HistoryTree getHistory(IRepositoryPath path)
      throws SourceControlException
  {
    File localFile = toFile( path );
    return getHistory( localFile );
  }

  /**
   * @see ISourceControl#getHistory(File)
   */
  public HistoryTree getHistory(File file)
      throws SourceControlException
  {
    // Every rev element becomes a Revision in log order; a missing or unreadable log throws rather
    // than giving an empty tree.
    List<LogEntry> entries = LogParser.parseLogForFile( file );
    List<Revision> revisions = new ArrayList<Revision>( entries.size() );
    for (LogEntry entry : entries) {
      Revision rev = new Revision( entry.name, entry.date, entry.author,
                                         entry.comment );
      revisions.add( rev );
    }
    return new HistoryTree( revisions );
  }

  /**
   * @see ISourceControl#getHistory(File[], IProgressMonitor)
   */
  public Map<File, HistoryTree> getHistory( File[] aFiles,
                                                                    IProgressMonitor progress)
      throws SourceControlException, InterruptedException
  {
    Map<File, HistoryTree> result = new HashMap<File, HistoryTree>( aFiles.length );
    for (File file : aFiles) {
      result.put( file, getHistory( file ) );
      // Cancellation is checked after each file, so the current file's history is fetched before
      // the InterruptedException, and the partly filled map is never returned.
      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }
    return result;
  }

  /**
   * @see ISourceControl#getHistory(IRepositoryPath[], IProgressMonitor)
   */
  public Map<IRepositoryPath, HistoryTree>
                                              getHistory( IRepositoryPath[] aPaths,
                                                          IProgressMonitor progress )
      throws SourceControlException, InterruptedException
  {
    Map<IRepositoryPath, HistoryTree> result =
        new HashMap<IRepositoryPath, HistoryTree>( aPaths.length );
    for (IRepositoryPath path : aPaths) {
      result.put( path, getHistory( path ) );
      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }
    return result;
  }

  /**
   * @see ISourceControl#getContent(IRepositoryPath, OutputStream)
   */
  public void getContent( IRepositoryPath path,
                                    OutputStream out )
      throws SourceControlException
  {
    File localFile = toFile( path );
    List<LogEntry> entries = LogParser.parseLogForFile( localFile );
    // An empty log writes nothing to the stream, so callers see empty content rather than an
    // error.
    if( entries.isEmpty() ) {
      return;
    }

    LogEntry last = entries.get( entries.size() - 1 );
    try {
      // The parser trimmed the body, so leading and trailing whitespace of the stored file is not
      // reproduced.
      out.write( last.body.getBytes( "UTF-8" ) );
    }
    catch( IOException e ) {
      throw new SourceControlException( e );
    }
  }

  /**
   * @see ISourceControl#getContent(IRepositoryPath,String,OutputStream)
   */
  public void getContent( IRepositoryPath path,
                          String sRevision,
                          OutputStream out )
      throws SourceControlException
  {
    File localFile = toFile( path );
    List<LogEntry> entries = LogParser.parseLogForFile( localFile );
    if( entries.isEmpty() ) {
      return;
    }

    LogEntry entry = null;
    // The first entry whose name equals the requested revision wins; an unknown revision writes
    // nothing and raises no error.
    for (LogEntry logEntry : entries) {
      if (sRevision.equals( logEntry.name )) {
        entry = logEntry;
        break;
      }
    }

    if (entry == null)
      return;

    try {
      out.write( entry.body.getBytes( "UTF-8" ) );
    }
    catch( IOException e ) {
      throw new SourceControlException( e );
    }
  }

  /**
   * @see ISourceControl#getAnnotations(File)
   */
  public FileAnnotations getAnnotations( File file )
      throws SourceControlException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * @see ISourceControl#getChangeSet(String)
   */
  public ChangeSet getChangeSet( String sId )
      throws SourceControlException
  {
    // Returns a change set with the requested id and no entries.
    return new ChangeSet( sId, new ArrayList<>() );
  }

  /**
   * @see ISourceControl#getRepositoryPath(File)
   */
  public IRepositoryPath getRepositoryPath( File file )
      throws SourceControlException
  {
    DemoRepositoryProperties repos = getDirRepository();
    String sRootDir = repos.getRootDir();
    String sFilePath = file.getAbsolutePath();
    try {
      // Canonical paths resolve ".." and symbolic links, so "/repo/src/../A.java" is treated as
      // "/repo/A.java" before the prefix test.
      String sRootCanonicalPath = new File( sRootDir ).getCanonicalPath();
      String sFileCanonicalPath = new File( sFilePath ).getCanonicalPath();
      // The same rule as the recognizer applies: the root itself or a path below it at a separator
      // boundary, so "/a/bc/file" is not under root "/a/b".
      String sPrefix = sRootCanonicalPath.endsWith( File.separator ) ? sRootCanonicalPath
                                                                     : sRootCanonicalPath + File.separator;
      // Files outside the root are rejected before any substring is taken.
      if( !sFileCanonicalPath.equals( sRootCanonicalPath ) && !sFileCanonicalPath.startsWith( sPrefix ) ) {
        throw new SourceControlException( "Not repository file: " + sFilePath );
      }
      // Cutting off the root length leaves the separator. For example, root "/repo" and file
      // "/repo/src/A.java" give "/src/A.java", which the next step turns into "src/A.java".
      String sRelativePath = sFileCanonicalPath.substring( sRootCanonicalPath.length() );
      if( (sRelativePath.charAt(0) == '\\') ||
          (sRelativePath.charAt(0) == '/') ) {
        sRelativePath = sRelativePath.substring( 1 );
      }
      return new RepositoryPath( sRelativePath );
    }
    catch( IOException e ) {
      throw new SourceControlException(e);
    }
  }

  /**
   * @see ISourceControl#listFiles(IRepositoryPath, boolean)
   */
  public IRepositoryPath[] listFiles( IRepositoryPath remoteDir,
                                      boolean bRecursive )
      throws SourceControlException
  {
    DemoRepositoryProperties repos = getDirRepository();
    String sRootDir = repos.getRootDir();
    // The directory is resolved below the repository root using the external form of the remote
    // path.
    File dir = new File( sRootDir, remoteDir.toExternalForm() );
    List<IRepositoryPath> paths = new ArrayList<IRepositoryPath>();
    // Only files that have a log are listed, and metadata folders are skipped.
    list( dir, paths, bRecursive );
    return paths.toArray( new IRepositoryPath[ paths.size() ] );
  }

  /**
   * Lists files from given directory and subdirectories
   * if must be recursive.
   */
  private void list( File dir,
                     List<IRepositoryPath> paths,
                     boolean bRecursive )
      throws SourceControlException
  {
    if( !dir.isDirectory() ) {
      return;
    }
    // The metadata folder holds logs, not repository files, so it is never descended into.
    if( METADIR.equals( dir.getName() ) ) {
      return;
    }
    String[] names = dir.list();
    // list returns null on an I/O error or when the path is not a directory, so nothing is added
    // in that case.
    if( names == null )
      return;
    for (String name : names) {
      File file = new File( dir, name );
      if( file.isFile() ) {
        // A file is listed only if it has a log, and its repository path is computed back from the
        // absolute file.
        if( getLogFile( file ).isFile())
          paths.add(getRepositoryPath(file));
      }
      else {
        // Without recursion, subfolders are ignored entirely.
        if( bRecursive ) {
          list(file,paths,bRecursive);
        }
      }
    }
  }

  /**
   * @see ISourceControl#getHelper()
   */
  public ISourceControlHelper getHelper()
  {
    // A new helper is made on each call; it holds no state.
    return new DemoSourceControlHelper();
  }

  /**
   * @see ISourceControl#resetCache()
   */
  public void resetCache()
  {
  }

  /**
   * Gets last file author. This implementation always returns an empty string.
   *
   * @param file File
   * @return String
   */
  public String getLastAuthor( File file ) throws SourceControlException {
    return "";
  }


  /**
   * Gets demo directory-based repository properties, which
   * contains information about location of repository (local dir).
   * @return Demo repository properties.
   */
  private DemoRepositoryProperties getDirRepository()
  {
    // The cast assumes the description carries DemoRepositoryProperties, as the demo factory's
    // empty description does; any other type fails with ClassCastException.
    return (DemoRepositoryProperties)_repository.getRepositoryProperties();
  }

  /**
   * Converts repository path to real file on the disk.
   * @param path  Repository path to convert.
   * @return Converted local file.
   */
  private File toFile( IRepositoryPath path )
  {
    DemoRepositoryProperties repos = getDirRepository();
    // Joins the root and the external form. For example, root "/repo" and "src/A.java" give
    // "/repo/src/A.java".
    return new File( repos.getRootDir(), path.toExternalForm() );
  }

  /**
   * @see ISourceControl#getBranchName(File)
   */
  public String getBranchName( File file ) throws SourceControlException {
    // The branch name is always empty here, while the helper reports "HEAD" for any revision.
    return "";
  }

  /**
   * Finds log file for given file.
   */
  public static File getLogFile( File file )
  {
    // The pattern gives METADIR, a backslash, a dot, the file name and ".log", resolved against
    // the file's parent. For "A.java" the name is ".ldr\.A.java.log", which on Windows names
    // ".A.java.log" inside ".ldr" beside the file.
    String name = MessageFormat.format( "{0}\\.{1}.log",
                                        METADIR,
                                        file.getName() );
    return new File( file.getParent(), name );
  }

  /**
   * Creates "not controlled" exception.
   * @param file  File that is the cause of exception.
   * @return Caused exception.
   */
  private static SourceControlException notControlledException( File file )
  {
    return new SourceControlException(
      "File is not controlled: " + file.getAbsolutePath() );
  }

  /**
   * Compares two file contents. This implementation always returns an empty list.
   * @param sFileContent1 Content of first file to comparison.
   * @param sFileContent2 Content of second file to comparison.
   * @return List of differences.
   */
  private static List<Difference> diff(String sFileContent1,String sFileContent2) {
    return new ArrayList<Difference>();
  }


  /**
   * Set once in the constructor; all root lookups go through its properties.
   */
  private final RepositoryDescription _repository;

  /** Metadata directory name where log files are stored. */
  public static final String METADIR = ".ldr";
}
