/*
 * Waits, at most once per instance, for license tokens to become available. The number of minutes
 * to wait is read from the tool's preference store when the object is built. doWait then sleeps in
 * slices and reactivates the license synchronously after each slice. It stops when the status is
 * OK, when the status no longer allows waiting, or when the time runs out. Only NO_MORE_TOKENS
 * counts as a status worth waiting on. The slice length and total time are protected methods and
 * can be overridden.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public class WaitForTokens
{
  public WaitForTokens( InternalLicenseManager licenseManager)
  {
    _licenseManager = licenseManager;
    LicenseDefinitionStorage definition = _licenseManager.getStorage();
    IParasoftPreferenceStore store = definition.getDataStore();
    // The minutes come from a tool-specific key; zero or a negative value disables waiting, as
    // isWaitingEnabled shows.
    _minutesWaiting = store.getInt( definition.getToolKey( "license.wait.for.tokens.time"));
  }

  public boolean isWaitingEnabled()
  {
    if( _minutesWaiting > 0 ) {return true;}
    
    return false;
  }

  public void doWait()
  {
    doWaitSynchronized();
  }

  private synchronized void doWaitSynchronized()
  {
    // This check runs under the instance lock, so only the first call ever waits; later or
    // concurrent calls return at once once the first has finished.
    if( _bTriedWaiting) { return;}
    _bTriedWaiting = true;
    
    boolean bFirstTime = true;
    long lSingleWaitPeriod = getSingleWaitPeriod();
    long lRemainingTime = getTotalWaitingTime();
    // The deadline is fixed up front, so time spent reactivating counts against the total. With 1
    // minute, 60000 ms remain and the sleeps are 20000, 20000, then whatever is left.
    long lWaitingEndTime = System.currentTimeMillis() + lRemainingTime;
    do
    {
      long waitPeriod = 0L;
      if( lRemainingTime > lSingleWaitPeriod )
      {
        waitPeriod = lSingleWaitPeriod;
      }
      else
      {
        // A remainder of zero or less leaves waitPeriod at 0, so the status is still checked once.
        if( lRemainingTime > 0L )
        {
          waitPeriod = lRemainingTime;
        }
      }
      if( bFirstTime )
      {
        bFirstTime = false;
        logInfo( NLS.getFormatted( com.ellelia.xtest.lic.client.Messages.WaitForTokens_Waiting, new Object[]{_minutesWaiting}));
      }
      else
      {
        logInfo( com.ellelia.xtest.lic.client.Messages.WaitForTokens_StillWaiting );
      }
      try
      {
        Logger.getLogger().debug( "Sleeping " + waitPeriod + " - waiting for the license to become available." );
        Thread.sleep( waitPeriod );
      }
      catch( InterruptedException ie )
      {
        Logger.getLogger().error(ie);
      }
      Logger.getLogger().debug( "Updating license status after sleep." );
      LicenseStatus currentStatus = updateLicenseStatus();
      if( currentStatus.isOK() || !allowsWaiting( currentStatus ) )
      {
        Logger.getLogger().debug( "License status changed to " + currentStatus + " while waiting for the license, breaking the waiting loop." );
        break;
      }
      lRemainingTime = lWaitingEndTime - System.currentTimeMillis();
    }
    while( lRemainingTime > 0L );
    // After a break, the remainder from the previous pass is normally still positive, so the
    // timeout message is logged only when time actually ran out.
    if ( lRemainingTime <= 0L ) 
    {
      logInfo( com.ellelia.xtest.lic.client.Messages.WaitForTokens_TimeoutReached );
    }
  }

  protected long getSingleWaitPeriod()
  {
    return SINGLE_WAIT_PERIOD;
  }

  protected long getTotalWaitingTime()
  {
    return _minutesWaiting * 60L * 1000L;
  }

  public static boolean allowsWaiting( LicenseStatus status )
  {
    if( status == LicenseStatus.NO_MORE_TOKENS )
    {
      return true;
    }
    return false;
  }

  protected LicenseStatus updateLicenseStatus()
  {
    _licenseManager.activateLicense(null, AsyncParams.defaultSynch());
    FeaturesStates featuresStates = _licenseManager.getFeaturesStates();
    return featuresStates.getWaitForTokensLicenseStatus();
  }

  private static void logInfo( String sMessage )
  {
    IApplication app = UApplication.get();
    if( app.isCommandLineMode() )
    {
      Logger.getLogger().info( sMessage );
    }
    else
    {
      Logger.getLogger().info( sMessage );
    }
  }
  

  private final int _minutesWaiting;
  private final InternalLicenseManager _licenseManager;
  private boolean _bTriedWaiting = false;
  private static final long SINGLE_WAIT_PERIOD = 20000L;
}
