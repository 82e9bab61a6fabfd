package com.ellelia.xtest.common.process;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ProcessRunnerTest {

  /** A process killed on its timeout is not reported to the monitors as a success. */
  @Test
  public void processKilledOnTimeoutIsNotReportedAsSuccess() throws Exception {
    // MIN_VALUE stands for "never reported"; the latch assertion rules it out before the exit code
    // is checked.
    final AtomicInteger exitCode = new AtomicInteger( Integer.MIN_VALUE );
    final CountDownLatch exited = new CountDownLatch( 1 );
    // sleep runs for 30 seconds, but the latch waits only 20, so only the timeout kill can end it
    // in time. The command must be on the PATH.
    ProcessRunner runner = new ProcessRunner( "sleeper", new String[] { "sleep", "30" }, true );
    runner.setTimeout( 300 );
    runner.addProcessMonitor( new IProcessMonitor() {
      public void processStarted( String label ) {
      }

      public void processExited( String label, int exitstatus ) {
        exitCode.set( exitstatus );
        exited.countDown();
      }
    } );
    runner.start();
    assertTrue( exited.await( 20, TimeUnit.SECONDS ) );
    assertTrue( runner.wasTimeouted() );
    // A killed process must report a non-zero exit status.
    assertNotEquals( 0, exitCode.get() );
  }
}
