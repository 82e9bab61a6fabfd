package com.ellelia.xtest.common.process;

import com.ellelia.xtest.common.io.PipeThread;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Launch a child process, monitor its stdout and stderr, and feed it lines from its stdin.
 */
public class ProcessLauncher {

  protected static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( ProcessLauncher.class );

  private final List<String> _commandList = new ArrayList<String>();

  /**
   * Append the given command word (eg) to the array of words that constitutes the command line for
   * Runtime.exec( String[], ... ).
   */
  public void add( String command ) {
    _commandList.add( command );
  }

  /**
   * The directory in which the sub-process will execute. If no directory is specified, then the
   * directory in which the main process was started will be used.
   */
  public void setWorkingDir( File dir ) {
    _workingDir = dir;
  }

  private File _workingDir = null;

  private Process _process = null;

  private boolean _showStreams = true;

  private boolean _recordStdout = false;

  private String _executionFailedMessage = null;

  private ByteArrayOutputStream _stderr = null;

  private ByteArrayOutputStream _stdout = null;

  private InputStream _stdin = null;

  private PipeThread _stdoutPipe = null;

  private PipeThread _stderrPipe = null;

  public void setStdin( InputStream stdin ) {
    _stdin = stdin;
  }

  public void setStdin( String input_line ) {
    setStdin( newInputStream( input_line ) );
  }

  public void setShowStreams( boolean show ) {
    _showStreams = show;
  }

  public void setRecordStdout( boolean record ) {
    _recordStdout = record;
  }

  public ByteArrayOutputStream getStdout() {
    if( !_recordStdout ) {
      throw new IllegalArgumentException( "setRecordSdout(true) not called" );
    }
    // Null before launch() even when recording is on.
    return _stdout;
  }

  public ByteArrayOutputStream getStderr() {
    return _stderr;
  }

  public final void launch() throws IOException {
    _stderr = new ByteArrayOutputStream();
    if( _recordStdout ) {
      _stdout = new ByteArrayOutputStream();
    }

    String[] cmd = createCommand();
    // Null environment makes the child inherit this process's environment; a null working dir uses
    // the current one.
    _process = Runtime.getRuntime().exec( cmd, null, _workingDir );
    // The stdout pipe receives a null sink unless stdout recording is on, and echoes to the
    // console only when showStreams is set.
    _stdoutPipe = new PipeThread( _process.getInputStream(), _showStreams ? System.out : null, _stdout );
    _stdoutPipe.start();
    _stderrPipe = new PipeThread( _process.getErrorStream(), _showStreams ? System.err : null, _stderr );
    _stderrPipe.start();
    if( _stdin != null ) {
      // Stdin is fed on its own thread so a child that blocks writing output cannot deadlock
      // against our writes.
      new PipeThread( _stdin, _process.getOutputStream() ).start();
    }
  }

  protected String[] createCommand() {
    return _commandList.toArray( new String[ _commandList.size() ] );
  }

  public String waitForProcessToFinish() throws InterruptedException {
    if( _process == null )
      throw new IllegalArgumentException( "process not launched" );
    int exit_status = _process.waitFor();

    // The waitFor() may return before streams finish piping,
    // wait for the pipe threads to drain before reading stderr and stdout
    _stdoutPipe.join();
    _stderrPipe.join();

    String stderr = _stderr.toString();
    // Any stderr output counts as failure even with exit status 0; a clean run with empty stderr
    // returns null.
    if( stderr.length() > 0 )
      _executionFailedMessage = stderr;
    else if( exit_status != 0 )
      _executionFailedMessage = "process exit status: " + exit_status;
    return _executionFailedMessage;
  }

  public static InputStream newInputStream( String line ) {
    // Appends a newline so the child sees one complete line; bytes use the platform default
    // charset.
    return new ByteArrayInputStream( (line + '\n').getBytes() );
  }
}
