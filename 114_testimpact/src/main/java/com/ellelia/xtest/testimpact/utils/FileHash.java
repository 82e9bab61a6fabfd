/*
 * Computes an int polynomial hash (31 times the previous value plus the byte) over a stream or a
 * file, so that CRLF, lone CR and LF line endings hash alike.
 */
package com.ellelia.xtest.testimpact.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileHash
{
  private FileHash() {
  }

  private static final int IO_EXCEPTION_HASH_RESULT = 0;
  private static final int CARRIAGE_RETURN = 0x0000000D;
  private static final int LINE_FEED = 0x0000000A;

  /**
   * Hashes the stream content with line endings normalized to line feeds. Closes the stream.
   */
  public static int hashStream( InputStream stream ) throws IOException
  {
    try( BufferedInputStream bis = new BufferedInputStream( stream ) ) {
      int result = 0;
      for( int b = bis.read(); b >= 0; b = bis.read() ) {
        // Each CR turns into one LF: CR LF keeps only the real LF, a lone CR or a trailing CR adds
        // an LF, and CR CR LF gives two LFs. For example, a\r\nb and a\nb both hash to 93625.
        while( b == CARRIAGE_RETURN ) {
          b = bis.read();
          if( b != LINE_FEED ) {
            result = 31 * result + LINE_FEED;
          }
          if( b < 0 ) {
            return result;
          }
        }
        if( b != CARRIAGE_RETURN ) {
          result = 31 * result +  b;
        }
      }
      return result;
    }
  }

  public static int hashFile( File file ) throws IOException
  {
    try( InputStream input = new FileInputStream( file ) ) {
      return hashStream( input );
    }
  }
}
