package com.ellelia.xtest.common;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.io.FileUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for zipping files.
 */
public final class UZip {

  private static final int BUFFER_SIZE = 2156;

  /** Disallow construction. */
  private UZip() {}

  /**
   * Creates a copy of <CODE>zeFrom</CODE> with data from <CODE>data</CODE>.
   * 
   * @param zeFrom The entry to copy from.
   * @param data   The data to put into the new entry.
   * 
   * @return A newly constructed entry with the given data.
   */
  public static ZipEntry makeCopy( ZipEntry zeFrom, byte[] data ) {
    // Only name, comment, time and extra field come from the source entry; size and CRC are
    // computed from data so they describe the new content.
    ZipEntry zeNew = new ZipEntry( zeFrom.getName() );
    zeNew.setSize( data.length );
    zeNew.setComment( zeFrom.getComment() );
    zeNew.setTime( zeFrom.getTime() );
    zeNew.setExtra( zeFrom.getExtra() );
    CRC32 crc = new CRC32();
    crc.update( data );
    zeNew.setCrc( crc.getValue() );
    return zeNew;
  }

  /**
   * Creates a copy of <CODE>jeFrom</CODE> with data from <CODE>data</CODE>.
   * 
   * @param jeFrom The entry to copy from.
   * @param data   The data to put into the new entry.
   * 
   * @return A newly constructed entry with the given data.
   */
  public static JarEntry makeCopy( JarEntry jeFrom, byte[] data ) {
    JarEntry jeNew = new JarEntry( jeFrom.getName() );
    jeNew.setSize( data.length );
    jeNew.setComment( jeFrom.getComment() );
    jeNew.setTime( jeFrom.getTime() );
    jeNew.setExtra( jeFrom.getExtra() );
    CRC32 crc = new CRC32();
    crc.update( data );
    jeNew.setCrc( crc.getValue() );
    return jeNew;
  }

  /**
   * Tests if the <CODE>String</CODE> pathname ends with ".zip" or ".jar".
   * 
   * @return A value of <CODE>true</CODE> if {@code filename} is a zip or jar file,
   *         and returns a value of <CODE>false</CODE> otherwise.
   */
  public static boolean isZipOrJar( String filename ) {
    if ( filename == null ) {
      return false;
    }
    filename = filename.toLowerCase();
    int namelen = filename.length();
    // Names shorter than five characters are rejected, so ".zip" alone is false while "a.zip" is
    // true.
    if ( namelen < 5 ) {
      return false;
    }
    filename = filename.toLowerCase();
    // The last four characters after lowercasing, so "lib.JAR" yields ".jar".
    String ext = filename.substring( namelen - 4, namelen );
    if ( !".zip".equals( ext ) && !".jar".equals( ext ) ) {
      return false;
    }
    return true;
  }

  /**
   * Add file 'filename' to jar 'jarname'.
   * 
   * @return whether the jar was updated
   */
  public static boolean addFileToJarFile( String jarname, String filename )
      throws IOException {
    JarOutputStream tempjar;
    File jarfile = new File( jarname );
    // The updated archive is built beside the original under a ".tmp" name and only replaces it
    // after every entry has been copied.
    File tempjarfile = new File( jarname + ".tmp" );
    boolean jarupdated = false;
    FileOutputStream fileOut = null;
    tempjar = null;
    // Opened before the temporary file is created, so a jar that cannot be read fails here without
    // leaving a ".tmp" file behind.
    JarFile jar = new JarFile( jarfile );
    Logger.getLogger().info( jarname + " opened." );
    try {
      fileOut = new FileOutputStream( tempjarfile );
      tempjar = new JarOutputStream( fileOut );
      // Copy file into jar archive (overwriting any existing element).
      try {
        byte buffer[] = new byte[1024];
        int bytesread;
        FileInputStream file = new FileInputStream( filename );
        try {
          // The entry name is filename exactly as passed, including any directories in it, and
          // line 137 compares against that same string.
          JarEntry entry = new JarEntry( filename );
          // The new file is written first, and the copy loop below skips any old entry with the
          // same name, so the jar never holds two entries with that name.
          tempjar.putNextEntry( entry );
          while ( ( bytesread = file.read( buffer ) ) != -1 ) {
            tempjar.write( buffer, 0, bytesread );
          }
          Logger.getLogger().info( entry.getName() + " added." );
        }
        finally {
          UIO.close( file );
        }
        // Copy all other existing entries from original jar archive.
        for ( Enumeration<JarEntry> jes = jar.entries(); jes.hasMoreElements(); ) {
          JarEntry je = jes.nextElement();
          if ( !( je.getName().equals( filename ) ) ) {
            java.io.InputStream entrystream = jar.getInputStream( je );
            // The source entry object is passed on with its compressed size cleared, so the rest of
            // its stored metadata carries over to the new archive.
            je.setCompressedSize( -1 );
            tempjar.putNextEntry( je );
            while ( ( bytesread = entrystream.read( buffer ) ) != -1 ) {
              tempjar.write( buffer, 0, bytesread );
            }
          }
        }
        jarupdated = true;
      }
      catch ( Exception exc ) {
        Logger.getLogger().error( exc );
        tempjar.putNextEntry( new JarEntry( "stub" ) );
      }
      finally {
        tempjar.close();
      }
    }
    finally {
      UIO.close( tempjar );
      UIO.close( fileOut );
      // The original jar must be closed before it is deleted below, since an open file cannot be
      // removed on every platform.
      jar.close();
      Logger.getLogger().info( jarname + " closed." );
      if ( !jarupdated ) {
        tempjarfile.delete();
      }
    }
    if ( jarupdated ) {
      jarfile.delete();
      tempjarfile.renameTo( jarfile );
      Logger.getLogger().info( jarname + " updated." );
      return true;
    }
    return false;
  }

  /**
   * Looks up the given file and returns the <CODE>URL</CODE> of the 
   * found resource, or <CODE>null</CODE> if the file was not found in the zip or jar file.
   * 
   * @param file The zip or jar file to look in.
   * @param cn   The class to find the class file for.
   * 
   * @return The <CODE>URL</CODE> of the class file for the specified 
   * class contained by this component, or <CODE>null</CODE> if the file was not found
   * zip or jar file.
   */
  public static URL findClassFileIn( File file, String cn ) {
    if ( cn == null ) {
      return null;
    }
    // Example: "a.b.C" becomes "a/b/C.class", or "a\b\C.class" on Windows, which findIn converts
    // back.
    String path = cn.replace( '.', File.separatorChar ) + ".class";
    return findIn( file, path );
  }

  /**
   * Looks up the given file and returns the <CODE>URL</CODE> of the 
   * found resource, or <CODE>null</CODE> if the file was not found in the zip or jar file.
   * 
   * @param file The zip or jar file to look in.
   * @param name   The path of the entry to find.
   * 
   * @return The <CODE>URL</CODE> of the entry contained by this component,
   * or <CODE>null</CODE> if the entry was not found in the zip or jar file.
   */
  public static URL findIn( File file, String name ) {
    ZipFile zipFile = null;
    try {
      // Entry names always use '/', so a path built with Windows separators is converted; on other
      // platforms the name is used as given.
      if ( File.separatorChar == '\\' ) {
        name = name.replace( '\\', '/' );
      }
      // A missing or unreadable archive, or a null name, ends in the catch and yields null.
      zipFile = new ZipFile( file );
      ZipEntry zipEntry = zipFile.getEntry( name );
      if ( zipEntry != null ) {
        return UURL.makeFromZipEntry( file.getAbsolutePath(), zipEntry );
      }
    }
    catch ( Exception exc ) {
      // an unreadable archive is treated as not containing the entry
    }
    finally {
      UIO.close( zipFile );
    }

    return null;
  }

  /**
   * Checks if the file can be opened as zip or jar file.
   * 
   * @param path path 
   * @return String error message if invalid
   */
  public static String isZipJarValid( String path ) {
    File file = new File( path );
    if ( !file.exists() ) {
      return "Path component does not exist:" + path;
    }
    // The extension test ignores case; existing files with any other extension are not opened and
    // count as valid.
    String uc = path.toUpperCase();
    if ( uc.endsWith( ".ZIP" ) ) {
      try {
        ZipFile zf = new ZipFile( file );
        UIO.close( zf );
      }
      catch ( Exception exc ) {
        return "Bad component: " + path + ":" + IStringConstants.LINE_SEPARATOR + exc;
      }
    }
    else if ( uc.endsWith( ".JAR" ) ) {
      try {
        JarFile jf = new JarFile( file );
        UIO.close( jf );
      }
      catch ( Exception exc ) {
        return "Bad component: " + path + ":" + IStringConstants.LINE_SEPARATOR + exc;
      }
    }
    return null;
  }

  /**
   * Traverses the specified zipped directory, recursing into sub-directories if needed.
   * All found files are written to the zip output stream.
   * 
   * @param sDirectory  The directory to zip.
   * @param zos         zip output stream to write to
   * @param bRelative   specifies whether to put in paths explicitly 
   *                    or just names 
   * @param filter filter 
   * @throws IOException 
   */
  public static void zipDir( String sDirectory,
      ZipOutputStream zos,
      boolean bRelative,
      IFilter filter )
      throws IOException {
    zipDir( sDirectory, sDirectory, zos, bRelative, filter );
  }

  /**
   * Traverses the specified zipped directory, recursing into sub-directories if needed.
   * All found files are written to the zip output stream.
   * 
   * @param sDirectory  The directory to zip.
   * @param zos         zip output stream to write to
   * @param bRelative   specifies whether to put in paths explicitly 
   *                    or just names 
   * @throws IOException 
   */
  public static void zipDir( String sDirectory, ZipOutputStream zos, boolean bRelative )
      throws IOException {
    // Accepts every file and directory.
    zipDir( sDirectory, sDirectory, zos, bRelative, new IFilter() {
      public boolean accepts( Object obj ) {
        return true;
      }
    } );
  }

  /**
   * If bRelative is true, files are stored in the archive under their names only.
   * Otherwise they are stored under their paths relative to sRootDirectory. For example,
   * with sRootDirectory set to workspace and sDirectory to workspace/project, the file
   * workspace/project/project.properties is stored as "project/project.properties".
   * 
   * @param sRootDirectory Root directory of this zip archive; return relative path base on this variable.
   * @param sDirectory  The directory to zip.
   * @param zipStream   zip output stream to write to
   * @param bRelative   specifies whether to put in paths explicitly or just names
   * @param filter      filter used to exclude specific files from archive
   * 
   * @throws IOException 
   */
  public static void zipDir( String sRootDirectory,
      String sDirectory,
      ZipOutputStream zipStream,
      boolean bRelative,
      IFilter filter )
      throws IOException {
    if ( ( sDirectory == null ) || ( sDirectory.length() == 0 ) ) {
      return;
    }
    if ( zipStream == null ) {
      return;
    }
    FileInputStream fis = null;
    File zipDir = new File( sDirectory );
    String[] asDirList = zipDir.list();
    byte[] readBuffer = new byte[BUFFER_SIZE];
    int bytesIn = 0;
    for ( String element : asDirList ) {
      File file = new File( zipDir, element );
      // The filter also sees directories; rejecting one skips its whole subtree. Directories get
      // no entries of their own, so empty ones are not stored.
      if ( filter.accepts( file ) ) {
        if ( file.isDirectory() ) {
          String sFilePath = file.getPath();
          // The same root is passed down so entry names stay relative to the top directory.
          zipDir( sRootDirectory, sFilePath, zipStream, bRelative, filter );
        }
        else {
          try {
            fis = new FileInputStream( file );
            // With bRelative set only the bare name is used, so two files with the same name in
            // different subdirectories give a duplicate entry, which putNextEntry rejects with a
            // ZipException.
            ZipEntry anEntry = new ZipEntry( bRelative ? file.getName() : getRelativePath( sRootDirectory, file ) );
            zipStream.putNextEntry( anEntry );
            while ( ( bytesIn = fis.read( readBuffer ) ) != -1 ) {
              zipStream.write( readBuffer, 0, bytesIn );
            }
          }
          finally {
            UIO.close( fis );
          }
        }
      }
    }
  }
  
  /**
   * Example: root "workspace" and file "workspace/project/a.txt" give "project/a.txt"; a path
   * outside the root is returned whole. Names keep the platform separator.
   */
  private static String getRelativePath( String sRootDir, File file ) {
    String sPath = file.getPath();
    if ( sPath.startsWith( sRootDir ) ) {
      String sRelativePath = sPath.substring( sRootDir.length() );
      if ( sRelativePath.startsWith( IStringConstants.FILE_SEPARATOR ) ) {
        sRelativePath = sRelativePath.substring( IStringConstants.FILE_SEPARATOR.length() );
      }
      return sRelativePath;
    }
    return file.getPath();
  }

  /**
   * Fetches the content from sourceFile and zips it in the same directory 
   * where sourceFile is and keeps its name.
   * 
   * @param sourceFile file to read and zip
   * @return the zipped file, i.e. an *.zip file  
   * @throws IOException 
   */
  public static File zipFile( File sourceFile ) throws IOException {
    // Example: "report.txt" becomes "report.zip" in the same directory; an existing file of that
    // name is overwritten.
    String zippedName = FileUtil.getNoExtensionName( sourceFile ) + ".zip";
    // A source without a parent resolves the target against the working directory.
    File targetFile = new File( sourceFile.getParentFile(), zippedName );

    // Resources close in reverse order, so the zip stream finishes its trailer before the file
    // stream closes.
    try ( FileOutputStream fos = new FileOutputStream( targetFile );
        ZipOutputStream zipOut = new ZipOutputStream( fos );
        FileInputStream fis = new FileInputStream( sourceFile ) ) {
      ZipEntry zipEntry = new ZipEntry( sourceFile.getName() );
      zipOut.putNextEntry( zipEntry );
      UIO.copyInputStream( fis, zipOut );
    }

    return targetFile;
  }

  /**
   * Creates zip file with given entry.
   * @param zip_file zip file to create
   * @param entry_name zip entry name; the default CRC for zip entries is computed and set
   * @param entry_lines file lines for the entry content; they are stored with Windows line separator
   * and using the platform native encoding
   * @throws IOException 
   */
  public static void createZipFile( File zip_file,
      String entry_name,
      String[] entry_lines )
      throws IOException {
    // The whole archive is built in memory first, so the target file is only opened once the bytes
    // exist.
    byte[] bytes = createZipStream( entry_name, entry_lines );
    FileOutputStream out = null;
    try {
      out = new FileOutputStream( zip_file );
      out.write( bytes );
    }
    finally {
      UIO.close( out );
    }
  }

  /**
   * Creates zip byte array for  given entry.
   * @param entry_name zip entry name; the default CRC for zip entries is computed and set
   * @param entry_lines file lines for the entry content; they are stored with Windows line separator
   * and using the platform native encoding
   * @return the byte array representing the zip output stream
   * @throws IOException 
   */
  public static byte[] createZipStream( String entry_name, String[] entry_lines ) throws IOException {
    ZipOutputStream zip = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      zip = new ZipOutputStream( baos );

      ZipEntry entry = new ZipEntry( entry_name );
      zip.putNextEntry( entry );
      for ( String entry_line : entry_lines ) {
        // Every line, including the last, is followed by CRLF; {"a", "b"} stores "a\r\nb\r\n". An
        // empty array gives an entry of zero bytes.
        zip.write( entry_line.getBytes( EncodingUtil.getNativeEncoding() ) );
        zip.write( "\r\n".getBytes() ); // windows line separator
      }
      zip.closeEntry();
      // The stream must be closed before toByteArray so the central directory is written; without
      // it the returned bytes are not a complete archive.
      zip.close();

      return baos.toByteArray();
    }
    finally {
      // Covers the exception path; after the close above this second close does nothing.
      UIO.close( zip );
    }
  }

  /**
  * Extracts a zip file.
  * 
  * @param archive The name of the file to extract
  * @param exdir The directory in which to put the extracted files
  */
  @SuppressWarnings("unchecked")
  public static void unzip( File archive, File exdir ) throws IOException {

    ZipFile zip_file = null;
    BufferedOutputStream out = null;
    try {
      zip_file = new ZipFile( archive );
      Enumeration entries = zip_file.entries();
      ZipEntry entry = null;

      while ( entries.hasMoreElements() ) {
        entry = (ZipEntry)entries.nextElement();
        // Directory entries are skipped; the folders are created from the parents of file entries.
        if ( entry.isDirectory() )
          continue;
        InputStream in = zip_file.getInputStream( entry );
        String output_name = entry.getName();

        File outputFile = new File( exdir, output_name );
        // skip entries that would be extracted outside of the target directory
        if ( !outputFile.getCanonicalPath().startsWith( exdir.getCanonicalPath() + File.separator ) ) {
          continue;
        }
        outputFile.getParentFile().mkdirs();
        outputFile.createNewFile();
        out = new BufferedOutputStream( new FileOutputStream( outputFile ) );
        UIO.copyInputStream( in, out );
        outputFile.setLastModified( entry.getTime() );
      }
    }
    finally {
      close( zip_file );
      UIO.close( out );
    }
  }

  /**
   * Checks if zip or jar file contains entry with given path.
   * @param zipName path to zip or jar file
   * @param filePath path to entry that should be checked for existence
   * @return true if entry exists in zip or jar file
   */
  public static boolean containsFile( String zipName, String filePath ) {
    // Exact, case-sensitive match on the full entry name.
    return contains( zipName, entry -> filePath.equals( entry.getName() ) );
  }

  /**
   * Checks if zip or jar file contains entry that loacted in provided path.
   * @param zipName path to zip or jar file
   * @param path path should be present at the beginning of entries path
   * @return true if entry exists in zip or jar file
   */
  public static boolean containsPath( String zipName, String path ) {
    // A plain text prefix, so "com/a" also matches "com/abc/X.class".
    return contains( zipName, entry -> entry.getName().startsWith( path ) );
  }

  /**
   * A missing or unreadable archive is logged and reported as false, the same as no match; the
   * scan stops at the first match.
   */
  private static boolean contains( String zipName, Predicate<ZipEntry> condition ) {
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile( zipName );
      Enumeration<? extends ZipEntry> allEntries = zipFile.entries();
      while( allEntries.hasMoreElements() ) {
        if( condition.test( allEntries.nextElement() ) ) {
          return true;
        }
      }
    }
    catch ( IOException e ) {
      Logger.getLogger().warn( "Problem with I/O operation with file" );
    }
    finally {
      close( zipFile );
    }
    return false;
  }

  /**
   * Null is ignored and close failures are only logged, so this can be called from finally blocks.
   */
  public static void close( ZipInputStream stream ) {
    if ( stream == null ) {
      return;
    }
    try {
      stream.close();
    }
    catch ( java.io.IOException ioe ) {
      Logger.getLogger().warn( ioe );
    }
  }

  /**
   * Null is ignored and close failures are only logged, so this can be called from finally blocks.
   */
  public static void close( ZipFile zip_file ) {
    if ( zip_file == null ) {
      return;
    }
    try {
      zip_file.close();
    }
    catch ( java.io.IOException ioe ) {
      Logger.getLogger().warn( ioe );
    }
  }

}
