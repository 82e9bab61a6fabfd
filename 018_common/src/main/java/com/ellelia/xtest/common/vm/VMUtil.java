/*
 * Runs an external command and returns its standard output, either as lines or as one trimmed
 * string, and treats any standard error output as failure.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

/**
 * Utilities related for code running in VM
 */
public class VMUtil {

  /**
   * Collects stdout lines in the native encoding and can drop blank ones: output "a", "  ", "b"
   * gives [a, b] with bSkipEmptyLines and [a, "  ", b] without. Failure is judged by stderr text
   * alone, not by exit code, so even a warning on stderr raises an Exception carrying that text.
   * Runtime.exec splits the command on whitespace, without shell quoting.
   */
  public static String[] exec( String command, boolean bSkipEmptyLines )
    throws Exception {
    ArrayList<String> lines = new ArrayList<String>();
    StringBuffer sbError = new StringBuffer();
    Process process = null;
    InputStream inputStream = null;
    InputStream errorStream = null;
    BufferedReader inputReader = null;
    BufferedReader errorReader = null;
    try {
      process = Runtime.getRuntime().exec( command );
      // Closing stdin at once gives the child end-of-file if it reads input.
      IOUtils.close( process.getOutputStream() );
      // stderr is drained on its own thread while stdout is read, so a child that fills the stderr
      // pipe before closing stdout cannot block both processes.
      errorStream = process.getErrorStream();
      FutureTask<byte[]> errorBytes = new FutureTask<byte[]>( errorStream::readAllBytes );
      new Thread( errorBytes ).start();
      inputStream = process.getInputStream();
      inputReader = new BufferedReader( new InputStreamReader( inputStream,
                                                               EncodingUtil.getNativeEncoding() ) );
      String line = null;
      while( ( line = inputReader.readLine() ) != null ) {
        if( bSkipEmptyLines && line.trim().length() == 0 ) {
          continue;
        }
        lines.add( line );
      }
      // get blocks until the stderr thread has read to end of stream; a read failure on that
      // thread surfaces here as an ExecutionException.
      errorReader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( errorBytes.get() ),
                                                               EncodingUtil.getNativeEncoding() ) );
      while( ( line = errorReader.readLine() ) != null ) {
        sbError.append( line + "\n" ); //$NON-NLS-1$
      }
      if( sbError.length() > 0 ) {
        throw new Exception( "The command [" + command //$NON-NLS-1$
                             + "] failed to execute!\nResult returned:\n" //$NON-NLS-1$
                             + sbError.toString() );
      }
      return lines.toArray( new String[lines.size()] );
    }
    finally {
      if( process != null ) {
        IOUtils.close( process.getOutputStream() );
        IOUtils.close( errorStream );
        IOUtils.close( inputStream );
        IOUtils.close( inputReader );
        IOUtils.close( errorReader );
      }
    }
  }

  /**
   * Joins the lines with newlines and trims the whole text, so leading and trailing whitespace of
   * the output is dropped: lines "  x" and "y" give "x\ny". No output gives an empty string.
   */
  public static String exec( String command )
    throws Exception {
    StringBuffer sbInput = new StringBuffer();
    String[] lines = exec( command, false );
    for( String line : lines ) {
      sbInput.append( line + "\n" ); //$NON-NLS-1$
    }
    return sbInput.toString().trim();
  }
}
