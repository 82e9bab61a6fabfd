package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.Messages;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Waits until determined time or until the license status changes to be 
 * something else than a status that allows waiting. 
 */
public class WaitForTokens{
  private final int _minutesWaiting;
  private final InternalLicenseManager _licenseManager;
  
  /** 
   * Used only to be sure that the waiting is done only once, 
   * regardless of the number of simultaneously called doWait() method.
   */
  private boolean _bTriedWaiting = false; 
  
  private static final long SINGLE_WAIT_PERIOD = 20*1000; //20 seconds

  public WaitForTokens( InternalLicenseManager licenseManager ){
    _licenseManager = licenseManager;
    LicenseDefinitionStorage definition = _licenseManager.getStorage();
    IParasoftPreferenceStore store = definition.getDataStore();
    _minutesWaiting = store.getInt( definition.getToolKey( "license.wait.for.tokens.time" ) );
  }
  
  public boolean isWaitingEnabled(){
    // Zero or a negative configured value turns waiting off.
    if( _minutesWaiting > 0 ){
      return true;
    }
    return false;
  }
  
  /**
   * Performs waiting.
   */
  public void doWait(){
    doWaitSynchronized();
  }

  /**
   * We do not really want to execute the wait twice, because we must wait for the configured time
   * after the first attempt to activate a license and should not wait twice or more times on the next requests.    
   */
  private synchronized void doWaitSynchronized(){
    // Later callers blocked on the monitor return at once after the first wait finishes, without
    // waiting again.
    if( _bTriedWaiting) return;
    _bTriedWaiting = true;
    
    boolean bFirstTime = true;
    
    // Translate minutes into millis. 
    long lSingleWaitPeriod = getSingleWaitPeriod();
    long lRemainingTime = getTotalWaitingTime();
    // The deadline is fixed once here, so time spent in license activation calls counts against
    // the total wait rather than extending it.
    final long lWaitingEndTime = System.currentTimeMillis() + lRemainingTime;
    do{
      long sleepPortion = 0;
      // Sleep in slices of at most one single wait period so the status is rechecked regularly;
      // e.g. 5 minutes gives up to 15 slices of 20 seconds.
      if( lRemainingTime > lSingleWaitPeriod ){
        sleepPortion = lSingleWaitPeriod;
      }
      else if( lRemainingTime > 0 ){
        sleepPortion = lRemainingTime;
      }

      if( bFirstTime ){
        bFirstTime = false;
        logInfo( NLS.getFormatted( Messages.WaitForTokens_Waiting, Integer.valueOf( _minutesWaiting ) ) );
      }
      else{
        logInfo( Messages.WaitForTokens_StillWaiting );
      }

      try{
        Logger.getLogger().debug("Sleeping " + sleepPortion + " - waiting for the license to become available.");
        Thread.sleep( sleepPortion );
      }
      catch( InterruptedException ie ){
        // An interrupt does not end the wait; the loop re-checks the status and keeps going until
        // the deadline.
        Logger.getLogger().error( ie );
      }

      Logger.getLogger().debug("Updating license status after sleep.");
      LicenseStatus currentStatus = updateLicenseStatus();
      
      // Only a status that still allows waiting keeps the loop going; an OK status or any other
      // failure ends it early.
      if( currentStatus.isOK() || !allowsWaiting( currentStatus ) ){
        //if we got some response back, that is not waiting for tokens
        
        Logger.getLogger().debug("License status changed to " + currentStatus + 
            " while waiting for the license, breaking the waiting loop.");
        break;
      }
      lRemainingTime = lWaitingEndTime - System.currentTimeMillis();
    }
    while( lRemainingTime > 0 );

    // Reached also when the loop breaks on a status change after the deadline has passed, so the
    // timeout message may appear then too.
    if( lRemainingTime <= 0 ){
      logInfo( Messages.WaitForTokens_TimeoutReached );
    }
  }
  
  /**
   * Subclasses may override this method to perform a shorter single wait period
   * than the specified value.
   */
  protected long getSingleWaitPeriod(){
    return SINGLE_WAIT_PERIOD;
  }

  protected long getTotalWaitingTime(){
    // Long arithmetic avoids int overflow; 2 minutes gives 120000 ms.
    return _minutesWaiting*60L*1000L;
  }

  public static boolean allowsWaiting( LicenseStatus status ){
    if( status == LicenseStatus.NO_MORE_TOKENS ){
      return true;
    }
    return false;
  }

  protected LicenseStatus updateLicenseStatus(){
    // Activates synchronously so the status read next reflects this attempt.
    _licenseManager.activateLicense( null, AsyncParams.defaultSynch() );
    FeaturesStates featuresStates = _licenseManager.getFeaturesStates();
    return featuresStates.getWaitForTokensLicenseStatus();
  }   
  
  private static void logInfo( String sMessage ){
    IApplication app = UApplication.get();
    if( app.isCommandLineMode() ){
      Logger.getLogger().info( sMessage );
    }
    else{
      Logger.getLogger().info( sMessage );
    }
  }
}
