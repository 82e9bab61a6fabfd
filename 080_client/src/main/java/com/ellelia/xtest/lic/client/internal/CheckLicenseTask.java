package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.async.AsyncParams;

import java.util.TimerTask;

/**
 * Timer task that checks the license validity and executes methods depending on it.
 */
class CheckLicenseTask extends TimerTask {

  private final InternalLicenseManager _licenseManager;

  // The heartbeat counter is reset every 14 minutes (~ 840000 [ms]).
  private static final int LICSERVE_HEARTBEAT_PACE = 14 * 60 * 1000; 
  private long _lastReset;

  /**
   * Constructor.
   * 
   * @param licenseManager License manager whose license is checked.
   */
  CheckLicenseTask( InternalLicenseManager licenseManager ) {
    _licenseManager = licenseManager;
    _lastReset = System.currentTimeMillis();
  }

  /**
   * Timer task main method (running in separate thread).
   */
  @Override
  public void run() {
    // Releases the license once the auto release time is reached, otherwise
    // re-checks the license after every heartbeat pace.
    try {
      long lNow = System.currentTimeMillis();
      long lAutoReleaseTime = _licenseManager.getAutoReleaseLicenseTime();
      // A positive auto release time is a deadline; zero or negative disables auto release, so
      // only the heartbeat check runs.
      if( lAutoReleaseTime > 0 && lNow >= lAutoReleaseTime ) {
        Logger.getLogger().debug( "Reached release time, deactivating license." );
        _licenseManager.releaseLicense( AsyncParams.SYNCH );
      }
      else {
        long resetTime = lNow - _lastReset;
        // The check runs only once more than 840000 ms have passed since the last reset, however
        // often the timer fires; the reset time is taken before the check so a slow or failing
        // check is not retried at once.
        if( resetTime > LICSERVE_HEARTBEAT_PACE ) {
          _lastReset = lNow;
          FeaturesStates oldStates = _licenseManager.getFeaturesStates();
          LicenseCheckThread lschThread = new LicenseCheckThread( LicenseCheckThread.TIMER_TYPE, _licenseManager, /*eventListener*/null );
          FeaturesStates newFeaturesStates = lschThread.checkLicense();
          // A canceled check leaves the current states untouched and fires no finish notification.
          if( !lschThread.isCanceled() ) {
            _licenseManager.updateFeaturesStates( newFeaturesStates );
            _licenseManager.licenseCheckFinished( !newFeaturesStates.equals( oldStates ) );
          }
        }
      }
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( thr.getMessage() );
    }
  }
  
}
