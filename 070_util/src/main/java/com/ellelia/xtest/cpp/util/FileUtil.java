/*
 * Small file helpers: one takes the text after the last dot of a name, the other hashes a file's
 * full byte content.
 */
package com.ellelia.xtest.cpp.util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FileUtil {

  private FileUtil() {
    // prevent class instantiation
  }

  /**
   * @return file extension or null if file does not have extension
   */
  public static String getExtension( String sFile ) {
    if( sFile == null )
      return null;
    int idx = sFile.lastIndexOf( '.' );
    // A trailing dot yields null, so "a." gives null, "a.b.c" gives "c", and ".txt" gives "txt".
    if( idx >= 0 && idx < sFile.length() - 1 ) {
      return sFile.substring( idx + 1 );
    }
    return null;
  }

  public static Integer getFileContentHash( File file ) {
    byte[] bytes;
    try {
      bytes = Files.readAllBytes( file.toPath() );
    } catch( Exception e ) {
      Logger.getLogger().warn( "Cannot calculate file content hash: " + e.getMessage() );
      // A read failure is logged and reported as null, never as a hash value.
      return null;
    }
    return Arrays.hashCode( bytes );
  }
}
