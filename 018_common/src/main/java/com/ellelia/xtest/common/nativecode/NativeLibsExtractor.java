package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.PathUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.CRC32;

/**
 * Support for loading native libraries from resources inside the Jar.
 * This class handles extraction from native library from inside of a Jar archive.
 * Additionally it provides support for caching extracted native libraries, by using CRC value as a directory suffix of extracted
 * filed
 */
public class NativeLibsExtractor {

  public NativeLibsExtractor( final File jarFile, final File stateDir ) {
    _jarFile = jarFile;
    _stateDir = stateDir;
    // Entries are matched by this prefix, e.g. "os/Windows_10/amd64", so only the current
    // platform's libraries are hashed and extracted.
    _libPath = "os/" + PathUtil.normalizePath( NativeDLL.getOSArchLibraryDir() );
  }

  /**
   * @return path with extracted native libraries.
   */
  public File performExtraction() {
    try {
      // The CRC of the library contents names the cache directory, so a jar with changed libraries
      // extracts into a fresh directory, while unchanged ones reuse files already there.
      final long crc = computeNativeLibsCrc();
      _nativesDir = new File( _stateDir, "natives_" + crc );
      final File osBaseDir = new File( _nativesDir, "os" );
      osBaseDir.mkdirs();
      // Must run after the CRC pass, which sets the target directory used by each extraction.
      extractNativeLibs();
      return osBaseDir;
    } catch( final IOException ioe ) {
      // let's report as it's not really expected :).
      Logger.getLogger().error( ioe );
    } catch( final RuntimeException re ) {
      // let's extract "exceptions" from lambdas
      final Throwable cause = re.getCause();
      if( cause instanceof IOException ) {
        Logger.getLogger().error( cause );
      } else {
        Logger.getLogger().error( re );
      }
    }
    return null;
  }

  private long computeNativeLibsCrc() throws IOException {
    try( FileInputStream fis = new FileInputStream( _jarFile ) ) {
      process( fis, this::isNativeLibEntry, this::updateCRC );
    }
    // The CRC field accumulates across calls, so this is only meaningful on the first extraction
    // by an instance.
    return _crc.getValue();
  }

  private void extractNativeLibs() throws IOException {
    // extract to the calculated location
    try( FileInputStream fis = new FileInputStream( _jarFile ) ) {
      process( fis, this::isNativeLibEntry, this::extractNativeLib );
    }
  }

  /**
   * Processes subsequent entries in <code>in</code> filtering with <code>filter</code> and running <code>consumer</code> on each chosen
   * entry.
   * 
   * @param in
   *          input stream of the Jar
   * @param filter
   *          predicate over the JarEntry
   * @param consumer
   *          consume with the processed entry
   * @throws IOException
   *           on I/O error or a data format problem
   */
  private static void process( final InputStream in, final Predicate<JarEntry> filter,
      final BiConsumer<JarEntry, JarInputStream> consumer ) throws IOException {
    JarInputStream jin = null;
    try {
      jin = new JarInputStream( in );
      JarEntry entry;
      while( (entry = jin.getNextJarEntry()) != null ) {
        if( !filter.test( entry ) ) {
          continue;
        }
        consumer.accept( entry, jin );
      }
    } finally {
      if( jin != null ) {
        jin.close();
      }
    }
  }

  /**
   * Checks whether the <code>jarEntry</code> is the entry with native library.
   * Accepts only entry that is <code>os/${os.name}/${os.arch}</code>.
   * 
   * @param jarEntry
   *          the entry of the Jar file.
   * @return true when entry is a native library.
   */
  private boolean isNativeLibEntry( final JarEntry jarEntry ) {
    final String name = jarEntry.getName();
    // A plain prefix match, so any path starting with the prefix is accepted, including names that
    // merely share it.
    if( name == null || !name.startsWith( _libPath ) || jarEntry.isDirectory() ) {
      return false;
    }
    return true;
  }

  /**
   * Updates the CRC with the given entry and data.
   * 
   * @param entry
   *          the entry of the Jar file.
   * @param stream
   *          the stream with data to update from entry
   * @throws RuntimeException
   *           on I/O error
   */
  private void updateCRC( final JarEntry entry, final JarInputStream stream ) throws RuntimeException {
    final byte[] buffer = new byte[BUFFER_SIZE];
    int bytesRead;
    try {
      while( (bytesRead = stream.read( buffer )) != -1 ) {
        _crc.update( buffer, 0, bytesRead );
      }
    } catch( final IOException ioe ) {
      throw new RuntimeException( ioe );
    }
  }

  /**
   * Extract native library data to the native directory in state dir.
   * 
   * @param jarEntry
   *          the entry of the Jar file.
   * @param jarStream
   *          the stream with contents of the entry
   * @throws RuntimeException
   *           on I/O error
   */
  private void extractNativeLib( final JarEntry jarEntry, final JarInputStream jarStream ) throws RuntimeException {
    final String name = jarEntry.getName();
    if( name == null ) {
      Logger.getLogger().error( "Unexpected JarEntry without name." );
      return;
    }
    String path = PathUtil.normalizePath( name );
    // A name with no "/" would make lastIndexOf return -1 and substring throw; names passing the
    // filter always contain one.
    final String dirPath = path.substring( 0, path.lastIndexOf( '/' ) );
    final File dir = new File( _nativesDir, dirPath );
    if( !dir.exists() ) {
      dir.mkdirs();
    }
    try {
      extractFile( jarStream, _nativesDir, name );
    } catch( final IOException ioe ) {
      // propagate
      throw new RuntimeException( ioe );
    }
  }

  private static void extractFile( final JarInputStream in, final File outdir, final String name ) throws IOException {
    final File extractedFile = new File( outdir, name );
    // Existing files are kept as they are, so a partly written file from an interrupted run is not
    // rewritten.
    if( extractedFile.exists() ) {
      return;
    }
    final byte[] buffer = new byte[BUFFER_SIZE];
    BufferedOutputStream out = null;
    try {
      int count = -1;
      out = new BufferedOutputStream( new FileOutputStream( extractedFile ) );
      while( (count = in.read( buffer )) != -1 ) {
        out.write( buffer, 0, count );
      }
    } finally {
      if( out != null ) {
        out.close();
      }
    }
  }

  private final File _jarFile;
  private final File _stateDir;
  private final String _libPath;
  private final CRC32 _crc = new CRC32();
  private File _nativesDir;

  private final static int BUFFER_SIZE = 4096;
}
