package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.FIPSUtil;
import com.ellelia.xtest.common.MachineIdInfo;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ClonedConsoleServiceContext;
import com.ellelia.xtest.common.services.ClonedServiceContext;
import com.ellelia.xtest.common.variables.VariableResolvingStoreWrapper;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.ILicenseModuleListener;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.LicenseStatusResult;
import com.ellelia.xtest.lic.client.Messages;
import com.ellelia.xtest.lic.client.internal.validator.DecodedPassword;
import com.ellelia.xtest.lic.client.internal.validator.Feature;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicensePassword;
import com.ellelia.xtest.lic.client.internal.validator.ParaSoftFeatures;
import com.ellelia.xtest.lic.client.internal.validator.ParaSoftKeys;
import com.ellelia.xtest.lic.client.internal.validator.PasswordDecoder;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Internal licensing manager. Can only be used within licensing module.
 * It holds licensing information, available to display and all licensing 
 * features.
 */

public class InternalLicenseManager {

  private boolean _bInitialized    = false;
  private boolean _bModuleReady     = true; 
  private Boolean _bActivationControlledByNetwork = null; // cached result

  /**
   * Object implementation of license definition storage.
   */
  private LicenseDefinitionStorage _storage = null;

  /**
   * Object implementation of license definition.
   */
  private LicenseDefinition _definition = null;

  /**
   * Access to data store.
   */
  private VariableResolvingStoreWrapper _store = null;

  /**
   * Information about tool for which license is currently validated.
   */
  private LicenseControllerInfo _currentLicensedToolInfo = null;

  /**
   * Set of threads that perform licensing check.
   */
  private Set<LicenseCheckThread> _checkThreads = null;

  /**
   * Info about current state of every feature in session.
   */
  private FeaturesStates _featuresStates = null;

  /**
   * LicServ URI - used to detect that the license server has changed.
   */
  private URI _licenseServerUri = null;

  /**
   * Timer to run license check service.
   */
  private LicenseCheckTimer _licenseCheckTimer = null;

  /**
   * OutputStream for licence checking messages. Messages are written as 
   * plain text. After each message line/paragraph it is necessary to print
   * breaking line. 
   */
  private OutputStream _licenseCheckingInfoStream = null;

  private final IConsole _console;

  /** Machine unique ID - key passed to validation methods */
  private final MachineIdInfo _machineIdInfo;

  /** Supports investigation of the local borrowed license expiration.*/
  private BorrowedLicenseManager _borrowedLicenseManager = null;

  /** Support IDE authorization via browser */
  private IdeLicenseManager _ideLicenseManager = null;

  /** List of license check listeners to notify. */
  private final List<ILicenseModuleListener> _licenseCheckListeners =
    Collections.synchronizedList(new ArrayList<ILicenseModuleListener>());

  /** Number of threads that use license. */
  private int _testingCount = 0;

  /** This is current time or time at which analysis or testing finished last run. */
  private long _lastUseTimeMillis;

  /** Time in milliseconds at which license will be auto released, -1 when not set. */
  private long _lAutoReleaseLicenseTime = -1;
 
  private boolean _bActivating = false;
  private boolean _bDisposing = false;
  private final List<AsyncCallHandler<?>> _asyncHandlersQueue = new ArrayList<AsyncCallHandler<?>>();

  private LicenseServerDescriptor _serverDescriptor = null;

  /** 
   * Object used for explicit synchronization of the activation state.
   */
  private final Object _syncMonitor = new Object();

  /**
   * Cloned context used to connect to another DTP, reused as long as
   * its url, user and password stay the same.
   */
  private static IParasoftServiceContext _ANOTHER_DTP_CONTEXT;
  private static String _ANOTHER_DTP_FINGERPRINT;

  /**
   * @param storage storage for accessing license definition
   */
  public InternalLicenseManager( LicenseDefinitionStorage storage ){
    _storage   = storage;
    _definition  = storage.getDefinition();

    IParasoftServiceContext context = storage.getContext();
    _store = new VariableResolvingStoreWrapper(
      VariablesResolverUtil.getGlobalVariablesResolver(), context, storage.getDataStore() );

    _currentLicensedToolInfo = _definition.getLicenseControllerInfo();
    _featuresStates = new FeaturesStates( 
      _definition.getMainFeature(), _storage.getLicenseType(), false );
    _lastUseTimeMillis  = System.currentTimeMillis();

    _machineIdInfo = SystemInfoUtil.getMachineIdInfo( context );
    _borrowedLicenseManager = new BorrowedLicenseManager( _storage, _machineIdInfo.id );

    String sToolIdentifier = _definition.getControllerId();
    String sPasswordKey    = LicenseDefinitionStorage.getToolKey( "license.local.password", 
                                                                  sToolIdentifier );
    // An IDE license manager is created only when a non-default password is stored and that
    // password identifies an IDE license for the configured license type.
    if( !_store.isDefault( sPasswordKey ) ) {
      String sPassword = _store.getString( sPasswordKey );
      if( IdeLicenseManager.isIdeLicense( storage.getLicenseType(), sPassword ) ) {
        _ideLicenseManager = new IdeLicenseManager( sPassword, _currentLicensedToolInfo, _machineIdInfo.id );
      }
    }

    // initialize the console latest
    _console = ConsoleServiceUtil.getConsoleSafe( context );
  }

  public void printInfo( PrintStream out ){
    if( out == null ) {
      Logger.getLogger().warn("Null stream received.");
      return;
    }

    // Nothing more is printed when the license type is neither local nor network.
    if( !printLicenseType(out) ) 
      return;

    String sStatus;
    if (isLicenseConfigured()) { 
      sStatus = Messages.VALID;
    } else {
      sStatus = Messages.NOT_VALID;
    }
    out.println(NLS.getFormatted(Messages.FMT_STATUS, sStatus));
    out.println( Messages.ENABLED_FEATURES );
    LicenseFeature[] aFeatures = _definition.getAllFeatures();
    for ( LicenseFeature aFeature : aFeatures ){
      // Each feature status is fetched synchronously, so this waits for any activation that is in
      // progress.
      LicenseStatusResult result = getFeatureStatus( aFeature, AsyncParams.<LicenseStatus>defaultSynch() );
      LicenseStatus res = result.getResponse();
      if ( res == LicenseStatus.OK ){
        out.print("    ");
        out.println(aFeature);
      }
    }
  }

  private boolean printLicenseType( PrintStream out ) {
    LicenseInfo currentLicenseInfo = getCurrentLicenseInfo();
    if( currentLicenseInfo.getLicenseType().isLocal() ){ 
      // local license
      out.println( Messages.LOCAL_LICENSE_LABEL );
      out.print( Messages.EXPIRATION_DATE_LABEL );
      out.println( currentLicenseInfo.getExpirationDate() );

      out.print( Messages.PASSWORD_LABEL );
      out.println( currentLicenseInfo.getPassword() );

    } else if( currentLicenseInfo.getLicenseType().isNetwork() ) {
      // network license
      out.println( Messages.NETWORK_LICENSE_LABEL );
      out.print( Messages.HOST_LABEL );
      LicenseServerDescriptor serverDescriptor = currentLicenseInfo.getServerDescriptor();
      if( serverDescriptor != null ) {
        out.println(serverDescriptor.toString());
      }
    } else {
      Logger.getLogger().error( "invalid agrument" );
      return false;      
    }
    return true;
  }    

  /**
   * @return true if this module is fully ready - other modules can run tests 
   *  so do not need to add own message about not resolved platform
   */
  public boolean isModuleReady(){
    return _bModuleReady;
  }

  /**
   * Sets whether the module is ready for licensing check.
   */
  public void setModuleReady( boolean bModuleReady ){
    _bModuleReady = bModuleReady;
  }

  /**
   * Called before stopping license.
   */
  public void setModuleDisposing(){
    _bDisposing = true;
  }

  /**
   * Tells whether license is configured but should start deactivated,
   * either enforced by the server or set in preferences.
   * Always false in command line mode.
   * @return true if license should be started deactivated.
   */
  private boolean isStartingDeactivated(){
    if( UApplication.isCommandLineMode() ) {
      Logger.getLogger().debug( "CLI mode - not checking whether the license is starting as deactivated." );
      return false;
    }
    boolean bResult = isActivationControlledByNetwork();
    if( !bResult ) {
      bResult = _store.getBoolean( "license.start_deactivated" );
      if( bResult ) {
        _console.writeln( Messages.STARTING_INACTIVE_FROM_PREFS );
      }
    }
    return bResult;
  }

  /**
   *  Tells whether the license is set to release itself when not in use.
   */
  private boolean isAutoReleasing(){
    boolean bResult = isActivationControlledByNetwork();
    if( !bResult ) {
      bResult = _store.getBoolean( "license.start_deactivated" );
    }
    return bResult;
  }

  /**
   * Should start deactivated controlled by server. The result is cached.
   * @return true if license should be started deactivated.
   */
  public synchronized boolean isActivationControlledByNetwork(){
    // Once computed, the result is reused until activation or stopping the license check resets
    // the cache to null.
    if ( _bActivationControlledByNetwork != null ){
      return _bActivationControlledByNetwork;
    }

    LicenseInfo licenseInfo = getCurrentLicenseInfo();
    LicenseType licenseType = licenseInfo.getLicenseType();
    if ( !licenseType.isNetwork() ){
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }
    // A borrowed license is treated as not network controlled, even when the license type is
    // network.
    if ( isBorrowed() ){
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }
    FeaturesStates currentStates = getFeaturesStates();
    // With no license server reachable, the server cannot enforce a deactivated start, so the
    // result is false.
    if ( currentStates.getOverallLicenseStatus() == LicenseStatus.NO_LICSERV ){
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }
    _bActivationControlledByNetwork = LicenseConfiguration.getValidator().getLicservStartDeactivated( licenseInfo.getServerDescriptor() );
    Logger.getLogger().debug( "Start with inactive license enforced by server: " + _bActivationControlledByNetwork );
    if ( _bActivationControlledByNetwork ){
      _console.writeln( Messages.STARTING_INACTIVE_FROM_SERVER );
    }
    return _bActivationControlledByNetwork;
  }

  /**
   * Tells whether module is configured properly and ready to use.
   * @return true if licensing module is properly configured
   */
  public boolean isLicenseConfigured(){
    return isLicenseConfigured( getFeaturesStates() );
  }

  public LicenseStatusResult getLicenseStatus( AsyncParams<LicenseStatus> callParams ) {
    ICallable<LicenseStatus> callable = () -> {
      FeaturesStates featuresStates = getFeaturesStates();
      return featuresStates.getOverallLicenseStatus();
    };
    LicenseCallHandler<LicenseStatus> handler = new LicenseCallHandler<>( callable, callParams );
    return new LicenseStatusResult( invokeAsyncCall( handler ) );
  }

  public BorrowedLicenseManager getBorrowedLicenseManager() {
    return _borrowedLicenseManager;
  }

  public IdeLicenseManager getIdeLicenseManager() {
    return _ideLicenseManager;
  }

  public AsyncBoolResult activateLicense( ActivationParams params, AsyncParams<Boolean> callParams ){
    // Activation requires doInitialize to have run, because it creates the check thread set and
    // features states that the check thread uses.
    if( !_bInitialized ){
      throw new IllegalStateException( "Module is not initialized." );
    }
    // The flag is tested and set under the monitor, so only one caller can start an activation.
    // Concurrent callers get a queued query of the resulting configuration state instead of a
    // second activation.
    synchronized( _syncMonitor ){
      if( _bActivating ){
        //already activating, schedule for later execution
        LicenseCallHandler<Boolean> handler = new LicenseCallHandler<>( 
        () -> isLicenseConfigured(), callParams );
        return new AsyncBoolResult( invokeAsyncCall( handler ) );
      }
      _bActivating = true;
      Logger.getLogger().debug( "activateLicense: entered activation mode in " + describeCurrentContext(Thread.currentThread()) );
    }

    ICallable<Boolean> callable = () -> {
      return internalActivateLicense(params);
    };
    AsyncCallHandler<Boolean> handler = new AsyncCallHandler<>( callable, callParams );
    // The handler is invoked directly rather than through invokeAsyncCall. _bActivating is already
    // true here, so invokeAsyncCall would queue this activation behind itself.
    return new AsyncBoolResult( handler.invoke() );
  }

  private static boolean isLicenseConfigured( FeaturesStates featuresStates ) {
    return featuresStates.getOverallLicenseStatus().isConfigured();
  }

  private boolean internalActivateLicense( ActivationParams params ) {
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(), "IntLicManager.activateLicense" );
    meter.start();
    LicenseCheckThread licenseCheckThread;
    try{

      //cached network license deactivated mode may have changed, re-check it with
      // next calls
      _bActivationControlledByNetwork = null;

      setModuleReady( true );

      int type = LicenseCheckThread.CHECK_CONF_TYPE;
      if( params != null && params.isApply() ) {
        type = LicenseCheckThread.APPLY_CONF_TYPE;
      }
      // run the thread
      licenseCheckThread = new LicenseCheckThread( type, this, params );

      String sMessage = NLS.getFormatted( 
        Messages.STARTING_ACTIVATION, 
        _storage.getEditionConfigurator().getEditionName() );
      _console.writeln( sMessage, MessageSeverity.LOW );

      Logger.getLogger().info( "activateLicense: begin in " + describeCurrentContext(licenseCheckThread) );
      // The progress stream is used only for network licenses. Otherwise the check runs
      // synchronously on the calling thread.
      if( _licenseCheckingInfoStream != null && _storage.getLicenseType().isNetwork() ) {
        checkLicenseWithProgressStream( licenseCheckThread );
      } else {
        licenseCheckThread.run();
      }
      LicenseStatus overallLicenseStatus = licenseCheckThread.getResult().getOverallLicenseStatus();
      Logger.getLogger().info( "activateLicense: end, overall status: " + overallLicenseStatus + " in " + describeCurrentContext(licenseCheckThread) );

      boolean bIsNotOK = !overallLicenseStatus.isOK();
      sMessage = NLS.getFormatted( 
          (bIsNotOK) ? Messages.ACTIVATION_FAILED : Messages.ACTIVATION_FINISHED,
          overallLicenseStatus.getOverallMessage() );
      if( UApplication.isCommandLineMode() ) {
        _console.writeln( sMessage, (bIsNotOK) ? MessageSeverity.HIGH : MessageSeverity.LOW );
        _console.writeln( 
            NLS.getFormatted( Messages.MACHINE_ID, _machineIdInfo.getMachineId(), _machineIdInfo.getEnv() ), 
            MessageSeverity.HIGH );
        if( ArchInfo.isWindows() && MachineIdInfo.Status.NoAdminPrivileges.equals( _machineIdInfo.status ) ) { 
          _console.writeln( Messages.NO_ADMIN_PRIVILEGES, MessageSeverity.HIGH );
        }
      }
    } finally {
      meter.stop();
    }
    return activateLicenseFinished( licenseCheckThread );
  }

  private void checkLicenseWithProgressStream( LicenseCheckThread licenseCheckThread ) {
    // The listener wakes the polling loop as soon as the check thread reports. The 2 second wait
    // timeout is a fallback so that cancellation and finish are re-checked even without a
    // notification.
    Object waitLock = new Object();
    licenseCheckThread.addLicenseCheckThreadListener( (LicenseCheckThread thread) -> {
    	synchronized( waitLock ){
          waitLock.notifyAll();
        }
    } );

    ProgressBatchModeThread progressInfoThread = new ProgressBatchModeThread(
        _licenseCheckingInfoStream, licenseCheckThread );
    progressInfoThread.start();
    licenseCheckThread.start();
    while( true ) {
      if( licenseCheckThread.isCanceled() ) {
        Logger.getLogger().info( "checkConfiguration(t): canceled" );
        break;
      }
      if( licenseCheckThread.isFinished() ) {
        break;
      }
      synchronized( waitLock ) {
        try {
          // An interrupt does not abort the loop. The loop keeps polling until the check is
          // finished or canceled.
          waitLock.wait( 2000 );
        } catch( InterruptedException e ) {
          Logger.getLogger().warn( "InterruptedException: "+ e.getMessage() );
        }
      }
    }
  }

  /**
   * Release license. It is recommended to execute this methods asynchronously
   * because it will take time if tool is connected to network server.
   */
  public <T> void releaseLicense( AsyncParams<T> callParams ){
    stopLicenseCheck( callParams, true );
  }

  /**
   * Cancels license check process and optionally releases the license.
   */
  public <T> void stopLicenseCheck( AsyncParams<T> callParams, final boolean bReleaseLicense ) {
    ICallable<T> callable = () -> {
      internalStopLicenseCheck( bReleaseLicense );
      return null;
    };
    AsyncCallHandler<T> handler = new AsyncCallHandler<>( callable, callParams );
    invokeAsyncCall( handler );
  }
  
  public boolean isLicenseCheckStarted() {
    if( _licenseCheckTimer != null ) {
      return true;
    }
    return false;
  }

  /**
   * Stops the check timer and, if requested, releases all licensed features.
   */
  void internalStopLicenseCheck( final boolean bReleaseLicense ){
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(), "IntLicManager.releaseLicenes" );
    meter.start();
    try{
      stopCheckTimer();
      boolean bReleasedAnyFeature = false;
      if( bReleaseLicense ) {
        for (LicenseFeature aFeature : _featuresStates.getFeatures()) {
          Logger.getLogger().info(
            "Releasing license feature: " + aFeature.getName());
          // The flag becomes true if any feature was in an OK state before release.
          bReleasedAnyFeature |= releaseLicense( aFeature,
                                                 _featuresStates.getLicenseType() );          
        }
      }
      // While activating or disposing, no listener is notified here. Activation notifies listeners
      // itself when it finishes.
      if ( bReleasedAnyFeature && !_bActivating && !_bDisposing ){
        //released features changed the states, notify listeners
        licenseCheckFinished(true);
      }
      //cached network license deactivated mode may have changed, re-check it with next calls
      _bActivationControlledByNetwork = null;
      setAutoReleaseLicenseTime( -1 );
    } finally {
      meter.stop();
    }
  }

  /**
   * @return object implementation of license definition storage
   */
  public LicenseDefinitionStorage getStorage(){
    return _storage;
  }

  /**  @return console used by the license manager */
  public IConsole getConsole() {
    return _console;
  }

  /**
   * Returns current machine ID.
   * @return machine id
   */
  public int getMachineId(){
    return _machineIdInfo.id;
  }

  /**
   * Returns current state of feature. State is used to determine whether to 
   * subsequently try using tool and to show additional information on user 
   * interface. This method gives state without involving feature validation 
   * process - it is necessary to perform activation before invoking it for 
   * the first time.
   * @param feature feature to get license status of
   * @return status of specified feature
   */
  public LicenseStatusResult getFeatureStatus( final LicenseFeature feature, AsyncParams<LicenseStatus> callParams ){
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(), 
                                           "IntLicManager.getState[" + feature.getName() + ']' );
    meter.start();
    try{
      _lastUseTimeMillis = System.currentTimeMillis();
      ICallable<LicenseStatus> callable = () -> _featuresStates.getState( feature );
      LicenseCallHandler<LicenseStatus> handler = new LicenseCallHandler<>( callable, callParams );
      return new LicenseStatusResult( invokeAsyncCall( handler ) );
    } finally {
      meter.stop();
    }
  }

  /** Replaces current features states. */
  public void updateFeaturesStates( FeaturesStates featuresStates ) {
    _featuresStates = featuresStates;
  }

  /**
   * Initializes the module and starts license activation unless it should start deactivated.
   */
  public void doInitialize(){
    LicenseInfo currentLicInfo = getCurrentLicenseInfo();
    LicenseType licType        = currentLicInfo.getLicenseType();
    LicenseControllerInfo toolInfo = _definition.getLicenseControllerInfo();
    //check BC/FIPS licensing configuration
    if( FIPSUtil.validateFipsJavaConfiguration() ) {
      _console.writeln( Messages.BC_FIPS_CONFIG_APPLIED, MessageSeverity.NORMAL );
    }

    String toolInfoLabel = toolInfo.getName()+ " "+ toolInfo.getMajorVersion() + "." +toolInfo.getMinorVersion();
    if( licType.isLocal() ) {
      String sMessage = NLS.getFormatted( Messages.INITIALIZING_LOCAL, toolInfoLabel );
      _console.writeln( sMessage, MessageSeverity.LOW );
    } else if( licType.isNetwork() ) {
      LicenseServerDescriptor serverDescriptor = currentLicInfo.getServerDescriptor();
      if( serverDescriptor != null ) {
        if( _storage.isLegacyDtpNetworkLicenseType() ) {
          String sMessage = NLS.getFormatted( Messages.INITIALIZING_NETWORK_LEGACY_DTP_TYPE );
          _console.writeln( sMessage );
        }
        String sMessage = NLS.getFormatted( Messages.INITIALIZING_NETWORK, toolInfoLabel );
        _console.writeln( sMessage, MessageSeverity.LOW );
      } else {
        String sMessage = NLS.getFormatted( Messages.INITIALIZING_NETWORK_NO_SERVER, toolInfoLabel );
        _console.writeln( sMessage, MessageSeverity.LOW );
      }
    } else {
      String sMessage = NLS.getFormatted( Messages.PROBLEM_INITIALIZING_LICENSE, licType );
      _console.writeln( sMessage );
    }   

    Logger.getLogger().info( "initialization: begin" );
    // States are initialized and _bInitialized is set before the first activation, because
    // activateLicense throws if the module is not initialized.
    _featuresStates.initialize( _definition.getAllFeatures() );
    _checkThreads = Collections.synchronizedSet( new HashSet<LicenseCheckThread>() );
    _bInitialized = true;
    // check if the started is deactivated
    if( isModuleReady() ) {
      if( !isStartingDeactivated() ) {
        Logger.getLogger().debug("Asynchronous activation of the license during initialization");
        // Activation during initialization runs asynchronously, so doInitialize returns without
        // waiting for the license check.
        activateLicense( null, AsyncParams.<Boolean>defaultAsynch() );
      } else {
        Logger.getLogger().debug( "Module set to start deactivated: "+toolInfoLabel );
      }
    } else {
      _console.writeln( Messages.PROBLEM_INITIALIZING_NOT_READY, MessageSeverity.HIGH );
    }
  }

  /**
   * Performs clean up. Stops any license checking.
   */
  public void doFinalize(){
    // The stop runs synchronously and releases all features before the states are cleared.
    stopLicenseCheck( AsyncParams.<Object>defaultSynch(), true );
    _featuresStates.clear();
    _bInitialized = false;
  }

  public FeaturesStates getFeaturesStates() {
    return _featuresStates;
  }

  /**
   * Sets stream for writing licence check info. Messages are written as 
   * plain text. After each message line/paragraph it is necessary to print
   * breaking line. 
   */
  
  public void setLicenseCheckingInfoStream( OutputStream licenseCheckingInfoStream ) {
    _licenseCheckingInfoStream = licenseCheckingInfoStream;
  }

  public void addListener( ILicenseModuleListener listener ) {
    // A duplicate listener is still added, so it will be notified twice. The warning only reports
    // it.
    if( _licenseCheckListeners.contains( listener ) ) {
      Logger.getLogger().warn( "Listener already added " + listener );
    }
    _licenseCheckListeners.add( listener );
  }

  public void removeListener( ILicenseModuleListener listener ) {
    if( _licenseCheckListeners.contains( listener ) ) {
      _licenseCheckListeners.remove( listener );
    } else {
      Logger.getLogger().warn( "Listener not registered: " + listener );
    }
  }

  /** 
   * @return borrowed license duration. -1 indicates that no borrowed license is set. 
   */
  public long getBorrowDuration() {
    if( !getFeaturesStates().isBorrowed() ) {
      return -1;
    }
    BorrowedLicenseDescription bdl = getBorrowedLicenseManager().getLicense();
    if( bdl == null ) {
      Logger.getLogger().warn( "BorrowedLicenseDescription detected as null when license states marked as borrowed." );
      return -1;
    }
    return BorrowedLicenseManager.getBorrowDuration( bdl );
  }

  /** @return true if local license is borrowed. */
  public boolean isBorrowed() {
    // With an IDE license manager present, the license is never reported as borrowed.
    if( _ideLicenseManager != null ) {
      return false;
    }
    BorrowedLicenseDescription bdl = getBorrowedLicenseManager().getLicense();
    if( bdl != null ) {
      return true;
    }
    return false;
  }

  public boolean isInitialized() {
    return _bInitialized;
  }

  /**
   * @param info information about tool for which to perform check 
   */
  void setAsCurrentyLicensedTool( LicenseControllerInfo info ) {
    if ( info != null ) {
      _currentLicensedToolInfo = info;
    }
  }

  /**
   * @return information about tool for which license check is performed 
   */
  LicenseControllerInfo getCurrentlyLicensedTool(){
    return _currentLicensedToolInfo;
  }

  Iterator<LicenseControllerInfo> getAllLicensedToolInfo(){
    List<LicenseControllerInfo> list = new ArrayList<LicenseControllerInfo>();
    list.add( _definition.getLicenseControllerInfo() );
    LicenseControllerInfo[] aCompatibleVersions = _definition.getCompatibleVersions(); 
    if ( aCompatibleVersions != null ){
      for( LicenseControllerInfo aCompatibleVersion : aCompatibleVersions ) {
        if( aCompatibleVersion == null ) {
          Logger.getLogger().error( "invalid state" );
        } else {
          list.add( aCompatibleVersion );
        }
      }
    }
    return list.iterator();
  }

  /**
   * Gets current license information - from preferences store or from license server
   * @return current license information
   */
  public LicenseInfo getCurrentLicenseInfo(){
    String sToolIdentifier  = _definition.getControllerId();
    String sExpirationKey   = LicenseDefinitionStorage.getToolKey( "license.local.expiration", sToolIdentifier );
    String sPasswordKey     = LicenseDefinitionStorage.getToolKey( "license.local.password", sToolIdentifier );
    String sExpirationDate = _store.getString( sExpirationKey );
    String sPassword       = _store.getString( sPasswordKey );
    LicenseServerDescriptor serverDescriptor = null;
    LicenseType licenseType = _storage.getLicenseType();
    boolean bTrial = false;
    if( LicenseType.Local != licenseType ) {
      // While disposing, no new server descriptor is built. The last one stored is reused so that
      // the release of network features can still reach the server.
      if ( this._bDisposing ){
        Logger.getLogger().debug( "License module is disposing, will use last known server descriptor: " + _serverDescriptor );
        serverDescriptor = _serverDescriptor;
      } else {
        serverDescriptor = createLicServDescriptor( licenseType, _storage.getContext() );
        // A null result does not overwrite the last known descriptor, so a later release still has
        // a server to contact.
        if ( serverDescriptor != null ){
          _serverDescriptor = serverDescriptor;
        }
      }
    } else {
      try {
        Feature mainFeature = ParaSoftFeatures.getFeature( _definition.getMainFeature().getName(), 
            _currentLicensedToolInfo.getMajorVersion(), _currentLicensedToolInfo.getMinorVersion() );
        DecodedPassword decodedPassword = PasswordDecoder.decodePassword( new LocalLicensePassword( sPassword ).getPassword().getBytes(), 
            ParaSoftKeys.getToolKey( mainFeature ).getPublicKey() );
        // Bit 0x20 of the decoded license flag marks a trial license. If decoding fails with
        // IOException, the license is reported as not a trial.
        bTrial = (decodedPassword.getLicenseFlag() & 0x20) > 0;
      } catch( IOException e ) {
        Logger.getLogger().warn( "Unable to load decoded password" );
      }
    }
    boolean bBorrow = isBorrowed();
    int iBorrowDays = _store.getInt( LicenseDefinitionStorage.getToolKey( "license.borrow_days", sToolIdentifier ) );
    int iBorrowHours = _store.getInt( LicenseDefinitionStorage.getToolKey( "license.borrow_hours", sToolIdentifier ) );
    // The duration is in minutes. For example, 2 days and 3 hours gives 2*24*60 + 3*60 = 3060. The
    // value is computed in int arithmetic before being widened to long.
    long lBorrowDuration = iBorrowDays*24*60 + iBorrowHours*60;

    return new LicenseInfo( 
        licenseType, 
        sExpirationDate, 
        sPassword, 
        serverDescriptor, 
        bBorrow, 
        lBorrowDuration,
        _storage.getEditionConfigurator().getCustomEditionFeatures(),
        _storage.getCurrentNetworkEditionKey(),
        bTrial
    );
  }

  private LicenseServerDescriptor createLicServDescriptor( LicenseType licenseType, IParasoftServiceContext context ) {
    Logger.getLogger().info( "Create LicServDescriptior for type: " + licenseType );
    ILicenseNetworkAdvancedPreferences licNetAdvPrefs = PreferencesServiceUtil.getPreferences( 
        ILicenseNetworkAdvancedPreferences.class, context );
    // Advanced network preferences take priority over the main DTP settings. With neither enabled,
    // no server descriptor is produced.
    if ( licNetAdvPrefs != null && licNetAdvPrefs.isAdvancedEnabled() ){
      if ( ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType.ANOTHER_DTP.equals( licNetAdvPrefs.getType() ) ){
        Logger.getLogger().info( "Connect to another DTP: " + licNetAdvPrefs.getLicenseUrl() );
        return LicenseServerDescriptor.createForLicServOnDTP( licenseType, prepareContext( licNetAdvPrefs, context ) );
      } else {
        Logger.getLogger().info( "Connect to alternative LS: " + licNetAdvPrefs.getLicenseUrl() );
        return LicenseServerDescriptor.createForLicServStandalone( licenseType, false, licNetAdvPrefs, context );
      }
    }
    
    IDtpPreferences dtpPrefs = PreferencesServiceUtil.getPreferences( IDtpPreferences.class, context );
    if ( dtpPrefs != null && dtpPrefs.isEnabled() ){
      Logger.getLogger().info( "Connect to main DTP: " + dtpPrefs.getServerUrl() );
      return  LicenseServerDescriptor.createForLicServOnDTP( licenseType, context );
    }
    return null;
  }

  public static IParasoftServiceContext prepareContext( ILicenseNetworkAdvancedPreferences licNetAdvPrefs, IParasoftServiceContext context ){
    String sLicServerUrl = licNetAdvPrefs.getLicenseUrl();
    String sUser = licNetAdvPrefs.getUser();
    String sPassword = licNetAdvPrefs.getPassword();
    // The fingerprint is the URL, user and password joined with "##". A change to any of them
    // disposes the cached cloned context and builds a new one. The cache is static, so it is
    // shared by all manager instances.
    String sFingerprint = sLicServerUrl+"##"+sUser+"##"+sPassword;
    if ( _ANOTHER_DTP_FINGERPRINT != null && !_ANOTHER_DTP_FINGERPRINT.equals( sFingerprint ) ){
      Logger.getLogger().debug( "Disposing another DTP cloned contex: " + _ANOTHER_DTP_CONTEXT );
      ServiceUtil.dispose( _ANOTHER_DTP_CONTEXT );
      _ANOTHER_DTP_CONTEXT = null;
    }
    if ( _ANOTHER_DTP_CONTEXT == null ){
      if( context instanceof IConsoleServiceContext ){
        _ANOTHER_DTP_CONTEXT = new ClonedConsoleServiceContext( (IConsoleServiceContext)context );
      } else {
        _ANOTHER_DTP_CONTEXT = new ClonedServiceContext( context );
      }
      // The cloned context's preferences are overridden so that DTP calls through it go to the
      // alternative server, not the main DTP.
      Properties preferences = _ANOTHER_DTP_CONTEXT.getPreferences();
      //override DTP url/user/password
      preferences.setProperty("dtp.url",  sLicServerUrl);
      preferences.setProperty("dtp.user", sUser);
      preferences.setProperty("dtp.password", sPassword);
      _ANOTHER_DTP_FINGERPRINT = sFingerprint;
    }
    return _ANOTHER_DTP_CONTEXT;
  }

  /**
   * Cancels all check threads other than the given one.
   * @param currentLicenseCheckThread used as reference to determine which threads to cancel
   */
  private void cancelOtherThreads( LicenseCheckThread currentLicenseCheckThread ){
    Logger.getLogger().info( "cancelOtherThreads: begin" );
    synchronized( _checkThreads ){
      Iterator<LicenseCheckThread> iter = _checkThreads.iterator();
      while( iter.hasNext() ){
        LicenseCheckThread licenseCheckThread = iter.next();
        if( !currentLicenseCheckThread.equals( licenseCheckThread ) ){
          licenseCheckThread.setCanceled();
        }
      }
    }
  }

  /**
   * Indicates if licenses validation should include extended checks.
   * @return by default true, can be overridden
   */
  protected boolean isExtendedCheckRequired(){
    return true;
  }

  void addCheckTread( LicenseCheckThread licenseCheckThread ){
    _checkThreads.add( licenseCheckThread );
  }

  void removeCheckTread( LicenseCheckThread licenseCheckThread ){
    _checkThreads.remove( licenseCheckThread );
  }


  /**
   * To be called when license check finished and features in current state.
   */
  void licenseCheckFinished( boolean bFeaturesChanged ){
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
    "IntLicManager.checkFinished" );
    meter.start();
    try{
      // Listeners are copied under the list lock and called outside it, so a listener can add or
      // remove listeners without a concurrent modification.
      ArrayList<ILicenseModuleListener> listeners = new ArrayList<ILicenseModuleListener>();
      synchronized( _licenseCheckListeners ){
        listeners.addAll( _licenseCheckListeners );
      }
      for( ILicenseModuleListener listener : listeners ){
        listener.checkingFinished( bFeaturesChanged );
      }
    } finally {
      meter.stop();
    }
  }

  private boolean activateLicenseFinished( LicenseCheckThread licenseCheckThread ){
    boolean bLicenseConfigured = false;
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
    "IntLicManager.activateFinished" );
    meter.start();
    try{
      boolean bFeaturesChanged = false;
      boolean lsUriChanged = false;
      // A canceled check leaves the current states and server URI unchanged and notifies no
      // listeners. It still leaves activation mode below.
      boolean bCanceled = licenseCheckThread.isCanceled() ;
      if (!bCanceled) {
        // A finished check supersedes any other check threads still running, so they are canceled
        // before its result is stored.
        cancelOtherThreads(licenseCheckThread);
        FeaturesStates featuresStates = licenseCheckThread.getResult();
        bFeaturesChanged = !featuresStates.equals(_featuresStates);
        updateFeaturesStates(featuresStates);
        LicenseServerDescriptor serverDescriptor = licenseCheckThread.getServerDescriptor();
        URI licenseServerUri = serverDescriptor != null ? serverDescriptor.getServiceUri() : null; 
        // A changed license server URI alone is reported to listeners as a change, even when the
        // feature states are equal.
        lsUriChanged = !UObject.equals( licenseServerUri, this._licenseServerUri  );
        this._licenseServerUri = licenseServerUri;
        bLicenseConfigured = isLicenseConfigured(featuresStates);
      }
      // This block is reached whether or not the check was canceled, so waiting threads are always
      // released.
      synchronized( _syncMonitor ){
        Logger.getLogger().debug( "activateLicense: leaving activation mode in " + describeCurrentContext(licenseCheckThread) );
        // Activation mode must be left before the queued calls run. Otherwise invokeAsyncCall
        // would queue those calls again and waitForActivation would block forever.
        _bActivating = false;
        _syncMonitor.notifyAll();
      }
      // The order matters. Queued calls run first, then the periodic check timer starts, then the
      // auto release time is set, and only then are listeners notified.
      invokeAsyncCallsQueue();
      startCheckTimer();
      internalConfigureNextAutoReleaseTime( LicenseConfiguration.LICENSE_RELEASE_TIMEOUT );
      if (!bCanceled) {
        licenseCheckFinished(bFeaturesChanged || lsUriChanged);
      }
    } finally {
      meter.stop();
    }
    return bLicenseConfigured;
  }

  /**
   * Releases license for specified feature.
   * @param feature feature to release license of
   * @param licenseType indicates type of license and how to release license
   */
  boolean releaseLicense( LicenseFeature feature, LicenseType licenseType ){
    // Only features in an OK state are released on the server or locally. Every feature, in any
    // state, is then marked NOT_ACTIVE.
    boolean bRelease = _featuresStates.getState( feature ).isOK();
    if( bRelease ) {
      LicenseInfo currentLicenseInfo = getCurrentLicenseInfo();
      // IDE licenses are not released through the validator. They only have their state changed.
      if( !IdeLicenseManager.isIdeLicense( licenseType, currentLicenseInfo.getPassword() ) ) {
        if( licenseType.isNetwork() ) {
          LicenseServerDescriptor licServDescriptor = currentLicenseInfo.getServerDescriptor();
          // While disposing, getCurrentLicenseInfo may return no descriptor, so the last known one
          // is used for the release.
          if ( licServDescriptor == null ){
            //during disposing the license info has no descriptor, use the last known one
            licServDescriptor = _serverDescriptor;
          }
          LicenseConfiguration.getValidator().releaseLicservLicense(
            getMachineId(), feature.getName(),
            _currentLicensedToolInfo.getMajorVersion(),
            _currentLicensedToolInfo.getMinorVersion(),
            licServDescriptor );
        } else {
          LicenseConfiguration.getValidator().releaseLocalLicense(
            getMachineId(), _definition.getControllerId(), _definition.getInstallDir(), feature.getName(),
            _currentLicensedToolInfo.getMajorVersion(),
            _currentLicensedToolInfo.getMinorVersion(),
            currentLicenseInfo.getPassword(),
            isExtendedCheckRequired() );
        }
      }
    }
    _featuresStates.setState( feature, LicenseStatus.NOT_ACTIVE );
    return bRelease;
  }

  private synchronized void startCheckTimer(){
    // Only one check timer exists at a time. Repeated activations reuse it.
    if( this._licenseCheckTimer == null ){
      _licenseCheckTimer = new LicenseCheckTimer( this );
    }
  }

  private synchronized void stopCheckTimer(){
    if( this._licenseCheckTimer != null ){
      _licenseCheckTimer.cancelTask();
      _licenseCheckTimer = null;
    }
  }

  /**
   * Indicates that some thread is using analysis or testing resources.
   */
  public boolean isTesting(){
    if (_testingCount > 0){
      return true;
    }
    return false;
  }

  /**
   * Returns time when license was last used.
   * @return last licence using time 
   */
  long getLastUseTimeMillis(){
    return _lastUseTimeMillis;
  }

  /**
   * Marks start of an analysis or testing activity and suspends auto release.
   * Must be paired with <code>finishActivity()</code>.
   */
  public void startActivity(){
    // The counter is not synchronized. Every call must be paired with finishActivity, or auto
    // release stays suspended.
    _testingCount++;
    if( !UApplication.isCommandLineMode() ) {
      Logger.getLogger().debug( "Suspending auto release timer" );
    }
    // Any pending auto release is cancelled while an activity runs.
    setAutoReleaseLicenseTime( -1 );
  }

  /**
   * Finish analysis or testing activity and schedules next auto release time.
   */
  public void finishActivity(){
    _lastUseTimeMillis = System.currentTimeMillis();
    _testingCount--;
    // After an activity, the longer timeout applies. The time is scheduled only once no other
    // activity is still counted.
    internalConfigureNextAutoReleaseTime( LicenseConfiguration.LONG_LICENSE_RELEASE_TIMEOUT );
  }

  public <T> void configureNextAutoReleaseTime( AsyncParams<T> callParams, final long lTimeout ){
    ICallable<T> callable = () -> {
      internalConfigureNextAutoReleaseTime( lTimeout );
      return null;
    };
    AsyncCallHandler<T> handler = new AsyncCallHandler<>( callable, callParams );
    invokeAsyncCall( handler );
  }

  private void internalConfigureNextAutoReleaseTime( final long lTimeout ){
    boolean bDoAutoRelease = false;
    // Auto release never applies in command line mode.
    if( !UApplication.isCommandLineMode() ) {
      bDoAutoRelease = isAutoReleasing();
    }

    // -1 means that no auto release is scheduled.
    long lTime = -1;
    //Determine next auto release time when: 
    //#1 configured,
    //#2 not testing, 
    //#3 timeout given
    if( bDoAutoRelease && isLicenseConfigured() && !isTesting() && lTimeout > 0 ){
      // set autorelease next time 
      lTime = System.currentTimeMillis() + lTimeout;
      // An auto release time that is already scheduled is never moved earlier. For example, if
      // release is set for 10:30 and a 5 minute timeout is requested at 10:20, the result is
      // 10:25. That is earlier, so 10:30 is kept.
      if ( lTime < _lAutoReleaseLicenseTime ){
        // Do not shorten already scheduled auto release time.
        Logger.getLogger().debug( () -> "Not shortening current autorelease time: " + new Date( _lAutoReleaseLicenseTime ) );
        return;
      }
      Logger.getLogger().debug( "Setting next license autorelease time to " + new Date( lTime ) );
    } // else reset timeout
    setAutoReleaseLicenseTime( lTime );
  }

  /**
   * Returns the time at which license will be auto released.
   * @return time in milliseconds of next license release
   *  or -1 when auto release not active.
   */
  long getAutoReleaseLicenseTime() {
    return _lAutoReleaseLicenseTime;
  }

  private void setAutoReleaseLicenseTime( final long lTime ) {
    _lAutoReleaseLicenseTime = lTime;
  }
  
  private <T> AsyncResult<T> invokeAsyncCall( AsyncCallHandler<T> handler ){
    // Calls made while an activation is running are queued rather than blocking the caller, unless
    // the caller asked to wait for the result. In that case the call falls through to
    // waitForActivation and runs only once activation has left activation mode.
    if( _bActivating && !handler.isWaitToFinish() ){
      queueAsyncCallHandler( handler );
      // The returned result is not filled yet. It completes when invokeAsyncCallsQueue runs the
      // handler after activation ends.
      return handler.getInternalResult();
    }
    waitForActivation();
    return handler.invoke();
  }
  
  private void queueAsyncCallHandler( AsyncCallHandler<?> handler ) {
    synchronized( _asyncHandlersQueue ){
      _asyncHandlersQueue.add( handler );
    }
  }
  
  private void invokeAsyncCallsQueue() {
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
        "IntLicManager.invokeAsyncCallsQueue" );
    meter.start();
    // The queue is copied and cleared under its lock and the handlers run outside it. A handler
    // that queues another call therefore cannot deadlock or modify the list being iterated. Calls
    // queued after the copy wait for the next activation to finish.
    List<AsyncCallHandler<?>> handlers = new ArrayList<AsyncCallHandler<?>>( _asyncHandlersQueue.size() );
    synchronized( _asyncHandlersQueue ){
      handlers.addAll( _asyncHandlersQueue );
      _asyncHandlersQueue.clear();
    }
    for( AsyncCallHandler<?> handler : handlers ) {
      handler.invoke();
    }    
    meter.stop();
  }
  
  private void waitForActivation() {
    synchronized( _syncMonitor ){
      if( _bActivating ) {
        final Thread ownerThread = Thread.currentThread();
        Logger.getLogger().debug( "Waiting for license activation for: " + describeCurrentContext(ownerThread)  );
        PerformanceMeter meter = LicenseProfiler
        .getMeter( getClass(), "IntLicManager.WAIT[" + ownerThread.getName() + ']' );
        meter.start();
        try {
          // The wait is in a loop so that a wakeup does not end the wait while activation is still
          // in progress. An interrupt ends the wait early, and the call then proceeds without the
          // activation having finished.
          while( _bActivating ) {
            _syncMonitor.wait();
          }
        } catch( InterruptedException ie ) {
          Logger.getLogger().error( ie );
        } finally {
          meter.stop();
          Logger.getLogger().debug( "Finished waiting for license activation for: " + describeCurrentContext(ownerThread)  );
        }
      }
    }
  }
  
  private String describeCurrentContext( final Thread ownerThread ) {
    // The identity hash codes tell apart threads and manager instances in the log.
    return "THREAD: "+ownerThread.getName()+"@"+Integer.toHexString( ownerThread.hashCode() ) +
      	       " THIS@"+Integer.toHexString( hashCode() );
  }
  
  private static class LicenseCallHandler<T> extends AsyncCallHandler<T>{
    
    LicenseCallHandler( ICallable<T> callable, AsyncParams<T> params ){
      super( callable, params );
    }

    @Override
    public AsyncResult<T> invoke() {
      // The caller name is taken two frames up instead of the default, because this handler is
      // invoked one level deeper through invokeAsyncCall.
      doCall( getCallerName( 2 ) );
      return _result;
    }
    
  }
}
