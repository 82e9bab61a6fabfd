/*
 * Runs the XSLT transformer as a separate process, blocks until it exits, and maps the outcome to
 * console messages and a return code. `launch` starts a `ProcessRunner` with this object as
 * monitor. `processStarted` and `processExited` release two one-shot latches, but only for the
 * "xslt" job. Once the process exists, stdout and stderr each get a `ProcessStreamListener`, which
 * sends lines to the console or the logger. A run counts as launched only if the captured stdout
 * contains the started message. The latches never reset, so a second `launch` on the same instance
 * would not wait.
 */
package com.ellelia.xtest.reports.xml.launcher;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.process.IParasoftProcess;
import com.ellelia.xtest.common.process.IParasoftStreamListener;
import com.ellelia.xtest.common.process.IParasoftStreamMonitor;
import com.ellelia.xtest.common.process.IParasoftStreamsProxy;
import com.ellelia.xtest.common.process.IProcessMonitor;
import com.ellelia.xtest.common.process.ProcessRunner;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.logging.api.ParasoftLevel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TransformerLauncher implements IProcessMonitor {

  private final CountDownLatch _startSignal = new CountDownLatch( 1 );
  private final CountDownLatch _exitSignal = new CountDownLatch( 1 );

  private static final String XSLT_JOB_ID = "xslt";

  /**
   * Process start timeout in milliseconds.
   */
  private static final long TIMEOUT = 10000;

  public int launch( String[] cmdLine, IConsole console ) throws InterruptedException {
    ProcessRunner processRunner = new ProcessRunner( XSLT_JOB_ID, cmdLine, false );
    processRunner.addProcessMonitor( this );
    processRunner.start();
    // Waits up to 10000 ms for `processStarted`; on timeout it returns 1 without waiting for the
    // exit.
    if( !_startSignal.await( TIMEOUT, TimeUnit.MILLISECONDS ) ) {
      console.writeln( Messages.SEPARATE_VM_STARTUP_FAILED, MessageSeverity.HIGH );
      Logger.getLogger().error( "Could not create process (timeout)" );
      return 1;
    }

    // the process can be null when something went wrong during its creation
    IParasoftProcess process = processRunner.getProcess();
    if( process != null ) {
      IParasoftStreamsProxy proxy = process.getStreamsProxy();

      // stdout is forwarded to the console, stderr goes to the log
      IParasoftStreamListener stdOutListener = new ProcessStreamListener( console, true );
      IParasoftStreamListener stdErrListener = new ProcessStreamListener( console, false );
      proxy.getStreamMonitor( "STDOUT" ).addListener( stdOutListener );
      proxy.getStreamMonitor( "STDERR" ).addListener( stdErrListener );
    }
    // This wait has no timeout; it returns only after `processExited` counts down.
    _exitSignal.await();
    // A null process, or stdout lacking the started marker, is reported as a startup failure
    // returning 1, whatever the exit code was.
    if( !wasLaunchSuccesfull( process ) ) {
      console.writeln( Messages.SEPARATE_VM_STARTUP_FAILED, MessageSeverity.HIGH );
      return 1;
    }

    int exitCode = process.getExitValue();
    // Exit codes 0, 1 and 2 get console messages; any other value is returned with no message.
    switch( exitCode ) {
      case 0:
        console.writeln( Messages.SEPARATE_VM_LAUNCH_SUCCEEDED );
        break;
      case 1:
        console.writeln( Messages.SEPARATE_VM_STARTUP_FAILED, MessageSeverity.HIGH );
        break;
      case 2:
        console.writeln( Messages.SEPARATE_VM_EXECUTION_FAILED, MessageSeverity.HIGH );
        break;
      default:
        // unhandled exit value
    }
    return exitCode;
  }

  private static boolean wasLaunchSuccesfull( IParasoftProcess launched ) {
    if( launched == null ) {
      return false;
    }
    IParasoftStreamsProxy streamsProxy = launched.getStreamsProxy();
    if( streamsProxy == null ) {
      return false;
    }
    IParasoftStreamMonitor streamMonitor = streamsProxy.getStreamMonitor( "STDOUT" );
    if( streamMonitor == null ) {
      return false;
    }
    String sContents = streamMonitor.getContents();
    if( !sContents.contains( Messages.XSLT_STARTED_MESSAGE ) ) {
      return false;
    }
    return true;
  }

  /**
   *
   * @see com.ellelia.xtest.common.process.IProcessMonitor#processStarted(java.lang.String)
   */
  public void processStarted( String sJobId ) {
    // Events for other job IDs are ignored, so only this launcher's process releases the latches.
    if( XSLT_JOB_ID.equals( sJobId ) ) {
      _startSignal.countDown();
    }
  }

  /**
   *
   * @see com.ellelia.xtest.common.process.IProcessMonitor#processExited(java.lang.String, int)
   */
  public void processExited( String sJobId, int exitCode ) {
    if( XSLT_JOB_ID.equals( sJobId ) ) {
      _exitSignal.countDown();
    }
  }

  /**
   * The pending multi-line entry and its level persist across `streamAppended` calls, so a log
   * entry spread over several chunks is joined into one record.
   */
  private static final class ProcessStreamListener implements IParasoftStreamListener {

    private final IConsole _console;
    private StringBuilder _multiLineLog = null;
    private ParasoftLevel _multiLineLogLevel = null;
    private final boolean _bForwardToConsole;

    private static final String LOG_PREFIX = "[XSLT Launcher] ";
    private static final String LOG_END = "at com.ellelia";

    private ProcessStreamListener( IConsole console, boolean bForwardToConsole ) {
      _console = console;
      _bForwardToConsole = bForwardToConsole;
    }

    /*
     Note: javadoc is in the interface
     */
    public void streamAppended( String sText, IParasoftStreamMonitor monitor ) {
      if( UString.isEmpty( sText ) ) {
        return;
      }
      sText = sText.trim();
      int index = sText.indexOf( ']' );
      // A line starting with "[" and containing "]" after its first character goes to the console
      // when one exists and is otherwise dropped. Such lines never reach `handleLogMessage`.
      if( sText.startsWith( "[" ) && (index > 0) ) {
        // [WARNING] Recoverable settings problem(s) exist:
        if( _console != null ) {
          _console.writeln( sText, MessageSeverity.HIGH );
        }
        return;
      }
      // transformer logging goes here
      if( !handleLogMessage( sText ) ) {
        // Lines no handler claims are written to the console by the stdout listener; the stderr
        // listener logs them as prefixed warnings.
        if( _bForwardToConsole && (_console != null) ) {
          _console.writeln( sText, MessageSeverity.HIGH );
        } else {
          Logger.getLogger().warn( LOG_PREFIX + sText );
        }
      }
    }

    private static void log( String sText, ParasoftLevel level ) {
      Logger.getLogger().log( LOG_PREFIX + sText, level, null );
    }

    private boolean handleLogMessage( String sText ) {
      // Only lines starting with "[" and having no "]" reach this branch, for example "[abc". The
      // bracket is stripped, the text is logged at the pending entry's level or WARN, and any open
      // multi-line entry is neither extended nor closed.
      if( sText.startsWith( "[" ) ) {
        // message without the 'someLogLevel|' prefix
        log( sText.substring( "[".length() ), _multiLineLogLevel == null ? ParasoftLevel.WARN : _multiLineLogLevel );
        return true;
      }
      int idx = sText.indexOf( '|' );
      if( idx >= 0 ) {
        // The text before the first '|' is parsed as a level with OFF as the default. A prefix
        // yielding OFF, such as "foo|bar", falls through to the continuation or unhandled path.
        ParasoftLevel level = ParasoftLevel.toLevel( sText.substring( 0, idx ), ParasoftLevel.OFF );
        if( ParasoftLevel.OFF.getLevel() != level.getLevel() ) {
          sText = sText.substring( idx + 1 );
          // Any unfinished multi-line entry is logged first. A line already holding the end
          // marker is logged at once; otherwise a new multi-line entry starts.
          if( _multiLineLog != null ) {
            log( _multiLineLog.toString(), _multiLineLogLevel );
            _multiLineLog = null;
          }
          if( sText.contains( LOG_END ) ) {
            // For example, "ERROR|boom at com.ellelia.X" is logged immediately at ERROR.
            log( sText, level );
          } else { // begin multiline log
            _multiLineLog = new StringBuilder();
            _multiLineLogLevel = level; // keep the first line log level
            _multiLineLog.append( sText ).append( IStringConstants.LINE_SEPARATOR );
          }
          return true;
        }
      }
      // handle multiline logging
      if( _multiLineLog != null ) {
        _multiLineLog.append( sText ).append( IStringConstants.LINE_SEPARATOR );
        // Lines are collected until one contains "at com.ellelia", then the whole block is logged
        // at the first line's level.
        if( sText.contains( LOG_END ) ) { // end multiline log
          log( _multiLineLog.toString(), _multiLineLogLevel );
          _multiLineLog = null;
        }
        return true;
      }
      return false;
    }

  } //ProcessStreamListener

}
