/*
 * Tracks whether one runner's process has started and exited, so callers can block until either
 * happens. The constructor registers the monitor with the runner. The runner's callbacks, filtered
 * by job id, set state bits and wake waiters. The locks are static and shared by all instances, so
 * each wait loops and rechecks its own state.
 */
package com.ellelia.xtest.common.process;

/**
 * Default process monitor implementation keeping information about finished and started process.
 */
public class DefaultProcessMonitor implements IProcessMonitor {

  /**
   * A bit set of STARTED and FINISHED; both bits only ever get set, never cleared.
   */
  private int _state = 0;
  private final ProcessRunner _runner;

  private static final int STARTED = 1 << 0;
  private static final int FINISHED = 1 << 1;

  public DefaultProcessMonitor( ProcessRunner runner ) {
    _runner = runner;
    // Registration happens here, so callbacks can arrive as soon as the constructor runs.
    _runner.addProcessMonitor( this );
  }

  /**
   * @see com.ellelia.xtest.common.process.IProcessMonitor#processStarted(java.lang.String)
   */
  @Override
  public void processStarted( String sJobId ) {
    if( _runner.getJobId().equals( sJobId ) ) {
      Logger.getLogger().debug( sJobId + " process was started." ); //$NON-NLS-1$
      // The hook runs before the STARTED bit is set, so isStarted is still false inside it and
      // waiters stay blocked until it returns.
      onProcessStart();
      synchronized( START_LOCK ) {
        _state |= STARTED;
        START_LOCK.notifyAll();
      }
    }
  }

  public boolean waitTillStarted( long launchTimeout ) {
    synchronized( START_LOCK ) {
      if( isStarted() ) {
        return true;
      }
      try {
        // Waits in a loop until this monitor is started or the timeout runs out, so a wakeup
        // meant for another monitor, or a spurious one, waits again; a timeout of 0 waits with
        // no limit.
        long lDeadline = System.currentTimeMillis() + launchTimeout;
        long lRemaining = launchTimeout;
        while( !isStarted() ) {
          START_LOCK.wait( lRemaining );
          // With a 5000 ms timeout and a wakeup after 2000 ms, the next wait lasts about 3000 ms.
          // A negative timeout is passed straight to Object.wait, which rejects it.
          if( launchTimeout > 0 ) {
            lRemaining = lDeadline - System.currentTimeMillis();
            if( lRemaining <= 0 ) {
              break;
            }
          }
        }
      } catch( InterruptedException ie ) {
        Logger.getLogger().warn( ie );
      }
      // After an interrupt or a timeout, this reports whatever state was reached.
      return ( ( _state & STARTED ) != 0 );
    }
  }

  public boolean isStarted() {
    if( ( _state & STARTED ) != 0 ) {
      return true;
    }
    return false;
  }

  public boolean isFinished() {
    if( ( _state & FINISHED ) != 0 ) {
      return true;
    }
    return false;
  }

  public boolean waitTillExit( long lTimeout ) {
    synchronized( FINISH_LOCK ) {
      if( isFinished() ) {
        return true;
      }
      try {
        // Same deadline loop as waitTillStarted; a timeout of 0 waits until the process exits.
        long lDeadline = System.currentTimeMillis() + lTimeout;
        long lRemaining = lTimeout;
        while( !isFinished() ) {
          FINISH_LOCK.wait( lRemaining );
          if( lTimeout > 0 ) {
            lRemaining = lDeadline - System.currentTimeMillis();
            if( lRemaining <= 0 ) {
              break;
            }
          }
        }
      } catch( InterruptedException ie ) {
        Logger.getLogger().warn( ie );
      }
      return isFinished();
    }
  }

  @Override
  public void processExited( String sJobId, int exitCode ) {
    if( _runner.getJobId().equals( sJobId ) ) {
      Logger.getLogger().debug( sJobId + " ended with exit code " + exitCode ); //$NON-NLS-1$
      // As with start, the exit hook completes before waiters of waitTillExit are released.
      onProcessExit( exitCode );
      synchronized( FINISH_LOCK ) {
        _state |= FINISHED;
        FINISH_LOCK.notifyAll();
      }
    }
  }

  protected void onProcessStart() {
    // to override
  }

  protected void onProcessExit( int exitCode ) {
    // to override
  }

  /**
   * Static, so notifyAll from any monitor wakes waiters of every monitor.
   */
  private static final Object START_LOCK = new Object();
  private static final Object FINISH_LOCK = new Object();
}
