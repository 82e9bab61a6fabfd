/*
 * Drains a process output stream on its own thread, reading it line by line in the native
 * encoding. Each line is copied to an optional writer and then either echoed to standard output or
 * shown as a spinning progress indicator. Reading stops at end of stream, or when the thread has
 * been interrupted after a line. The reader, and with it the stream, is closed at the end.
 */
package com.ellelia.xtest.cpp.util.process;

import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class ProcessOutputReceiver extends Thread {

  private final InputStream _input;
  
  private final PrintWriter _writer;
  final boolean _bLogOnConsole;
  final boolean _bShowProgress;
  
  private static final String _CARRIAGE_RETURN = "\r"; // $NON-NLS-1$

  public ProcessOutputReceiver(InputStream input, String sMonitorId, PrintWriter writer, boolean bLogOnConsole, boolean bShowProgress) {
    super("ProcessOutputReceiver " + sMonitorId); //$NON-NLS-1$
    _input = input;
    _writer = writer;
    _bLogOnConsole = bLogOnConsole;
    _bShowProgress = bShowProgress;
  }
  
  public void run() {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(_input, EncodingUtil.getNativeEncoding()));
      String sLine = reader.readLine();
      int iProgress = 0;
      while( sLine != null ) {
        if( _writer != null ) {
          _writer.println(sLine);
          // Flushing after each line keeps the writer's target up to date while the process runs.
          _writer.flush();
        }
        // Echoing to the console takes precedence; the spinner is drawn only when echo is off.
        if( _bLogOnConsole ) {
          System.out.println(sLine);
        }
        else if (_bShowProgress) {
          iProgress++;
          // The carriage return redraws the spinner in place. iProgress is incremented before use,
          // so the first line shows "\" and the cycle then goes through "|", "/" and "-".
          System.out.print(_CARRIAGE_RETURN + (_AS_PROGRESS[iProgress % _AS_PROGRESS.length]));
        }
        sLine = reader.readLine();
        // Interruption is checked only between lines, so the loop ends after the current line has
        // been fully handled.
        if( isInterrupted() ) {
          break;
        }
      }
    }
    catch (Throwable th) {
      Logger.getLogger().error(th);
    }
    finally {
      // The spaces overwrite the five spinner characters, and the second carriage return moves the
      // cursor back to the start of the line.
      if (!_bLogOnConsole && _bShowProgress) { // skip clearing progress when using console enabled
        System.out.print(_PROGRESS_CLEAR);
      }
      if ( reader != null ) {
        try {
          reader.close();
        }
        catch (IOException ignored) {}
      }
    }
  }

  private static final String[] _AS_PROGRESS = {"    -", "    \\", "    |", "    /"}; // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$
  private static final String _PROGRESS_CLEAR = "\r     \r"; //$NON-NLS-1$
}
