package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.IConstants;
import com.ellelia.xtest.common.IFileInfoProvider;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.cache.AbstractResultsCache;
import com.ellelia.xtest.common.cache.FileResultsCache;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.httpclient.SHttpClient;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.logging.api.LoggingUtil;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

public final class FileUtil {

  /**
   * Empty array of File objects.
   */
  public static final File[] EMPTY_FILE_ARRAY = new File[0];

  /**
   * Extension of text file.
   */
  public static final String TEXT_FILE_EXTENSION = ".txt";

  /**
   * MD5 algorithm.
   */
  private static final String MD5_ALGORITHM = "MD5"; //$NON-NLS-1$

  /**
   * File prefix for implicit protocol.
   */
  public static final String FILE_PROTOCOL = "file"; //$NON-NLS-1$

  /**
   * Buffer size for file streams.
   */
  private static final int BUFFER_SIZE = 32768;

  /**
   * Length of file buffer.
   */
  private static final int FILE_READ_BUFFER_LENGTH = 512;

  /**
   * Line separator.
   */
  private static final String LINE_SEPARATOR = IStringConstants.LINE_SEPARATOR;

  // cache for ult file content computation
  private static AbstractResultsCache _fileHasULTResultsCache = null;

  private static final Random RND = new Random();

  private FileUtil() {
    // util class. No instances.
  }

  /*
   * ------------------------------------------------------------------- Local storage
   * ------------------------------------------------------------------- 
   */

  /**
   * Get local storage directory.
   * 
   * @param context service context
   * @return local storage directory
   */
  public static File getLocalStorageDir( IParasoftServiceContext context ) {
    // A null context falls back to empty preferences, so LoggingUtil works out the default
    // location.
    Properties props = (context != null ? context.getPreferences() : new Properties());
    return getLocalStorageDir( props );
  }

  /**
   * Get local storage directory.
   * 
   * @param props properties containing preference constants
   * @return local storage directory
   */
  public static File getLocalStorageDir( Properties props ) {
    return LoggingUtil.getLocalStorageDir( props );
  }

  /**
   * Get local storage directory.
   * 
   * @param context service context
   * @param sModuleId ID of module owning the home directory
   * @return local storage directory
   */
  public static File getLocalStorageDir( IParasoftServiceContext context, String sModuleId ) {
    // The module id is localized before being used as a directory name, so a path with the raw id
    // may point elsewhere.
    sModuleId = ParasoftConstants.localizeQualifiedIdentifier( sModuleId );
    File configDir = getLocalStorageDir( context );
    return new File( configDir, sModuleId );
  }

  /**
   * Get the default temporary directory of the Java VM.
   */
  public static File getJavaTempDir() {
    String sTempPath = System.getProperty( "java.io.tmpdir" ); //$NON-NLS-1$
    if( sTempPath != null && sTempPath.length() > 0 ) {
      return new File( sTempPath );
    }
    return null;
  }

  /*
   * ------------------------------------------------------------------- Temporary directory
   * ------------------------------------------------------------------- 
   */

  /**
   * Returns the temporary directory under the local storage directory.
   * 
   * @param context context of a particular session (optional, can be null)
   * @return the temporary directory under the local storage directory
   * @throws IOException if directory made in place of specified path cannot be created or is non-writable
   */
  public static File getTempDir( IParasoftServiceContext context ) throws IOException {
    File configDir = getLocalStorageDir( context );
    File tempDir = new File( configDir, "temp" ); //$NON-NLS-1$
    // mkdirs is called even if the directory exists. Its return value is ignored, and the
    // isDirectory check below decides success.
    tempDir.mkdirs(); // make sure if already exists
    if( !tempDir.isDirectory() ) {
      String sErrorMessage = "Failed to create temporary directory at " + tempDir.getPath();
      Logger.getLogger().error( sErrorMessage );
      throw new IOException( sErrorMessage );
    }
    if( !tempDir.canWrite() ) {
      String sErrorMessage = "Temporary directory is not writable at " + tempDir.getPath(); //$NON-NLS-1$
      Logger.getLogger().error( sErrorMessage );
      throw new IOException( sErrorMessage );
    }
    return tempDir;
  }

  /**
   * @return the absolute path of the temporary directory (see {@link #getTempDir(IParasoftServiceContext)})
   * @throws IOException if the directory cannot be created or is not writable
   */
  public static String getTmpDirPath( IParasoftServiceContext context ) throws IOException {
    return getTempDir( context ).getAbsolutePath();
  }

  /**
   * Creates an empty temporary file in the temporary directory.
   * 
   * @param context context of a particular session (optional, can be null)
   * @param sFilePrefix a prefix for a temporary file (e.g. '<TMP>/ca_xtest_dir108800854/pa').
   * @return temporary file
   * @throws IOException if file cannot be created
   */
  public static File createTempFile( IParasoftServiceContext context, String sFilePrefix )
    throws IOException {
    return createTempFile( context, sFilePrefix, null );
  }

  /**
   * Creates an empty temporary file in the temporary directory.
   * 
   * @param context context of a particular session (optional, can be null)
   * @param sFilePrefix a prefix for a temporary file (e.g. '<TMP>/ca_xtest_dir108800854/pa').
   * @param sFileExt an extension of this temporary file (e.g. '<TMP>/ca_xtest_dir108800854/pa123.java'). If
   * nullified, the default extension (".tmp") is applied (e.g. '<TMP>/ca_xtest_dir108800854/pa123.tmp').
   * @return temporary file
   * @throws IOException if file cannot be created
   */
  public static File createTempFile( IParasoftServiceContext context, String sFilePrefix,
    String sFileExt ) throws IOException {
    File tempDir = getTempDir( context );
    sFilePrefix = getValidTmpPrefix( sFilePrefix );
    return File.createTempFile( sFilePrefix, sFileExt, tempDir );
  }

  /**
   * Does the same as {@link #createTempFile(IParasoftServiceContext, String, String)} except for that, the created temp file
   * will be deleted on normal termination of the JVM.
   * 
   * @see File#deleteOnExit()
   */
  public static File createTempFileDeletedOnExit( IParasoftServiceContext context,
    String sFilePrefix, String sFileExt ) throws IOException {
    File tempFile = createTempFile( context, sFilePrefix, sFileExt );
    tempFile.deleteOnExit();
    return tempFile;
  }

  /**
   * Determine if the file can be written to (opened for appending).
   * 
   * @param file the file to check
   * @return true if the file can be written to
   */
  public static boolean canWrite( File file ) {
    if( file != null && file.canWrite() ) {
      FileOutputStream fos = null;
      try {
        // Opens in append mode so the existence test does not truncate the file. The stream is
        // closed right away.
        fos = new FileOutputStream( file, true );
      }
      catch( FileNotFoundException fnfe ) {
        return false;
      }
      finally {
        IOUtils.close( fos );
      }

      return true;
    }

    return false;
  }

  /**
   * Creates temporary directory based on random names.
   * 
   * @param context context
   * @param sPrefix prefix of directory name
   * @return temporary directory
   * @throws IOException if directory made in place of temporary storage location cannot be created
   */
  public static File createUniqueTempDir( IParasoftServiceContext context, final String sPrefix )
    throws IOException {
    return createUniqueTempDir( context, sPrefix, null );
  }

  /**
   * Creates temporary directory based on random names.
   * 
   * @param context context
   * @param sPrefix prefix of directory name
   * @param sRelativePath path under a temporary directory where 'unique' one should be created
   * @return temporary directory
   * @throws IOException if directory made in place of temporary storage location cannot be created
   */
  public static File createUniqueTempDir( IParasoftServiceContext context, final String sPrefix,
    String sRelativePath ) throws IOException {
    StringBuffer sbPath = new StringBuffer();
    File tempDir = getTempDir( context );
    sbPath.append( tempDir.getPath() );
    if( sRelativePath != null ) {
      sbPath.append( File.separator ).append( sRelativePath );
    }
    String baseDirPath = sbPath.toString();
    File baseDir = UIO.mkdirs( baseDirPath );
    if( baseDir == null ) {
      throw new IOException( NLS.getFormatted( "Base dir cannot be obtained for: {0}", baseDirPath ) ); //$NON-NLS-1$
    }
    if( !baseDir.canWrite() ) {
      throw new IOException( NLS.getFormatted( "Access to dir: {0} is denied", baseDir.getAbsolutePath() ) ); //$NON-NLS-1$
    }

    // asynchronously remove old directories with the same prefix
    deleteAllMatchingFilter( baseDir, new FileFilter() {
      @Override
      public boolean accept( File file ) {
        if( !file.isDirectory() ) {
          return false;
        }
        if( !file.getName().startsWith( sPrefix ) ) {
          return false;
        }
        return isLastModificationBeforeDays( file, TEMP_DIR_FOR_DELETE_LAST_MODIFICATION_IN_DAYS );
      }
    }, true );

    // Random names may already exist. After 100 failed mkdir attempts the method returns null
    // rather than throwing.
    final int TEMP_DIR_ATTEMPS = 100; // limited number of attempts
    for( int attempt = 0; attempt < TEMP_DIR_ATTEMPS; ++attempt ) {
      File dir = new File( baseDir, nextRandom( sPrefix, -1 ) );
      if( dir.mkdir() ) {
        return dir;
      }
    }
    return null;
  }

  public static File createPseudoTempFile( IParasoftServiceContext context, String sPrefix,
    String sSuffix ) throws IOException {
    File tmpDir = getTempDir( context );
    File tempFile = new File( tmpDir, sPrefix + sSuffix );
    if( tempFile.exists() ) {
      try {
        // File.delete reports failure through its return value, which is ignored. Only a
        // SecurityException leads to the fallback.
        tempFile.delete();
      }
      catch( SecurityException se ) {
        // Cannot delete the existing file, fall back to a unique temporary file.
        return createTempFile( context, sPrefix, sSuffix );
      }
    }
    // If the old file could not be deleted, createNewFile returns false and the existing file is
    // reused, so the canWrite check below is what triggers the fallback.
    tempFile.createNewFile();
    if( !tempFile.canWrite() ) {
      // Cannot write to the file, fall back to a unique temporary file.
      tempFile = createTempFile( context, sPrefix, sSuffix );
    }
    return tempFile;
  }

  public static String nextRandom( String sPrefix, int limitedValue ) {
    // Math.abs(Integer.MIN_VALUE) stays negative, so without a limit the name can rarely end in a
    // minus sign. With a positive limit the suffix lies in 0 to limit-1.
    return sPrefix + Math.abs( limitedValue > 0 ? RND.nextInt( limitedValue ) : RND.nextInt() );
  }

  /**
   * Get extension of specified file (without dot). Name of file is handled.
   * 
   * @param file file to get extension of
   * @return extension of file
   */
  public static String getExtension( File file ) {
    if( file != null ) {
      return getExtension( file.getName() );
    }
    return null;
  }

  /*
   * ------------------------------------------------------------------- Checksum
   * ------------------------------------------------------------------- 
   */

  /**
   * Produces checksum for File.
   * 
   * @param file file
   * @return byte of checksum.
   */
  public static byte[] calculateChecksum( File file ) {
    try {
      MessageDigest algorithm = MessageDigest.getInstance( MD5_ALGORITHM );
      byte[] data = UIO.toByteArray( file );
      return algorithm.digest( data );
    }
    catch( IOException ioe ) {
      return IConstants.EMPTY_BYTE_ARRAY;
    }
    catch( NoSuchAlgorithmException nsae ) {
      throw new ParasoftRuntimeException( nsae );
    }
  }

  /**
   * Calculate file hash.
   * 
   * @param info file info provider - i.e. reading data from the file
   * @param commentSuppressionsComputer comment suppressions computer (optional, can be null)
   * @param calculateLinehash calculates lines's hashes
   * @param extension file extension
   * @return file/line hash container; if reading from file failed, container with fileHash = 0 and linesHashes = null
   * is returned
   */
  public static HashContainer calculateFileAndLineHash( IFileInfoProvider info,
    ICommentSuppressionsComputer commentSuppressionsComputer, boolean calculateLinehash,
    String extension ) {
    HashingInputStream stream = null;
    BufferedReader reader = null;
    int lineCount = 0;
    // Starts at 100 slots and grows with extendCapacity. The array is trimmed to the exact line
    // count after reading.
    int[] lineHashes = calculateLinehash ? new int[100] : null;
    try {
      try {
        InputStream in = info.getContents();
        String sCharset = info.getCharset();
        if( in == null ) {
          Logger.getLogger().warn( "IFileContentsProvider.getContents() returned null stream" ); //$NON-NLS-1$
          return createUnknown();
        }

        // The hash is taken over the raw bytes as the reader pulls them, so the whole stream must
        // be read through the reader for the file hash to cover every byte.
        stream = new HashingInputStream( in );
        // A null charset falls back to the platform's native encoding. An unsupported charset name
        // throws, and the catch below turns that into the unknown result.
        InputStreamReader isReader = (sCharset != null
          ? new InputStreamReader( stream, sCharset )
          : new InputStreamReader( stream, EncodingUtil.getNativeEncoding() ));
        reader = new BufferedReader( isReader );
      }
      catch( Exception exc ) {
        Logger.getLogger().warn( exc );
        return createUnknown();
      }

      if( calculateLinehash ) {
        String currentLine;
        if( commentSuppressionsComputer != null ) {
          while( (currentLine = reader.readLine()) != null ) {
            lineCount++;
            if( lineCount > lineHashes.length ) {
              lineHashes = extendCapacity( lineHashes, lineCount );
            }
            currentLine = commentSuppressionsComputer.removeSuppressionComment( currentLine, extension );
            // Trailing whitespace is removed before hashing, so lines that differ only in trailing
            // blanks get the same hash.
            lineHashes[lineCount - 1] = UString.trimTrailingWhitespaces( currentLine ).hashCode();
          }
        }
        else {
          while( (currentLine = reader.readLine()) != null ) {
            lineCount++;
            if( lineCount > lineHashes.length ) {
              lineHashes = extendCapacity( lineHashes, lineCount );
            }
            lineHashes[lineCount - 1] = UString.trimTrailingWhitespaces( currentLine ).hashCode();
          }
        }
        // The result array length always equals lineCount. An empty file gives a zero-length
        // array, not null.
        if( lineCount < lineHashes.length ) {
          int[] array = new int[lineCount];
          System.arraycopy( lineHashes, 0, array, 0, lineCount );
          lineHashes = array;
        }
      }
      else {
        while( reader.readLine() != null ) {
          lineCount++;
        }
      }
    }
    catch( Exception exc ) {
      Logger.getLogger().error( exc );
      return createUnknown();
    }
    finally {
      IOUtils.close( reader );
      IOUtils.close( stream );
    }

    // The hash is read after the finally block has closed the stream. stream is never null on this
    // path, because a null stream already returned the unknown result.
    int fileHash = (stream == null ? 0 : stream.getHash());
    return new HashContainer( fileHash, lineCount, lineHashes );
  }

  private static HashContainer createUnknown() {
    // A line count of -1 together with null line hashes marks a read failure, which callers can
    // tell apart from an empty file (0 lines).
    return new HashContainer( 0, -1, null );
  }

  private static int[] extendCapacity( int[] array, int minCapacity ) {
    int oldCapacity = array.length;
    int[] oldData = array;
    // Grows by about 1.5 times. For example, 100 becomes 151. If minCapacity is larger, it is used
    // instead.
    int newCapacity = (oldCapacity * 3) / 2 + 1;
    if( newCapacity < minCapacity )
      newCapacity = minCapacity;
    array = new int[newCapacity];
    System.arraycopy( oldData, 0, array, 0, oldCapacity );
    return array;
  }

  /**
   * Get the name of a file with no extension. If a file has no extension, the full file name is returned.
   * 
   * @param file file
   * @return name of file, with no extension included in the name
   */
  public static String getNoExtensionName( File file ) {
    if( file != null ) {
      return getNoExtensionName( file.getName() );
    }
    return null;
  }

  /*
   * ------------------------------------------------------------------- Deleting items
   * ------------------------------------------------------------------- 
   */

  /**
   * Recurisvely delete the specified file or directory.
   * 
   * @param root the root to delete from
   * @return true if successful
   */
  public static boolean recursiveDelete( File root ) {
    if( !root.exists() ) {
      return true;
    }
    if( root.isDirectory() && !Files.isSymbolicLink( root.toPath() ) ) {
      // listFiles can return null on an I/O error, which would throw here. Failures deleting
      // children are ignored, and the final delete reports the overall result.
      for( File element : root.listFiles() ) {
        recursiveDelete( element );
      }
    }
    return root.delete();
  }

  /*
   * ------------------------------------------------------------------- Listing directory items
   * ------------------------------------------------------------------- 
   */

  /**
   * Return a list of files, optionally recursively. Returns null if the path does not exist or does not represent a
   * directory.
   * 
   * @param dir the target directory
   * @param recurse true to recurse into sub-directories
   * @return the list of files beneath this path, if successful.
   */
  public static File[] listFiles( File dir, boolean recurse ) {
    return listFilesByExt( dir, null, recurse ? -1 : 0, false );
  }

  /**
   * Return a list of files matching the specified extensions.
   * 
   * @param dir target directory
   * @param asExt the array of extensions to select on, or null for no selection
   * @param iDepth the maximum depth to recurse (0 means don't recurse on subdirs)
   * @return dirs the files matching the specified criteria
   */
  public static File[] listFilesByExt( File dir, final String[] asExt, int iDepth ) {
    return listFilesByExt( dir, asExt, iDepth, false );
  }

  /**
   * Return a list of files matching the specified extensions.
   * 
   * @param dir target directory
   * @param asExt the array of extensions to select on, or null for no selection
   * @param iDepth the maximum depth to recurse (0 means don't recurse on subdirs)
   * @param bAcceptLongerExt whether extensions are matched as substrings instead of exactly
   * @return dirs the files matching the specified criteria
   */
  public static File[] listFilesByExt( File dir, final String[] asExt, int iDepth,
    final boolean bAcceptLongerExt ) {
    final Collection<File> subdirs;
    if( iDepth != 0 ) {
      subdirs = new ArrayList<File>();
    }
    else {
      subdirs = null;
    }

    // The filter runs once per entry. It collects subdirectories into subdirs as a side effect and
    // never returns them as matches.
    File[] aFiles = dir.listFiles( new FileFilter() {
      @Override
      public boolean accept( File file ) {
        if( file.isDirectory() ) { // record subdir separately
          if( subdirs != null ) {
            subdirs.add( file );
          }
          return false;
        }
        // do not check extension
        if( asExt == null ) {
          return true;
        }
        if( bAcceptLongerExt ) {
          return UString.containsAsSubstring( asExt, FileUtil.getExtension( file ) );
        }
        else {
          return UString.equals( asExt, FileUtil.getExtension( file ) );
        }
      }
    } );

    // Files from subdirectories come first in the result, followed by this directory's own files.
    // A negative depth recurses without limit, because only positive depths are decremented.
    if( aFiles != null && subdirs != null && subdirs.size() != 0 ) {
      Collection<File> files = new ArrayList<File>();

      Iterator<File> it = subdirs.iterator();
      int depth = (iDepth > 0 ? iDepth - 1 : iDepth);
      while( it.hasNext() ) {
        File[] aSubdirFiles = listFilesByExt( it.next(), asExt, depth, bAcceptLongerExt );
        if( aSubdirFiles != null ) {
          files.addAll( Arrays.asList( aSubdirFiles ) );
        }
      }

      files.addAll( Arrays.asList( aFiles ) );
      return files.toArray( new File[files.size()] );
    }
    else {
      return aFiles;
    }
  }

  /**
   * Return a list of files matching the specified name. When there are 2 files with the same base name but different
   * extension, both files will be listed.
   * 
   * @param dir target directory
   * @param sName the name to select on
   * @return the array of files matching the specified name
   */
  public static File[] listFilesByName( File dir, final String sName ) {
    return dir.listFiles( new FileFilter() {
      @Override
      public boolean accept( File child ) {
        if( !child.isFile() ) {
          return false;
        }
        String sChildName = getNoExtensionName( child );
        // getNoExtensionName returns the full name when there is no extension. "a.txt" and
        // "a.java" both match "a", and so does a file named exactly "a".
        return sChildName.equals( sName );
      }
    } );
  }

  /**
   * Determine if a file is a parent of a potential child, or if it is a child itself.
   * 
   * @param parent the parent file
   * @param checked the file in question
   * @return true if parent is a parent of potential child
   */
  public static boolean isParentOrSelf( File parent, File checked ) {
    if( parent == null ) {
      return false;
    }
    if( parent.equals( checked ) ) {
      return true;
    }

    return isParent( parent, checked );
  }

  /**
   * Determine if a file is a parent of a potential child.
   * 
   * @param parent the parent file
   * @param potentialChild the potential child file
   * @return true if parent is a parent of potential child
   */
  public static boolean isParent( File parent, File potentialChild ) {
    if( parent == null ) {
      return false;
    }

    if( potentialChild == null ) {
      return false;
    }

    if( !parent.isDirectory() ) {
      return false;
    }

    File currentParent = null;
    // Walks up the chain of parent paths without canonicalizing, so relative paths, "..", and
    // differences between symlinked paths are not resolved.
    for( File currentPotentialChild = potentialChild; ((currentParent = currentPotentialChild.getParentFile()) != null); currentPotentialChild = currentParent ) {
      if( parent.equals( currentParent ) ) {
        return true;
      }
    }
    return false;
  }

  /*
   * ------------------------------------------------------------------- File name utilities
   * ------------------------------------------------------------------- 
   */

  /**
   * Gets the name of a file with no extension. If a file has no extension, the full file name is returned.
   */
  public static String getNoExtensionName( String sFileName ) {
    if( sFileName != null ) {
      int iLastDotIndex = sFileName.lastIndexOf( "." ); //$NON-NLS-1$
      // A leading dot (index 0) or a trailing dot does not count as an extension. ".bar" and
      // "foo." are returned unchanged.
      if( iLastDotIndex > 0 && iLastDotIndex < sFileName.length() - 1 ) {
        return sFileName.substring( 0, iLastDotIndex );
      }
      return sFileName;
    }
    return null;
  }

  /**
   * Gets the extension of a file. The extension is everything after the final dot character. If the file name does not
   * contain a dot, return null.
   * 
   * <pre>
   * "foo.bar" -> "bar" 
   * "foo" -> null
   * ".bar" -> null
   * </pre>
   */
  public static String getExtension( String sFileName ) {
    if( sFileName != null ) {
      int i = sFileName.lastIndexOf( '.' );
      if( i > 0 && i < sFileName.length() - 1 ) {
        return sFileName.substring( i + 1 );
      }
    }
    return null;
  }

  /**
   * Gets the extension of a file. The extension is everything after the final dot character (with this dot). If the
   * file name does not contain a dot, return null.
   * 
   * <pre>
   * "foo.bar" -> ".bar" 
   * "foo" -> null
   * ".bar" -> null
   * </pre>
   */
  public static String getExtensionWithDot( String sFileName ) {
    if( sFileName != null ) {
      int i = sFileName.lastIndexOf( '.' );
      // Unlike getExtension, a trailing dot is accepted. "foo." gives ".".
      if( i > 0 ) {
        return sFileName.substring( i );
      }
    }
    return null;
  }

  /**
   * A wrapper to the File.getCanonicalPath method which does not throw IOException.
   * 
   * @param file the file to use
   * @return the canonical path, or the absolute path if an exception occurs
   */
  public static String getCanonicalPath( File file ) {
    String sCanonicalPath = null;
    try {
      sCanonicalPath = file.getCanonicalPath();
    }
    catch( IOException ioe ) {
      sCanonicalPath = file.getAbsolutePath();
    }
    return sCanonicalPath;
  }

  /**
   * A wrapper to the File.getCanonicalFile method which does not throw IOException.
   * 
   * @param file the file to use
   * @return the canonical file, or the absolute file if an exception occurs
   */
  public static File getCanonicalFile( File file ) {
    if( file == null ) {
      return null;
    }
    File canonicalFile = null;
    try {
      canonicalFile = file.getCanonicalFile();
    }
    catch( IOException ioe ) {
      canonicalFile = file.getAbsoluteFile();
    }
    return canonicalFile;
  }

  /**
   * Convert the specified file to a normalized file (in situations where this is required). On non-windows
   * platforms, the canonical file is returned. On windows, the file is returned unchanged.
   * 
   * @param file the file to use
   * @return the normalized file
   */
  public static File normalizeFile( File file ) {
    return USystem.isWindowsOS()
      ? file
      : getCanonicalFile( file );
  }

  /**
   * Get a normalized representation of the path for the specified file (in situations where this is required). On
   * non-windows platforms, the canonical path is returned. On windows, the absolute path is returned.
   * 
   * @param file the file to use
   * @return the normalized path of the file
   */
  public static String getNormalizedPath( File file ) {
    return USystem.isWindowsOS()
      ? file.getAbsolutePath()
      : getCanonicalPath( file );
  }

  /**
   * Copies one file (the source has to exist before operation).
   * 
   * @param source an existing source file
   * @param destination a destination file
   */
  public static void copyFile( File source, File destination ) throws IOException {

    // There is no element in copying file for itself.
    if( source.equals( destination ) ) {
      Logger.getLogger().warn( "Trying to copy file onto itself!" ); //$NON-NLS-1$
      return;
    }

    FileInputStream in = null;
    FileOutputStream out = null;
    BufferedOutputStream bufferedOut = null;
    BufferedInputStream bufferedIn = null;
    try {
      in = new FileInputStream( source );
      bufferedIn = new BufferedInputStream( in, BUFFER_SIZE );
      out = new FileOutputStream( destination );
      bufferedOut = new BufferedOutputStream( out, BUFFER_SIZE );

      // Transfer bytes from in to out
      byte[] aBuffer = new byte[BUFFER_SIZE];
      int numOfBytes = 0;
      while( (numOfBytes = bufferedIn.read( aBuffer )) != -1 ) {
        bufferedOut.write( aBuffer, 0, numOfBytes );
      }
      bufferedOut.close();
    }
    finally {
      // close all streams (exceptions are ignored)
      close( bufferedIn );
      flushAndClose( bufferedOut );
      close( in );
      flushAndClose( out );
    }
  }

  /**
   * Recursively copys the content of files and directories (the source has to exist before operation).
   * 
   * @param sourceDir source file or directory
   * @param destinationDir destination directory beyond existsce (it does not matter if directory exists)
   */
  public static void recursiveCopy( File sourceDir, File destinationDir ) throws IOException {

    // There is no element in copying file for itself.
    if( sourceDir.equals( destinationDir ) ) {
      Logger.getLogger().warn( "Trying to copy directory onto itself!" ); //$NON-NLS-1$
      return;
    }

    // Check if last element does not overlap
    if( overlaps( sourceDir.getAbsolutePath(), destinationDir.getAbsolutePath() ) ) {
      throw new IOException( "Cannot copy from " + sourceDir.getAbsolutePath() //$NON-NLS-1$
                             + " to: " //$NON-NLS-1$
                             + destinationDir.getAbsolutePath() );
    }

    UIO.mkdirs( destinationDir.getAbsolutePath() );

    // list returns null for a file or an unreadable directory, and the loop treats null as having
    // no children.
    String[] asChildren = sourceDir.list();
    for( int i = 0; asChildren != null && i < asChildren.length; i++ ) {
      File srcChild = new File( sourceDir, asChildren[i] );
      File destChild = new File( destinationDir, asChildren[i] );
      if( srcChild.isFile() ) {
        copyFile( srcChild, destChild );
      }
      else {
        // copy recursively
        recursiveCopy( srcChild, destChild );
      }
    }
  }

  /*
   * ------------------------------------------------------------------- ULT files
   * ------------------------------------------------------------------- 
   */

  /**
   * This methods checks and assist to determine if a file uses Dos or Unix style line terminators. This is an expensive
   * method. Subsequent calls to hasDosLineTerminators for the same file may be performed using convertPositionUnixToDos
   * instead of calling hasDosLineTerminators each time. The result is probably not accurate if the file has mixed line
   * endings (some Unix some Dos).
   * 
   * @param file The name of the file of interest.
   * @return false if the file has only Unix style line endings, true otherwise.
   */
  public static boolean hasDosLineTerminators( File file ) {
    initULTResultsCache();
    // The cached value is TRUE for all-Unix, FALSE for all-DOS, a BitSet for mixed endings, or
    // null when no line terminator was found. Only TRUE returns false here, so a file with no
    // terminators reports DOS terminators.
    Object result = _fileHasULTResultsCache.getResultNoExceptions( new Object[] { file } );
    if( result instanceof Boolean && ((Boolean)result).booleanValue() ) {
      return false;
    }
    return true;
  }

  /**
   * Checks if the file uses Dos or Unix style line terminators. This is an expensive method. Subsequent calls to
   * hasDosLineTerminators for the same file may be performed using convertPositionUnixToDos instead of calling
   * hasDosLineTerminators each time. The result is probably not accurate if the file has mixed line endings (some Unix
   * some Dos).
   * 
   * @param sFilePath The name of the file of interest.
   * @return false if the file has only Unix style line endings, true otherwise.
   */
  public static boolean hasDosLineTerminators( String sFilePath ) {
    return hasDosLineTerminators( new File( sFilePath ) );
  }

  /**
   * Converts a file offset in unix line endings to a offset in Dos line endings
   * 
   * @param unixposition Position in file if it used Unix line endings
   * @param linenumber The line number
   * @return Position if using Dos line endings
   */

  public static int convertPositionUnixToDos( int unixposition, int linenumber ) {
    // Assumes every earlier line ended in CR-LF, which adds one character per preceding line. For
    // example, Unix offset 100 on line 5 becomes 104.
    return unixposition + linenumber - 1;
  }

  /**
   * Converts a file offset in Dos line endings to a offset in Unix line endings
   * 
   * @param dosposition Position in file if it used Dos line endings
   * @param linenumber The line number
   * @return Position if using UnixD line endings
   */
  public static int convertPositionDosToUnix( int dosposition, int linenumber ) {
    // This is the inverse of convertPositionUnixToDos. For example, DOS offset 104 on line 5
    // becomes 100.
    return dosposition - linenumber + 1;
  }

  /**
   * Converts a file offset in Dos line endings to a offset in Unix line endings
   * 
   * @param file The file to get the line endings
   * @param position Position in file if it used Dos line endings
   * @param linenumber The line number
   * @return Position if using Unix line endings
   */
  public static int convertPositionToUnix( File file, int position, int linenumber ) {
    return convertPositionDelta( file, position, 1, linenumber, true );
  }

  /**
   * Converts a file offset in Unix line endings to a offset in Dos line endings
   * 
   * @param file The file to get the line endings
   * @param position Position in file if it used Unix line endings
   * @param linenumber The line number
   * @return Position if using Dos line endings
   */
  public static int convertPositionFromUnix( File file, int position, int linenumber ) {
    return convertPositionDelta( file, position, 1, linenumber, false );
  }

  /**
   * Converts a position delta in Dos line endings to a position delta in Unix line endings
   * 
   * @param file The file to get the line endings
   * @param positionDelta Position delta in file if it used Dos line endings
   * @param startLineNumber The line number
   * @param endLineNumber The line number
   * @param toUnix boolean which indicate if position needs to be converted to Unix
   * @return the converted position delta
   */
  public static int convertPositionDelta( File file, int positionDelta, int startLineNumber,
    int endLineNumber, boolean toUnix ) {
    initULTResultsCache();

    // FALSE (all DOS) adjusts by one character per line spanned. A BitSet adjusts only for lines
    // whose bit is clear. TRUE, null or anything else leaves the delta unchanged.
    Object result = _fileHasULTResultsCache.getResultNoExceptions( new Object[] { file } );
    if( result instanceof Boolean ) {
      if( !((Boolean)result).booleanValue() ) {
        if( toUnix ) {
          // Each DOS line between the two line numbers adds one CR character. For example, delta
          // 50 from line 3 to line 7 becomes 46 toward Unix, or 54 from Unix.
          return positionDelta - endLineNumber + startLineNumber;
        }
        return positionDelta + endLineNumber - startLineNumber;
      }
    }
    else if( result instanceof BitSet ) {
      BitSet bitSet = (BitSet)result;
      int currentPositionDelta = positionDelta;

      // Bit indexes are zero-based, so line n is bit n-1. Only terminators of lines before
      // endLineNumber are counted.
      for( int i = startLineNumber - 1; i < endLineNumber - 1; i++ ) {
        if( !bitSet.get( i ) ) {
          if( toUnix ) {
            currentPositionDelta--;
          }
          else {
            currentPositionDelta++;
          }
        }
      }
      return currentPositionDelta;
    }
    return positionDelta;
  }

  /**
   * Checks if second path actually just extends first path ("/tmp and /tmp/te" does - other side of obligatory
   * directory one - file, "/tmp/te" and "/tmp" don't - first one - directory, second one - file)
   * 
   * @param path1 absolute path to a one folder
   * @param path2 absolute path to a second folder
   * @return <code>true</code> if second path just calls first within itself (first is a part of the second), and
   * <code>false</code> otherwise (including same folders)
   */
  public static boolean overlaps( String path1, String path2 ) {
    String[] asPath1 = PathUtil.splitPath( path1 );
    String[] asPath2 = PathUtil.splitPath( path2 );

    // Path2 does not total path 1 at least
    if( asPath2.length <= asPath1.length ) {
      return false;
    }

    // For operating systems os files with case insensitive path
    boolean bIgnoreCase = PathUtil.caseInsensitiveFileSystem();
    boolean bOverlaps = true;
    for( int i = 0; i < asPath1.length; i++ ) {
      if( bIgnoreCase ) {
        bOverlaps = asPath1[i].equalsIgnoreCase( asPath2[i] );
      }
      else {
        bOverlaps = asPath1[i].equals( asPath2[i] );
      }
      if( !bOverlaps ) {
        break;
      }
    }
    return bOverlaps;
  }

  /**
   * Checks if {@code path1} and {@code path2} are the same paths.
   * 
   * @param path1 absolute path to the file
   * @param path2 absolute path to the second file
   * @return {@code true} if both paths are the same
   */
  public static boolean samePath( String path1, String path2 ) {
    String[] asPath1 = PathUtil.splitPath( path1 );
    String[] asPath2 = PathUtil.splitPath( path2 );
    if( asPath2.length != asPath1.length ) {
      return false;
    }

    // For operating systems os files with case insensitive path
    boolean bIgnoreCase = PathUtil.caseInsensitiveFileSystem();
    for( int i = 0; i < asPath1.length; i++ ) {
      boolean bMatches =
        bIgnoreCase ? asPath1[i].equalsIgnoreCase( asPath2[i] ) : asPath1[i].equals( asPath2[i] );
      if( !bMatches ) {
        return false;
      }
    }
    return true;
  }

  private static class FileHasULTResultsCache extends FileResultsCache {
    private static final int CACHE_SIZE = 1000;

    FileHasULTResultsCache() {
      // Holds at most 1000 file results. The FileResultsCache base class decides how entries are
      // evicted and invalidated.
      super( CACHE_SIZE );
    }

    @Override
    public final Object computeResult( Object[] args ) {
      DataInputStream dis = null;
      try {
        int length = FILE_READ_BUFFER_LENGTH;
        byte[] aBuffer = new byte[length];
        dis = new DataInputStream( new FileInputStream( (File)args[0] ) );
        int offset = 0;
        int readBytes = length;
        byte byteValue = 0;
        boolean isPrevCR = false;
        boolean isLF = false;
        boolean isCurUnix = false;

        boolean allDos = true;
        boolean allUnix = true;

        // A bitVector used when needed
        BitSet bitSet = null;

        int line = 0;
        // Reads in fixed 512-byte chunks and stops after the first short read, so a read that
        // returns fewer bytes before end of file ends the scan early. On end of file read returns
        // -1 and the inner loop does not run.
        while( readBytes == length ) {

          readBytes = dis.read( aBuffer, offset, length );
          for( int i = 0; i < readBytes; i++ ) {
            byteValue = aBuffer[i];
            isLF = byteValue == 0x0A;
            // A line break counts as DOS only when this byte is LF and the previous byte was CR. A
            // lone LF, or a lone CR followed by anything, counts as Unix.
            isCurUnix = !isLF || !isPrevCR; // anything but cr-lf counts as Unix

            // A terminator is seen either at an LF or at the byte after a CR. For CR-LF the check
            // fires once, at the LF, so it is counted as one line.
            if( isLF || isPrevCR ) {
              // Switch to bit vector when needed
              if( bitSet == null ) {
                if( !isCurUnix ) {
                  // DOS
                  if( allUnix ) {
                    allUnix = false;
                    if( !allDos ) {
                      // Bit vector represent all up to here as unix.
                      // The rest below will be administrated as line increases
                      bitSet = new BitSet( line + 1 );
                      for( int j = 0; j < line; j++ ) {
                        bitSet.set( j );
                      }
                    }
                  }
                }
                else {
                  // Unix
                  if( allDos ) {
                    allDos = false;
                    if( !allUnix ) {
                      // Bit vector represent all up to here as Dos
                      // The rest below will be administrated as line increases
                      bitSet = new BitSet( line + 1 );
                    }
                  }
                }
              }
              // Once the bit set exists, a set bit means the line ended Unix style and a clear bit
              // means it ended DOS style.
              if( bitSet != null && isCurUnix ) {
                bitSet.set( line );
              }
              line++;
            }

            isPrevCR = byteValue == 0x0D;
          }
        }
        // No terminator at all keeps both flags true and gives null. Only Unix gives TRUE, only
        // DOS gives FALSE, and mixed endings give the BitSet.
        if( allUnix ) {
          return allDos
            ? null
            : Boolean.TRUE;
        }
        return allDos
          ? Boolean.FALSE
          : bitSet;
      }
      catch( IOException ioe ) {
        // Not sure what cause the exception, assume Unix is sufficient to return
        Logger.getLogger().warn( ioe );
        // A read failure is cached as TRUE, the all-Unix answer, so later lookups do no offset
        // correction for this file.
        return Boolean.TRUE;
      }
      finally {
        IOUtils.close( dis );
      }
    }
  }

  /**
   * Synchronized so that concurrent first callers share a single cache instance. Every read of the
   * field goes through this method first.
   */
  private static synchronized void initULTResultsCache() {
    if( _fileHasULTResultsCache == null ) {
      _fileHasULTResultsCache = new FileHasULTResultsCache();
    }
  }

  /*
   * ------------------------------------------------------------------- Illegal names
   * ------------------------------------------------------------------- 
   */

  private static final char[] ILLEGAL_FILE_CHARS = new char[] { '\\', '/', ':', '*', '?', '"', '<',
    '>', '|', '\n', '\r', '\t' };

  /**
   * Unlike the file-name set, this omits '\\', '/' and ':', so drive letters and separators are
   * allowed in a path.
   */
  private static final char[] ILLEGAL_FILE_PATH_CHARS = new char[] { '*', '?', '"', '<', '>', '|',
    '\n', '\r', '\t' };

  public static String replaceInvalidFileNameChars( String sName ) {
    return replaceInvalidFileNameChars( sName, '_' );
  }

  public static String replaceInvalidFileNameChars( String sName, String sAdditionalInvalidChars ) {
    return replaceInvalidFileNameChars( sName, '_', sAdditionalInvalidChars );
  }

  public static String replaceInvalidFileNameChars( String sName, char replaceTo ) {
    return replaceInvalidFileNameChars( sName, replaceTo, null );
  }

  public static String replaceInvalidFileNameChars( String sName, char replaceTo,
    String sAdditionalInvalidChars ) {
    if( sName == null ) {
      Logger.getLogger().warnTrace( "Trying to fix null name." );
      return "";
    }

    // Path separators, ':', wildcard characters and control characters are all replaced. A null
    // name gives an empty string rather than null.
    for( char element : ILLEGAL_FILE_CHARS ) {
      sName = sName.replace( element, replaceTo );
    }
    if( sAdditionalInvalidChars != null ) {
      char[] aAdditionalInvalidChars = sAdditionalInvalidChars.toCharArray();
      for( char aAdditionalInvalidChar : aAdditionalInvalidChars ) {
        sName = sName.replace( aAdditionalInvalidChar, replaceTo );
      }
    }

    return sName;
  }

  /**
   * Check is a file name is proper one. <b>Please notice that null and empty strings cannot be proper file names.</b>
   */
  public static boolean isProperFileName( String sName ) {
    if( UString.isEmpty( sName ) ) {
      return false;
    }

    boolean bResult = true;
    for( char element : ILLEGAL_FILE_CHARS ) {
      if( sName.indexOf( element ) >= 0 ) {
        bResult = false;
        break;
      }
    }

    return bResult;
  }

  /**
   * Check is a file path is proper one. Difference between {@link FileUtil#isProperFileName(String)}: path is allowed
   * to contain file path separator.
   * 
   * @see FileUtil#isProperFileName(String)
   */
  public static boolean isProperFilePath( String sPath ) {
    if( UString.isEmpty( sPath ) ) {
      return false;
    }

    boolean bResult = true;
    for( char element : ILLEGAL_FILE_PATH_CHARS ) {
      if( sPath.indexOf( element ) >= 0 ) {
        bResult = false;
        break;
      }
    }

    return bResult;
  }

  /*
   * ------------------------------------------------------------------- Line handling
   * ------------------------------------------------------------------- 
   */

  /**
   * An interface for a class that will process lines of a file
   */
  public interface ILineProcessor {

    /**
     * Process a single line in a file.
     * 
     * @param sLine the line to process
     * @return <code>true</code> if the processing should continue, <code>false</code> if the processing of this file
     * should cease.
     */
    public boolean processLine( String sLine ) throws IOException;
  }

  /**
   * An interface for a class that will modify lines of a file
   */
  public interface ILineModifier {

    /**
     * Each line of a file may be modified individually
     * 
     * @param sLine original line
     * @return modified line or null if it is to be removed from the file
     */
    public String getModified( String sLine );
  }

  /**
   * Scan a file, and process each line. This is functionally equivalent to:
   * 
   * <pre>
   * scanFile(file, lineProcessor, false);
   * </pre>
   * 
   * @param file file A valid file.
   * @param lineProcessor The processor that produces an event in response to an event
   */
  public static void scanFile( File file, ILineProcessor lineProcessor ) throws IOException {
    scanFile( file, lineProcessor, false );
  }

  /**
   * Scan a file, and process each line. This is functionally equivalent to:
   * 
   * <pre>
   * scanFile(file, charsetName, lineProcessor, false);
   * </pre>
   * 
   * @param file valid file
   * @param charsetName the name of a supported charset
   * @param lineProcessor The processor that produces an event in response to an event
   */
  public static void scanFile( File file, String charsetName, ILineProcessor lineProcessor )
    throws IOException {
    scanFile( file, charsetName, lineProcessor, false );
  }

  /**
   * Scan a file, and process each line.
   * 
   * @param file A valid file.
   * @param lineProcessor The processor that produces an event in response to an event. Any changes returned by this
   * processor will be ignored.
   * @param bProcessEndOfFile If true, processLine(null) is called at the end of the file
   * @throws IOException If a problem occurs reading or writing the file
   */
  public static void scanFile( File file, ILineProcessor lineProcessor, boolean bProcessEndOfFile )
    throws IOException {
    scanFile( file, null, lineProcessor, bProcessEndOfFile );
  }

  /**
   * Scan a file, and process each line.
   * 
   * @param file valid file
   * @param charsetName the name of a supported charset
   * @param lineProcessor The processor that produces an event in response to an event. Any changes returned by this
   * processor will be ignored.
   * @param bProcessEndOfFile If true, processLine(null) is called at the end of the file
   * @throws IOException If a problem occurs reading or writing the file
   */
  static public void scanFile( File file, String charsetName, ILineProcessor lineProcessor,
    boolean bProcessEndOfFile ) throws IOException {
    if( lineProcessor == null ) {
      throw new IOException( "Line processor is null - aborting." ); //$NON-NLS-1$
    }

    Charset charset = EncodingUtil.getNativeEncoding();
    if( charsetName != null ) {
      charset = Charset.forName( charsetName );
    }

    // try-with-resources closes the stream even if the processor throws. A false return from the
    // processor stops reading, but the end-of-file call with null still happens.
    try( Reader inputReader = new InputStreamReader(
      Files.newInputStream( file.toPath() ), charset ) ) {
      BufferedReader reader = new BufferedReader( inputReader );
      String line = reader.readLine();
      while( line != null ) {
        if( lineProcessor.processLine( line ) ) {
          line = reader.readLine();
        }
        else {
          line = null;
        }
      }

      if( bProcessEndOfFile ) {
        lineProcessor.processLine( null );
      }
    }
  }

  /**
   * Reads the specified file and adds to <code>lines</code> each read line.
   * 
   * @param file existing readable file
   * @param lines a list of strings to be gather the contents of the file
   */
  public static void readFile( File file, List<String> lines ) throws IOException {
    BufferedReader reader = new BufferedReader( new InputStreamReader(
      Files.newInputStream( file.toPath() ), EncodingUtil.getNativeEncoding() ) );
    try {
      String sLine = reader.readLine();
      while( sLine != null ) {
        lines.add( sLine );
        sLine = reader.readLine();
      }
    }
    finally {
      IOUtils.close( reader );
    }
  }

  /**
   * Writes a list of <code>objects</code> into specified files. Each object is written in a single line.
   * 
   * @param file a file to save the contents of the list
   * @param lines a list of some objects
   */
  public static void writeFile( File file, List<?> lines ) throws IOException {
    PrintWriter writer = new PrintWriter(
      new OutputStreamWriter( Files.newOutputStream( file.toPath() ), EncodingUtil.getNativeEncoding() ) );
    try {
      for( Object line : lines ) {
        writer.println( line );
      }
    }
    finally {
      IOUtils.close( writer );
    }
  }

  public static String readFile( File file ) throws IOException {
    String sContentFile = "";
    if( file != null ) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader( new InputStreamReader(
          Files.newInputStream( file.toPath() ), EncodingUtil.getNativeEncoding() ) );
        sContentFile = readFile( reader );
      }
      finally {
        IOUtils.close( reader );
      }
    }
    else {
      Logger.getLogger().warn( "Can not read contents of null file" ); //$NON-NLS-1$
    }
    return sContentFile;
  }

  /**
   * Read full contents of file
   */
  public static String readFile( File file, String sEncoding ) throws IOException {

    String sContentFile = "";
    FileInputStream fileStream = null;
    InputStreamReader streamReader = null;
    BufferedReader reader = null;
    try {
      fileStream = new FileInputStream( file );
      streamReader = new InputStreamReader( fileStream, sEncoding );
      reader = new BufferedReader( streamReader );
      sContentFile = readFile( reader );
    }
    finally {
      // Closing the underlying file stream is enough to release the file. The reader wrappers hold
      // no other resources.
      IOUtils.close( fileStream );
    }

    return sContentFile;
  }

  /**
   * Read full contents of file
   */
  public static String readFile( BufferedReader reader ) throws IOException {
    StringBuffer buffer = new StringBuffer();

    char[] aBuffer = new char[1024];
    int len = 0;
    len = reader.read( aBuffer, 0, aBuffer.length );
    // Stops at -1 (end of stream). A read of 0 chars would also stop it, but it does not occur
    // with a non-empty buffer.
    while( len > 0 ) {
      buffer.append( String.valueOf( aBuffer, 0, len ) );
      len = reader.read( aBuffer, 0, aBuffer.length );
    }
    return buffer.toString();
  }

  /**
   * Modifies a file. This is functionally equivalent to:
   * 
   * <pre>
   * modifyFile(file, lineModifier, false);
   * </pre>
   * 
   * @param file file valid file that will be modified.
   * @param lineModifier line modifier that will be called for each line.
   * @return true if the file was modified
   */
  public static boolean modifyFile( File file, ILineModifier lineModifier ) throws IOException {
    return modifyFile( file, lineModifier, false );
  }

  /**
   * Modify a file
   * 
   * @param file file A valid file that will be modified.
   * @param lineModifier line modifier that will be called for each line.
   * @param bModifyEndOfFile if true, lineModifier's getModified() will be called with null at the end of the file.
   * Care should be taken when adding new input in this manner.
   * @return true if the file was modified.
   * @throws IOException If a problem occurs reading or writing the file
   */
  public static boolean modifyFile( File file, ILineModifier lineModifier, boolean bModifyEndOfFile )
    throws IOException {
    if( file == null || !file.exists() || file.isDirectory() ) {
      throw new IOException( "invalid file" ); //$NON-NLS-1$
    }
    if( !file.canRead() || !file.canWrite() ) {
      throw new IOException( "invalid access" ); //$NON-NLS-1$
    }
    if( lineModifier == null ) {
      throw new IOException( "Line modifier is null - aborting." ); //$NON-NLS-1$
    }

    String sFilePrefix = getValidTmpPrefix( file.getName() );
    // The temporary file is made in the JVM default temp directory, not next to the target file,
    // so the rename below may cross file systems and fall back to copy-and-delete.
    File tempFile = File.createTempFile( sFilePrefix, TEXT_FILE_EXTENSION );

    BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( Files
      .newOutputStream( tempFile.toPath() ), EncodingUtil.getNativeEncoding() ) );
    boolean bModified = false;
    try {
      ILineProcessor dumper = new LineDumper( writer, lineModifier );
      // Each line is written to a temporary file through the modifier. The original file is
      // replaced only when the scan finishes without throwing.
      scanFile( file, dumper, bModifyEndOfFile );
      bModified = true;
    }
    finally {
      // close the writer
      IOUtils.close( writer );
      // move updated file to the original place
      if( bModified ) {
        // The original is deleted before the rename. If both the rename and the copy fallback
        // fail, the original file is gone and the updated copy stays in the temp file.
        deleteFile( file );
        bModified = renameTo( tempFile, file );
      }
      else {
        deleteFile( tempFile );
      }
    }
    return bModified;
  }

  /**
   * Internal file line processor.
   */
  private static class LineDumper implements ILineProcessor {

    private BufferedWriter _writer = null;
    private ILineModifier _modifier = null;

    LineDumper( BufferedWriter writer, ILineModifier modifier ) {
      _writer = writer;
      _modifier = modifier;
    }

    @Override
    public boolean processLine( String sLine ) throws IOException {
      String sModified = (_modifier != null
        ? _modifier.getModified( sLine )
        : sLine);
      // A null result from the modifier drops the line. Every kept line is ended with the platform
      // line separator, whatever endings the original file used.
      if( sModified != null ) {
        _writer.write( sModified );
        _writer.write( LINE_SEPARATOR );
      }
      return true;
    }
  }

  /*
   * ------------------------------------------------------------------- Util
   * ------------------------------------------------------------------- 
   */

  /**
   * Used to convert array of File objects into array of absolute path strings.
   */
  public static String[] toAbsolutePaths( File[] aFiles ) {
    String[] asResult = new String[aFiles.length];
    for( int i = 0; i < aFiles.length; i++ ) {
      asResult[i] = aFiles[i].getAbsolutePath();
    }
    return asResult;
  }

  /**
   * Downloads file from Url to specified destination file.
   * 
   * @param url url address to download data from
   * @param destinationFile downloaded data file
   * @return downloaded file (or <code>null</code> if data could not be downloaded)
   */
  public static File downloadFromURL( URL url, File destinationFile ) throws IOException {

    // Check validity of destination file
    File parent = destinationFile.getParentFile();
    if( destinationFile.isDirectory() || (parent == null) || !parent.exists() ) {
      Logger.getLogger().error( "Improper destination file: " + destinationFile ); //$NON-NLS-1$
      return null;
    }

    String sProtocol = url.getProtocol();
    if( UString.isEmpty( sProtocol ) ) {
      Logger.getLogger().warn( "Cannot obtain protocol from url" ); //$NON-NLS-1$
      return null;
    }

    // File protocol is handled by a plain file copy
    if( url.getProtocol().equals( FILE_PROTOCOL ) ) {
      // The URL authority is used as the parent path. For a plain file URL it is null, so the file
      // is resolved from the URL path alone.
      String sPath = url.getPath();
      try {
        String sDecodedPath = url.toURI().getPath();
        if( sDecodedPath != null ) {
          sPath = sDecodedPath;
        }
      }
      catch( URISyntaxException use ) {
        // The path is not encoded, so it is used as it is.
      }
      File sourceFile = new File( url.getAuthority(), sPath );
      copyFile( sourceFile, destinationFile );
      return destinationFile;
    }

    FileOutputStream fos = null;
    try {
      // Makes a separate connection only to check for HTTP 200. Any other status throws, is caught
      // below, and gives null. Connections that are not HTTP pass unchecked.
      checkConnection( url );
      ReadableByteChannel rbc = Channels.newChannel( SHttpClient.openStream( url ) );
      fos = new FileOutputStream( destinationFile );

      // Zero bytes transferred is treated as a failed download. The empty destination file that
      // was created stays on disk.
      if( fos.getChannel().transferFrom( rbc, 0, Long.MAX_VALUE ) == 0 ) {
        return null;
      }

      return destinationFile;
    }
    catch( MalformedURLException mue ) {
      Logger.getLogger().error( mue );
      return null;
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
      return null;
    }
    finally {
      IOUtils.close( fos );
    }
  }

  /**
   * Checks http connection for given url.
   * 
   * @param url address to check
   * @throws IOException if connection is unsuccessful
   */
  private static void checkConnection( URL url ) throws IOException {
    URLConnection connection = url.openConnection();
    HttpURLConnection httpURLConnection = null;
    try {
      if( connection instanceof HttpURLConnection ) {
        httpURLConnection = (HttpURLConnection)connection;
        int responseCode = ((HttpURLConnection)connection).getResponseCode();
        if( responseCode != HttpURLConnection.HTTP_OK ) {
          throw new IOException( "Unsuccessful connection. Status: " + (responseCode) ); //$NON-NLS-1$
        }
      }
    }
    finally {
      if( httpURLConnection != null ) {
        httpURLConnection.disconnect();
      }
    }
  }

  /*
   * ------------------------------------------------------------------- Stream handling
   * ------------------------------------------------------------------- 
   */

  /**
   * Closes the passed-in stream. No exception is thrown wheather it was in use or not.
   * 
   * @param stream stream to be closed
   */
  private static void close( InputStream stream ) {
    if( (stream == null) ) {
      return;
    }
    try {
      stream.close();
    }
    catch( IOException e ) {
      // ignore
    }
  }

  /**
   * Flushes buffer, closes the passed-in stream. No exception is thrown wheather it was in use or not.
   * 
   * @param stream stream to be closed
   */
  private static void flushAndClose( OutputStream stream ) {
    if( (stream == null) ) {
      return;
    }

    try {
      stream.flush();
    }
    catch( IOException e ) {
      // ignore
    }
    try {
      stream.close();
    }
    catch( IOException e ) {
      // ignore
    }
  }

  /**
   * Delete a file
   * 
   * @param file file to delete (may be null)
   * @return true if deleted
   */
  private static boolean deleteFile( File file ) {
    boolean deleted = false;
    if( file != null ) {
      deleted = file.delete();
    }
    return deleted;
  }

  private static boolean renameTo( File src, File dst ) {
    boolean bResult = false;

    // Directories are moved entry by entry into a newly created destination. If dst already
    // exists, mkdirs returns false and nothing is moved.
    if( src.isDirectory() ) {
      if( dst.mkdirs() ) {
        bResult = true;
        File[] files = src.listFiles();
        if( files != null ) {
          for( File file : files ) {
            File destFile = new File( dst, file.getName() );
            bResult &= renameTo( file, destFile );
          }
        }

        // delete source
        deleteFile( src );
      }
    }
    else {
      bResult = rename( src.getPath(), dst.getPath(), false );
    }

    return bResult;
  }

  private static boolean rename( String fromPath, String toPath, boolean removeTarget ) {
    // Check to make sure we have valid paths
    if( UString.isEmpty( fromPath ) || UString.isEmpty( toPath ) ) {
      // If not, we cannot do anything here.
      return false;
    }

    // Remove the target file if the caller requested
    // it prior to attempting to rename.
    if( removeTarget ) {
      File targetFile = new File( toPath );
      deleteFile( targetFile );
    }

    // Create the file objects and attempt to rename.
    File fromFile = new File( fromPath );
    File toFile = new File( toPath );
    if( fromFile.renameTo( toFile ) ) {
      // If we were successful, great.
      return true;
    }

    // We were not successful, so use a non-optimal method for renaming, as a last resort.
    try {
      // Create copy and delete original file.
      copyFile( fromFile, toFile );
      fromFile.delete();
      return true;
    }
    catch( IOException ioe ) {
      // We could not copy the file either.
      return false;
    }
  }

  /*
   * ------------------------------------------------------------------- Case sensitive operations
   * ------------------------------------------------------------------- 
   */

  /**
   * Verifies if <code>File</code>'s name of checked file is case compatible with its canonical form.
   * 
   * @param toVerify checked file
   * @return existence status
   */
  public static FileExistenceStatus existsCaseSensitive( File toVerify ) {
    if( !toVerify.exists() ) {
      return FileExistenceStatus.NOT_EXISTS;
    }

    String toVerifyName = toVerify.getName();

    File parent = toVerify.getParentFile();
    // list can return null for an unreadable parent, and getParentFile is null for a bare name, so
    // either case throws here.
    for( String childName : parent.list() ) {
      if( toVerifyName.equals( childName ) ) {
        return FileExistenceStatus.EXISTS_EQUAL_CASE;
      }
    }
    return FileExistenceStatus.EXISTS_CASE_INCOMPATIBLE;
  }

  /**
   * Transforms <i>fake</i> file (the one, whose path and name are not correct, but rather should be perceived as a
   * reference to file in the same parent directory, that includes such <i>fake</i> file in its name), into real object.
   * 
   * @param fake file whose name may differ in case from the real one
   * @return the file from the parent directory whose name matches ignoring case, or null if there is none
   */
  public static File transformToReal( File fake ) {
    String fakeFileName = fake.getName();
    File parent = fake.getParentFile();
    for( String childName : parent.list() ) {
      if( fakeFileName.equalsIgnoreCase( childName ) ) {
        return new File( parent, childName );
      }
    }
    return null;
  }

  /*
   * Gets new files from after scanning directory 
   */
  public static File[] getFilesAdded( File[] aFilesBefore, File[] aFilesAfter ) {
    List<File> list = new ArrayList<File>();
    // Either array being null gives an empty result rather than null. Matching uses File.equals,
    // so an element is skipped only if one with the same path string was already present.
    if( aFilesBefore == null || aFilesAfter == null ) {
      return list.toArray( new File[list.size()] );
    }
    File file = null;
    for( File element : aFilesAfter ) {
      file = element;
      if( file != null ) {
        if( !containFile( aFilesBefore, file ) ) {
          list.add( file );
        }
      }
    }
    return list.toArray( new File[list.size()] );
  }

  public static boolean containFile( File[] aFiles, File file ) {
    if( aFiles == null || file == null ) {
      return false;
    }
    for( File aFile : aFiles ) {
      if( file.equals( aFile ) ) {
        return true;
      }
    }
    return false;
  }

  public static File getRoot( File file ) {
    if( file == null ) {
      return null;
    }
    File root = file.getParentFile();
    while( root != null ) {
      file = root;
      root = root.getParentFile();
    }
    return file;
  }

  public static boolean isEmpty( File directory ) {
    // Throws NullPointerException if the path is not a readable directory, because list returns
    // null.
    if( directory.list().length == 0 ) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Forces a temporary file name <i>prefix</i> to be at least 3 characters long.
   * 
   * @param sPrefix required file name prefix
   * @return a valid temporary file name prefix (e.g. "xt" -''-> "xt0")
   */
  private static String getValidTmpPrefix( String sPrefix ) {
    // File.createTempFile rejects prefixes shorter than 3 characters, so they are padded with
    // zeros. For example, "xt" becomes "xt0". A null prefix throws NullPointerException here.
    while( sPrefix.length() < 3 ) {
      // add zeros to reach minimal Java requirement for temporary file name prefix
      sPrefix += '0';
    }
    return sPrefix;
  }

  final private static int TEMP_DIR_FOR_DELETE_LAST_MODIFICATION_IN_DAYS = 30;
  /**
   * The product 86,400,000 fits in an int before it is widened to long.
   */
  final private static long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

  public static void deleteAllMatchingFilter( final File parent, final FileFilter filter,
    boolean bAsync ) {
    Runnable runnable = new SafeRunnable() {
      public void runImpl() {
        // listFiles returns null if parent is not a readable directory, which makes this loop
        // throw. SafeRunnable handles whatever runImpl throws.
        for( File file : parent.listFiles( filter ) ) {
          FileUtil.recursiveDelete( file );
        }
      }
    };
    if( bAsync ) {
      Thread executor = new Thread( runnable );
      // A daemon thread does not keep the JVM alive, so cleanup may stop partway when the
      // application exits.
      executor.setDaemon( true );
      executor.start();
    }
    else {
      runnable.run();
    }
  }

  private static boolean isLastModificationBeforeDays( File file, int days ) {
    long lastModificationMillis = file.lastModified();
    long currentTimeMillis = System.currentTimeMillis();
    // 30 days times 86,400,000 milliseconds is done in long arithmetic because ONE_DAY_IN_MILLIS
    // is a long.
    long daysInMillis = days * ONE_DAY_IN_MILLIS;
    if( lastModificationMillis < (currentTimeMillis - daysInMillis) ) {
      return true;
    }
    return false;
  }
}
