package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.USystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * IO utilities.
 */
public final class IOUtils {

  /**
   * Prohibits instantitation.
   */
  private IOUtils() {
  }

  /**
   * Returns the most basic filename, without extension and directory path.
   * Doesn't strip extension if it occurs prior to the last slash in path name.
   * Examples:
   * <pre>
   *   (null, true, true) null
   *   ("", true, true) ""
   *   ("a/", true, true) ""
   *   ("a/A.txt", false, true) "a/A"
   *   ("/etc.conf/hosts", false, true) "/etc.conf/hosts" - filename without extension doesn't have dot
   *   ("/etc.conf/hosts", true, true) "hosts" - without directory path and extension
   *   ("/etc.conf/hosts", true, false) "hosts" - without directory path
   *   ("/etc.conf/hosts.ext1", false, true) "/etc.conf/hosts" - without extension
   *   ("/etc.conf/hosts.ext1", false, false) "/etc.conf/hosts.ext1" - as is
   * </pre>
   * @param sPath - path name
   * @param bNukeDir stripes directory part
   * @param bNukeExt stripes extension
   * @return The stripped file name.
   */
  public static String getBaseName( String sPath, boolean bNukeDir, boolean bNukeExt ) {
    // Null and empty input are returned unchanged.
    if( sPath == null || sPath.length() <= 0 ) {
      return sPath;
    }
    StringBuffer sbBuffer = new StringBuffer( sPath );
    int beginnigOfFileNameIndex = 0;

    // find last slash, forward or backward
    int fromIdx = sbBuffer.length() - 1;
    if( fromIdx >= 0 ) {
      int posfs = sPath.lastIndexOf( '/', fromIdx );
      int posbs = sPath.lastIndexOf( '\\', fromIdx );
      // lastIndexOf gives -1 when there is no separator, so the name starts at 0. For "a\\b/c.txt"
      // both separators count and the start is 4.
      beginnigOfFileNameIndex = Math.max( posbs, posfs ) + 1;
    }

    if( bNukeExt ) {
      // only a dot after the last slash starts an extension
      int pos = sPath.lastIndexOf( '.' );
      // A dot at the very start of the name is kept, so "dir/.hidden" keeps ".hidden".
      if( pos > beginnigOfFileNameIndex ) {
        // The extension is cut before the directory part, so the index found in the original
        // string still applies to the buffer.
        sbBuffer.delete( pos, sbBuffer.length() );
      }
    }
    if( bNukeDir ) {
      sbBuffer.delete( 0, beginnigOfFileNameIndex );
    }
    return sbBuffer.toString();
  }

  public static void copy( InputStream source, OutputStream destination ) throws IOException {
    copy( source, destination, COPY_BUFFER_SIZE );
  }

  /**
   * Copies data from an input to output stream using buffered streams.
   * Both streams are closed afterwards.
   *
   * @param source Source.
   * @param destination Destination.
   * @param bufferSize Size of the buffer used for copying.
   * @throws IOException If exception thrown.
   */
  public static void copy( InputStream source, OutputStream destination, final int bufferSize ) throws IOException {
    BufferedInputStream bufferedSource = null;
    BufferedOutputStream bufferedDestination = null;
    try {
      bufferedSource = new BufferedInputStream( source, bufferSize );
      bufferedDestination = new BufferedOutputStream( destination, bufferSize );

      // Transfer bytes from in to out
      final byte[] aBuffer = new byte[bufferSize];
      int numOfBytes = 0;
      while( ( numOfBytes = bufferedSource.read( aBuffer ) ) != -1 ) {
        bufferedDestination.write( aBuffer, 0, numOfBytes );
      }
      bufferedDestination.flush();
    } finally {
      // Both wrappers and the raw streams are closed even when copying fails; closing the buffered
      // output also flushes it. Callers must not use either stream after this.
      close( bufferedSource );
      close( bufferedDestination );
      close( source );
      close( destination );
    }
  }

  /**
   * Closes given stream, logging any exception that occurs.
   * @param toClose object to close, ignored if null.
   */
  public static <T extends Closeable> void close( T toClose ) {
    if( toClose == null ) {
      return;
    }
    try {
      toClose.close();
    } catch( IOException e ) {
      Logger.getLogger().error( "Error while closing.", e );
    }
  }

  /**
   * Closes <code>InputStream</code>, handling null pointers.
   * Any exception is logged.
   *
   * @param in <code>InputStream</code> to close.
   */
  public static void close( InputStream in ) {
    try {
      if( in != null ) {
        in.close();
      }
    } catch( IOException ioe ) {
      Logger.getLogger().error( "Error while closing input stream.", ioe );
    }
  }

  /**
   * Closes the output stream, reporting any IOException to the log.
   *
   * @param out stream to close
   */
  public static void close( OutputStream out ) {
    try {
      if( out != null ) {
        out.close();
      }
    } catch( IOException ex ) {
      Logger.getLogger().error( "error while closing output stream", ex );
    }
  }

  /**
   * Closes the reader, reporting any IOException to the log.
   *
   * @param in stream to close
   */
  public static void close( Reader in ) {
    try {
      if( in != null ) {
        in.close();
      }
    } catch( IOException ex ) {
      Logger.getLogger().error( "error while closing input stream", ex );
    }
  }

  /**
   * Closes the writer (output stream), reporting any IOException to the log.
   *
   * @param out stream to close
   */
  public static void close( Writer out ) {
    try {
      if( out != null ) {
        out.close();
      }
    } catch( IOException ex ) {
      Logger.getLogger().error( "error while closing output stream", ex );
    }
  }

  public static void close( RandomAccessFile file ) {
    try {
      if( file != null ) {
        file.close();
      }
    } catch( IOException ex ) {
      Logger.getLogger().error( "error while closing random access file", ex );
    }
  }

  public static void close( ZipFile file ) {
    try {
      if( file != null ) {
        file.close();
      }
    } catch( IOException ioe ) {
      Logger.getLogger().error( "error while closing zip file", ioe );
    }
  }

  public static void close( ServerSocket socket ) {
    try {
      if( socket != null ) {
        socket.close();
      }
    } catch( IOException couldNotClose ) {
      Logger.getLogger().error( "error while closing ServerSocket ", couldNotClose );
    }
  }

  public static void close( Socket socket ) {
    try {
      if( socket != null ) {
        socket.close();
      }
    } catch( IOException couldNotClose ) {
      Logger.getLogger().error( "error while closing Socket ", couldNotClose );
    }
  }

  /**
   * Creates a new temporary directory. A temporary file with the specified
   * prefix and suffix is created in the temporary directory, deleted and
   * replaced by a directory of the same name.
   * @param sPrefix the prefix string to be used in generating the file's name
   * @param sSuffix the suffix string to be used in generating the file's name
   * @return the created directory
   * @throws IOException if an error occurs
   */
  public static File createTempDirectory( String sPrefix, String sSuffix ) throws IOException {
    // createTempFile reserves a unique name; the file is swapped for a directory of the same name.
    // Another process can take the name between the delete and the mkdir, and then mkdir fails.
    File result = File.createTempFile( sPrefix, sSuffix );
    if( !result.delete() ) {
      throw new IOException( "cannot delete temporary file" );
    }
    if( !result.mkdir() ) {
      throw new IOException( "cannot create temporary directory" );
    }
    return result;
  }

  /**
   * Recursively deletes all files and folders in the given directory.
   * Does not delete the given directory itself.
   */
  public static void emptyDirectory( File dir ) {
    // listFiles returns null for a non-directory or on an I/O error, which is quietly ignored.
    File[] files = dir.listFiles();
    if( files == null ) {
      return;
    }
    for( File file : files ) {
      recursivelyRemove( file );
    }
  }

  /**
   * Given a file. If it is a directory, recursively removes it.
   * @param file the start file to remove.
   */
  public static void recursivelyRemove( File file ) {
    if( file.isDirectory() && !Files.isSymbolicLink( file.toPath() ) ) {
      emptyDirectory( file );
    }
    // The result of delete() is ignored, so files that cannot be removed are left behind without
    // notice.
    file.delete();
  }

  /**
   * If the directory does not exist, directory is created.
   * If it exists, all files and recursive folders are deleted.
   *
   * @throws IOException when it was not possible to create directory
   */
  public static void ensureEmptyDirectory( File dir ) throws IOException {
    if( !dir.exists() ) {
      // mkdir creates only the last path element, so a missing parent makes this throw.
      if( !dir.mkdir() ) {
        throw new IOException( "Can not create directory: " + dir );
      }
    } else if( !dir.isDirectory() ) {
      throw new IOException( "Can not create directory, a file exists at the requested location: " + dir );
    } else {
      IOUtils.emptyDirectory( dir );
    }
  }

  /**
   * Converts the named path into canonical form, which is the absolute path with
   * symbolic names changed into their normal form and with a case more closely
   * matching the real file-system name .
   *
   * @param sFileName Path to canonicalize.
   * @return String consisting of the canonical form of filename.
   * Returns null if sFileName string is null.
   * @see java.io.File#getCanonicalPath()
   */
  public static String canonicalizeFileName( String sFileName ) {
    if( sFileName == null ) {
      return null;
    }
    try {
      // If canonicalisation fails, the input is returned unchanged, so the result may be relative
      // or not canonical.
      return new File( sFileName ).getCanonicalPath();
    } catch( IOException ex ) {
      Logger.getLogger().warn( ex );
      // return original
      return sFileName;
    }
  }

  /**
   * Converts the path of given file into canonical form, which is the absolute path with
   * symbolic names changed into their normal form and with a case more closely
   * matching the real file-system name .
   *
   * @param file Path to canonicalize.
   * @return File corresponding with the canonical form of filename.
   * Returns null if file is null.
   * @see java.io.File#getCanonicalFile()
   */
  public static File canonicalizeFile( File file ) {
    if( file == null ) {
      return null;
    }
    try {
      return file.getCanonicalFile();
    } catch( IOException ex ) {
      Logger.getLogger().warn( ex );
      // return original
      return file;
    }
  }

  /**
   * Returns content of file as byte[].
   *
   * @param file The file to be read.
   * @return content of file as byte[] or null if file is null
   * @exception IOException - if an I/O error occurs
   * @exception java.io.FileNotFoundException - if the named file does not exist,
   * is a directory rather than a regular file, or for some other reason cannot
   * be opened for reading.
   */
  public static byte[] toByteArray( File file ) throws IOException {
    if( file == null ) {
      return null;
    }
    return UIO.toByteArray( file );
  }

  /**
   * Writes byte array to a file.
   *
   * @param file The file written to.
   * @param aContents The contents to write to file.
   * @exception IOException - if an I/O error occurs.
   */
  public static void writeFile( File file, byte[] aContents ) throws IOException {
    // A null file or null contents writes nothing and does not throw.
    if( file == null || aContents == null ) {
      return;
    }

    FileOutputStream out = null;
    try {
      mkParentDirs( file );

      out = new FileOutputStream( file );
      out.write( aContents );
    } finally {
      close( out );
    }
  }

  /**
   * Creates resource directories.
   *
   * @param sPath Path to resource.
   */
  public static void mkParentDirs( String sPath ) {
    mkParentDirs( new File( sPath ) );
  }

  /**
   * Get stream of system resource.
   *
   * @param sPath Path to resource.
   * @return <code>InputStream</code> from system resource, if any, or null.
   */
  public static InputStream getSystemResourceAsStream( String sPath ) {
    URL url = getSystemResource( sPath );
    if( url == null ) {
      return null;
    }

    try {
      return url.openStream();
    } catch( IOException ex ) {
      // IO problem, logging and ignoring
      Logger.getLogger().warn( ex );
      return null;
    }
  }

  /**
   * Get url to system resource.
   *
   * @param sPath Path to resource.
   * @return <code>URL</code> to system resouce, if any or <code>null</code>.
   */
  public static URL getSystemResource( String sPath ) {
    // try to grab resource from the "system"
    URL url = ClassLoader.getSystemResource( sPath );

    // try to grab from the loader of this class
    if( url == null ) {
      url = CLASS_LOADER.getResource( sPath );
    }

    return url;
  }

  public static PrintStream getPrintStreamFor( String sPath ) throws IOException {
    return getPrintStreamFor( sPath, null );
  }

  public static PrintStream getPrintStreamFor( String sPath, String sEncoding ) throws IOException {
    // A null path, "stdout" or "stderr" returns the shared JVM streams; closing the result closes
    // those streams for the whole process.
    if( sPath == null ) {
      return System.out;
    }

    if( STDOUT.equals( sPath ) ) {
      return System.out;
    }

    if( STDERR.equals( sPath ) ) {
      return System.err;
    }

    mkParentDirs( sPath );
    if( sEncoding == null ) {
      // The returned stream is buffered without autoflush, so output reaches the file only on
      // flush or close.
      return new PrintStream( new BufferedOutputStream( new FileOutputStream( sPath ) ) );
    }
    return new PrintStream( new BufferedOutputStream( new FileOutputStream( sPath ) ),
                            false,
                            sEncoding );
  }

  /**
   * Creates resource directories.
   *
   * @param file Resource name.
   */
  public static void mkParentDirs( File file ) {
    UIO.mkParentDirs( file );
  }

  /**
   * Checks whether given String describes an existing directory.
   *
   * @param sPath An String of file path
   */
  public static boolean isExistingDirectory( String sPath ) {
    if( sPath == null ) {
      return false;
    }
    File file = new File( sPath );
    if( file.exists() && file.isDirectory() ) {
      return true;
    }
    return false;
  }

  /**
   * Changes file permissions on UNIX-based systems. This method
   * runs 'chmod mode' on given file.
   *
   * @param file File to change permissions on.
   * @param permission mode argument to chmod.
   * @return True on success, false otherwise.
   */
  public static boolean chmod( File file, int permission ) {
    // On Windows nothing is done and success is reported.
    if( USystem.isWindowsOS() ) {
      return true;
    }

    boolean bStatus = false;
    String[] asCmd = new String[]{
      "chmod", // NoI18N
      String.valueOf( permission ),
      file.getAbsolutePath()
    };

    Process process = null;
    try {
      process = Runtime.getRuntime().exec( asCmd );
      // The process streams are not drained; this relies on chmod producing little output.
      int exitValue = process.waitFor();
      bStatus = ( exitValue == 0 );
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    } catch( InterruptedException e ) {
      Logger.getLogger().warn( e );
    } finally { 
      if( process != null ) {
        // The child's pipes are closed to release their handles, whether or not the command
        // succeeded.
        IOUtils.close( process.getOutputStream() );
        IOUtils.close( process.getErrorStream() );
        IOUtils.close( process.getInputStream() );
      }
    }

    return bStatus;
  }

  /**
   * Return a file name suitable for processing by the system. On case-insensitive
   * file systems the name is converted to lower case, otherwise it is not changed.
   *
   * @param sName original name
   */
  public static String getSystemDependentFileName( String sName ) {
    if( sName == null ) {
      return sName;
    }
    // toLowerCase() uses the default locale, so results depend on that locale.
    return PathUtil.caseInsensitiveFileSystem() ? sName.toLowerCase() : sName;
  }

  /** Loader which loaded the definition of this class. */
  public static final ClassLoader CLASS_LOADER = IOUtils.class.getClassLoader();

  /** Convenience constant for stdout */
  public static final String STDOUT = "stdout";

  /** Convenience constant for stderr */
  public static final String STDERR = "stderr";

  /**
   * Default copy buffer of 32 KiB, used for both the buffered streams and the transfer array.
   */
  private static final int COPY_BUFFER_SIZE = 32768;
}
