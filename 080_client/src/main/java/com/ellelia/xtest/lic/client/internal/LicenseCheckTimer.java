package com.ellelia.xtest.lic.client.internal;

import java.util.Timer;

/**
 * Schedules the License Check Timer.
 */
public class LicenseCheckTimer {

  /** The timer. */
  private Timer _timer = null;


  /**
   * Constructor for <code>LicenseCheckTimer</code> class.
   * Starts scheduling the License Check Timer.
   * Runs checking <code>TimerTask</code> periodically.
   * @param licenseManager The license manager the timer will work with.
   */
  public LicenseCheckTimer( InternalLicenseManager licenseManager )
  {
    // The hex hash in the thread name tells apart timers of different manager instances.
    _timer = new Timer( "License Check Timer (IntLicMan@" +
      Integer.toHexString( licenseManager.hashCode() ) + ")" );

    startTask( licenseManager );
  }


  /** Tries to stop the License Check Timer. */
  public void cancelTask()
  {
    Logger.getLogger().info( "cancelTask: Timer" );
    // Stops all future runs. The timer cannot be reused after this.
    _timer.cancel();
  }


  /**
   * Task scheduling. Schedules the <code>TimerTask</code> to be run periodically.
   * Parameters are taken from LicenseConfiguration.
   * @param licenseManager The license manager the task will work with.
   */
  private void startTask( InternalLicenseManager licenseManager )
  {
    CheckLicenseTask checkLicenseTask = new CheckLicenseTask( licenseManager );
    // The delay and period are read once, here, so changes made later to LicenseConfiguration do
    // not affect a timer that is already running.
    _timer.schedule( checkLicenseTask, LicenseConfiguration.getCheckTimerDelay(),
                     LicenseConfiguration.getCheckTimerPeriod() );
  }

}
