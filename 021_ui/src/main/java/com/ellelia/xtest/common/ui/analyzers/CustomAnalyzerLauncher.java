/*
 * Runs an external analyzer command through ProcessRunner and blocks the caller until it ends, is
 * canceled or fails to start. The launcher registers itself as a process monitor, and
 * processStarted and processExited each release a one-shot latch, but only for the job id
 * analyzer. launch waits up to TIMEOUT for the start signal and then sends STDOUT and STDERR to
 * the console. It then polls the exit latch while watching the progress monitor for cancellation.
 * The latches never reset, so on a second call to launch on the same instance both waits return at
 * once.
 */
package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.process.IParasoftProcess;
import com.ellelia.xtest.common.process.IParasoftStreamListener;
import com.ellelia.xtest.common.process.IParasoftStreamMonitor;
import com.ellelia.xtest.common.process.IParasoftStreamsProxy;
import com.ellelia.xtest.common.process.IProcessMonitor;
import com.ellelia.xtest.common.process.ProcessRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class CustomAnalyzerLauncher implements IProcessMonitor {

  /** Signal for caller that launch started */
  private final CountDownLatch _startSignal = new CountDownLatch( 1 );

  /** Signal for caller that launch exited */
  private final CountDownLatch _exitSignal = new CountDownLatch( 1 );

  /** Analyzer launch job id */
  private final static String ANALYZER_JOB_ID = "analyzer";

  /** How long to wait (in milliseconds) until the process is created */
  private final static long TIMEOUT = 10 * 1000;

  /**
   * Launches custom engine process
   */
  public boolean launch( final String[] asCmdLine,
                         final String sRunDir,
                         final IProgressMonitor progressMonitor,
                         final IConsole console,
                         final Function<String, String> cmdArgsMapping,
                         final boolean bCqaMode ) throws InterruptedException {
    ProcessRunner lauch = new ProcessRunner( ANALYZER_JOB_ID, asCmdLine, false );
    if( sRunDir != null ) {
      lauch.setRunDir( sRunDir );
    }
    lauch.setCmdArgumentsDisplayProcessor( cmdArgsMapping );
    // The monitor is registered before start so that a processStarted event fired during start is
    // not missed, which would end in the startup timeout.
    lauch.addProcessMonitor( this );
    lauch.start();

    // Wait for the startup of process
    if( !_startSignal.await( TIMEOUT, TimeUnit.MILLISECONDS ) ) {
      // No processStarted for this job id arrived within 10,000 ms.
      console.writeln( Messages.CustomAnalyzerLauncher_CustomEngineStartupFailed, MessageSeverity.HIGH );
      Logger.getLogger().error( "Could not create process (timeout)" );
      return false;
    }

    // The start signal alone does not guarantee that the runner holds a process object.
    IParasoftProcess process = lauch.getProcess();
    if( process == null ) {
      Logger.getLogger().error( "Could not create process" );
      return false;
    }

    // Set up the listeners for out and err streams
    IParasoftStreamsProxy proxy = process.getStreamsProxy();
    // The boolean separates the standard output listener (true) from the error listener (false).
    IParasoftStreamListener sout = new ProcessStreamListener( console, true );
    IParasoftStreamListener serr = new ProcessStreamListener( console, false );

    proxy.getStreamMonitor( "STDOUT" ).addListener( sout );
    proxy.getStreamMonitor( "STDERR" ).addListener( serr );

    // Wait for launch to finish
    while( _exitSignal.getCount() > 0 ) {
      // The wait lasts at most 300 ms so that cancellation is checked about three times a second.
      // The result of await is ignored because the loop condition checks the count again.
      _exitSignal.await( 300, TimeUnit.MILLISECONDS );

      // If the process cannot be terminated, the loop keeps waiting for its exit even after
      // cancellation.
      if( progressMonitor.isCanceled() && process.canTerminate() ) {
        Logger.getLogger().debug( "Canceling custom analyzer." );
        process.terminate();
        break;
      }
    }

    // Do not display message if user canceled
    if( progressMonitor.isCanceled() ) {
      // A canceled run returns false with no console message, even if the process had already
      // exited.
      return false;
    }

    // Check if launch was succesfull
    if( !wasLaunchSuccesfull( process ) ) {
      // This checks only that the process, its streams proxy and its STDOUT monitor exist, not the
      // exit code.
      console.writeln( Messages.CustomAnalyzerLauncher_CustomEngineStartupFailed, MessageSeverity.HIGH );
      return false;
    }

    int exitCode = process.getExitValue();

    // The exit code is written to the console only when bCqaMode is false, but it decides the
    // result either way. For example, 0 gives true and 3 gives false.
    if( !bCqaMode ) {
      console.writeln( NLS.getFormatted( Messages.CustomAnalyzerLauncher_CustomEngineExitedWithCode,
                                         Integer.valueOf( exitCode ) ),
                       MessageSeverity.HIGH );
    }

    if( exitCode == 0 ) {
      return true;
    }
    else {
      return false;
    }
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

    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void processStarted( String sJobId ) {
    // Events for other job ids are ignored, and extra countdowns on a latch that is already
    // released have no effect.
    if( ANALYZER_JOB_ID.equals( sJobId ) ) {
      _startSignal.countDown();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void processExited( String sJobId, int exitCode ) {
    // Only releases the wait loop in launch, which later reads the exit code from the process
    // itself.
    if( ANALYZER_JOB_ID.equals( sJobId ) ) {
      _exitSignal.countDown();
    }
  }
}
