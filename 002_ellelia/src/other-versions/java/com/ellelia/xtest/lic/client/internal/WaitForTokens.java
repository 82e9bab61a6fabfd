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
 * Encapsulates the process of waiting for the license by periodically sleeping
 * and checking if the tokens become available.
 */
public class WaitForTokens {

   private final int _minutesWaiting;
   private final InternalLicenseManager _licenseManager;
   private boolean _bTriedWaiting = false;
   /**
    * 20000 ms means a sleep of at most 20 seconds between status checks.
    */
   private static final long SINGLE_WAIT_PERIOD = 20000L;

   public WaitForTokens( InternalLicenseManager licenseManager ) {
      _licenseManager = licenseManager;
      LicenseDefinitionStorage definition = _licenseManager.getStorage();
      IParasoftPreferenceStore store = definition.getDataStore();
      // A zero or negative value turns waiting off, as checked by isWaitingEnabled.
      _minutesWaiting = store.getInt( definition.getToolKey( "license.wait.for.tokens.time" ) );
   }

   public boolean isWaitingEnabled() {
      if( _minutesWaiting > 0 ) {
         return true;
      } else {
         return false;
      }
   }

   public void doWait() {
      // This is the only path into the waiting logic.
      doWaitSynchronized();
   }

   /**
    * Waits until new tokens are available or the waiting time runs out.
    * Waiting is attempted only once per instance.
    */
   private synchronized void doWaitSynchronized() {

      //Check if waiting was already tried. If it was, just return here.
      if( _bTriedWaiting ) {
         return;
      }
      // The flag is set before waiting, so later calls return immediately even if this wait ends
      // early.
      _bTriedWaiting = true;
      boolean bFirstTime = true; //used to show different messages

      long lSingleWaitPeriod = getSingleWaitPeriod();
      long lRemainingTime = getTotalWaitingTime();
      long lWaitingEndTime = System.currentTimeMillis() + lRemainingTime;

      // The loop body runs at least once, so the status is refreshed at least once even when no
      // time is configured.
      do {
         long sleepPortion = 0;
         //determine the portion of time to sleep
         if( lRemainingTime > lSingleWaitPeriod ) {
            sleepPortion = lSingleWaitPeriod;
         } else {
            if( lRemainingTime > 0 ) {
               sleepPortion = lRemainingTime;
            } else {
               //no time remaining - no sleep
            }
         }

         if( bFirstTime ) {
            bFirstTime = false;
            logInfo( NLS.getFormatted( Messages.WaitForTokens_Waiting,
               _minutesWaiting ) );
         } else {
            logInfo( Messages.WaitForTokens_StillWaiting );
         }

         //perform the waiting
         try {
            Logger.getLogger().debug( "Sleeping " + sleepPortion + " - waiting for the license to become available." );
            // An interrupt is logged and does not end the wait; the status check still runs.
            Thread.sleep( sleepPortion );
         } catch( InterruptedException ie ) {
            Logger.getLogger().error( ie );
         }

         Logger.getLogger().debug( "Updating license status after sleep." );
         LicenseStatus currentStatus = updateLicenseStatus();

         //Has the status changed from NO_MORE_TOKENS ?
         if( currentStatus.isOK() || !allowsWaiting( currentStatus ) ) {
            Logger.getLogger().debug(
               "License status changed to " + currentStatus + " while waiting for license, breaking wait loop." );
            break;
         }

         // Remaining time comes from the fixed end time, so time spent on status checks is counted
         // too.
         lRemainingTime = lWaitingEndTime - System.currentTimeMillis(); //refresh this value.
      } while( lRemainingTime > 0 );

      //check if the timeout has been reached
      if( lRemainingTime <= 0 ) {
         logInfo( Messages.WaitForTokens_TimeoutReached );
      }
   }

   /**
    * @return the time of a single sleep in milliseconds
    */
   protected long getSingleWaitPeriod() {
      return SINGLE_WAIT_PERIOD; //20 secs
   }

   protected long getTotalWaitingTime() {
      // The cast to long comes before the multiplication to avoid int overflow; for example, 5
      // minutes gives 300000 ms.
      return ((long)_minutesWaiting) * 60 * 1000; //60 secs by 1000ms 
   }

   /**
    * @return TRUE if and only if we should keep waiting i.e. after getting this
    * status, we shall check later again for new tokens
    */
   public static boolean allowsWaiting( LicenseStatus status ) {
      if( status == LicenseStatus.NO_MORE_TOKENS ) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * This requests the current status of the licenses.
    * @return the overall license status
    */
   protected LicenseStatus updateLicenseStatus() {
      // Reactivates synchronously so the feature states read next are current.
      _licenseManager.activateLicense( null, AsyncParams.SYNCH );
      FeaturesStates featuresStates = _licenseManager.getFeaturesStates();
      return featuresStates.getOverallLicenseStatus();
   }

   private static void logInfo( String sMessage ) {
      IApplication app = UApplication.get();
      if( app.isCommandLineMode() ) {
         Logger.getLogger().info( sMessage );
      } else {
         Logger.getLogger().info( sMessage );
      }
   }
}
