/*
 * Implements ISourceControl over a plain directory tree in which each controlled file has an XML
 * log beside it, named after METADIR, holding every revision's metadata and full text. Most
 * queries turn a repository path into a local file with toFile, ask LogParser for that file's
 * entries, and then either treat the last entry as the current revision or search the entries by
 * name. Repository paths are relative to the root directory taken from the description's
 * DemoRepositoryProperties. Editing, checkout, connection checks and cache resets need no work
 * because isEditable always answers true.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.FullFileStatus;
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

public class DemoSourceControl implements ISourceControl {

  /**
   * Given at construction; its properties supply the root directory used by toFile,
   * getRepositoryPath and listFiles.
   */
  private final RepositoryDescription _repository;

  public DemoSourceControl( RepositoryDescription repos ) {
    _repository = repos;
  }

  @Override
  public RepositoryDescription getRepositoryDescription() {
    return _repository;
  }

  @Override
  public void checkConnection() throws SourceControlException {
    // nothing to do
  }

  @Override
  public boolean exists( IRepositoryPath path ) throws SourceControlException {
    // A path exists only when its local file has a log with at least one entry; a missing log
    // yields NOT_CONTROLLED and so false.
    File localFile = toFile( path );
    return getStatus( localFile ).isControlled();
  }

  @Override
  public IFileStatus getStatus( File file ) throws SourceControlException {
    File logFile = getLogFile( file );
    // Checked before parsing because LogParser throws on a missing log, whereas an absent log here
    // simply means not controlled.
    if( !logFile.isFile() ) {
      return FileStatus.NOT_CONTROLLED;
    }
    List<LogEntry> entries = LogParser.parseLogForFile( file );
    if( entries.isEmpty() ) {
      return FileStatus.NOT_CONTROLLED;
    }
    // The last entry in document order, not the latest by date, is treated as the working
    // revision.
    LogEntry last = entries.get( entries.size() - 1 );
    // Modified when the file was written after the logged time of that revision: a save at 10:05
    // against a revision logged at 10:00 on the same day counts as modified, while an equal time
    // counts as unmodified.
    boolean bModified = file.lastModified() > last.date;
    return new FullFileStatus( true, // controlled
                               bModified, // modified
                               last.name );
  }

  @Override
  public FilesStatuses getStatus( File[] aFiles, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    FilesStatuses result = new FilesStatuses();
    for( File file : aFiles ) {
      result.addStatus( file, getStatus( file ) );
      // Cancellation is checked after each file, so the current file's status is added before the
      // exception and the partial result is then dropped.
      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }
    return result;
  }

  @Override
  public String getWorkingRevision( File file ) throws SourceControlException {
    // Unlike getStatus, a missing log makes LogParser throw here; only a log with no rev elements
    // reaches the not-controlled exception.
    List<LogEntry> entries = LogParser.parseLogForFile( file );
    if( entries.isEmpty() ) {
      throw notControlledException( file );
    }
    LogEntry last = entries.get( entries.size() - 1 );
    return last.name;
  }

  @Override
  public boolean isEditable( File file ) throws SourceControlException {
    return true;
  }

  @Override
  public void setEditable( File file, String sComment ) throws SourceControlException {
    // it's already editable
  }

  @Override
  public File[] excludeIgnored( File[] aFiles, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    List<File> result = new ArrayList( aFiles.length );
    for( File file : aFiles ) {
      String path = file.getAbsolutePath();
      // Backslashes become slashes so one test covers both separator styles: C:\p\.ldr\x becomes
      // C:/p/.ldr/x and is dropped, while a path ending in /.ldr itself has no trailing slash and
      // is kept.
      path = path.replace( '\\', '/' );
      if( !path.contains( "/.ldr/" ) ) {
        result.add( file );
      }
    }
    return result.toArray( new File[ result.size() ] );

  }

  @Override
  public List<Difference> diff( File file ) throws SourceControlException {
    try {
      // The local text is compared with the body of the last logged revision of the same file,
      // which is located through its repository path.
      String sLocalBody = FileUtil.readFile( file );

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      getContent( getRepositoryPath( file ),
                  out );
      String sPrevBody = out.toString();

      return diff( sPrevBody,
                   sLocalBody );
    } catch( IOException ex ) {
      throw new SourceControlException( ex );
    }
  }

  @Override
  public List<Difference> diff( File file, Revision revision ) throws SourceControlException {
    try {
      String sLocalBody = FileUtil.readFile( file );

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // An unknown revision name writes nothing, leaving that side of the comparison as an empty
      // string.
      getContent( getRepositoryPath( file ),
                  revision.getName(),
                  out );
      String sPrevBody = out.toString();

      return diff( sPrevBody,
                   sLocalBody );
    } catch( IOException ex ) {
      throw new SourceControlException( ex );
    }
  }

  @Override
  public List<Difference> diff( File file, Revision revision1, Revision revision2 )
    throws SourceControlException {
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      getContent( getRepositoryPath( file ),
                  revision1.getName(),
                  out );
      String sContent1 = out.toString();
      // Clears the first revision's bytes so that the second read does not append to them.
      out.reset();
      getContent( getRepositoryPath( file ),
                  revision2.getName(),
                  out );
      String sContent2 = out.toString();
      return diff( sContent1,
                   sContent2 );
    }
  }

  @Override
  public Map<File, List<Difference>> diff( File[] files, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    Map<File, List<Difference>> result = new HashMap<File, List<Difference>>();
    for( File file : files ) {
      result.put( file,
                  diff( file ) );
    }

    return result;
  }

  @Override
  public List<Difference> diff( IRepositoryPath path, Revision revision1, Revision revision2 )
    throws SourceControlException {
    // Both sides come from the log, so the local file serves only to locate it.
    File localFile = toFile( path );
    return diff( localFile,
                 revision1,
                 revision2 );
  }

  @Override
  public HistoryTree getHistory( IRepositoryPath path ) throws SourceControlException {
    File localFile = toFile( path );
    return getHistory( localFile );
  }

  @Override
  public HistoryTree getHistory( File file ) throws SourceControlException {
    // Revisions keep the log's document order; nothing is sorted by date here.
    List<LogEntry> entries = LogParser.parseLogForFile( file );
    List<Revision> revisions = new ArrayList( entries.size() );
    for( LogEntry entry : entries ) {
      Revision rev = new Revision( entry.name, entry.date, entry.author, entry.comment );
      revisions.add( rev );
    }
    return new HistoryTree( revisions );
  }

  @Override
  public Map<File, HistoryTree> getHistory( File[] aFiles, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    Map<File, HistoryTree> result = new HashMap<File, HistoryTree>( aFiles.length );
    for( File file : aFiles ) {
      result.put( file, getHistory( file ) );
      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }
    return result;
  }

  @Override
  public Map<IRepositoryPath, HistoryTree> getHistory( IRepositoryPath[] aPaths,
                                                       IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    Map<IRepositoryPath, HistoryTree> result = new HashMap<IRepositoryPath, HistoryTree>( aPaths.length );
    for( IRepositoryPath path : aPaths ) {
      result.put( path, getHistory( path ) );
      // As with the file variant, the path that was just processed stays in the map when
      // cancellation is detected, but the map is discarded.
      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }
    return result;
  }

  @Override
  public void getContent( IRepositoryPath path, OutputStream out ) throws SourceControlException {
    File localFile = toFile( path );
    List<LogEntry> entries = LogParser.parseLogForFile( localFile );
    // An empty log writes nothing and returns normally, so callers see empty content; a missing
    // log still throws from LogParser.
    if( entries.isEmpty() ) {
      return;
    }

    LogEntry last = entries.get( entries.size() - 1 );
    try {
      // Bodies are encoded as UTF-8 bytes.
      out.write( last.body.getBytes( "UTF-8" ) );
    } catch( IOException ex ) {
      throw new SourceControlException( ex );
    }
  }

  @Override
  public void getContent( IRepositoryPath path, String sRevision, OutputStream out )
    throws SourceControlException {
    File localFile = toFile( path );
    List<LogEntry> entries = LogParser.parseLogForFile( localFile );
    if( entries.isEmpty() ) {
      return;
    }

    LogEntry entry = null;
    // The first entry with a matching name wins, so duplicate revision names resolve to the
    // earliest one in the file.
    for( LogEntry logEntry : entries ) {
      if( sRevision.equals( logEntry.name ) ) {
        entry = logEntry;
        break;
      }
    }
    if( entry == null ) {
      return;
    }
    try {
      out.write( entry.body.getBytes( "UTF-8" ) );
    } catch( IOException ex ) {
      throw new SourceControlException( ex );
    }
  }

  @Override
  public FileAnnotations getAnnotations( File file ) throws SourceControlException {
    // don't need it now
    throw new UnsupportedOperationException();
  }

  @Override
  public ChangeSet getChangeSet( String sId ) throws SourceControlException {
    // The log records no change sets, so any id yields a set with no changes.
    return new ChangeSet( sId, new ArrayList<>() );
  }

  @Override
  public IRepositoryPath getRepositoryPath( File file ) throws SourceControlException {
    DemoRepositoryProperties repos = getDirRepository();
    String sRootDir = repos.getRootDir();
    String sFilePath = file.getAbsolutePath();
    try {
      // Canonical forms resolve dot segments and symbolic links on both sides, so the prefix
      // comparison sees matching spellings.
      String sRootCanonicalPath = new File( sRootDir ).getCanonicalPath();
      String sFileCanonicalPath = new File( sFilePath ).getCanonicalPath();
      if( !sFileCanonicalPath.startsWith( sRootCanonicalPath ) ) {
        throw new SourceControlException( "Not repository file: " + sFilePath );
      }

      // For example, root /r and file /r/a/b.txt give /a/b.txt, and the leading separator is then
      // removed to yield a/b.txt; native separators inside the path are kept.
      String sRelativePath = sFileCanonicalPath.substring( sRootCanonicalPath.length() );
      if( sRelativePath.charAt( 0 ) == '\\' || sRelativePath.charAt( 0 ) == '/' ) {
        sRelativePath = sRelativePath.substring( 1 );
      }
      return new RepositoryPath( sRelativePath );
    } catch( IOException ex ) {
      throw new SourceControlException( ex );
    }
  }

  @Override
  public IRepositoryPath[] listFiles( IRepositoryPath remoteDir, boolean bRecursive )
    throws SourceControlException {

    DemoRepositoryProperties repos = getDirRepository();
    String sRootDir = repos.getRootDir();
    // remoteDir's external form is resolved under the root in the same way toFile does it.
    File dir = new File( sRootDir, remoteDir.toExternalForm() );
    List<IRepositoryPath> paths = new ArrayList<IRepositoryPath>();
    list( dir, paths, bRecursive );
    return paths.toArray( new IRepositoryPath[ paths.size() ] );
  }

  private void list( File dir, List<IRepositoryPath> paths, boolean bRecursive )
    throws SourceControlException {
    if( !dir.isDirectory() ) {
      return;
    }
    // Metadata directories are never listed or descended into, so log files never appear as
    // repository files.
    if( METADIR.equals( dir.getName() ) ) {
      return;
    }
    String[] names = dir.list();
    // File.list returns null on an I/O error; that directory is then skipped without an error.
    if( names == null ) {
      return;
    }
    for( String name : names ) {
      File file = new File( dir, name );
      if( file.isFile() ) {
        File logFile = getLogFile( file );
        // Only files that have a log count as repository files; subdirectories are walked only
        // when bRecursive is set.
        if( logFile.isFile() ) {
          paths.add( getRepositoryPath( file ) );
        }
      } else if( bRecursive ) {
        list( file, paths, bRecursive );
      }
    }
  }

  @Override
  public ISourceControlHelper getHelper() {
    return new DemoSourceControlHelper();
  }

  @Override
  public void resetCache() {
    // no needed
  }

  @Override
  public String getLastAuthor( File file ) throws SourceControlException {
    return "";
  }

  private DemoRepositoryProperties getDirRepository() {
    // The cast requires the description to carry DemoRepositoryProperties, as the factory's empty
    // description does; any other type throws ClassCastException.
    return (DemoRepositoryProperties)_repository.getRepositoryProperties();
  }

  private File toFile( IRepositoryPath path ) {
    DemoRepositoryProperties repos = getDirRepository();
    return new File( repos.getRootDir(), path.toExternalForm() );
  }

  @Override
  public String getBranchName( File object ) throws SourceControlException {
    // Implementation is not needed yet.
    return "";
  }

  /**
   * Name of the metadata directory in each folder; excludeIgnored and list filter on the same
   * name.
   */
  public static final String METADIR = ".ldr";

  public static File getLogFile( File file ) {
    // The pattern yields METADIR, a backslash, a dot, the file's name and .log, resolved against
    // the file's parent; for /p/a.txt this gives /p/.ldr\.a.txt.log, and on Windows File treats
    // that backslash as a separator into the .ldr directory.
    String name = MessageFormat.format( "{0}\\.{1}.log", METADIR, file.getName() );
    return new File( file.getParent(), name );
  }

  private static SourceControlException notControlledException( File file ) {
    return new SourceControlException( "File is not controlled: " + file.getAbsolutePath() );
  }

  private static List<Difference> diff( String sFileContent1, String sFileContent2 ) {
    return new ArrayList<Difference>(); // NOSONAR - not implemented
  }

}
