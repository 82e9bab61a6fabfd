package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.lic.client.Messages;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Thread prints progress message.
 */
public class ProgressBatchModeThread extends Thread implements ILicenseCheckThreadListener
{
  /** Flag, whether sleep should be stopped. */
  private boolean _bBreak = false;

  /** Stream where progress marks will be written. */
  private PrintStream _out = null;

  /** Thread checking for license. */
  private LicenseCheckThread _licenseCheckThread = null;

  /** Running sleep time. In milliseconds. */
  private static final int RUN_SLEEP_TIME = 400;

  /**
   * System property that replaces the default "#" progress mark.
   */
  static final String BATCH_MODE_LICENSE_CHECK_PROGESS_MARK_PROPERTY = "parasoft.license.progress.mark"; //$NON-NLS-1$
  static final String BATCH_MODE_LICENSE_CHECK_PROGESS_MARK = "#"; //$NON-NLS-1$

  /**
   * Constructs with provided output stream.
   */
  public ProgressBatchModeThread( OutputStream out, LicenseCheckThread licenseCheckThread )
  {
    // Output written here is printed as it happens, because the caller's stream is wrapped without
    // extra buffering.
    _out = new PrintStream( out );
    _licenseCheckThread = licenseCheckThread;
    // Registering in the constructor lets threadFinished stop this thread even if the check
    // finishes before it starts.
    _licenseCheckThread.addLicenseCheckThreadListener( this );
  }

  /**
   * Constructs with output stream to {@code ByteArrayOutputStream}.
   */
  public ProgressBatchModeThread( LicenseCheckThread licenseCheckThread )
  {
    // Progress goes into an in-memory buffer that is never read, so nothing is shown.
    _out = new PrintStream( new ByteArrayOutputStream() );
    _licenseCheckThread = licenseCheckThread;
    _licenseCheckThread.addLicenseCheckThreadListener( this );
  }

  @Override
  public void run()
  {
    try {
      _out.println( Messages.CHECKING_LICENSE );

      //wait for main loop interruption
      while( !isBreak() ) {
        doProgress();
        synchronized( this ) {
          //sleep
          try {
            // A timed wait rather than sleep, so setBreak's notifyAll wakes the loop at once.
            this.wait( RUN_SLEEP_TIME );
          } catch( InterruptedException e ) {
            Logger.getLogger().warn( "InterruptedException: " + e.getMessage() ); //$NON-NLS-1$
          }
        }
      }
    } catch( Throwable e ) {
      Logger.getLogger().error( e.getMessage() );
    }
  }

  @Override
  public void threadFinished( LicenseCheckThread thread )
  {
    // Finishing events from other check threads are ignored, so only the thread passed to the
    // constructor stops the progress.
    if( !_licenseCheckThread.equals( thread ) ) {
      Logger.getLogger().warn( "Unknown check thread received" ); //$NON-NLS-1$
      return;
    }
    setBreak( true );

    // Write new line
    _out.println();
  }

  /**
   * Write mark.
   */
  private void doProgress()
  {
    _out.print( PROGRESS_MARK );
  }

  /**
   * Get break flag.
   * @return break flag.
   */
  private synchronized boolean isBreak()
  {
    return _bBreak;
  }

  /**
   * Set break flag.
   * @param bValue - break flag.
   */
  private synchronized void setBreak( boolean bValue )
  {
    _bBreak = bValue;
    // wake up sleeping thread
    notifyAll();
  }

  /**
   * Read once when the class is loaded, so changing the property later has no effect.
   */
  public static String PROGRESS_MARK = System.getProperty( 
      BATCH_MODE_LICENSE_CHECK_PROGESS_MARK_PROPERTY, BATCH_MODE_LICENSE_CHECK_PROGESS_MARK );
}
