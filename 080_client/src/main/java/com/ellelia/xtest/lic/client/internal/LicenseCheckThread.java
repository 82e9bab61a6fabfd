/*
 * Runs one license check for the edition's feature list and returns a FeaturesStates object
 * holding one status per feature. The constructor copies the manager's current license settings
 * into fields. checkLicense registers the instance with the manager, takes either the borrow path
 * or the non-borrow path, and unregisters in a finally block. The main feature is resolved first
 * by trying each licensed tool version in checkMainFeature; the other features are then checked
 * one by one for local licenses or in one server request for network licenses. Results go to the
 * log and console, and checks not fired by the timer also send a telemetry event, while the shared
 * cancel flag stops the version and local feature loops early.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.LicenseEditionConfigurator;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicensePassword;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The licensing process thread.
 */
public class LicenseCheckThread {

  //================================================================================================
  // members

  /**
   * Defines the reason of license checking.
   */
  private int _type = -1;

  /**
   * List of features to check.
   */
  private LicenseFeature[] _aFeatures = null;

  /**
   * Type of license being used.
   */
  private LicenseType _licenseType = LicenseType.Local;

  /**
   * License password.
   */
  private String _sPassword = null;

  /**
   * Description of Licenserver connection.
   */
  private final LicenseServerDescriptor _serverDescriptor;

  /**
   * Indicates if the license is to be borrowed.
   */
  private boolean _bBorrow = false;

  /**
   * The duration of the new borrow license.
   */
  private long _lNewBorrowDuration = -1;

  /**
   * Manages licenses.
   */
  private InternalLicenseManager _licenseManager = null;

  /**
   * Flag that indicates whether the check has been canceled.
   */
  private boolean _bCanceled = false;

  /**
   * Console.
   */
  private final IConsole _console;

  /**
   * Checks the license and possibly applies the necessary license settings.
   */
  public static int CHECK_CONF_TYPE = 0;

  /**
   * Checks the license and applies the necessary license settings.
   */
  public static int APPLY_CONF_TYPE = 2;

  /**
   * Checks the license for the timer.
   */
  public static int TIMER_TYPE = 1;

  /**
   * Client id sent with Classic checkout.
   */
  public static final String CLASIC_CLIENT_ID = "";

  /**
   * Client id sent with Borrowed checkout.
   */
  public static final String BORROW_CLIENT_ID = "borrow";

  //================================================================================================

  /**
   * Constructor.
   * @param iType Is the constant defining if specified checking is initial, planned or necessary to
   * apply configuration.
   * @param licenseManager Is the license manager where result is to be put.
   * @param params Activation parameters, may be <code>null</code>.
   */
  public LicenseCheckThread( int iType, InternalLicenseManager licenseManager, ActivationParams params ) {
    // Later code compares this value only with TIMER_TYPE and APPLY_CONF_TYPE: TIMER_TYPE
    // suppresses telemetry, and APPLY_CONF_TYPE is the only type allowed to borrow a new license.
    _type = iType;
    _licenseManager = licenseManager;
    // licenseManager must not be null, since it is dereferenced here before anything else.
    _console = licenseManager.getConsole();

    // The feature array is read once here, and every later loop iterates this copy of the
    // reference.
    LicenseEditionConfigurator editionConfigurator = _licenseManager.getStorage().getEditionConfigurator();
    _aFeatures = editionConfigurator.getLicenseFeatures();

    // Type, password, server and borrow duration are taken once, so the whole check uses these
    // values even if the manager's current license info changes while it runs.
    LicenseInfo currentLicenseInfo = _licenseManager.getCurrentLicenseInfo();
    _licenseType = currentLicenseInfo.getLicenseType();
    _sPassword = currentLicenseInfo.getPassword();
    _serverDescriptor = currentLicenseInfo.getServerDescriptor();

    // Activation params, when given, override only the borrow flag; the new borrow duration still
    // comes from the stored license info.
    if( params != null ) {
      _bBorrow = params.isBorrow();
    } else {
      _bBorrow = currentLicenseInfo.isBorrow();
    }

    _lNewBorrowDuration = currentLicenseInfo.getNewBorrowDuration();
  }

  /**
   * Gets cancel flag.
   * @return <code>true</code>if operation has been canceled.
   */
  public boolean isCanceled() {
    return _bCanceled;
  }

  /**
   * Sets cancel flag. 
   */
  public void setCanceled() {
    // Nothing resets the flag, so a canceled instance stays canceled; the loops read it between
    // iterations and do not interrupt a validator call already in progress.
    _bCanceled = true;
  }

  /**
   * Returns the server's descriptor.
   * 
   * @return the server's descriptor.
   */
  public LicenseServerDescriptor getServerDescriptor() {
    return _serverDescriptor;
  }

  /**
   * It's the method that checks the license status.
   * @return Object representing status of the features.
   */
  public FeaturesStates checkLicense() {
    // Registration is paired with removeCheckTread in the finally block, so the manager drops this
    // check even when an error escapes.
    _licenseManager.addCheckTread( this );

    // check borrow status
    boolean borrow = _bBorrow && _licenseType.isNetwork();

    // create result objects
    FeaturesStates newFeaturesStates = new FeaturesStates( getLicenseDefinition().getMainFeature(), _licenseType, borrow );
    // Every Throwable is logged and swallowed, so callers always get newFeaturesStates back,
    // filled up to the point of failure.
    try {

      // if we are not running inside IDE then process releasing of borrowed license
      if( _licenseManager.getIdeLicenseManager() == null ) {
          // Pending releases of borrowed licenses are processed only when no IDE license manager
          // exists.
          _licenseManager.getBorrowedLicenseManager().processReleassing();
      }

      // The local value borrow is true only when borrowing was requested and the license type is a
      // network one; a local license with the borrow flag set goes through the non-borrow path.
      if( borrow ) {
        processLicenseBorrow( newFeaturesStates );
      } else {
        processLicenseNoBorrow( newFeaturesStates );
      }
      
      // report telemetry for checks not fired by the timer
      if( _type != TIMER_TYPE && !_bCanceled ) {
        // Timer checks and canceled checks send no telemetry.
        reportLicenseCheckDataTelemetryEvent( newFeaturesStates );
      }
    } catch( Throwable thr ) {
      Logger.getLogger().error( thr );
    } finally {
      _licenseManager.removeCheckTread( this );
    }
    return newFeaturesStates;
  }

  /**
   * Frees any borrowed license first when not under an IDE, then checks all features, then
   * releases features that were OK before but are not OK now.
   */
  private void processLicenseNoBorrow( FeaturesStates newFeaturesStates ) {
    // ensure borrowed license is freed
    if( _licenseManager.getIdeLicenseManager() == null ) {
      releaseBorrowedLicense();
    }

    {
      _console.writeln( com.ellelia.xtest.lic.client.Messages.CHECKING_LICENSE_FEATURES, MessageSeverity.LOW );
      Logger.getLogger().info( "Checking license features..." );
    }
    // Network licenses query the server in bulk; local licenses are validated feature by feature.
    if( _licenseType.isNetwork() ) {
      checkFeaturesStatesNetwork( newFeaturesStates, false, 0L );
    } else {
      checkFeaturesStatesLocal( newFeaturesStates );
    }

    LicenseStatus mainFeatureLicenseStatus = newFeaturesStates.getState(getLicenseDefinition().getMainFeature());
    FeaturesStates oldFeaturesStates = _licenseManager.getFeaturesStates();

    // Stale features are released only when the main feature is neither an unrecoverable error nor
    // NOT_ACTIVE, and only when the previous states were not borrowed ones.
    if( !mainFeatureLicenseStatus.isUnrecoverableError() && !mainFeatureLicenseStatus.equals( LicenseStatus.NOT_ACTIVE ) ) {
      if( !oldFeaturesStates.isBorrowed() ) {
        // each time we must release in order to free not used features
          releaseOldFeatures( oldFeaturesStates, newFeaturesStates );
      }
    }
  }

  /**
   * Builds one "xtest.license.check.data" event describing this check and hands it to UTelemetry
   * with the storage's service context.
   */
  private void reportLicenseCheckDataTelemetryEvent( FeaturesStates newFeaturesStates ) {
    IParasoftServiceContext context = _licenseManager.getStorage().getContext();

    // Returning here skips all remaining work, including the company name lookup, which for a
    // network license asks the validator for the server's company.
    if( !UTelemetry.canBeEnabled( context ) ) {
      return;
    }

    TelemetryEvent event = new TelemetryEvent( "xtest.license.check.data" );

    // Fired by init or apply: <fired.by>
    if( _type == APPLY_CONF_TYPE ) {
      event.addProperty( "xtest.license.check.fired.by", "apply" );
    } else {
      event.addProperty( "xtest.license.check.fired.by", "init" );
    }

    // set borrow status <is.borrowed>
    if( _bBorrow ) {
      // Uses the requested flag _bBorrow, not the effective borrow value, so the property is also
      // set for a local license whose borrow flag is on; when false the property is left out
      // rather than sent as false.
      event.addProperty( "xtest.license.is.borrowed", true );
    }

    // add license type <license.type>
    event.addProperty( "xtest.license.type", _licenseType.name() );

    // add server version if exists <server.version>
    if( _serverDescriptor != null ) {
      // Local licenses usually have no server descriptor, so this property then stays out of the
      // event.
      event.addProperty( "xtest.license.server.version", _serverDescriptor.getServerVersion() );
    }

    // add license tool information <license.tool>
    event.addProperty( "xtest.license.tool", _licenseManager.getCurrentlyLicensedTool().toString() );

    // add more data
    Map<String, String> featuresStatesMap = new HashMap<>();

    // Maps each feature name to its status text; features sharing a name would keep only the last
    // status.
    for( LicenseFeature feature : newFeaturesStates.getFeatures() ) {
      LicenseStatus status = newFeaturesStates.getState( feature );
      featuresStatesMap.put( feature.getName(), status.toString() );
    }

    event.addProperty( "xtest.license.features", featuresStatesMap );
    
    String companyName = getCompanyName();
    
    // Null, empty or whitespace-only names are not sent; others are sent trimmed.
    if( UString.isNonEmptyTrimmed( companyName ) ) {
      event.addProperty( "xtest.common.company", companyName.trim() );
    }

    // send report
    UTelemetry.reportEvent( event, context );
  }
  
  
  /**
   * Returns a company name per license type: for Local it parses the stored password, for
   * Network_LicServ it asks the validator for the server's value, and null otherwise.
   */
  private final String getCompanyName() {

    switch( _licenseType ) {
      case Local:

        // With no stored password there is nothing to parse, so no company is reported.
        if( _sPassword == null ) {
          return null;
        }

        LocalLicensePassword pass = new LocalLicensePassword( _sPassword );
        return pass.getPasswordPlainText();

      case Network_LicServ:
        return LicenseConfiguration.getValidator().getCompanyName( _serverDescriptor );

      // The default branch covers every license type other than Local and Network_LicServ and
      // reports no company.
      default: // Network_Dtp
        return null;
    }
  }

  /**
   * Returns true on success and false after logging an IOException; processLicenseBorrow stops
   * when it gets false, the other callers ignore the result.
   */
  private boolean releaseBorrowedLicense() {
    try {
      _licenseManager.getBorrowedLicenseManager().releaseLicense();
      return true;
    } catch( IOException exc ) {
      Logger.getLogger().error( "Failed releasing borrowed license!", exc );
    }
    return false;
  }

  /**
   * Borrow path: init and timer checks only reuse a borrowed license already held, while an apply
   * check reuses a matching one or replaces it with a new borrow.
   */
  private void processLicenseBorrow( FeaturesStates newFeaturesStates ) {
    try {
      // When the borrow storage fails its check, the method returns and newFeaturesStates keeps
      // the values it was created with.
      _licenseManager.getBorrowedLicenseManager().checkStorage();
    } catch( BorrowedLicenseException exc ) {
      Logger.getLogger().error( exc );
      return;
    }

    BorrowedLicenseDescription oldBorrowed = _licenseManager.getBorrowedLicenseManager().getLicense();

    boolean isOldBorrowedLicenseValid = isBorrowedLicenseValid( oldBorrowed );

    // Init and timer checks never borrow anew; if the old borrow is missing, invalid or its
    // refresh fails, the result keeps its initial states.
    if( _type != APPLY_CONF_TYPE ) { //init or timer call
      // when we have already borrowed license use it (but refresh it before)
      if( isOldBorrowedLicenseValid ) {
        // The borrowed tool info and states are adopted only after the refresh succeeded or the
        // server could not be reached.
        if( tryReuseBorrowedLicense( oldBorrowed ) ) {
          _licenseManager.setAsCurrentyLicensedTool( oldBorrowed.getLicensedToolInfo() );
          newFeaturesStates.assign( oldBorrowed.getFeaturesStates() );
        }
      }
      return;
    }

    // when the current license is not a borrowed one, stop the running license check
    if( !_licenseManager.getFeaturesStates().isBorrowed() ) {
      // A running non-borrowed license check is stopped before the apply continues, so a classic
      // checkout does not stay active alongside the borrow.
      _licenseManager.internalStopLicenseCheck( true );
    }

    if( isOldBorrowedLicenseValid ) {
      // we can use it so just assign and that's all
      Logger.getLogger().info( "Already borrowed matches, apply can use it." );
      newFeaturesStates.assign( oldBorrowed.getFeaturesStates() );
    } else {
      // A borrow that exists but does not match must be released before a new one is requested.
      if( oldBorrowed != null ) { //some old one need to be release
        Logger.getLogger().info( "Releasing not matched old one, before borrowing new one." );
        // If the release fails, nothing new is borrowed and the states stay as initialized.
        if( !releaseBorrowedLicense() ) {
          return;
        }
      }
      _console.writeln( com.ellelia.xtest.lic.client.Messages.CHECKING_LICENSE_FEATURES, MessageSeverity.LOW );
      Logger.getLogger().info( "Checking license features..." );      
      // Here the validator is asked to borrow, with the duration from the stored license info,
      // instead of a plain checkout.
      checkFeaturesStatesNetwork( newFeaturesStates, true, _lNewBorrowDuration );
      LicenseStatus mainFeatureLicenseStatus = newFeaturesStates.getState( getLicenseDefinition().getMainFeature() );
      // The new borrow is written to storage only when the main feature is usable, matching the
      // release rule in the non-borrow path.
      if( !mainFeatureLicenseStatus.isUnrecoverableError() && !mainFeatureLicenseStatus.equals( LicenseStatus.NOT_ACTIVE ) ) {
        applyBorrowedLicense( newFeaturesStates );
      }
    }
  }

  /**
   * A borrowed license counts as valid only if it exists, was taken from the same server
   * descriptor as this check, reports itself valid, and has a state for the main feature.
   */
  private boolean isBorrowedLicenseValid( BorrowedLicenseDescription borrowed ) {
    if( borrowed == null ) {
      return false;
    }

    if( !UObject.equals( borrowed.getServerDescriptor(), _serverDescriptor ) ) {
      return false;
    }

    if( !borrowed.isValid() ) {
      return false;
    }

    LicenseStatus status = borrowed.getFeaturesStates().getState( getLicenseDefinition().getMainFeature() );
    // NOT_FOUND_IN_HASHTABLE means the stored states have no entry for the main feature, so the
    // borrow cannot license the tool.
    if( status == LicenseStatus.NOT_FOUND_IN_HASHTABLE ) {
      return false;
    }

    return true;
  }

  /**
   * Re-borrows the features that were OK in the stored borrow for its remaining duration; returns
   * false only when the server answers and any refreshed feature comes back not OK.
   */
  private boolean tryReuseBorrowedLicense( BorrowedLicenseDescription borrowed ) {
    // ask server for borrowed features - we will ask for ok ones
    FeaturesStates borrowedStates = borrowed.getFeaturesStates();
    LicenseFeature[] aBorrowedFeatures = borrowedStates.getFeatures();
    List<String> featuresToCheck = new ArrayList<>();
    for( LicenseFeature feature : aBorrowedFeatures ) {
      // we will ask for only OK ones
      if( borrowedStates.getState( feature ).isOK() ) {
        featuresToCheck.add( feature.getName() );
      }
    }

    // nothing to refresh - we can use it
    if( featuresToCheck.isEmpty() ) {
      // Example: a borrow whose features all hold error states sends no request and is reused
      // unchanged.
      return true;
    }

    String[] aFeaturesToCheck = featuresToCheck.toArray( new String[featuresToCheck.size()] );
    LicenseControllerInfo borrowedToolInfo = borrowed.getLicensedToolInfo();
    // Versions come from the tool recorded in the borrow, and the duration comes from
    // getBorrowDuration on that borrow, not from the new duration setting.
    LicenseResult borrowedCheckResult = LicenseConfiguration.getValidator().borrowLicservLicense(
      _licenseManager.getMachineId(), aFeaturesToCheck, 
      borrowedToolInfo.getMajorVersion(), borrowedToolInfo.getMinorVersion(),
      BORROW_CLIENT_ID, BorrowedLicenseManager.getBorrowDuration( borrowed ), _serverDescriptor );

    // server responded - check that all refreshed features are ok
    if( borrowedCheckResult.isServerReachable() ) {
      for( FeatureStatus featureStatus : borrowedCheckResult.getFeatureStatuses() ) {
        // The first failing feature releases the whole borrow and ends the loop; later statuses
        // are not logged.
        if( !featureStatus.getStatus().isOK() ) {
          Logger.getLogger().warn( "Failed to refresh a borrowed feature: " + featureStatus.getFeatureName() + " - " + featureStatus.getStatus().toString() );
          // release whole borrow as it might not be working now
          releaseBorrowedLicense();
          return false;
        }
      }
    }
    // if server did not respond - keep using the borrowed license
    return true;
  }

  /**
   * Persists the states just obtained as a new borrow for the currently licensed tool, with an
   * expiration derived from _lNewBorrowDuration.
   */
  private void applyBorrowedLicense( FeaturesStates internalFeaturesStates ) {
    // apply new borrow to file
    LicenseControllerInfo toolInfo = _licenseManager.getCurrentlyLicensedTool();
    BorrowedLicenseDescription bld = new BorrowedLicenseDescription(
      _serverDescriptor, BORROW_CLIENT_ID, 
      BorrowedLicenseManager.createBorrowExpiration( _lNewBorrowDuration ), internalFeaturesStates, toolInfo );

    try {
      _licenseManager.getBorrowedLicenseManager().applyBorrowedLicense( bld );
    } catch( BorrowedLicenseException e ) {
      Logger.getLogger().error("Cannot borrow license, releasing...");
      // When storing fails, the borrow built here is released again; a failed release is only
      // logged.
      boolean result = _licenseManager.getBorrowedLicenseManager().release( bld );
      if( !result ) {
        Logger.getLogger().error("Unable to clean up after failed license borrowing...");
      }
    }
  }

  /**
   * Releases old features.
   * @param oldStates previous features states
   * @param internalFeaturesStates new features states
   */
  protected void releaseOldFeatures( FeaturesStates oldStates, FeaturesStates internalFeaturesStates ) {
    // With the same license type, only features that were OK and are no longer OK are released,
    // e.g. old A OK and B OK, new A OK and B error, releases only B; a changed type stops the
    // whole running check instead.
    if( oldStates.getLicenseType() == internalFeaturesStates.getLicenseType() ) {
      List<LicenseFeature> featuresToRelease = new ArrayList<LicenseFeature>();
      for( LicenseFeature aFeature : oldStates.getFeatures() ) {
        if( oldStates.getState( aFeature ).isOK() ) {
          if( !internalFeaturesStates.getState( aFeature ).isOK() ) {
            featuresToRelease.add( aFeature );
          }
        }
      }
      // An empty list sends no release request.
      if( !featuresToRelease.isEmpty() ) {
        LicenseFeature[] aFeaturesToRelease = featuresToRelease.toArray( new LicenseFeature[featuresToRelease.size()] );
        _licenseManager.releaseLicense( aFeaturesToRelease, oldStates.getLicenseType() );
      }
    } else {
      _licenseManager.internalStopLicenseCheck( true );
    }
  }

  /**
   * Method for that is used to check if features are valid and can be used for current run of tool.
   * This method is used only for <code>'Local'</code> type of license.
   * @param internalFeaturesStates Is a object which contains information about current status of
   * features.
   */
  private void checkFeaturesStatesLocal( FeaturesStates internalFeaturesStates ) {
    // A null tool info means the main feature failed, and checkMainFeature has already given every
    // other feature its status.
    LicenseControllerInfo toolInfo = checkMainFeature( internalFeaturesStates, false, 0L );
    if( toolInfo == null ) {
      return;
    }

    for( LicenseFeature feature : _aFeatures ) {
      // Reset to NOT_ACTIVE on each pass, so a value from the previous feature never carries over.
      LicenseResult internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );
      if( _bCanceled ) {
        break;
      }
      // The main feature is skipped because checkMainFeature already set its state.
      if( !feature.equals( getLicenseDefinition().getMainFeature() ) ) {
        Logger.getLogger().debug( "Checking status of feature '" 
                                  + feature.getDisplayName() 
                                  + "' in single-check mode." );

        // Every other feature is checked against the tool version found for the main feature,
        // never borrowing.
        internalCheckResult = checkFeature( feature, 
                                            toolInfo.getMajorVersion(),
                                            toolInfo.getMinorVersion(),
                                            false, 0L );

        internalFeaturesStates.setState( feature, getLicenseStatus( internalCheckResult, feature ) );

        LicenseStatus finalStatus = internalCheckResult.getStatus();
        logFeatureStatus( feature, finalStatus );

      }
    }
  }

  /**
   * If the result has no per-feature statuses, its overall status applies to every feature;
   * otherwise the status whose name equals the feature's name is used, and with no match a warning
   * is logged and NO_FEATURE returned.
   */
  public static LicenseStatus getLicenseStatus( LicenseResult result, LicenseFeature feature ) {
    if( !result.containFeatureStatuses() ) {
      return result.getStatus();
    } else {
      FeatureStatus[] featureStatuses = result.getFeatureStatuses();
      for( FeatureStatus featureStatus : featureStatuses ) {
        if( featureStatus.getFeatureName().equals( feature.getName() ) ) {
          return featureStatus.getStatus();
        }
      }

      String sMsg = MessageFormat.format( "Specified feature was not found in result:{0}. Returning overall status.", 
                                          feature.getName() );
      Logger.getLogger().warnTrace( sMsg );
    }
    return LicenseStatus.NO_FEATURE;
  }

  /**
   * Builds one server request for all needed features, borrowing or not, and spreads its answer
   * over the feature states.
   */
  private void checkFeaturesStatesNetwork( FeaturesStates internalFeaturesStates,
                                                   boolean borrow,
                                                   long newBorrowDuration ) {

    LicenseControllerInfo[] compatibleVersions = getLicenseDefinition().getCompatibleVersions();
    LicenseControllerInfo toolInfo;

    // use compatible versions if any
    boolean skipMainFeature;
    // With compatible versions the main feature is resolved alone by trying each tool version and
    // then left out of the bulk request; without them the definition's own controller info is used
    // and the main feature is part of the bulk request.
    if( compatibleVersions != null && compatibleVersions.length > 0 ) {
      //check license for main feature
      toolInfo = checkMainFeature( internalFeaturesStates, borrow, newBorrowDuration );
      skipMainFeature = true;
    } else {
      toolInfo = getLicenseDefinition().getLicenseControllerInfo();
      skipMainFeature = false;
    }

    // Null here means the main feature was NOT_ACTIVE or an unrecoverable error, so other features
    // already hold that same status.
    if( toolInfo == null ) {
      return;
    }
    
    String[] aFeaturesToCheck = getFeaturesNames( _aFeatures, skipMainFeature );
    // Example: an edition whose only feature is the main one, checked with compatible versions,
    // has nothing left to request.
    if( aFeaturesToCheck.length == 0 ) {
      Logger.getLogger().debug( "No license features to check." );
      return;
    }

    Logger.getLogger().debug( MessageFormat.format( "Checking {0} license features", aFeaturesToCheck.length ) );
    LicenseResult result;
    // Borrowing sends BORROW_CLIENT_ID and the duration; a classic checkout sends CLASIC_CLIENT_ID
    // and the service context instead.
    if( borrow ) {
      result = LicenseConfiguration.getValidator().borrowLicservLicense(
        _licenseManager.getMachineId(), 
        aFeaturesToCheck, 
        toolInfo.getMajorVersion(), toolInfo.getMinorVersion(),
        BORROW_CLIENT_ID, newBorrowDuration, _serverDescriptor );
    } else {
       result = LicenseConfiguration.getValidator().getLicservLicense(
        _licenseManager.getMachineId(), 
        aFeaturesToCheck, 
        toolInfo.getMajorVersion(), toolInfo.getMinorVersion(),
        CLASIC_CLIENT_ID, _serverDescriptor, _licenseManager.getStorage().getContext() );
    }
    processLicServResult( result, internalFeaturesStates, skipMainFeature );
  }

  /**
   * First sets each edition feature from the result, skipping the main feature when it was
   * resolved on its own; then logs only the features the server answered for.
   */
  private void processLicServResult( LicenseResult result, FeaturesStates internalFeaturesStates, boolean skipMainFeature ) {
    for( LicenseFeature feature : _aFeatures ) {
      boolean isMainFeature = feature.equals( getLicenseDefinition().getMainFeature() );
      if( skipMainFeature && isMainFeature ) {
        continue;
      }
      LicenseStatus status = getLicenseStatus( result, feature );
      internalFeaturesStates.setState( feature, status );
    }

    for( FeatureStatus featureStatus : result.getFeatureStatuses() ) {
      LicenseFeature feature = findFeature( _aFeatures, featureStatus.getFeatureName() );
      if( feature == null ) {
        // A name returned by the server that is not among the edition's features is only warned
        // about; it gets no state.
        Logger.getLogger().warn( "Could not find feature:" + featureStatus.getFeatureName() );
      } else {
        logFeatureStatus( feature, internalFeaturesStates.getState( feature ) );
      }
    }
  }

  /**
   * The main feature's status goes to the console only in command-line mode, while every other
   * feature's status is always written; both are logged.
   */
  private void logFeatureStatus( LicenseFeature feature, LicenseStatus status ) {
    if( feature.equals( getLicenseDefinition().getMainFeature() ) ) {
      if( UApplication.isCommandLineMode() ) {
        String toolName = getLicenseDefinition().getControllerName();

        String sMessage = NLS.getFormatted( com.ellelia.xtest.lic.client.Messages.MAIN_FEATURE_STATUS, new Object[] {toolName, status.getMessage()} );
        _console.writeln( sMessage, MessageSeverity.LOW );
      }
      Logger.getLogger().info(  "Final main feature status: "+ status );
    } else {
      Logger.getLogger().info( "Final status of feature '" + feature.getDisplayName() +"': "+status ) ;

      String sMessage = NLS.getFormatted( com.ellelia.xtest.lic.client.Messages.FEATURE_STATUS,
        new Object[] {feature.getDisplayName(), status.getMessage()} );
      _console.writeln( sMessage, MessageSeverity.LOW );
    }
  }

  /**
   * Returns the first feature whose name equals the given one, or null when none matches.
   */
  private static LicenseFeature findFeature( LicenseFeature[] aFeatures, String sFeatureName ) {
    for( LicenseFeature f : aFeatures ) {
      if( f.getName().equals( sFeatureName ) ) {
        return f;
      }      
    }
    return null;
  }

  /**
   * Keeps the order of the given array, dropping the main feature when asked.
   */
  private String[] getFeaturesNames( LicenseFeature[] aFeatures, boolean skipMainFeature ) {
    List<String> result = new ArrayList<>();
    for( LicenseFeature f : aFeatures ) {
      if( skipMainFeature && f.equals( getLicenseDefinition().getMainFeature() ) ) {
        continue;
      }
      result.add( f.getName() );
    }
    return result.toArray( new String[result.size()] );
  }

  /**
   * Sets all features except the main one to the status of the given check result.
   * @param internalFeaturesStates states to update
   * @param internalCheckResult result whose status is applied
   */
  private void setFeaturesErrorStates( FeaturesStates internalFeaturesStates, 
                                       LicenseResult internalCheckResult ) {
    // Every feature but the main one receives the overall status of the failed main check, so each
    // has a state even though none was checked.
    for( LicenseFeature _aFeature: _aFeatures ) {
      if( !_aFeature.equals( getLicenseDefinition().getMainFeature() ) ) {
        internalFeaturesStates.setState( _aFeature, internalCheckResult.getStatus() );
      }
    }
  }

  /**
   * Tries each licensed tool version for the main feature until one is configured or an
   * unrecoverable error occurs, stores and logs the main status, and returns the tool info to
   * check the other features with, or null on failure.
   */
  private LicenseControllerInfo checkMainFeature( FeaturesStates featuresStates, 
                                                  boolean bBorrow,
                                                  long lBorrowDuration ) {
    LicenseResult internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );
    LicenseFeature mainFeature = getLicenseDefinition().getMainFeature();

    Iterator<LicenseControllerInfo> toolInfoIter = _licenseManager.getAllLicensedToolInfo();
    LicenseControllerInfo currentInfo = _licenseManager.getCurrentlyLicensedTool();

    // If the check is canceled before the first pass, the result stays NOT_ACTIVE, so null is
    // returned and every feature is marked NOT_ACTIVE.
    while( toolInfoIter.hasNext() && !_bCanceled ) {
      final LicenseControllerInfo info = toolInfoIter.next();
      Logger.getLogger().info( "Feature: " + mainFeature.getDisplayName() + ", version: " + info.getVersion() );

      internalCheckResult = checkFeature( 
                              mainFeature, info.getMajorVersion(), info.getMinorVersion(),
                              bBorrow,lBorrowDuration );
      
      // An unrecoverable error stops the search, so no older version is tried.
      if( internalCheckResult.getStatus().isUnrecoverableError() ) {
        Logger.getLogger().info( "Unrecoverable error" );
        break;
      }

      // The first configured version becomes the manager's current tool, which later checks and
      // borrows use.
      if( internalCheckResult.getStatus().isConfigured() ) {
        Logger.getLogger().info( "License configured" );
        _licenseManager.setAsCurrentyLicensedTool( info );
        currentInfo = info;
        break;
      }
    }

    // main feature status.
    LicenseStatus finalStatus = internalCheckResult.getStatus();
    
    featuresStates.setState( mainFeature, finalStatus );
    logFeatureStatus( mainFeature, finalStatus );

    // setting error status for other features
    if( internalCheckResult.getStatus().isUnrecoverableError() || 
      internalCheckResult.getStatus() == LicenseStatus.NOT_ACTIVE ) {
        // Null tells the callers to stop checking, since the other features already carry the main
        // feature's failure status.
        setFeaturesErrorStates( featuresStates, internalCheckResult );
        return null;
    } 

    // If no version was configured and the last status was neither unrecoverable nor NOT_ACTIVE,
    // the tool that was current before the loop is returned.
    return currentInfo;
  }

  /**
   * Validates one feature for one tool version by network checkout or borrow, by the IDE license,
   * or by the local license file, chosen by license type and whether an IDE license manager
   * exists.
   */
  private LicenseResult checkFeature( LicenseFeature feature, int majorVersion, int minorVersion, 
                                      boolean bBorrow, long lBorrowDuration ) {

    // NOT_ACTIVE stays the answer when the license type is neither network nor local, when the
    // session is invalid, or when the session check throws.
    LicenseResult internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );
    LicenseValidator validator = LicenseConfiguration.getValidator();

    if( _licenseType.isNetwork() ) {

      if( bBorrow ) {
        internalCheckResult = validator.borrowLicservLicense( 
          _licenseManager.getMachineId(), 
          feature.getName(), 
          majorVersion, 
          minorVersion, 
          BORROW_CLIENT_ID, 
          lBorrowDuration, _serverDescriptor );
      } else {
        internalCheckResult = validator.getLicservLicense( 
          _licenseManager.getMachineId(), 
          feature.getName(), 
          majorVersion, 
          minorVersion, 
          CLASIC_CLIENT_ID, _serverDescriptor, _licenseManager.getStorage().getContext() );  
      }

    } else if( _licenseType.isLocal() ) {
      IdeLicenseManager ideLicenseManager = _licenseManager.getIdeLicenseManager();

      if( ideLicenseManager != null ) {
        Logger.getLogger().debug( "IDE license detected." );
        // Under an IDE only the feature name is passed; the version and password are not used.
        LicenseStatus localLicense = validator.getIdeLicense( ideLicenseManager, feature.getName() );
        internalCheckResult = new LicenseResult( localLicense );
      } else {
        // Local validation uses the machine id, controller id, install directory, tool version,
        // stored password and the manager's extended-check setting.
        LicenseStatus localLicense = validator.getLocalLicense( _licenseManager.getMachineId(), 
                                 getLicenseDefinition().getControllerId(),
                                 getLicenseDefinition().getInstallDir(),
                                 feature.getName(), 
                                 majorVersion, minorVersion, _sPassword, _licenseManager.isExtendedCheckRequired() );
        
        // the license is used only when the session is valid (single running instance)
        try {
          // The local status is kept only when the session is valid; if the session is invalid or
          // the check throws, the computed status is dropped and the feature stays NOT_ACTIVE.
          if( SystemInfoUtil.isSessionInvalid() ) {
        	  Logger.getLogger().warn("The license was released because multiple product instances were detected to be running. Only one instance may be running at a time with this license.");
          } else {
             internalCheckResult = new LicenseResult( localLicense );
          }
        } catch( Exception exc ) {
          Logger.getLogger().warn(  "The license was released because of the following error.", exc );
        }      
      }
    } else {
      Logger.getLogger().error( "Illegal license type!" );
    }
    return internalCheckResult;
  }

  /**
   * @return the license definition from the storage
   */
  private LicenseDefinition getLicenseDefinition() {
    // The definition is read from storage on each call rather than stored, so every check sees the
    // storage's current definition.
    return _licenseManager.getStorage().getDefinition();
  }
}
