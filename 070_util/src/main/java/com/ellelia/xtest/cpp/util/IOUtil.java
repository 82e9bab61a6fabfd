package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.cpp.util.string.UString;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("javadoc")
public class IOUtil {

  /**
   * Returns the absolute, URI-normalized form of the file, which drops "." and ".." segments
   * without resolving symbolic links. Results are cached per File unless the no-path-cache system
   * property is set, in which case each call recomputes.
   */
  public static File getCanonicalFileSymlinkSafe(File file) {
    if( _DO_NOT_USE_PATH_CACHE_PROPERTY ) {
      return new File( file.getAbsoluteFile().toURI().normalize() );
    }

    // The cache is a WeakHashMap without synchronization, so concurrent callers can race on get
    // and put. An entry lives only while its key File is strongly reachable elsewhere.
    File cfile = _CANONICAL_FILES_CACHE.get( file );
    if( cfile == null ) {
      cfile = new File( file.getAbsoluteFile().toURI().normalize() );
      _CANONICAL_FILES_CACHE.put( file, cfile );
    }
    return cfile;
  }

  /**
   * Create relative location path for resource depending on given root location.
   */
  public static String getRelativePath( File rootLocation, File resource, String sSeparator ) {
    if( rootLocation == null || resource == null || sSeparator == null ) {
      throw new IllegalArgumentException( "NULL parameter detected" );
    }

    String[] asRootPath;
    String[] asResourcePath;

    // Both paths go through the same normalization, so a ".." in either input cannot throw off the
    // segment comparison.
    asRootPath = path2segments( rootLocation, true );
    asResourcePath = path2segments( resource, true );

    int n;
    // n ends as the count of leading segments the two paths share. On Windows the match ignores
    // case.
    for( n = 0; n < asRootPath.length && n < asResourcePath.length; n++ ) {
      if( !segmentsEqual( asRootPath[n], asResourcePath[n] ) ) {
        break;
      }
    }

    StringBuffer resultBuffer = new StringBuffer();
    //no common base
    if( n == 0 ) {
      Logger.getLogger().debug( "Cannot find common root for " + resource + " and " + rootLocation + ')' );
      for( int i = 0; i < asResourcePath.length; i++ ) {
        resultBuffer.append( asResourcePath[i] );
        if( i != asResourcePath.length - 1 ) {
          resultBuffer.append( sSeparator );
        }
      }
      return resultBuffer.toString();

    }
    // Each root segment past the common prefix adds one "..". For example, root /a/b/c and
    // resource /a/d/f.txt share 2 segments (empty root and a), giving "../d/f.txt".
    for( int i = n; i < asRootPath.length; i++ ) {
      resultBuffer.append( _PATH_UP ).append( sSeparator );
    }

    // When the resource equals the root, or is an ancestor of it, this loop adds nothing. The
    // result is then "" or ends with a trailing separator.
    for( int i = n; i < asResourcePath.length; i++ ) {
      resultBuffer.append( asResourcePath[i] );
      if( i != asResourcePath.length - 1 ) {
        resultBuffer.append( sSeparator );
      }
    }
    String sRelativePath = resultBuffer.toString();
    return sRelativePath;
  }

  /**
   * List all files in root directory and its subdirectories.
   *
   * @param rootDir directory where to find files
   * @param filter filter
   * @param foundFiles files will be added into this collection
   */
  public static void listFilesRecursively( final File rootDir, final FileFilter filter, final Collection<File> foundFiles ) {
    // listFiles returns null when rootDir is not a directory or cannot be read, so those are
    // skipped silently. Directories rejected by the filter are not descended into.
    final File[] aFiles = rootDir.listFiles( filter );
    if( aFiles != null ) {
      for( File file : aFiles ) {
        if( file.isDirectory() ) {
          listFilesRecursively( file, filter, foundFiles );
        } else {
          foundFiles.add( file );
        }
      }
    }
  }

  public static URL toUrl( final File file ) {
    if( file == null ) {
      return null;
    }
    URL url = null;
    try {
      url = file.toURI().toURL();
    } catch( final IOException e ) {
      Logger.getLogger().warn( "Can't convert file to URL: " + file.getPath() );
    }
    return url;
  }

  /**
   * List all files in directory recursively using threads. Returned files
   * collection is synchronized.
   *
   * @param directory directory to scan
   * @param filter filter
   * @return list of files
   */
  public static Collection<File> threadedListFiles( final File directory, final FileFilter filter ) {
    // The list is synchronized because scanner threads add to it concurrently. Callers iterating
    // it must synchronize on it themselves.
    final List<File> files = Collections.synchronizedList( new ArrayList<File>() );

    int maxThreads = Runtime.getRuntime().availableProcessors();
    // A single processor falls back to the plain recursive scan in the calling thread.
    if( maxThreads == 1 ) {
      listFilesRecursively( directory, filter, files );
      return files;
    }

    // This loop is a dispatcher. It starts one FilesScannerJob per pass while directories are
    // queued, with at most availableProcessors jobs working at once.
    final Queue<File> dirsQueue = new LinkedBlockingQueue<File>();
    final ThreadsCounter threadsCounter = new ThreadsCounter();

    final long startTime = System.currentTimeMillis();

    dirsQueue.add( directory );

    try {
      while( true ) {

        //wait for thread if too many started
        synchronized( threadsCounter ) {
          // This is an if rather than a while, so after a wakeup the thread count can briefly
          // exceed maxThreads.
          if( threadsCounter.workingThreads >= maxThreads ) {
            threadsCounter.wait();
          }
        }

        //add new thread
        synchronized( dirsQueue ) {
          if( dirsQueue.isEmpty() ) {

            //wait 100ms for other threads to scan directories
            dirsQueue.wait( 100 );
            if( dirsQueue.isEmpty() ) {
              synchronized( threadsCounter ) {
                //if thread counter is not zero, continue outer while loop
                if( threadsCounter.workingThreads != 0 ) {
                  continue;
                }
              }

              //else break while loop
              break;
            }

          } else {
            // Each pass with a non-empty queue starts a job. The job may empty the queue itself,
            // so the number of jobs started is not tied to the queue size.
            new Thread( new FilesScannerJob( files, dirsQueue, threadsCounter, filter ) ).start();
          }
        }
      }

    } catch( Exception e ) {
      Logger.getLogger().error( e );
    }

    Logger.getLogger().debug( "List files took " + ( System.currentTimeMillis() - startTime ) );

    return files;
  }

  private static class ThreadsCounter {

    public int workingThreads = 0;
  }

  /**
   * Job that scans directories queue adding files to files queue. Breaks runs when
   * directories queue is empty.
   */
  private static class FilesScannerJob implements Runnable {

    private final List<File> _files;
    private final Queue<File> _dirsQueue;
    private final FileFilter _fileFilter;
    private final ThreadsCounter _threadsCounter;

    /**
     * The counter is incremented in the constructor, before the thread starts. That way the
     * dispatcher never sees zero working threads while a job is pending.
     */
    public FilesScannerJob( List<File> files, Queue<File> dirsQueue, ThreadsCounter threadsCounter, FileFilter filter ) {
      _files = files;
      _dirsQueue = dirsQueue;
      _threadsCounter = threadsCounter;
      _fileFilter = filter;
      //when starting thread, increment working counter
      synchronized( _threadsCounter ) {
        _threadsCounter.workingThreads++;
      }
    }

    @Override
    public void run() {
      try {
        try {
          while( true ) {
            File dir = null;

            //retrieve directory from queue
            synchronized( _dirsQueue ) {
              // A job exits as soon as it finds the queue empty, even if other jobs are about to
              // queue more directories. The dispatcher starts new jobs for those.
              dir = _dirsQueue.poll();
              if( dir == null ) {
                //Break this while loop
                break;
              }
            }

            //scan directory
            File[] files = dir.listFiles( _fileFilter );
            if( files != null ) {
              for( File file : files ) {
                //queue subdirectories for scanning
                if( file.isDirectory() ) {
                  synchronized( _dirsQueue ) {
                    _dirsQueue.add( file );
                    _dirsQueue.notify();
                  }
                } else {
                  _files.add( file );
                }
              }
            }
          }

        } catch( Throwable t ) {
          Logger.getLogger().error( t );
        }

      } finally {
        // Decrementing in finally keeps the count accurate even when scanning throws, so the
        // dispatcher's termination check cannot hang.
        synchronized( _threadsCounter ) {
          _threadsCounter.workingThreads--;
          _threadsCounter.notify();
        }
      }

    }
  }

  public static interface ILineProcessor {

    boolean processLine( String sLine ) throws IOException;
  }

  /**
   * Children are removed before their directory, because File.delete fails on a non-empty
   * directory. Failures are ignored.
   */
  public static void deleteRecursively( final File file ) {
    if( file == null ) {
      return;
    }

    if( file.isDirectory() ) {
      final File[] aFiles = file.listFiles();
      if( aFiles != null ) {
        for( final File child : aFiles ) {
          deleteRecursively( child );
        }
      }
    }

    file.delete();
  }

  public static void copyRecursively( final File src, final File dest ) {
    if( src == null || dest == null ) {
      return;
    }

    if( src.isDirectory() ) {
      if( !dest.exists() ) {
        // A failed mkdir is not checked. Copying the children then fails per file and is only
        // logged.
        dest.mkdir();
      }
      final String[] aChildren = src.list();
      if( aChildren != null ) {
        for( final String child : aChildren ) {
          copyRecursively( new File( src, child ), new File( dest, child ) );
        }
      }
    } else {
      copyFile( src, dest );
    }
  }

  /**
   * The target is overwritten. Errors are logged, not thrown, so a partial copy can remain.
   */
  public static void copyFile( final File from, final File to ) {
    FileInputStream fin = null;
    FileOutputStream fout = null;

    try {
      fin = new FileInputStream( from );
      fout = new FileOutputStream( to );

      byte[] buffer = new byte[_BUFFER_SIZE];
      int bytes_read = 0;

      while( (bytes_read = fin.read( buffer )) != -1 ) {
        fout.write( buffer, 0, bytes_read );
      }
    } catch( IOException ioe ) {
      Logger.getLogger().error( "Cannot copy " + from.getAbsolutePath() + " to " + to.getAbsolutePath(), ioe ); //$NON-NLS-1$//$NON-NLS-2$
    } finally {
      close( fin );
      close( fout );
    }
  }

  /**
   * Returns file as string. Uses given character encoding if not null, otherwise native encoding.
   */
  public static String readFile( final File file, final String sEncoding ) {
    InputStream fis = null;
    BufferedReader reader = null;
    String sResult = null;

    try {
      fis = Files.newInputStream( file.toPath() );

      if( sEncoding != null ) {
        reader = new BufferedReader( new InputStreamReader( fis, sEncoding ) );
      } else {
        // Use native encoding if charset is not given.
        reader = new BufferedReader( new InputStreamReader( fis, EncodingUtil.getNativeEncoding() ) );
      }

      final StringBuilder stringBuilder = new StringBuilder();
      String sLine = null;
      final String ls = UString.getLineSeparator();

      // Line terminators are normalized to the platform separator, and every line, including the
      // last, gets one. An empty file yields "", while a read failure yields null.
      while( (sLine = reader.readLine()) != null ) {
        stringBuilder.append( sLine ).append( ls );
      }

      sResult = stringBuilder.toString();
    } catch( final IOException ioe ) {
      Logger.getLogger().error( "Cannot read " + file.getAbsolutePath(), ioe ); //$NON-NLS-1$
    } finally {
      close( reader );
      close( fis );
    }

    return sResult;
  }

  public static String readFile( final File file ) {
    return readFile( file, null );
  }

  public static void mkParentDirs( final File file ) {
    final File parent = file.getParentFile();
    if( parent != null && !parent.exists() ) {
      parent.mkdirs();
    }
  }

  public static void writeFile( final File file, final byte[] contents ) {
    FileOutputStream out = null;

    try {
      mkParentDirs( file );

      out = new FileOutputStream( file );
      out.write( contents );
    } catch( final IOException ioe ) {
      Logger.getLogger().error( ioe );
    } finally {
      close( out );
    }
  }

  /**
   * Creates temporary directory in the given directory.
   */
  public static File createTempDirectory( final String sPrefix, final String sSuffix, File directory ) {
    File result = null;

    try {
      if( !directory.exists() ) {
        directory.mkdirs();
      }

      // createTempFile reserves a unique name. It is then replaced with a directory of the same
      // name, and the isDirectory check below confirms the swap worked.
      final File tempFile = File.createTempFile( sPrefix, sSuffix, directory );
      if( tempFile.delete() ) {
        tempFile.mkdir();
      }

      if( tempFile.isDirectory() == true ) {
        result = tempFile;
      } else {
        Logger.getLogger().error( "Could not create temp directory" ); //$NON-NLS-1$
      }
    } catch( final IOException ioe ) {
      Logger.getLogger().error( ioe );
    }

    return result;
  }

  /**
   * Returns true when the path is missing or is a directory, which is never deleted here. It
   * returns false only when deleting an existing file fails.
   */
  public static boolean deleteFileIfExists( File file ) {
    if( file.isFile() && !file.delete() ) {
      Logger.getLogger().warn( "Cannot delete file " + file );
      return false;
    }

    return true;
  }

  /**
   * Get segments of file's absolute path.<br/>
   * On non-Windows OS, file-system root segment is empty string.<br/>
   * UNC path: \\example\try\sum.txt <br/>
   * 0 segment: \\example <br/>
   * 1 segment: try <br/>
   * 2 segment: sum.txt <br/>
   * Windows path: c:\sample\sum.txt <br/>
   * 0 segment: c: <br/>
   * 1 segment: sample <br/>
   * 2 segment: sum.txt <br/>
   * Linux path: /tmp/com.ellelia.xtest/sum.txt <br/>
   * 0 segment: <br/>
   * 1 segment: tmp <br/>
   * 2 segment: com.ellelia.xtest <br/>
   * 3 segment: sum.txt <br/>
   *
   * @param path path to file
   * @param useCanonicalPath if true - canonical path will be used; otherwise - absolute path
   * @return segments
   */
  public static String[] path2segments( File path, boolean useCanonicalPath ) {
    path = useCanonicalPath ? getCanonicalFileSymlinkSafe( path ) : path.getAbsoluteFile();

    LinkedList<String> segments = new LinkedList<String>();
    for( File segment = path; segment != null; segment = segment.getParentFile() ) {
      String name = segment.getName();
      // Only the filesystem root has an empty name and no parent. On Windows its path ("C:\" or a
      // UNC prefix) stands in as the first segment.
      if( UArch.isWindowsOS() && name.isEmpty() && segment.getParentFile() == null ) {
        // on Windows, path is like C:\...
        // {0} return drive name, eg. "C:\"
        // {1}..{n} return path segments
        name = segment.getPath();
        // The trailing separator is dropped so drive roots and UNC roots compare the same way in
        // segmentsEqual.
        if( name.endsWith( File.separator ) ) {
          // remove last separator to unify UNC path.
          name = name.substring( 0, name.length() - 1 );
        }
      }
      segments.addFirst( name );
    }
    return segments.toArray( new String[segments.size()] );
  }

  /**
   * Compare alphabetic name (case insensitive on Windows OS)
   *
   * @param segment1 name
   * @param segment2 name
   * @return if name are same
   */
  public static boolean segmentsEqual( String segment1, String segment2 ) {
    if( UArch.isWindowsOS() ) {
      return segment1.equalsIgnoreCase( segment2 );
    }
    return segment1.equals( segment2 );
  }

  public static void close( final Closeable closeable ) {
    if( closeable == null ) {
      return;
    }

    try {
      closeable.close();
    } catch( final IOException e ) {
      Logger.getLogger().error( "error while closing closeable", e );
    }
  }

  public static void close( final ObjectInput input ) {
    if( input == null ) {
      return;
    }

    try {
      input.close();
    } catch( final IOException e ) {
      Logger.getLogger().error( "error while closing object input", e );
    }
  }

  public static void close( final ObjectOutput output ) {
    if( output == null ) {
      return;
    }

    try {
      output.close();
    } catch( final IOException e ) {
      Logger.getLogger().error( "error while closing object output", e );
    }
  }

  /**
   * Read the file and passes each line, w/o terminators,
   * to a specified line processor. Iterates until a line
   * is null or line processor returns <code>false</code>.
   * <p/>
   * Takes the given character set to map characters to bytes.
   *
   * @param file
   *   File to read.
   * @param charsetName
   *   A named character set. If a file was saved using charset A, then use charset<br/>
   *   A for reading. If <code>null</code> defaults to a native system type <br/>
   *   character set.
   * @param lineProcessor
   *   Processes read line.
   * @param bProcessEndOfFile
   *   If <code>true</code>, processor gets called with line text set to
   *   <code>null</code> at end of file scenario to do any additional processing.
   * @throws IOException
   *   If the file or line processor is null, or the file cannot be opened or read.
   */
  public static void scanFile( final File file,
                               final String charsetName,
                               final ILineProcessor lineProcessor,
                               final boolean bProcessEndOfFile ) throws IOException {
    if( file == null ) {
      throw new IOException( "File is null - aborting." ); //$NON-NLS-1$
    }
    if( lineProcessor == null ) {
      throw new IOException( "Line processor is null - aborting." ); //$NON-NLS-1$
    }

    Reader inputReader = null;
    if( charsetName != null ) {
      final FileInputStream fileInputStream = new FileInputStream( file );
      try {
        inputReader = new InputStreamReader( fileInputStream, charsetName );
      } catch( final UnsupportedEncodingException e ) {
        // With an unknown charset the stream is closed and the method returns without calling the
        // processor, not even for end of file.
        close( fileInputStream );
        Logger.getLogger().error( e );
        return;
      }
    } else {
      inputReader = new InputStreamReader( Files.newInputStream( file.toPath() ),
                                           EncodingUtil.getNativeEncoding() );
    }

    final BufferedReader reader = new BufferedReader( inputReader );
    try {
      String line;

      // Reading stops at end of file or as soon as the processor returns false. The end-of-file
      // call below happens either way.
      for( line = reader.readLine(); line != null; ) {
        if( lineProcessor.processLine( line ) ) {
          line = reader.readLine();
        } else {
          line = null;
        }
      }
      // Some scenarios may require processing in end of file
      // scenario. Standard processor aims at line forwarding ONLY.
      if( bProcessEndOfFile ) {
        lineProcessor.processLine( null );
      }
    } finally {
      close( reader );
    }
  }

  public static String removeFileExtension( final String sFileName ) {
    if( sFileName != null ) {
      // Only the last dot counts: "a.tar.gz" becomes "a.tar", and ".profile" becomes "".
      final int idx = sFileName.lastIndexOf( '.' );
      if( idx >= 0 ) {
        return sFileName.substring( 0, idx );
      }
    }
    return sFileName;
  }

  public static void clearCanonicalFilesCache() {
    // With the retain property set, clearing is a no-op and cached entries stay until their keys
    // are garbage-collected.
    if( _RETAIN_PATH_CACHE_PROPERTY ) {
      return;
    }
    _CANONICAL_FILES_CACHE.clear();
  }

  private static final Map<File, File> _CANONICAL_FILES_CACHE = new WeakHashMap<File, File>();
  private static final boolean _DO_NOT_USE_PATH_CACHE_PROPERTY = Boolean.getBoolean( "cpptest.ioutil.no.path.cache" );
  private static final boolean _RETAIN_PATH_CACHE_PROPERTY = Boolean.getBoolean( "cpptest.ioutil.retain.path.cache" );

  private IOUtil() {
    // private constructor to hide the implicit one.
  }

  private static final String _PATH_UP = ".."; //$NON-NLS-1$

  private static final int _BUFFER_SIZE = 4096;
}
