package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.filters.ITypedFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Methods to deal with zipped contents.
 * 
 */
public final class ZipUtils {

  private ZipUtils() {}

  private static final int BUFFER_SIZE = 4096;

  private static final String ZIP_EXTENSION = ".zip";

  /**
   * Will write the unzipped contents of the given zipped contents within the given
   * file. If the given zipped contents are not in zipped format, these will be written without
   * attempting to unzip them first.
   * @param file file to write contents into.
   * @param abZippedContents Zipped contents.
   * @throws IOException
   */
  public static void unzipContentsToFile( File file, byte[] abZippedContents ) throws IOException {
    if( file == null ) {
      return;
    }
    if( abZippedContents == null ) {
      return;
    }

    FileOutputStream out = null;
    try {
      UIO.mkParentDirs( file );
      out = new FileOutputStream( file );

      // Contents that are not a zip are written unchanged, so callers cannot tell from the file
      // which happened.
      if( !unzipContentsToOutputStream( out, abZippedContents ) ) {
        out.write( abZippedContents );
      }
    }
    finally {
      UIO.close( out );
    }
  }

  /**
   * Returns the unzipped version of the given contents if possible. If the contents cannot be
   * unzipped, the same given contents are returned.
   * @param abZippedContents The contents that needs to be unzipped.
   * @return The unzipped contents in a bytes array.
   * @throws IOException while unzipping.
   */
  public static byte[] unzipContents( byte[] abZippedContents ) throws IOException {
    if( abZippedContents == null ) {
      return null;
    }

    // An empty array is returned as the same instance, not a copy.
    if( !(abZippedContents.length > 0) ) {
      return abZippedContents;
    }

    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();

      if( !unzipContentsToOutputStream( baos, abZippedContents ) ) {
        return abZippedContents;
      }

      return baos.toByteArray();
    }
    finally {
      UIO.close( baos );
    }
  }

  /**
   * Unzips the given contents and writes them into the given output stream.
   * @param os Stream to write unzipped contents of this zip glob into.
   * @param zippedContents What we want to unzip.
   * @return <CODE>true</CODE> if a ZIP entry was successfully read, <CODE>false</CODE> otherwise.
   * @throws IOException Unable to write into output stream.
   */
  public static boolean unzipContentsToOutputStream( OutputStream os, byte[] zippedContents )
    throws IOException {
    if( zippedContents == null ) {
      return false;
    }
    if( !(zippedContents.length > 0) ) {
      return false;
    }

    ZipInputStream zipIn = null;
    ByteArrayInputStream bais = null;
    try {
      bais = new ByteArrayInputStream( zippedContents );
      zipIn = new ZipInputStream( bais );

      ZipEntry zipEntry = null;
      // A header that fails to parse is treated as not a zip, so the caller falls back to the raw
      // bytes.
      try {
        zipEntry = zipIn.getNextEntry();
      }
      catch( IOException e ) {
        // No-op
      }
      if( zipEntry == null ) {
        return false; // This happens if the content is not a zipped glob, so we return false
      }

      int written = 0;
      int count = -1;
      byte[] aBuffer = new byte[BUFFER_SIZE];
      while( (count = zipIn.read( aBuffer )) != -1 ) {
        os.write( aBuffer, 0, count );
        written += count;
      }

      Logger.getLogger()
        .debug( "Unzipped " + zipEntry.getName() + ": " + zippedContents.length + " -> "
          + written );

      zipIn.closeEntry();
    }
    finally {
      UIO.close( zipIn );
      UIO.close( bais );
    }
    return true;
  }

  /**
   * Zips up and encodes a file as a byte array.
   * @param file File to zip.
   * @return Zipped up file contents.
   * @throws IOException unable to read file or zip it up.
   */
  public static byte[] toZipByteArray( File file ) throws IOException {
    if( file == null ) {
      return null;
    }

    // The absolute path becomes the entry name, so the archive records the full local path.
    String sEntryName = file.getAbsolutePath();
    return toZipByteArray( sEntryName, file );
  }

  /**
   * Zips up and encodes a file as a byte array.
   * @param sEntryName Name to use for all file contained in this glob.
   * @param file File to zip.
   * @return Zipped up file contents.
   * @throws IOException unable to read file or zip it up.
   */
  public static byte[] toZipByteArray( String sEntryName, File file ) throws IOException {
    if( file == null ) {
      return null;
    }

    BufferedInputStream in = null;
    ZipOutputStream zipOut = null;
    // The result is read only after zipOut is closed in finally, because closing finishes the
    // archive data.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try {
      in = new BufferedInputStream( new FileInputStream( file ) );
      zipOut = new ZipOutputStream( baos );

      zipOut.putNextEntry( new ZipEntry( sEntryName ) );

      int count = 0;
      byte[] buffer = new byte[8192];
      while( (count = in.read( buffer )) > 0 ) {
        zipOut.write( buffer, 0, count );
      }
      zipOut.closeEntry();
      zipOut.finish();
    }
    finally {
      try {
        UIO.close( in );
      }
      finally {
        UIO.close( zipOut );
      }
    }

    Logger.getLogger().debug( "Zipped " + file.getAbsolutePath() + " -> " + baos.size() );
    return baos.toByteArray();
  }

  /**
   * Zips up and encodes the given contents as a byte array.
   * @param sEntryName Name to use for all file contained in this glob.
   * @param abContentsToZip Contents to zip.
   * @return The zipped contents or an empty byte array if the given input was already an empty byte
   *         array.
   * @throws IOException unable to read/write contents or zip it up.
   */
  public static byte[] toZipByteArray( String sEntryName, byte[] abContentsToZip )
    throws IOException {
    if( abContentsToZip == null ) {
      return null;
    }

    // Empty input comes back unzipped as the same array, so callers cannot assume the output is
    // always a zip.
    if( !(abContentsToZip.length > 0) ) {
      return abContentsToZip;
    }

    ZipOutputStream zipOut = null;
    byte[] aOutputByteArray = null;

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      zipOut = new ZipOutputStream( baos );
      zipOut.putNextEntry( new ZipEntry( sEntryName ) );
      zipOut.write( abContentsToZip );
      zipOut.closeEntry();
      zipOut.finish();

      aOutputByteArray = baos.toByteArray();
    }
    finally {
      UIO.close( zipOut );
    }

    Logger.getLogger().debug(
      "Zipped " + sEntryName + ": " + abContentsToZip.length + " -> " + aOutputByteArray.length );
    return aOutputByteArray;
  }

  /**
   * Strips zip extension of the given file name if that extension is contained in the name.
   * @param sZipFileName The name of a zip file.
   * @return A name with no zip extension or <code>null</code> if sZipFileName is <code>null</code>.
   */
  public static String cutZipExtension( String sZipFileName ) {
    if( sZipFileName == null ) {
      return null;
    }
    if( sZipFileName.endsWith( ZIP_EXTENSION ) ) {
      return sZipFileName.substring( 0, sZipFileName.length() - ZIP_EXTENSION.length() );

    }
    return sZipFileName;
  }

  /**
   * Adds ZIP extension to the given name if it is not already there.
   * @param sFileName A file name.
   * @return A file name that ends with a ZIP extension or <code>null</code> if sFileName is
   *         <code>null</code>.
   */
  public static String getZipName( String sFileName ) {
    if( sFileName == null ) {
      return null;
    }
    if( sFileName.endsWith( ZIP_EXTENSION ) ) {
      return sFileName;
    }
    return sFileName + ZIP_EXTENSION;
  }

  /**
   * Returns <code>true</code> if the given file name ends with the ZIP file extension.
   * @param sFileName File name.
   */
  public static boolean isZipFile( String sFileName ) {
    if( sFileName == null ) {
      return false;
    }
    return sFileName.endsWith( ZIP_EXTENSION );
  }

  /**
   * Extracts all contents of the given zip file into the given directory.
   * @param zipfile zip file to extract
   * @param outdir where to put the contents of the zip
   * @throws IOException
   */
  public static void extract( File zipfile, File outdir ) throws IOException {
    extract( zipfile, outdir, null );
  }

  /**
   * Extracts all contents of the given zip file into the given directory.
   * @param zipfile zip file to extract
   * @param outdir where to put the contents of the zip
   * @param filter will only extract the zip entries whose paths this accepts (paths use '/')
   * @throws IOException
   */
  public static void extract(
    File zipfile,
    File outdir,
    ITypedFilter<String> filter ) throws IOException {
    FileInputStream in = null;
    try {
      in = new FileInputStream( zipfile );
      extract( in, outdir, filter );
    }
    finally {
      if( in != null ) {
        in.close();
      }
    }
  }

  /**
   * Extracts all contents of the given zip file into the given directory.
   * @param in the stream for zip file to extract
   * @param outdir where to put the contents of the zip
   * @throws IOException
   */
  public static void extract( InputStream in, File outdir ) throws IOException {
    extract( in, outdir, null );
  }

  /**
   * Extracts all contents of the given zip file into the given directory.
   * @param in the stream for zip file to extract
   * @param outdir where to put the contents of the zip
   * @param filter will only extract the zip entries whose paths this accepts (paths use '/')
   * @throws IOException
   */
  public static void extract(
    InputStream in,
    File outdir,
    ITypedFilter<String> filter ) throws IOException {
    ZipInputStream zin = null;
    try {
      zin = new ZipInputStream( in );
      ZipEntry entry;
      while( (entry = zin.getNextEntry()) != null ) {
        String name = entry.getName();
        // Filters see raw entry names, which are not normalized.
        if( filter != null && !filter.accepts( name ) ) {
          // zip filter rejected the entry
          continue;
        }
        // Checked before any directory or file is created, so escaping entries write nothing.
        if( !isWithin( outdir, new File( outdir, name ) ) ) {
          throw new IOException( "Zip entry is outside of the target directory: " + name );
        }
        if( entry.isDirectory() ) {
          mkdirs( outdir, name );
        }
        else {
          String dir = dirpart( name );
          if( dir != null ) {
            mkdirs( outdir, dir );
          }
          extractFile( zin, outdir, name );
        }
      }
    }
    finally {
      //close the stream 
      if( zin != null ) {
        zin.close();
      }
    }
  }

  /**
   * Method saveFile.
   * @param destinationDirectory String
   * @param zip ZipFile
   * @param entry ZipEntry
   * @param name String
   * @throws IOException if the entry cannot be read or written
   */
  public static void saveFile( String destinationDirectory, ZipFile zip, ZipEntry entry,
    String name ) throws IOException {
    // An entry outside the destination is logged and skipped rather than thrown.
    File f = new File( destinationDirectory + File.separator + name );
    try {
      if( !isWithin( new File( destinationDirectory + File.separator ), f ) ) {
        throw new IOException( "Zip entry is outside of the target directory: " + name );
      }
    }
    catch( IOException ex ) {
      Logger.getLogger().error( ex );
      return;
    }
    if( entry.isDirectory() ) {
      // Only the leaf is created; the parent directory must already exist.
      f.mkdir();
    }
    else {
      InputStream is = null;
      FileOutputStream fos = null;
      try {
        is = zip.getInputStream( entry );
        fos = new FileOutputStream( f );
        // available() is used to detect the end of data, so a stream that reports 0 before its end
        // cuts the file short.
        while( is.available() > 0 ) {
          fos.write( is.read() );
        }
      }
      finally {
        UIO.close( is );
        UIO.close( fos );
      }
    }
  }

  /**
   * Extracts one zip file entry from the stream, and places it in the given out directory.
   * @param in zip stream
   * @param outdir output directory
   * @param name entry path name
   * @throws IOException
   */
  private static void extractFile( ZipInputStream in, File outdir, String name )
    throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    BufferedOutputStream out = null;
    try {
      out = new BufferedOutputStream( new FileOutputStream( new File( outdir, name ) ) );
      int count = -1;
      // Reads until this entry ends; the shared stream stays open for the next entry.
      while( (count = in.read( buffer )) != -1 ) {
        out.write( buffer, 0, count );
      }
    }
    finally {
      if( out != null ) {
        out.close();
      }
    }
  }

  private static boolean isWithin( File baseDir, File target ) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // The trailing separator stops a sibling such as "/outX" from matching the base "/out".
    if( !basePath.endsWith( File.separator ) ) {
      basePath += File.separator;
    }
    return targetPath.startsWith( basePath ) || (targetPath + File.separator).equals( basePath );
  }

  /**
   * Convenience method to make all needed directories for a given path.
   * @param outdir a directory to put the new path in.
   * @param path the path name
   */
  private static void mkdirs( File outdir, String path ) {
    File dir = new File( outdir, path );
    if( !dir.exists() ) {
      dir.mkdirs();
    }
  }

  /**
   * Get the directory part of a given path name.
   * @param sPath the path
   * @return the directory part or <code>null</code>
   */
  private static String dirpart( String sPath ) {
    if( sPath != null && sPath.length() > 0 ) {
      // Normalization is expected to give '/' separators, which lastIndexOf depends on; a name
      // without '/' has no directory part and returns null.
      sPath = PathUtil.normalizePath( sPath );
      int s = sPath.lastIndexOf( '/' );
      return s == -1 ? null : sPath.substring( 0, s );
    }
    return null;
  }
}
