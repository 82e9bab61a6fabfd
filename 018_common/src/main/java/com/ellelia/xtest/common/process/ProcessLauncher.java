/*
 * Assembles a command list, runs it with Runtime.exec in an optional working directory, and pumps
 * the process output through background pipe threads. launch() must come before
 * waitForProcessToFinish(), which blocks until the process exits, joins both output pipes, and
 * reports either the collected stderr text or a nonzero exit status. Subclasses can replace
 * createCommand() to build the argument array differently. Stdout is captured only when recording
 * is enabled before launch, and stdin can be fed from a stream or a single line.
 */
package com.ellelia.xtest.common.process;

import com.ellelia.xtest.common.encoding.EncodingUtil;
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
 * Process launcher.
 *
 */
public class ProcessLauncher
{
  protected static final ParasoftLogger LOGGER  = ParasoftLogger.getLogger( ProcessLauncher.class );

  private final List<String>   _commandList = new ArrayList<String>();
  private       File           _workingDir  = null;
  private       Process        _process     = null;
  private       boolean        _showStreams = true;
  private       boolean        _recordStdout = false;
  private       String         _executionFailedMessage = null;
  private       ByteArrayOutputStream _stderr = null;
  private       ByteArrayOutputStream _stdout = null;
  private       InputStream    _stdin       = null;
  private       PipeThread     _stdoutPipe  = null;
  private       PipeThread     _stderrPipe  = null;

  public ProcessLauncher() {}

  public void add( String command )
  {
    _commandList.add( command );
  }

  public void setWorkingDir( File dir )
  {
    _workingDir = dir;
  }

  public void setStdin( InputStream stdin )
  {
    _stdin = stdin;
  }

  public void setStdin( String input_line )
  {
    setStdin( newInputStream( input_line ) );
  }

  public void setShowStreams( boolean show )
  {
    _showStreams = show;
  }

  public void setRecordStdout( boolean record )
  {
    _recordStdout = record;
  }

  public ByteArrayOutputStream getStdout()
  {
    // The capture buffer exists only if recording was enabled before launch(); even then it is
    // null until launch() has run.
    if (!_recordStdout) {
      throw new IllegalArgumentException( "setRecordSdout(true) not called" );
    }

    return _stdout;
  }

  public ByteArrayOutputStream getStderr()
  {
    return _stderr;
  }

  final
  public void launch () throws IOException
  {
    // Buffers are recreated on each launch, so output from a previous run is not carried over.
    _stderr = new ByteArrayOutputStream();

    if (_recordStdout) {
      _stdout = new ByteArrayOutputStream();
    }

    final String[] cmd = createCommand();
    _process = Runtime.getRuntime().exec( cmd, null, _workingDir );
    // The echo target is System.out only when showStreams is on; the second target is the stdout
    // buffer, which stays null unless recording was enabled.
    _stdoutPipe = new PipeThread( _process.getInputStream(), (_showStreams)?(System.out):(null), _stdout );
    _stdoutPipe.start();
    _stderrPipe = new PipeThread( _process.getErrorStream(), (_showStreams)?(System.err):(null), _stderr );
    _stderrPipe.start();
    if (_stdin != null) {
      // Input is copied on its own thread, which is neither kept nor joined.
      new PipeThread( _stdin, _process.getOutputStream() ).start();
    }
  }

  protected String[] createCommand()
  {
    return _commandList.toArray( new String[ _commandList.size() ] );
  }

  public String waitForProcessToFinish() throws InterruptedException
  {
    if (_process == null) {
      throw new IllegalArgumentException( "process not launched" );
    }
    
    // Blocks until the process exits; the joins that follow make sure all piped output has reached
    // the buffers before stderr is read.
    final int exit_status = _process.waitFor();

    // Waits for the pipe threads to finish copying stdout and stderr before they are read.
    _stdoutPipe.join();
    _stderrPipe.join();

    final String stderr = _stderr.toString();

    // Stderr content takes priority: a process that exits with 0 but writes to stderr is still
    // reported with that text, while exit 3 with empty stderr gives "process exit status: 3".
    if (stderr.length() > 0) {
      _executionFailedMessage = stderr;
    } else if (exit_status != 0) {
      _executionFailedMessage = "process exit status: "+exit_status;
    }

    return _executionFailedMessage;
  }

  static public InputStream newInputStream( String line )
  {
    // Appends a newline so the line is terminated like typed input, and encodes it with the native
    // encoding.
    return new ByteArrayInputStream( (line+'\n').getBytes( EncodingUtil.getNativeEncoding() ) );
  }
}
