/*
 * Runs one background license check against the current license configuration and publishes the
 * outcome. The constructor snapshots features, license type, password, server and borrow settings
 * from the license manager. run then checks the main feature across each licensed tool version,
 * and only if that succeeds checks the remaining features, either one by one or in a single server
 * request when the network server is new enough. Borrow mode on a network license takes a separate
 * path that refreshes, reuses, releases or acquires a borrowed license. The finally block
 * deregisters the thread from the manager, stores a copy of the states, marks the thread finished
 * and notifies listeners, and only an uncancelled timer thread also pushes the states into the
 * manager.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.LicenseEditionConfigurator;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.Messages;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Checks license status in background thread.
 */
public class LicenseCheckThread extends Thread
{
  /** Check configuration thread */
  public static int CHECK_CONF_TYPE = 0;
  /** Apply configuration thread */
  public static int APPLY_CONF_TYPE = 2;
  /** Checking timer thread */
  public static int TIMER_TYPE = 1;

  /** Millis to sleep before checking in run */
  private static final int RUN_SLEEP_TIME = 10;

  /**
   * Set from outside through setCanceled; the check loops and runInternal's finally block read it,
   * so cancelling stops the remaining feature checks and stops a timer thread from publishing its
   * states.
   */
  private boolean _bCanceled = false;
  /**
   * Becomes true only near the end of runInternal's finally block, after _featuresStates holds the
   * copied result, so a caller that sees true can read getResult.
   */
  private boolean _bFinished = false;
  /**
   * Decides what a finished check does: a TIMER_TYPE thread pushes its states into the manager,
   * and an APPLY_CONF_TYPE thread in borrow mode may release and acquire borrowed licenses, while
   * other types only refresh or compute states.
   */
  private int _type = -1;
  /**
   * Features to check; the per-feature loops skip the license definition's main feature because
   * checkMainFeature handles it separately.
   */
  private LicenseFeature[] _aFeatures = null;
  private LicenseType _licenseType = LicenseType.Local;
  private String _sExpirationDate = null;
  private String _sPassword = null;
  /**
   * Cached server version, where -1 means not yet queried; isCorrectVersion fills it on first use.
   */
  private int _serverVersion = -1;
  private final LicenseServerDescriptor _serverDescriptor;
  /**
   * Taken from the activation parameters when they are given, else from the manager's current
   * borrowed flag; it only matters for network licenses.
   */
  private boolean _bBorrow = false;
  /**
   * Duration passed to borrow requests and used to compute the expiration of a new borrow.
   */
  private long _lBorrowDuration = -1;
  /** License manager */
  private InternalLicenseManager _licenseManager = null;
  /** Console */
  private final IConsole _console;
  /** Listeners */
  private List<ILicenseCheckThreadListener> _listeners = null;
  /** Result of license checking */
  private FeaturesStates _featuresStates = null;

  /** The clasic client ID marker. */
  public static final String CLASIC_CLIENT_ID = "";

  /** Borrow marker */
  public static final String BORROW_CLIENT_ID = "borrow";

  /** Minimal license server version supporting multi checking mode */
  public static final int MULTI_CHECKING_MIN_VERSION = 1;

  /**
   * Creates new thread.
   *
   * @param type         thread type.
   * @param licenseManager license manager that creates check threads.
   * @param params       Parameters for checking.
   */
  public LicenseCheckThread( int type, InternalLicenseManager licenseManager,
    ActivationParams params )
  {
    _type = type;

    _licenseManager = licenseManager;
    _console = licenseManager.getConsole();

    // Everything below is read once here, so later changes to the manager's current license info
    // do not reach a running thread; only the setters can replace the features, expiration date
    // and password.
    LicenseEditionConfigurator editionConfigurator = _licenseManager.getStorage().getEditionConfigurator();
    _aFeatures = editionConfigurator.getLicenseFeatures();

    LicenseInfo currentLicenseInfo = _licenseManager.getCurrentLicenseInfo();
    _licenseType = currentLicenseInfo.getLicenseType();
    _sExpirationDate = currentLicenseInfo.getExpirationDate();
    _sPassword = currentLicenseInfo.getPassword();
    _serverDescriptor = currentLicenseInfo.getServerDescriptor();

    // Example: params present with isBorrow false means no borrowing, even if the manager
    // currently reports a borrowed license.
    if( params != null ) {
      _bBorrow = params.isBorrow();
    } else {
      _bBorrow = licenseManager.isBorrowed();
    }
    _lBorrowDuration = currentLicenseInfo.getBorrowDuration();

    // Synchronized because listeners may be added from other threads while this thread is
    // notifying them.
    _listeners = Collections.synchronizedList( new ArrayList<ILicenseCheckThreadListener>( 10 ) );
    // Until the run finishes, getResult returns these initial non-borrowed states for the current
    // license type.
    _featuresStates = new FeaturesStates( _licenseType, false );
  }

  /**
   * @return true if thread has canceled.
   */
  public boolean isCanceled()
  {
    return _bCanceled;
  }

  /**
   * Sets canceled state.
   */
  public void setCanceled()
  {
    _bCanceled = true;
  }

  /**
   * @return true if threads finished work.
   */
  public boolean isFinished()
  {
    return _bFinished;
  }

  /**
   * Returns status of license checkings.
   *
   * @return result.
   */
  public FeaturesStates getResult()
  {
    return _featuresStates;
  }

  /**
   * Sets licence features.
   *
   * @param aFeatures features.
   */
  public void setLicenseFeatures( LicenseFeature[] aFeatures )
  {
    _aFeatures = aFeatures;
  }

  /**
   * @return license expiration date.
   */
  public String getExpirationDate()
  {
    return _sExpirationDate;
  }

  /**
   * Sets license expiration date.
   *
   * @param sExpirationDate expiration date.
   */
  public void setExpirationDate( String sExpirationDate )
  {
    _sExpirationDate = sExpirationDate;
  }

  /**
   * Returns server password.
   *
   * @return password.
   */
  public String getPassword()
  {
    return _sPassword;
  }

  /**
   * Sets password for license server.
   *
   * @param sPassword password.
   */
  public void setPassword( String sPassword )
  {
    _sPassword = sPassword;
  }

  /**
   * Returns license server descriptor.
   *
   * @return descriptor.
   */
  public LicenseServerDescriptor getServerDescriptor()
  {
    return _serverDescriptor;
  }

  /**
   * Adds listener.
   *
   * @param listener listener.
   */
  public void addLicenseCheckThreadListener( ILicenseCheckThreadListener listener )
  {
    if( listener == null ) {
      Logger.getLogger().warn( "The listener to add is null." );
    } else if( _listeners.contains( listener ) ) {
      Logger.getLogger().warn( "Listener already added." );
    } else {
      _listeners.add( listener );
    }
  }

  /**
   * Checks license status.
   * <br>This method is not synchronized - do not call directly - call "start" instead.
   */
  public void run()
  {
    // Any Throwable is logged and swallowed so the thread ends without propagating it.
    try {
      runInternal();
    } catch( Throwable t ) {
      Logger.getLogger().error( t );
    }
  }

  private void runInternal()
  {
    try {
      // Short pause before registering with the manager; an interrupt only logs a warning and the
      // check goes on.
      Thread.sleep( RUN_SLEEP_TIME );
    } catch( InterruptedException ie ) {
      Logger.getLogger().warn( ie );
    }

    // Registration comes before any checking, and the finally block removes it again, including
    // after the early returns.
    _licenseManager.addCheckTread( this );
    FeaturesStates oldStates = _licenseManager.getFeaturesStates();
    FeaturesStates internalFeaturesStates = new FeaturesStates( _licenseType, false );
    try {
      // Without an IDE license, process pending releases of borrowed licenses
      if( _licenseManager.getIdeLicenseManager() == null ) {
        _licenseManager.getBorrowedLicenseManager().processReleassing();
      }

      // Example: a network license with borrowing requested uses the result of
      // processLicenseBorrow as the states, and the return still runs the finally block. For a
      // local license the borrow flag is ignored and the normal path runs.
      if( _bBorrow && _licenseType.isNetwork() ) {
        // Borrow mode is handled separately
        internalFeaturesStates = processLicenseBorrow( oldStates );

        return;
      }

      if( _licenseManager.getIdeLicenseManager() == null ) {
        // If license isn't borrowed here, look for borrowed license to be released
        releaseBorrowedLicense();
      }

      // The main feature must be checked first, because it selects the currently licensed tool
      // whose version the other feature checks use.
      LicenseResult internalCheckResult = checkMainFeature( internalFeaturesStates, false,
        0 );
      // When the main feature fails hard or is NOT_ACTIVE, every other feature gets the same
      // status without contacting the validator, and releaseOldFeatures is skipped.
      if( internalCheckResult.getStatus().isUnrecoverableError()
        || (internalCheckResult.getStatus() == LicenseStatus.NOT_ACTIVE) ) {
        setFeaturesErrorStates( internalFeaturesStates, internalCheckResult );
        return;
      }

      checkFeaturesStatesMulti( internalFeaturesStates, false, 0 );
      // Runs only after a successful main check and compares against the manager's states read at
      // the start.
      releaseOldFeatures( oldStates, internalFeaturesStates );
    } finally {
      // A timer thread cancelled after the check does not hand its result to the manager, but the
      // copy below is still stored and listeners are still notified.
      boolean bUpdateFeatures = (_type == TIMER_TYPE) && !_bCanceled;
      if( bUpdateFeatures ) {
        _licenseManager.updateFeaturesStates( internalFeaturesStates );
      }

      _licenseManager.removeCheckTread( this );

      try {
        // Stored as a clone so that getResult and the states handed to the manager are separate
        // objects; if cloning fails, the same object serves both.
        _featuresStates = (FeaturesStates)internalFeaturesStates.clone();
      } catch( CloneNotSupportedException e ) {
        _featuresStates = internalFeaturesStates;
        Logger.getLogger().error( e );
      }
      _bFinished = true;
      if( bUpdateFeatures ) {
        // Equality with the states read at the start decides whether the manager is told that
        // features changed.
        boolean bFeaturesChanged = (!internalFeaturesStates.equals( oldStates ));
        _licenseManager.licenseCheckFinished( bFeaturesChanged );
      }
      // Last step, so listeners already see isFinished as true and can read the final result.
      fireThreadFinished();
    }
  }

  /**
   * Logs and swallows I/O failures so the normal check can proceed.
   */
  private void releaseBorrowedLicense()
  {
    try {
      _licenseManager.getBorrowedLicenseManager().releaseLicense();
    } catch( IOException exc ) {
      Logger.getLogger().error( "Failed releasing borrowed license!", exc );
    }
  }

  /**
   * Computes the states for a network borrow run; the parameter holds the manager's states from
   * the start. Non-apply threads never acquire a new borrow: they return empty borrowed states
   * unless the stored borrowed license matches the current tool, main feature and server, in which
   * case it is refreshed. An apply thread reuses a matching borrow, or else releases a mismatched
   * one and borrows anew by checking every feature in borrow mode.
   */
  private FeaturesStates processLicenseBorrow( FeaturesStates featuresStates )
  {
    FeaturesStates internalFeaturesStates = new FeaturesStates( _licenseType, true );
    try {
      // A failing check logs the error and returns the empty borrowed states, skipping matching
      // and release.
      _licenseManager.getBorrowedLicenseManager().check();
    } catch( BorrowedLicenseException exc ) {
      Logger.getLogger().error( exc );
      return internalFeaturesStates;
    }

    BorrowedLicenseDescription borrowed = _licenseManager.getBorrowedLicenseManager().getLicense();
    boolean bIsBorrowedMatching = (_licenseManager.getBorrowedLicenseManager().isMatching( borrowed,
      _licenseManager.getAllLicensedToolInfo(), getLicenseDefinition().getMainFeature(), _serverDescriptor ));

    if( _type != APPLY_CONF_TYPE ) {
      if( !bIsBorrowedMatching ) {
        return internalFeaturesStates;
      }

      internalFeaturesStates = refreshBorrowed( borrowed, internalFeaturesStates );
      return internalFeaturesStates;
    }

    // When applying from states that were not borrowed, the manager is first asked to stop its
    // current license check before borrowing takes over.
    if( !featuresStates.isBorrowed() ) {
      _licenseManager.internalStopLicenseCheck( true );
    }

    if( bIsBorrowedMatching ) {
      Logger.getLogger().info( "Already borrowed matches, apply can use it." );
      try {
        internalFeaturesStates = (FeaturesStates)borrowed.getFeaturesStates().clone();
      } catch( CloneNotSupportedException exc ) {
        Logger.getLogger().error( "Borrowed featuresStates not succesfully cloned!", exc );
      }
      return internalFeaturesStates;
    }

    // A mismatched borrowed license has to be released before a new one is borrowed; if the
    // release fails, nothing new is borrowed.
    if( borrowed != null ) {
      Logger.getLogger().info( "Releasing not matched old one, before borrowing new one." );
      try {
        _licenseManager.getBorrowedLicenseManager().releaseLicense();
      } catch( IOException e ) {
        Logger.getLogger().error( "Cannot release borrowed license!", e );
        return internalFeaturesStates;
      }
    }

    // Same main-then-others order as the normal path, but using borrow requests with the
    // configured duration.
    LicenseResult internalCheckResult = checkMainFeature( internalFeaturesStates, true,
      _lBorrowDuration );
    if( internalCheckResult.getStatus().isUnrecoverableError()
      || (internalCheckResult.getStatus() == LicenseStatus.NOT_ACTIVE) ) {
      setFeaturesErrorStates( internalFeaturesStates, internalCheckResult );
      return internalFeaturesStates;
    }

    // With bBorrow set to true, isMultiCheckingPossible returns false, so the features are
    // borrowed one by one.
    checkFeaturesStatesMulti( internalFeaturesStates, true, _lBorrowDuration );
    // Reached only when the main feature passed; the stored description carries the states,
    // including any secondary features that failed.
    doBorrowLicense( internalFeaturesStates );
    return internalFeaturesStates;
  }

  /**
   * Re-validates a stored borrow against the server. It makes the borrowed tool current, then
   * re-borrows each feature that was OK, using the duration derived from the borrowed license. An
   * unreachable server ends the loop and the borrowed states are kept as they are. A feature the
   * server now refuses releases the whole borrowed license and returns the passed-in empty states.
   * Example: with A OK and B expired, only A is re-checked, and if A comes back OK the clone of
   * the stored states, with B still expired, is returned.
   */
  private FeaturesStates refreshBorrowed( BorrowedLicenseDescription borrowed,
    FeaturesStates internalFeaturesStates )
  {
    LicenseControllerInfo borrowedToolInfo = borrowed.getLicensedToolInfo();
    _licenseManager.setAsCurrentyLicensedTool( borrowedToolInfo );
    FeaturesStates borrowedStates = borrowed.getFeaturesStates();
    LicenseFeature[] aBorrowedFeatures = borrowedStates.getFeatures();
    for( LicenseFeature feature : aBorrowedFeatures ) {
      LicenseStatus status = borrowedStates.getState( feature );
      if( status.isOK() ) {
        LicenseResult borrowedCheckResult;
        borrowedCheckResult = checkFeature( feature, borrowedToolInfo.getMajorVersion(),
          borrowedToolInfo.getMinorVersion(), true,
          BorrowedLicenseManager.getBorrowDuration( borrowed ) );
        if( !borrowedCheckResult.isServerReachable() ) {
          // We are done here
          break;
        }
        if( !borrowedCheckResult.getStatus().isOK() ) {
          Logger.getLogger().warn( "Failed refresh borrowed feature: " + feature.toString() +
            " - [" + borrowedCheckResult.getStatus().toString() +
            "], releasing borrowed license." );
          try {
            _licenseManager.getBorrowedLicenseManager().releaseLicense();
          } catch( IOException e ) {
            Logger.getLogger().error( "Failed release borrowed license!", e );
          }
          return internalFeaturesStates;
        }
      }
    }

    // If cloning fails, the passed-in empty borrowed states are returned instead.
    try {
      internalFeaturesStates = (FeaturesStates)borrowed.getFeaturesStates().clone();
    } catch( CloneNotSupportedException exc ) {
      Logger.getLogger().error( "Borrowed featuresStates not succesfully cloned!", exc );
    }
    return internalFeaturesStates;
  }

  /**
   * Persists a borrow for the current tool, with an expiration computed from _lBorrowDuration and
   * the states just checked. If storing it fails, release is attempted with the same description,
   * and a failed cleanup is only logged; the states returned to runInternal are the same either
   * way.
   */
  private void doBorrowLicense( FeaturesStates internalFeaturesStates )
  {
    LicenseControllerInfo toolInfo = _licenseManager.getCurrentlyLicensedTool();
    BorrowedLicenseDescription bld = new BorrowedLicenseDescription( _serverDescriptor,
      BORROW_CLIENT_ID,
      BorrowedLicenseManager.createBorrowExpiration( _lBorrowDuration ),
      internalFeaturesStates, toolInfo );
    try {
      _licenseManager.getBorrowedLicenseManager().borrowLicense( bld );
    } catch( BorrowedLicenseException e ) {
      Logger.getLogger().error( "Cannot borrow license, releasing..." );
      boolean result = _licenseManager.getBorrowedLicenseManager().release( bld );
      if( !result ) {
        Logger.getLogger().error( "Unable to clean up after failed license borrowing..." );
      }
    }
  }

  /**
   * Frees licenses the previous check held but this one lost, and does nothing when the previous
   * states were borrowed. Example: old A OK and B OK, new A OK and B failing, so only B is
   * released under the old license type. It iterates the old states' features, so features that
   * are checked only now are never released here. When the license type differs, nothing is
   * released per feature and the manager stops its license check instead.
   */
  private void releaseOldFeatures( FeaturesStates oldStates,
    FeaturesStates internalFeaturesStates )
  {
    if( oldStates.isBorrowed() ) {
      return;
    }

    // internalFeaturesStates.isBorrowed() is always false
    if( oldStates.getLicenseType() == internalFeaturesStates.getLicenseType() ) {
      LicenseFeature[] aFeatures = oldStates.getFeatures();
      for( LicenseFeature aFeature : aFeatures ) {
        LicenseStatus oldStatus = oldStates.getState( aFeature );
        LicenseStatus newStatus = internalFeaturesStates.getState( aFeature );
        if( oldStatus.isOK() && !newStatus.isOK() ) {
          _licenseManager.releaseLicense( aFeature, oldStates.getLicenseType() );
        }
      }
    } else {
      // License type changed
      _licenseManager.internalStopLicenseCheck( true );
    }
  }

  /**
   * Makes one validator call per non-main feature, each with the version of the tool chosen by
   * checkMainFeature. Cancelling stops the loop before the next feature, which leaves the later
   * features at their initial states. Each status is extracted with getLicenseStatus, because a
   * reply may carry statuses for several features.
   */
  private void checkFeaturesStates( FeaturesStates internalFeaturesStates, boolean bBorrow,
    long lBorrowDuration )
  {
    LicenseResult internalCheckResult = null;
    for( LicenseFeature feature : _aFeatures ) {
      internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );
      if( _bCanceled ){
        break;
      }
      if( !feature.equals( getLicenseDefinition().getMainFeature() ) ) {
        // check only other features
        Logger.getLogger().debug(
          "Checking status of feature '" + feature.getDisplayName() + "' in single-check mode." );

        LicenseControllerInfo toolInfo = _licenseManager.getCurrentlyLicensedTool();
        internalCheckResult = checkFeature( feature, toolInfo.getMajorVersion(),
          toolInfo.getMinorVersion(), bBorrow, lBorrowDuration );

        internalFeaturesStates.setState( feature, LicenseCheckThread.getLicenseStatus(
          internalCheckResult, feature ) );
        LicenseStatus finalStatus = internalCheckResult.getStatus();
        logFeatureStatus( feature, finalStatus );
      }
    }
  }

  /**
   * Returns license status associated with given feature.
   */
  public static LicenseStatus getLicenseStatus( LicenseResult result, LicenseFeature feature )
  {
    // Example: a result with statuses for "a" and "b", asked for "b", gives b's status; asked for
    // "c", it logs a warning and gives NO_FEATURE; a result without per-feature statuses gives the
    // overall status whatever the feature.
    if( !result.containFeatureStatuses() ) {
      // if there is no information about single feature return overall status
      return result.getStatus();
    }
    FeatureStatus[] featureStatuses = result.getFeatureStatuses();
    for( FeatureStatus featureStatus : featureStatuses ) {
      if( featureStatus.getFeatureName().equals( feature.getName() ) ) {
        return featureStatus.getStatus();
      }
    }
    String sMsg = MessageFormat.format(
      "Specified feature was not found in result:{0}. Returning overall status.",
      feature.getName() );
    Logger.getLogger().warnTrace( sMsg );
    return LicenseStatus.NO_FEATURE;
  }

  /**
   * Asks the server about all non-main features in one call when possible, and otherwise delegates
   * to single checks. Statuses are mapped back by feature name: names in the reply that are not in
   * _aFeatures are logged and ignored, and features the reply leaves out keep their current state.
   * Unlike single mode, this path does not consult the cancel flag.
   */
  private void checkFeaturesStatesMulti( FeaturesStates internalFeaturesStates,
    boolean bBorrow, long lBorrowDuration )
  {
    if( !isMultiCheckingPossible( bBorrow ) ) {
      checkFeaturesStates( internalFeaturesStates, bBorrow, lBorrowDuration );
      return;
    }

    String[] aFeatures = getFeaturesNames( _aFeatures );

    // Example: when only the main feature is configured, the name list is empty and no server call
    // is made.
    if( aFeatures.length == 0 ) {
      //nothing to do
      Logger.getLogger().debug( "No license features to check." );
      return;
    }

    Logger.getLogger().debug(
      MessageFormat.format( "Checking {0} license features in multi check mode", aFeatures.length ) );

    LicenseControllerInfo toolInfo = _licenseManager.getCurrentlyLicensedTool();
    LicenseResult result = LicenseConfiguration.getValidator().getLicservLicense(
      _licenseManager.getMachineId(), aFeatures, toolInfo.getMajorVersion(),
      toolInfo.getMinorVersion(),
      LicenseCheckThread.CLASIC_CLIENT_ID, _serverDescriptor );

    for( FeatureStatus featureStatus : result.getFeatureStatuses() ) {
      LicenseFeature feature = findFeature( _aFeatures, featureStatus.getFeatureName() );
      if( feature == null ) {
        Logger.getLogger().warn(
          "Could not find feature:" + featureStatus.getFeatureName() );
      } else {
        LicenseStatus finalStatus = featureStatus.getStatus();
        internalFeaturesStates.setState( feature, finalStatus );
        logFeatureStatus( feature, finalStatus );
      }
    }
  }

  private void logFeatureStatus( LicenseFeature feature, LicenseStatus finalStatus )
  {
    Logger.getLogger().info( "Final status of feature '" + feature.getDisplayName() + "': " + finalStatus );

    String sMessage = NLS.getFormatted(
      Messages.FEATURE_STATUS, feature.getDisplayName(), finalStatus.getMessage() );
    _console.writeln( sMessage, MessageSeverity.LOW );
  }

  /**
   * Checks whether multicheck is supported for current license configuration.
   *
   * @param bBorrow license borrowing mode.
   * @return true for multicheck can be used
   */
  private boolean isMultiCheckingPossible( boolean bBorrow )
  {
    // Uses this thread's own license type and server descriptor.
    return isMultiCheckingPossible( bBorrow, _licenseType, _serverDescriptor );
  }

  /**
   * Checks if Multi checking mode will be possible with given configuration params.
   * This method is test-friendly so it's can check multi check mode occurrence 
   * without effect on thread and internal Licence manager members.
   * 
   * @return True when multi checking mode will be possible, false otherwise.
   */
  public boolean isMultiCheckingPossible( boolean bBorrow, LicenseType licenseType,
    LicenseServerDescriptor serverDescriptor )
  {
    // Example: a network license without borrowing and a server reporting "1" gives true, while a
    // local license, borrowing, or a missing server version (read as 0) gives false.
    boolean isMultiCheckingPossible = false;

    boolean bNetwork = licenseType.isNetwork();
    if( bNetwork && !bBorrow && isCorrectVersion( MULTI_CHECKING_MIN_VERSION ) ) {
      isMultiCheckingPossible = true;
    }

    return isMultiCheckingPossible;
  }

  /**
   * Linear search by exact name that returns the first match, or null when there is none.
   */
  private static LicenseFeature findFeature( LicenseFeature[] aFeatures, String sFeatureName )
  {
    for( LicenseFeature licenseFeature : aFeatures ) {
      if( licenseFeature.getName().equals( sFeatureName ) ) {
        return licenseFeature;
      }
    }
    return null;
  }

  /**
   * Names of all features except the main feature, in array order, with duplicates kept.
   */
  private String[] getFeaturesNames( LicenseFeature[] aFeatures )
  {
    List<String> result = new ArrayList<String>();
    for( LicenseFeature licenseFeature : aFeatures ) {
      if( !licenseFeature.equals( getLicenseDefinition().getMainFeature() ) ) {
        result.add( licenseFeature.getName() );
      }
    }
    return result.toArray( new String[result.size()] );
  }

  /**
   * Returns true when version of license server is equal or higher than provided.
   *
   * @param minVersion Minimal required version of license server
   * @return True when tested version is high enough or false otherwise
   *
   * @see #getVersion
   */
  public synchronized boolean isCorrectVersion( int minVersion )
  {
    // A non-negative result is cached, so later calls do not query the server again; the method is
    // synchronized so that two callers do not both query while the value is unset.
    if( _serverVersion < 0 ) {
      _serverVersion = getVersion( _serverDescriptor );
    }

    if( _serverVersion >= minVersion ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns version of license server.
   * 
   * @return Parsed version of license answer or 0 when the version is not available or cannot be parsed
   */
  private static int getVersion( LicenseServerDescriptor serverDescriptor )
  {
    // Example: "2" gives 2, null gives 0, and "1.2" logs a warning and gives 0, which fails the
    // MULTI_CHECKING_MIN_VERSION of 1.
    String sVersion = LicenseConfiguration.getValidator().getServerVersion( serverDescriptor );
    if( sVersion == null ) {
      return 0;
    }
    try {
      return Integer.parseInt( sVersion );
    } catch( NumberFormatException e ) {
      Logger.getLogger().warn( MessageFormat.format( "Cannot parse version:>{0}<", sVersion ) );
    }
    return 0;
  }

  /**
   * Copies the main feature's failure status to every other feature; checkMainFeature has already
   * set the main feature's own state.
   */
  private void setFeaturesErrorStates( FeaturesStates internalFeaturesStates, LicenseResult internalCheckResult )
  {
    for( LicenseFeature aFeature : _aFeatures ) {
      if( !aFeature.equals( getLicenseDefinition().getMainFeature() ) ) {
        internalFeaturesStates.setState( aFeature, internalCheckResult.getStatus() );
      }
    }
  }

  /**
   * Tries the main feature against each licensed tool version, in the manager's order, until one
   * is configured, which then becomes the currently licensed tool, or until an unrecoverable error
   * stops the search. Otherwise the last version's result is kept; with no versions, or with
   * cancellation before the first, the result is NOT_ACTIVE. Example: versions 3.0 then 2.0, where
   * 3.0 is not configured but recoverable and 2.0 is configured, so 2.0 becomes current and its
   * result is returned. The console summary is printed only in command-line mode.
   */
  private LicenseResult checkMainFeature( FeaturesStates featuresStates,
    boolean bBorrow, long lBorrowDuration )
  {
    LicenseResult internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );

    LicenseFeature mainFeature = getLicenseDefinition().getMainFeature();
    _console.writeln( Messages.CHECKING_LICENSE_FEATURES, MessageSeverity.LOW );
    Logger.getLogger().info( "Checking license features..." );

    Iterator<LicenseControllerInfo> toolInfoIter = _licenseManager.getAllLicensedToolInfo();
    LicenseControllerInfo info = null;
    while( toolInfoIter.hasNext() && !_bCanceled ) {
      info = toolInfoIter.next();
      Logger.getLogger().info( "Feature: " + mainFeature.getDisplayName() + ", version: " +
        info.getVersion() );

      internalCheckResult = checkFeature( mainFeature, info.getMajorVersion(),
        info.getMinorVersion(), bBorrow, lBorrowDuration );
      if( internalCheckResult.getStatus().isUnrecoverableError() ) {
        Logger.getLogger().info( "Unrecoverable error" );
        break;
      } else if( internalCheckResult.getStatus().isConfigured() ) {
        Logger.getLogger().info( "License configured" );
        _licenseManager.setAsCurrentyLicensedTool( info );
        break;
      }
    }

    LicenseStatus finalStatus = internalCheckResult.getStatus();
    featuresStates.setState( mainFeature, finalStatus );

    String toolName = getLicenseDefinition().getControllerName();
    String sMessage = NLS.getFormatted(
      Messages.MAIN_FEATURE_STATUS, toolName, finalStatus.getMessage() );
    if( UApplication.isCommandLineMode() ) {
      _console.writeln( sMessage, MessageSeverity.LOW );
    }

    Logger.getLogger().info( "Final main feature status: " + finalStatus );
    return internalCheckResult;
  }

  /**
   * Dispatches by license type. A network license either borrows or takes a classic server
   * license; a local license uses the IDE license when an IDE manager exists, and otherwise local
   * validation with the stored password. Local and IDE checks are wrapped in a result built from a
   * single status. A type that is neither network nor local is logged and gives NOT_ACTIVE.
   */
  private LicenseResult checkFeature( LicenseFeature feature,
    int majorVersion, int minorVersion,
    boolean bBorrow, long lBorrowDuration )
  {
    LicenseResult internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );
    LicenseValidator validator = LicenseConfiguration.getValidator();
    if( _licenseType.isNetwork() ) {
      if( bBorrow ) {
        internalCheckResult = validator.borrowLicservLicense( _licenseManager.getMachineId(),
          feature.getName(), majorVersion, minorVersion,
          BORROW_CLIENT_ID, lBorrowDuration, _serverDescriptor );
      } else {
        internalCheckResult = validator.getLicservLicense( _licenseManager.getMachineId(),
          feature.getName(), majorVersion, minorVersion,
          CLASIC_CLIENT_ID, _serverDescriptor,
          _licenseManager.getStorage().getContext() );
      }
    } else if( _licenseType.isLocal() ) {
      IdeLicenseManager ideLicenseManager = _licenseManager.getIdeLicenseManager();
      if( ideLicenseManager != null ) {
        Logger.getLogger().debug( "IDE license detected." );
        LicenseStatus localLicense = validator.getIdeLicense( ideLicenseManager, feature.getName() );
        internalCheckResult = new LicenseResult( localLicense );
      } else {
        LicenseStatus localLicense =
          validator.getLocalLicense( _licenseManager.getMachineId(),
            getLicenseDefinition().getControllerId(),
            getLicenseDefinition().getInstallDir(),
            feature.getName(), majorVersion, minorVersion,
            _sPassword, _licenseManager.isExtendedCheckRequired() );
        internalCheckResult = new LicenseResult( localLicense );
      }
    } else {
      Logger.getLogger().error( "Illegal license type!" );
    }
    return internalCheckResult;
  }

  private LicenseDefinition getLicenseDefinition()
  {
    // Read from storage on every call rather than kept in the thread.
    return _licenseManager.getStorage().getDefinition();
  }

  private void fireThreadFinished()
  {
    ILicenseCheckThreadListener listener;
    // The size is read once before the loop, so listeners added during notification are not called
    // in this pass; each listener runs on this check thread.
    for( int idx = 0, size = _listeners.size(); idx < size; idx++ ) {
      listener = _listeners.get( idx );
      listener.threadFinished( this );
    }
  }
}
