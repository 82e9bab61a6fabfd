package com.ellelia.xtest.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/******************************************************************************
 * A wrapper class for input/output streams that will automatically apply
 * filters to compress data on the way in and out for minimal storage.<p>
 *
 * This will only affect the storage of data funnelled through an output
 * stream created from the <tt>getOutputStream(String)</tt> or
 * <tt>getPrintWriter(String)</tt> methods, and that data can only be read in
 * using an input stream created by the <tt>getInputStream(String)</tt> or
 * <tt>getBufferedReader(String)</tt> methods.
 *****************************************************************************/
public final class CompressedIO {

  /**
   * Static helpers only; no instances are created.
   */
  private CompressedIO() {}

  /**
   * Returns an output stream for the given file.
   */
  public static OutputStream getOutputStream( String path ) throws FileNotFoundException {
    // Compression is on by default, so files written here can only be read back through
    // getInputStream or getBufferedReader of this class.
    return getOutputStream( path, true );
  }

  /**
   * Returns an output stream for writing to the given file, compressed if requested.
   *
   * @throws FileNotFoundException if the file does not exist and can not be
   * created.
   */
  public static OutputStream getOutputStream( String path, boolean bCompress ) throws FileNotFoundException {
    // Parent directories are created first so that opening the file does not fail on a missing
    // folder.
    UIO.mkParentDirs( path );
    Logger.getLogger().debug( "getOutputStream (\"" + path + "\")" );
    return bCompress ? new CompressedOutputStream( path ) : new FileOutputStream( path );
  }

  /**
   * Returns an input stream for reading from the given file.
   */
  public static InputStream getInputStream( String path ) throws FileNotFoundException {
    // A file without the magic line is still readable: it falls back to a plain stream over the
    // same path.
    InputStream is;
    boolean bCompressed;
    // Any failure while opening as compressed, not only a wrong magic line, leads to the plain
    // fallback, and a missing file then fails again there with FileNotFoundException.
    try {
      is = new CompressedInputStream( path );
      bCompressed = true;
    }
    catch( Exception e ) {
      is = new FileInputStream( path );
      bCompressed = false;
    }
    Logger.getLogger().debug( "getInputStream (\"" + path + "\") " + ( bCompressed ? "COMPRESSED" : "" ) );
    return is;
  }

  /**
   * Returns a print writer for accessing the given file.
   *
   * @throws FileNotFoundException if the file does not exist and can not be
   * created.
   */
  public static PrintWriter getPrintWriter( String path ) throws FileNotFoundException {
    UIO.mkParentDirs( path );
    Logger.getLogger().debug( "getPrintWriter (\"" + path + "\")" );
    return new CompressedPrintWriter( path );
  }

  /**
   * Returns a buffered reader for accessing the given file.
   *
   * @throws FileNotFoundException if the file does not exist or can not be
   * read.
   */
  public static BufferedReader getBufferedReader( String path ) throws FileNotFoundException {
    BufferedReader r;
    boolean bCompressed;
    // Same fallback as getInputStream: compressed first, then plain text with the platform default
    // charset.
    try {
      r = new CompressedBufferedReader( path );
      bCompressed = true;
    }
    catch( Exception e ) {
      r = new BufferedReader( new InputStreamReader( new FileInputStream( path ) ) );
      bCompressed = false;
    }
    Logger.getLogger().debug( "getBufferedReader (\"" + path + "\") " + ( bCompressed ? "COMPRESSED" : "" ) );
    return r;
  }


  private static class CompressedPrintWriter extends PrintWriter {

    CompressedPrintWriter( String path ) throws FileNotFoundException {
      // The writer buffers and encodes with the platform default charset, so the reader must use
      // the same charset to decode it.
      super( new BufferedWriter( new OutputStreamWriter( new CompressedOutputStream( path ) ) ) );
    }

  }


  /******************************************************************************
   * A buffered reader wrapper for the compressed input stream.
   *****************************************************************************/
  private static final class CompressedBufferedReader extends BufferedReader {

    private CompressedBufferedReader( String path ) throws IOException {
      super( new InputStreamReader( new CompressedInputStream( path ) ) );
    }

  }


  /******************************************************************************
   * An output stream wrapper that compresses the data.<br>
   * Prepends the stream with a magic word for indicating what kind of format
   * the file is.
   *****************************************************************************/
  private static final class CompressedOutputStream extends DeflaterOutputStream {

    private CompressedOutputStream( String path ) throws FileNotFoundException {
      super( new FileOutputStream( path ) );
      // The magic line goes through this deflater stream, so it is stored compressed together with
      // the data, and the reader checks it only after inflating.
      PrintStream ps = new PrintStream( this );
      ps.println( MAGIC );
      ps.flush();
    }

  }


  /******************************************************************************
   * An input stream wrapper that uncompresses the data. Checks to see if the
   * file is compressed and if not, throws an exception.
   *****************************************************************************/
  private static final class CompressedInputStream extends InflaterInputStream {

    /**
     * The constructor throws ZipException when the inflated first line is not the magic word, and
     * getInputStream relies on that to fall back to a plain stream.
     */
    private CompressedInputStream( String path ) throws IOException {
      super( new FileInputStream( path ) );
      // The mark is set before reading the magic line so that reset can rewind when the line does
      // not match.
      mark( NUM_BYTES_FOR_MARK );
      DataInputStream dis = new DataInputStream( this );
      // readLine stops at the line end written by println, so the result is the magic word with no
      // separator.
      String sMagic = dis.readLine();
      if( !MAGIC.equals( sMagic ) ) {
        // The stream is closed right after the reset, so the rewound position is never read.
        reset();
        UIO.close( dis );
        throw new ZipException( "NOT A COMPRESSED FILE" );
      }
    }

  }


  /**
   * The header written by CompressedOutputStream and checked by CompressedInputStream must match
   * exactly.
   */
  private static final String MAGIC = "CompressedIO";
  //Number of bytes that can be read before the mark is invalidated. Also text read must be within one line.
  private static final int NUM_BYTES_FOR_MARK = 100;//MAGIC line length = 13 - this is plenty

}
