/*
 * Manages one tool's license by reading its settings from a variable-resolving preference store,
 * running a LicenseCheckThread to activate features, keeping the resulting FeaturesStates, and
 * then starting a LicenseCheckTimer and an auto-release schedule. Only one activation runs at a
 * time, guarded by _bActivating under _syncMonitor. While it runs, calls sent through
 * invokeAsyncCall either queue (replayed by invokeAsyncCallsQueue afterwards) or block in
 * waitForActivation. doInitialize must run before activateLicense, which otherwise throws, and
 * doFinalize releases synchronously before clearing states. Listeners learn of every finished
 * activation or effective release through licenseCheckFinished.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.FIPSUtil;
import com.ellelia.xtest.common.MachineIdInfo;
import com.ellelia.xtest.common.ParasoftException;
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
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.ProfilerService;
import com.ellelia.xtest.common.services.ClonedConsoleServiceContext;
import com.ellelia.xtest.common.services.ClonedServiceContext;
import com.ellelia.xtest.common.telemetry.UTelemetry;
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
import com.ellelia.xtest.services.api.license.rest.ClientNotAvailableException;
import com.ellelia.xtest.services.api.license.rest.ILicenseServerRestClient;

import java.io.IOException;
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
 * Activates and deactivates the license of a tool and examines its state.
 */
public class InternalLicenseManager {

  /**
   * Whether this class is initialized.
   */
  private boolean _bInitialized = false;

  /**
   * Whether the license module is fully loaded.
   */
  private boolean _bModuleReady = true;

  /**
   * Whether the module by default starts as deactivated (ie. instructed to do that by the server).
   */
  private Boolean _bActivationControlledByNetwork = null;

  /**
   * License definition.
   */
  private LicenseDefinitionStorage _storage = null;

  /**
   * Logic representation of the license.
   */
  private LicenseDefinition _definition = null;

  /**
   * Preference store where license data are stored for a given tool.
   */
  private VariableResolvingStoreWrapper _store = null;

  /**
   * Meta data representation of a licensed tool.
   */
  private LicenseControllerInfo _currentLicensedToolInfo = null;

  /**
   * List of check license threads.
   */
  private Set<LicenseCheckThread> _checkThreads = null;

  /**
   * Information about statues of all features.
   */
  private FeaturesStates _featuresStates = null;

  /**
   * URI of the license server.
   */
  private URI _licenseServerUri = null;

  /**
   * License checking thread timer.
   */
  private LicenseCheckTimer _licenseCheckTimer = null;

  /**
   * Obtained once in the constructor and used for every user-visible initialization, activation
   * and start-deactivated message.
   */
  private final IConsole _console;
  /**
   * Representation of the machine running the license.
   */
  private final MachineIdInfo _machineIdInfo;

  /**
   * Borrowed license manager.
   */
  private BorrowedLicenseManager _borrowedLicenseManager = null;

  /**
   * IDE license manager
   */
  private IdeLicenseManager _ideLicenseManager = null;

  /**
   * Listeners that are informed when checking of the given license is finished.
   */
  private final List<ILicenseModuleListener> _licenseCheckListeners = Collections.synchronizedList(new ArrayList<>());

  /**
   * How many threads are currently running tests with this tool.
   */
  private int _testingCount = 0;

  /**
   * Time in millis when the tool last time was used for testing.
   */
  private long _lastUseTimeMillis;

  /**
   * Time in millis after when the license is automatically released.
   */
  private long _lAutoReleaseLicenseTime = -1;

  /**
   * Whether the current tool is activating the license.
   * NOTE: This field must be changed under {@link #_syncMonitor} and combined with notifyAll().
   */
  private boolean _bActivating = false;

  /**
   * Whether the current tool is disposing itself.
   */
  private boolean _bDisposing = false;

  /**
   * Async call handlers that were requested while activation process was pending.
   */
  private final List<AsyncCallHandler<?>> _asyncHandlersQueue = new ArrayList<AsyncCallHandler<?>>(); // guarded by itself

  /**
   * descriptor to server specific, even after disposal
   */
  private LicenseServerDescriptor _serverDescriptor = null;

  /**
   * Object used for synchronization. Note: never synchronize on 'this'.
   */
  private final Object _syncMonitor = new Object();

  /**
   * Wraps the storage's data store so stored values resolve global variables, and seeds feature
   * states from the main feature and the storage's license type. The last-use time starts at
   * construction.
   */
  public InternalLicenseManager( LicenseDefinitionStorage storage ) {
    _storage = storage;
    _definition = storage.getDefinition();
    IParasoftServiceContext context = storage.getContext();
    _store = new VariableResolvingStoreWrapper(
        VariablesResolverUtil.getGlobalVariablesResolver(), context, storage.getDataStore() );
    _currentLicensedToolInfo = _definition.getLicenseControllerInfo();
    _featuresStates = new FeaturesStates( _definition.getMainFeature(), _storage.getLicenseType(), false );
    _lastUseTimeMillis = System.currentTimeMillis();
    _machineIdInfo = SystemInfoUtil.getMachineIdInfo(context);
    _borrowedLicenseManager = new BorrowedLicenseManager( _storage.getHomeLicenseDir(), _machineIdInfo.id, context );
    // analyze if is used IDE license
    String sToolIdentifier = _definition.getControllerId();
    String sPasswordKey = LicenseDefinitionStorage.getToolKey( "license.local.password",
        sToolIdentifier );
    // An IdeLicenseManager is created only when a local password was actually stored (not the
    // default) and IdeLicenseManager.isIdeLicense accepts it for the storage's license type.
    // Otherwise the field stays null, and borrowed-license lookups stay enabled in isBorrowed and
    // getCurrentLicenseInfo.
    if (!_store.isDefault(sPasswordKey)) {
      String sPassword = _store.getString(sPasswordKey);
      if (IdeLicenseManager.isIdeLicense(storage.getLicenseType(), sPassword)) {
        _ideLicenseManager = new IdeLicenseManager(sPassword, _currentLicensedToolInfo, _machineIdInfo.id);
      }
    }
    _console = ConsoleServiceUtil.getConsoleSafe( context );
  }

  /**
   * Prints the type block, the configured status, then the features whose status is OK, one per
   * indented line. Each feature query goes through getFeatureStatus, so printing also refreshes
   * the last-use time.
   */
  public void printInfo( PrintStream out ) {
    if( out == null ) {
      Logger.getLogger().warn( "Null stream received." );
      return;
    }

    // An unknown license type has already been logged by printLicenseType; nothing more is
    // printed.
    if( !printLicenseType( out ) ) {
      return;
    }
    String sStatus = isLicenseConfigured()
        ? Messages.VALID
        : Messages.NOT_VALID;
    out.println( NLS.getFormatted( Messages.FMT_STATUS, new Object[] { sStatus } ) );

    out.println( Messages.ENABLED_FEATURES );
    LicenseFeature[] aFeatures = _definition.getAllFeatures();
    for( LicenseFeature aFeature : aFeatures ) {
      LicenseStatusResult result = getFeatureStatus( aFeature, AsyncParams.defaultSynch() );
      LicenseStatus res = result.getResponse();
      if( res == LicenseStatus.OK ) {
        // 4 spaces for indentation
        out.print( "    " );
        out.println( aFeature );
      }
    }
  }

  /**
   * Returns false only when the type is neither local nor network, which tells printInfo to stop.
   * A local license shows the stored expiration date and password. A network license shows the
   * server descriptor when one is available.
   */
  private boolean printLicenseType( PrintStream out ) {
    LicenseInfo currentLicenseInfo = getCurrentLicenseInfo();
    if( currentLicenseInfo.getLicenseType().isLocal() ) {
      out.println( Messages.LOCAL_LICENSE_LABEL );
      out.print( Messages.EXPIRATION_DATE_LABEL );
      out.println( currentLicenseInfo.getExpirationDate() );
      out.print( Messages.PASSWORD_LABEL );
      out.println( currentLicenseInfo.getPassword() );
    } else if( currentLicenseInfo.getLicenseType().isNetwork() ) {
      out.println( Messages.NETWORK_LICENSE_LABEL );
      out.print( Messages.HOST_LABEL );
      LicenseServerDescriptor serverDescriptor = currentLicenseInfo.getServerDescriptor();
      if( serverDescriptor != null ) {
        out.println( serverDescriptor.toString() );
      }
    } else {
      Logger.getLogger().error( "invalid agrument" );
      return false;
    }
    return true;
  }

  public boolean isModuleReady() {
    return _bModuleReady;
  }

  public void setModuleReady( boolean bModuleReady ) {
    _bModuleReady = bModuleReady;
  }

  public void setModuleDisposing() {
    _bDisposing = true;
  }

  /**
   * Returns whether the user enforced that the license is inactive by default.
   */
  private boolean isStartingDeactivated() {
    // In command-line mode a license is never started deactivated. Otherwise a server-enforced
    // setting wins, and the "license.start_deactivated" preference is read only when the server
    // does not enforce it; that case also prints a notice.
    if( UApplication.isCommandLineMode() ) {
      Logger.getLogger().debug( "CLI mode - not checking whether the license is starting as deactivated." );
      return false;
    }
    // If reporting to the server is enforced by network
    // - Inactive tool start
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
   * Return whether the auto-release is enforced.
   */
  private boolean isAutoReleasing() {
    // Uses the same two sources as isStartingDeactivated but skips the CLI check and the notice.
    // Its only caller already excludes CLI mode, so auto-release is on exactly when the tool would
    // start deactivated.
    boolean bResult = isActivationControlledByNetwork();
    if( !bResult ) {
      bResult = _store.getBoolean( "license.start_deactivated" );
    }
    return bResult;
  }

  /**
   * Return whether the program should start as inactive.
   */
  public synchronized boolean isActivationControlledByNetwork() {
    // The answer is cached in _bActivationControlledByNetwork. internalActivateLicense and
    // internalStopLicenseCheck reset it to null, so the next call after an activation or release
    // recomputes it.
    if( _bActivationControlledByNetwork != null ) {
      return _bActivationControlledByNetwork;
    }

    // The server is consulted only for a non-borrowed network license whose overall status is not
    // NO_LICSERV. Every other case caches false without contacting anything.
    LicenseInfo licenseInfo = getCurrentLicenseInfo();
    LicenseType licenseType = licenseInfo.getLicenseType();
    if( !licenseType.isNetwork() ) {
      // Local licenses cannot be synchronized with the server
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }

    if( licenseInfo.isBorrow() ) {
      // Borrowed licenses are not synchronized with the server
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }

    FeaturesStates currentStates = getFeaturesStates();
    if( currentStates.getOverallLicenseStatus() == LicenseStatus.NO_LICSERV ) {
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }

    // The validator is asked with the current server descriptor. A true answer is also announced
    // on the console.
    _bActivationControlledByNetwork = LicenseConfiguration.getValidator().getLicservStartDeactivated(licenseInfo.getServerDescriptor());
    Logger.getLogger().debug( "Start with inactive license enforced by server: " + _bActivationControlledByNetwork );
    if( _bActivationControlledByNetwork ) {
      _console.writeln( Messages.STARTING_INACTIVE_FROM_SERVER );
    }
    return _bActivationControlledByNetwork;
  }

  /**
   * Creates the rest client for the license server.
   * @throws ClientNotAvailableException if the client is not available (fe. no network license or no license server).
   */
  public <API extends ILicenseServerRestClient> API createLicenseServerRestClient( Class<API> clazz ) throws ClientNotAvailableException {
    // Checks run in a fixed order: configured, network type, not borrowed, server reachable. The
    // first one that fails throws with its own message, and an unreachable server is reported with
    // the LICENSE_NOT_CONFIGURED error type.
    if (!isLicenseConfigured()) {
      Logger.getLogger().debug( "Unable to create server rest client with non-configured license" );
      throw new ClientNotAvailableException(Messages.CLIENT_NOT_AVAILABLE_NOT_CONFIGURED, ClientNotAvailableException.ErrorType.LICENSE_NOT_CONFIGURED);
    }

    LicenseInfo licenseInfo = getCurrentLicenseInfo();
    LicenseType licenseType = licenseInfo.getLicenseType();
    if( !licenseType.isNetwork() ) {
      Logger.getLogger().debug( "Unable to create server rest client with non-network license: " + licenseInfo );
      throw new ClientNotAvailableException(Messages.CLIENT_NOT_AVAILABLE_NO_NETWORK_LICENSE);
    }

    if( licenseInfo.isBorrow() ) {
      Logger.getLogger().debug( "Unable to create server rest client with borrowed license: " + licenseInfo );
      throw new ClientNotAvailableException(Messages.CLIENT_NOT_AVAILABLE_LICENSE_IS_BORROWED, ClientNotAvailableException.ErrorType.LICENSE_BORROWED);
    }

    FeaturesStates currentStates = getFeaturesStates();
    if( currentStates.getOverallLicenseStatus() == LicenseStatus.NO_LICSERV ) {
      Logger.getLogger().debug( "Unable to create server rest client with unavailable license server: " + licenseInfo );
      throw new ClientNotAvailableException(Messages.CLIENT_NOT_AVAILABLE_NO_LICSERV, ClientNotAvailableException.ErrorType.LICENSE_NOT_CONFIGURED);
    }

    LicenseServerDescriptor serverDescriptor = licenseInfo.getServerDescriptor();
    // The descriptor comes from a fresh getCurrentLicenseInfo, so it reflects the preferences as
    // they are at this moment.
    return LicenseConfiguration.getRestClientsFactory().createClient( clazz, serverDescriptor, _currentLicensedToolInfo );
  }
  /**
   * Return if the license for this tool is configured (status could be but not necessarily established).
   */
  public boolean isLicenseConfigured() {
    // Reads only the overall status of the stored feature states; it does not trigger or wait for
    // a check.
    return isLicenseConfigured( getFeaturesStates() );
  }

  public LicenseStatusResult getLicenseStatus( AsyncParams<LicenseStatus> callParams ) {
    // States are read when the callable runs, not when the call is made. A call queued during
    // activation therefore reports the states that activation just stored.
    ICallable<LicenseStatus> callable = () -> {
      FeaturesStates featuresStates = getFeaturesStates();
      return featuresStates.getOverallLicenseStatus();
    };
    LicenseCallHandler<LicenseStatus> handler = new LicenseCallHandler<LicenseStatus>( callable, callParams );
    return new LicenseStatusResult( invokeAsyncCall( handler ) );
  }

  public BorrowedLicenseManager getBorrowedLicenseManager() {
    return _borrowedLicenseManager;
  }

  public IdeLicenseManager getIdeLicenseManager() {
    return _ideLicenseManager;
  }

  public LicenseServerDescriptor getServerDescriptor(){
    return _serverDescriptor;
  }

  public AsyncBoolResult activateLicense( ActivationParams params, AsyncParams<Boolean> callParams ) {
    // Throws until doInitialize has set the flag.
    if( !_bInitialized ) {
      throw new IllegalStateException( "Module is not initialized." );
    }

    // The flag is tested and set under the monitor, so exactly one caller starts an activation. A
    // later caller gets a handler that only reports isLicenseConfigured, routed through
    // invokeAsyncCall so it queues or waits until the running activation ends.
    synchronized( _syncMonitor ) {
      if( _bActivating ) {
        // skip activation, it's already in progress
        LicenseCallHandler<Boolean> handler = new LicenseCallHandler<Boolean>( () -> isLicenseConfigured(),
            callParams );
        return new AsyncBoolResult( invokeAsyncCall( handler ) );
      }
      _bActivating = true;
      Logger.getLogger()
          .debug( "activateLicense: entered activation mode in " + describeCurrentContext() );
    }

    // The handler is invoked directly instead of through invokeAsyncCall. _bActivating is already
    // set by this caller, so invokeAsyncCall would queue the call or wait on the flag.
    // activateLicenseFinished clears the flag at the end of internalActivateLicense.
    ICallable<Boolean> callable = () -> internalActivateLicense( params );

    AsyncCallHandler<Boolean> handler = new AsyncCallHandler<Boolean>( callable, callParams );
    return new AsyncBoolResult( handler.invoke() );
  }

  private static boolean isLicenseConfigured(FeaturesStates featuresStates) {
    return featuresStates.getOverallLicenseStatus().isConfigured();
  }

  private boolean internalActivateLicense( ActivationParams params ) {
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(), "IntLicManager.activateLicense" );
    meter.start();
    LicenseCheckThread licenseCheckThread;
    FeaturesStates newFeaturesStates;
    try {
      // Clearing the cache makes the next isActivationControlledByNetwork call ask the server
      // again under the new configuration.
      _bActivationControlledByNetwork = null;
      setModuleReady( true );
      int type = LicenseCheckThread.CHECK_CONF_TYPE;
      // Null params, or params that don't request apply, run a plain check; otherwise the thread
      // applies the configuration.
      if( params != null && params.isApply() ) {
        type = LicenseCheckThread.APPLY_CONF_TYPE;
      }
      licenseCheckThread = new LicenseCheckThread( type, this, params );
      String sMessage = NLS.getFormatted( Messages.STARTING_ACTIVATION,
          new Object[] { _storage.getEditionConfigurator().getEditionName() } );
      _console.writeln( sMessage, MessageSeverity.LOW );
      Logger.getLogger()
          .info( "activateLicense: begin in " + describeCurrentContext() );
      // Runs the check synchronously on this thread. The returned states are not stored here;
      // activateLicenseFinished decides whether to adopt them.
      newFeaturesStates = licenseCheckThread.checkLicense();
      LicenseStatus overallLicenseStatus = newFeaturesStates.getOverallLicenseStatus();
      Logger.getLogger()
          .info( "activateLicense: end, overall status: " + overallLicenseStatus + " in " + describeCurrentContext() );

      boolean bIsNotOK = !overallLicenseStatus.isOK();
      sMessage = NLS.getFormatted( bIsNotOK
          ? Messages.ACTIVATION_FAILED
          : Messages.ACTIVATION_FINISHED, new Object[] { overallLicenseStatus.getOverallMessage() } );
      // In command-line mode the result, the machine id with its environment and, on Windows
      // without admin rights, an extra notice are printed. A failed result is printed at HIGH
      // severity, a successful one at LOW.
      if( UApplication.isCommandLineMode() ) {
        _console.writeln( sMessage, bIsNotOK
            ? MessageSeverity.HIGH
            : MessageSeverity.LOW );
        _console.writeln( NLS.getFormatted( Messages.MACHINE_ID, new Object[] {
            _machineIdInfo.getMachineId(),
            _machineIdInfo.getEnv() } ), MessageSeverity.HIGH );
        if (ArchInfo.isWindows() && MachineIdInfo.Status.NoAdminPrivileges.equals(_machineIdInfo.status)) {
          _console.writeln( Messages.NO_ADMIN_PRIVILEGES, MessageSeverity.HIGH);
        }
      }

    } finally {
      // The meter stops even when checkLicense throws.
      meter.stop();
    }

    return activateLicenseFinished( licenseCheckThread, newFeaturesStates );
  }

  /**
   * Releases the current license in a synchronous or asynchronous manner.
   * @param callParams Asynchronous call parameters.
   * @param <T> Return type.
   */
  public <T> void releaseLicense( AsyncParams<T> callParams ) {
    // Same as stopLicenseCheck with release enabled.
    stopLicenseCheck( callParams, true );
  }

  /**
   * Stops license timer task that calls license verification method.
   * @param callParams Asynchronous call parameters.
   * @param bReleaseLicense whether to release the license as well.
   */
  public <T> void stopLicenseCheck( AsyncParams<T> callParams, final boolean bReleaseLicense ) {
    // Runs through invokeAsyncCall, so during an activation a non-waiting call is queued and
    // performed after the activation finishes. The callable returns null for any T.
    ICallable<T> callable = () -> {
      internalStopLicenseCheck( bReleaseLicense );
      return null;
    };

    AsyncCallHandler<T> handler = new AsyncCallHandler<T>( callable, callParams );
    invokeAsyncCall( handler );
  }

  public boolean isLicenseCheckStarted() {
    // True from the first startCheckTimer until the next stopCheckTimer.
    if( _licenseCheckTimer != null ) {
      return true;
    }
    return false;
  }

  /**
   * stops license check internally
   * @param bReleaseLicense whether to completely release the license
   */
  void internalStopLicenseCheck( boolean bReleaseLicense ) {
    // Stops the timer before releasing, so no periodic check runs against features being released.
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
        "IntLicManager.releaseLicenes" );
    meter.start();
    try {
      stopCheckTimer();
      if( bReleaseLicense ) {
        if( releaseLicense( _featuresStates.getFeatures(), _featuresStates.getLicenseType() ) ) {
          // Listeners are notified only when a feature was actually released and the manager is
          // neither in an activation (which notifies on its own) nor disposing.
          if( !_bActivating && !_bDisposing ) {
            licenseCheckFinished( true );
          }
        }
      }

      // Run license check on next tool usage
      _bActivationControlledByNetwork = null;
      setAutoReleaseLicenseTime( -1 );
    } finally {
      meter.stop();
    }
  }

  public LicenseDefinitionStorage getStorage() {
    return _storage;
  }

  public IConsole getConsole() {
    return _console;
  }

  public int getMachineId() {
    return _machineIdInfo.id;
  }

  /**
   * Every query counts as tool use: it refreshes _lastUseTimeMillis, which getLastUseTimeMillis
   * exposes. The state is read when the handler runs, so queued queries see post-activation
   * states.
   */
  public LicenseStatusResult getFeatureStatus( LicenseFeature feature, AsyncParams<LicenseStatus> callParams ) {
    PerformanceMeter meter = LicenseProfiler.getMeter(
        getClass(), "IntLicManager.getState[" + feature.getName() + ']' );
    meter.start();
    try {
      _lastUseTimeMillis = System.currentTimeMillis();
      ICallable<LicenseStatus> callable = () -> _featuresStates.getState(feature);
      LicenseCallHandler<LicenseStatus> handler = new LicenseCallHandler<LicenseStatus>( callable, callParams );
      return new LicenseStatusResult( invokeAsyncCall( handler ) );
    } finally {
      meter.stop();
    }
  }

  /**
   * Sets the states of all features.
   * @param featuresStates Features.
   */
  public void updateFeaturesStates( FeaturesStates featuresStates ) {
    // Replaces the reference only. activateLicenseFinished compares old and new states before
    // calling this, because afterwards both would be the same object.
    _featuresStates = featuresStates;
  }

  public void doInitialize() {
    // Order matters here. The type-specific message comes first, then feature states are
    // initialized, the synchronized check-thread set is created, and only then is _bInitialized
    // set, because activateLicense below requires the flag.
    LicenseInfo currentLicenseInfo = getCurrentLicenseInfo();
    LicenseType licenseType = currentLicenseInfo.getLicenseType();
    LicenseControllerInfo toolInfo = _definition.getLicenseControllerInfo();

    if (FIPSUtil.validateFipsJavaConfiguration()) {
      _console.writeln( Messages.BC_FIPS_CONFIG_APPLIED, MessageSeverity.NORMAL );
    }

    String toolInfoLabel = toolInfo.getName() + " " + toolInfo.getMajorVersion() + '.' + toolInfo.getMinorVersion();

    if( licenseType.isLocal() ) {
      String sMessage = NLS.getFormatted( Messages.INITIALIZING_LOCAL,
          new Object[] { toolInfoLabel } );
      _console.writeln( sMessage, MessageSeverity.LOW );
    } else if( licenseType.isNetwork() ) {
      LicenseServerDescriptor serverDescriptor = currentLicenseInfo.getServerDescriptor();
      // A network license with no descriptor and no error means neither the advanced
      // license-server preferences nor the main server preferences are enabled. With a descriptor
      // or an error, the regular network message is printed, preceded by a legacy-type warning
      // when storage reports one.
      if( serverDescriptor == null && !currentLicenseInfo.hasErrors() ){
        String  sMessage = NLS.getFormatted( Messages.INITIALIZING_NETWORK_NO_SERVER,
                new Object[] { toolInfoLabel } );
        _console.writeln( sMessage, MessageSeverity.LOW );
      }else {
        if( _storage.isLegacyDtpNetworkLicenseType() ) {
          // Warn about the legacy DTP network license type
          String sMessage = NLS.getFormatted( Messages.INITIALIZING_NETWORK_LEGACY_DTP_TYPE );
          _console.writeln( sMessage );
        }
        String sMessage = NLS.getFormatted( Messages.INITIALIZING_NETWORK,
                        new Object[] { toolInfoLabel } );
        _console.writeln( sMessage, MessageSeverity.LOW );
      }
    } else {
      String sMessage = NLS.getFormatted( Messages.PROBLEM_INITIALIZING_LICENSE,
          new Object[] { licenseType } );
      _console.writeln( sMessage );
    }

    Logger.getLogger().info( "initialization: begin" );
    _featuresStates.initialize( _definition.getAllFeatures() );
    _checkThreads = Collections.synchronizedSet( new HashSet<LicenseCheckThread>() );
    _bInitialized = true;

    // Activation is started asynchronously, so initialization returns without waiting. It is
    // skipped when the module is not ready or is set to start deactivated.
    if( isModuleReady() ) {
      if( !isStartingDeactivated() ) {
        Logger.getLogger().debug( "Asynchronous activation of the license during initialization" );
        activateLicense( null, AsyncParams.defaultAsynch() );
      } else {
        // Do not activate the license
        Logger.getLogger()
            .debug( "Module set to start deactivated: " + toolInfoLabel );
      }
    } else {
      _console.writeln( Messages.PROBLEM_INITIALIZING_NOT_READY, MessageSeverity.HIGH );
    }
  }

  public void doFinalize() {
    // Release license synchronously
    stopLicenseCheck( AsyncParams.defaultSynch(), true );
    _featuresStates.clear();
    _bInitialized = false;
  }

  public FeaturesStates getFeaturesStates() {
    return _featuresStates;
  }

  public void addListener( ILicenseModuleListener listener ) {
    // A duplicate is only warned about and still added, so that listener would be notified once
    // per registration.
    if( _licenseCheckListeners.contains( listener ) ) {
      Logger.getLogger().warn( "Listener already added " + listener );
    }
    _licenseCheckListeners.add( listener );
  }

  public void removeListener( ILicenseModuleListener listener ) {
    // Removes a single occurrence; an unknown listener is only logged.
    if( _licenseCheckListeners.contains( listener ) ) {
      _licenseCheckListeners.remove( listener );
    } else {
      Logger.getLogger().warn( "Listener not registered: " + listener );
    }
  }

  public long getBorrowDuration() {
    // Returns -1 when states are not borrowed or the borrow description is missing; otherwise
    // BorrowedLicenseManager computes the duration.
    if( !getFeaturesStates().isBorrowed() ) {
      return -1;
    }

    BorrowedLicenseDescription bdl = getBorrowedLicenseManager().getLicense();
    if( bdl == null ) {
      Logger.getLogger()
          .warn( "BorrowedLicenseDescription detected as null when license states marked as borrowed." );
      return -1;
    }
    return BorrowedLicenseManager.getBorrowDuration( bdl );
  }

  public boolean isBorrowed() {
    // An IDE license is never reported as borrowed, matching getCurrentLicenseInfo, which skips
    // the borrow lookup in that case.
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

  void setAsCurrentyLicensedTool( LicenseControllerInfo info ) {
    // A null info is ignored, so the previous tool info stays in effect.
    if( info != null ) {
      _currentLicensedToolInfo = info;
    }
  }

  LicenseControllerInfo getCurrentlyLicensedTool() {
    return _currentLicensedToolInfo;
  }

  /**
   * Returns a list of the compatible versions starting from the current one.
   * @return List of compatible versions.
   */
  Iterator<LicenseControllerInfo> getAllLicensedToolInfo() {
    // The definition's own controller info comes first, followed by the compatible versions in
    // array order, with null entries logged and skipped. For example, the main version plus {a,
    // null, b} yields main, a, b.
    List<LicenseControllerInfo> list = new ArrayList<LicenseControllerInfo>();
    list.add( _definition.getLicenseControllerInfo() );
    LicenseControllerInfo[] aCompatibleVersions = _definition.getCompatibleVersions();
    if( aCompatibleVersions != null ) {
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
   * Builds a new LicenseInfo from stored values on every call. Only the server descriptor is
   * remembered between calls.
   */
  public LicenseInfo getCurrentLicenseInfo() {
    String sToolIdentifier = _definition.getControllerId();
    String sExpirationKey = LicenseDefinitionStorage.getToolKey( "license.local.expiration",
        sToolIdentifier );
    String sPasswordKey = LicenseDefinitionStorage.getToolKey( "license.local.password",
        sToolIdentifier );
    String sExpirationDate = _store.getString( sExpirationKey );
    String sPassword = _store.getString( sPasswordKey );

    // The borrowed-license lookup is skipped for an IDE license, so bBorrow is false there.
    BorrowedLicenseDescription bdl = _ideLicenseManager == null ? getBorrowedLicenseManager().getLicense() : null;
    boolean bBorrow = bdl != null;
    int iBorrowDays = _store.getInt(
        LicenseDefinitionStorage.getToolKey( "license.borrow_days", sToolIdentifier ) );
    int iBorrowHours = _store.getInt(
        LicenseDefinitionStorage.getToolKey( "license.borrow_hours", sToolIdentifier ) );
    // Borrow length in minutes. For example, 2 days and 3 hours gives 2*24*60 + 3*60 = 2880 + 180
    // = 3060.
    long lNewBorrowDuration = iBorrowDays * 24 * 60 + iBorrowHours * 60; // in minutes
    LicenseServerDescriptor serverDescriptor = null;
    LicenseType licenseType = _storage.getLicenseType();
    boolean bTrial = false;
    boolean bAnyErrors = false;
    // For a non-local type the descriptor comes from one of three places. During disposal it is
    // the last remembered one; for a borrow it is the one stored with the borrow; otherwise it is
    // built from preferences. A build failure is logged and sets bAnyErrors, leaving the
    // descriptor null.
    if( LicenseType.Local != licenseType ) {
      if( _bDisposing ) {
        Logger.getLogger()
            .debug( "License module is disposing, will use last known server descriptor: " + _serverDescriptor );
        serverDescriptor = _serverDescriptor;
      } else if( bBorrow ) {
        serverDescriptor = bdl.getServerDescriptor();
      } else {
        try {
          serverDescriptor = createLicServDescriptor( licenseType, _storage.getContext() );

          // remember current active server descriptor
          if (serverDescriptor != null){
            _serverDescriptor = serverDescriptor;
          }
        } catch( ParasoftException exc ) {
          Logger.getLogger().warn( exc );
          bAnyErrors = true;
        }
      }
    } else { // for local fetch trial info from local password
      // For a local license the stored password is decoded with the main feature's tool key, and
      // bit 0x20 of the license flag marks a trial. A decoding IOException is logged and leaves
      // bTrial false.
      try {
        Feature mainFeature = ParaSoftFeatures.getFeature( _definition.getMainFeature().getName(), _currentLicensedToolInfo.getMajorVersion(), _currentLicensedToolInfo.getMinorVersion() );
        DecodedPassword decodedPassword = PasswordDecoder.decodePassword( new LocalLicensePassword( sPassword ).getPassword().getBytes( EncodingUtil.getNativeEncoding() ), ParaSoftKeys.getToolKey( mainFeature ) );
        // trial license flag
        bTrial = (decodedPassword.getLicenseFlag()&0x20)>0;
      }catch( IOException e ) {
        Logger.getLogger().warn( "Unable to load decoded password" );
      }
    }
    return new LicenseInfo( licenseType, sExpirationDate, sPassword,
        serverDescriptor, bBorrow, lNewBorrowDuration,
        _storage.getEditionConfigurator().getCustomEditionFeatures(), _storage.getCurrentNetworkEditionKey(),
        bTrial, bAnyErrors );
  }

  /**
   * Shared by every manager in the process: the cloned context for an alternative license server,
   * and the URL/user/password fingerprint it was built from.
   */
  private static IParasoftServiceContext _ANOTHER_DTP_CONTEXT;
  private static String _ANOTHER_DTP_FINGERPRINT;

  private LicenseServerDescriptor createLicServDescriptor(
      LicenseType licenseType, IParasoftServiceContext context ) throws ParasoftException {
    // Enabled advanced license-network preferences take precedence over the main server
    // preferences. Null means no server: neither source is enabled, or authorization is on and an
    // enabled OIDC service is not ready yet.
    Logger.getLogger().info( "Create LicServDescriptior for type: " + licenseType );
    ILicenseNetworkAdvancedPreferences licNetAdvPrefs = PreferencesServiceUtil.getPreferences(
        ILicenseNetworkAdvancedPreferences.class,
        context );
    if( licNetAdvPrefs != null
        && licNetAdvPrefs.isAdvancedEnabled() ) {
      if( licNetAdvPrefs.isAuthorizationEnabled() ) {
        IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService( context );
        // Forcibly disable license checks - there is no token and token update in progress
        if( oidcService != null && oidcService.isEnabled() && !oidcService.isReady() ) {
          Logger.getLogger().debug( "OICD service enabled, but not ready yet, returning License Server state as non-enabled." );
          return null;
        }
      }
      Logger.getLogger().info( "Connect to alternative LS: " + licNetAdvPrefs.getLicenseUrl() );
      return LicenseServerDescriptor.createForLicServStandalone( licenseType, licNetAdvPrefs, context );
    }

    IDtpPreferences dtpPrefs = PreferencesServiceUtil.getPreferences( IDtpPreferences.class, context );
    if( dtpPrefs != null
        && dtpPrefs.isEnabled() ) {
      Logger.getLogger().info( "Connect to main DTP: " + dtpPrefs.getServerUrl() );
      return LicenseServerDescriptor.createForLicServOnDTP( licenseType, context );
    }

    return null;
  }

  public static IParasoftServiceContext prepareContext(
      ILicenseNetworkAdvancedPreferences licNetAdvPrefs, IParasoftServiceContext context ) {
    // Returns the cached cloned context while URL, user and password are unchanged. For example, a
    // first call with U, A, P builds a clone with fingerprint "U##A##P" and later identical calls
    // return that same clone. Changing any of the three disposes it and builds a new one.
    String sLicServerUrl = licNetAdvPrefs.getLicenseUrl();
    String sUser = licNetAdvPrefs.getUser();
    String sPassword = licNetAdvPrefs.getPassword();
    // check if cloned properties used for current license server is the same one as before
    String sFingerprint = sLicServerUrl + "##" + sUser + "##" + sPassword;
    if( _ANOTHER_DTP_FINGERPRINT != null && !_ANOTHER_DTP_FINGERPRINT.equals( sFingerprint ) ) {
      // dispose another DTP context
      Logger.getLogger().debug( "Disposing another DTP cloned contex: " + _ANOTHER_DTP_CONTEXT );
      ServiceUtil.dispose( _ANOTHER_DTP_CONTEXT );
      _ANOTHER_DTP_CONTEXT = null;
    }
    // set up another DTP (license server)
    if( _ANOTHER_DTP_CONTEXT == null ) {
      // Keeps console support when the source context offers it.
      if( context instanceof IConsoleServiceContext ) {
        _ANOTHER_DTP_CONTEXT = new ClonedConsoleServiceContext( (IConsoleServiceContext)context );
      } else {
        _ANOTHER_DTP_CONTEXT = new ClonedServiceContext( context );
      }
      // The server URL and credentials are written into the clone's preferences, and profiler
      // reset is disabled there.
      Properties preferences = _ANOTHER_DTP_CONTEXT.getPreferences();
      //set url+user+password
      preferences.setProperty( "dtp.url", sLicServerUrl );
      preferences.setProperty( "dtp.user", sUser );
      preferences.setProperty( "dtp.password", sPassword );
      // disable profiler reset
      preferences.setProperty( ProfilerService.DISABLE_PROFILER_RESET, Boolean.TRUE.toString() );

      _ANOTHER_DTP_FINGERPRINT = sFingerprint;
    }
    return _ANOTHER_DTP_CONTEXT;
  }


  private void cancelOtherThreads( LicenseCheckThread currentLicenseCheckThread ) {
    Logger.getLogger().info( "cancelOtherThreads: begin" );
    // Iterating a synchronizedSet requires holding its lock by hand; the thread whose result is
    // being adopted is left running.
    synchronized( _checkThreads ) {
      Iterator<LicenseCheckThread> iter = _checkThreads.iterator();
      while( iter.hasNext() ) {
        LicenseCheckThread licenseCheckThread = iter.next();
        if( !currentLicenseCheckThread.equals( licenseCheckThread ) ) {
          licenseCheckThread.setCanceled();
        }
      }
    }
  }

  /**
   * Passed to releaseLocalLicense; protected so a subclass can change it.
   */
  protected boolean isExtendedCheckRequired() {
    // extended check is always required
    return true;
  }

  void addCheckTread( LicenseCheckThread licenseCheckThread ) {
    _checkThreads.add( licenseCheckThread );
  }

  void removeCheckTread( LicenseCheckThread licenseCheckThread ) {
    _checkThreads.remove( licenseCheckThread );
  }

  /**
   * Notifies license check listeners about license check finished
   * @param bFeaturesChanged Whether the license status for features has been changed since the last time when their
   *          status was checked.
   */
  void licenseCheckFinished( boolean bFeaturesChanged ) {
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
        "IntLicManager.checkFinished" );
    meter.start();

    try {
      // Listeners are copied under the list's lock and called outside it, so a listener can add or
      // remove listeners during notification.
      ArrayList<ILicenseModuleListener> listeners = new ArrayList<ILicenseModuleListener>();
      synchronized( _licenseCheckListeners ) {
        listeners.addAll( _licenseCheckListeners );
      }
      for( ILicenseModuleListener listener : listeners ) {
        listener.checkingFinished( bFeaturesChanged );
      }

      // Report trial info to telemetry
      if( bFeaturesChanged && _featuresStates.getOverallLicenseStatus().isOK() ) {
        UTelemetry.updateIsTrial( _definition.getControllerId(), getCurrentLicenseInfo().isTrial() );
      }
    } finally {
      meter.stop();
    }
  }

  /**
   * A canceled thread's result is discarded: states stay as they are, listeners are not notified
   * and false is returned. Either way the activation flag is cleared, queued calls run, and the
   * timer and auto-release are set up.
   */
  private boolean activateLicenseFinished( LicenseCheckThread licenseCheckThread, FeaturesStates newFeaturesStates ) {
    boolean bLicenseConfigured = false;

    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
        "IntLicManager.activateFinished" );
    meter.start();

    try {
      boolean bFeaturesChanged = false;
      boolean lsUriChanged = false;
      boolean bCanceled = licenseCheckThread.isCanceled();

      if( !bCanceled ) {
        // cancel other threads as result is known
        cancelOtherThreads( licenseCheckThread );

        // check if states has been changed
        bFeaturesChanged = !newFeaturesStates.equals( _featuresStates );
        // update states
        updateFeaturesStates( newFeaturesStates );

        LicenseServerDescriptor serverDescriptor = licenseCheckThread.getServerDescriptor();
        URI licenseServerUri = serverDescriptor != null
            ? serverDescriptor.getServiceUri()
            : null;
        // A different server URI also counts as a change for listeners, even when feature states
        // are equal.
        lsUriChanged = !UObject.equals( licenseServerUri, _licenseServerUri );
        _licenseServerUri = licenseServerUri;

        bLicenseConfigured = isLicenseConfigured( newFeaturesStates );
      }

      // The flag is cleared and waiters are woken under the monitor before the queue is drained.
      // New calls then invoke directly instead of being queued after the drain, where they would
      // never run.
      synchronized( _syncMonitor ) {
        Logger.getLogger().debug( "activateLicense: leaving activation mode in " + describeCurrentContext() );
        _bActivating = false;
        _syncMonitor.notifyAll(); // wake up threads that wait for license activation
      }

      // Invoke other calls
      invokeAsyncCallsQueue();

      // Creates the timer only if none exists, so repeated activations keep a single timer.
      startCheckTimer();

      // Reschedules auto-release with the regular timeout; finishActivity uses the long timeout
      // instead.
      internalConfigureNextAutoReleaseTime( LicenseConfiguration.LICENSE_RELEASE_TIMEOUT );
      if( !bCanceled ) {
        licenseCheckFinished( bFeaturesChanged || lsUriChanged );
      }
    } finally {
      meter.stop();
    }

    return bLicenseConfigured;
  }

  /**
   * Release previously acquired requirements.
   * @param aFeatures List of LicenseFeatures to be released.
   * @param licenseType Local or use one of the network *.
   * @return true if at least one feature has been released
   */
  boolean releaseLicense( LicenseFeature[] aFeatures, LicenseType licenseType ) {

    // Only features currently OK are sent for release. For example, with A OK and B NOT_ACTIVE
    // only "A" is released, both end up NOT_ACTIVE, and the result is true.
    List<String> featuresToRelease = new ArrayList<String>();
    for( LicenseFeature feature : aFeatures ) {
      if( _featuresStates.getState( feature ).isOK() ) {
        featuresToRelease.add( feature.getName() );
      }
    }
    if( !featuresToRelease.isEmpty() ) {
      String[] aFeaturesToRelease = featuresToRelease.toArray( new String[featuresToRelease.size()] );
      LicenseInfo currentLicenseInfo = getCurrentLicenseInfo();
      // Nothing is sent to a validator for an IDE license, but states are still reset below and
      // the return value still reflects features that were OK.
      if( !IdeLicenseManager.isIdeLicense( licenseType, currentLicenseInfo.getPassword() ) ) {
        if( licenseType.isNetwork() ) {
          LicenseServerDescriptor licServDescriptor = currentLicenseInfo.getServerDescriptor();
          // Falls back to the last remembered server when current preferences give no descriptor.
          if( licServDescriptor == null ) {
            // use remembered server descriptor
            licServDescriptor = _serverDescriptor;
          }
          LicenseConfiguration.getValidator().releaseLicservLicense(
              getMachineId(), aFeaturesToRelease, _currentLicensedToolInfo.getMajorVersion(),
              _currentLicensedToolInfo.getMinorVersion(), licServDescriptor, null );
        } else {
          LicenseConfiguration.getValidator().releaseLocalLicense(
              getMachineId(), _definition.getControllerId(), _definition.getInstallDir(), aFeaturesToRelease,
              _currentLicensedToolInfo.getMajorVersion(), _currentLicensedToolInfo.getMinorVersion(),
              currentLicenseInfo.getPassword(), isExtendedCheckRequired() );
        }
      }
    }
    for( LicenseFeature feature : aFeatures ) {
      _featuresStates.setState( feature, LicenseStatus.NOT_ACTIVE );
    }
    return !featuresToRelease.isEmpty();
  }

  private synchronized void startCheckTimer() {
    // Both timer methods are idempotent: start creates a timer only when absent, and stop cancels
    // and forgets the existing one.
    if( _licenseCheckTimer == null ) {
      _licenseCheckTimer = new LicenseCheckTimer( this );
    }
  }

  private synchronized void stopCheckTimer() {
    if( _licenseCheckTimer != null ) {
      _licenseCheckTimer.cancelTask();
      _licenseCheckTimer = null;
    }
  }

  /**
   * Returns whether any testing activity is currently running with this tool.
   */
  public boolean isTesting() {
    // True while at least one startActivity has no matching finishActivity.
    if( _testingCount > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Returns the time when the tool was last used.
   */
  long getLastUseTimeMillis() {
    return _lastUseTimeMillis;
  }

  /**
   * Called when the module starts testing.
   */
  public void startActivity() {
    // Each activity increments the counter, and auto-release is switched off (-1) while testing.
    _testingCount++;
    // Temporarily disable auto-release
    if( !UApplication.isCommandLineMode() ) {
      //Do not pollute CLI with useless information.
      Logger.getLogger().debug( "Suspending auto release timer" );
    }
    setAutoReleaseLicenseTime( -1 );
  }

  /**
   * Called when the module finishes testing (called from a worker thread).
   */
  public void finishActivity() {
    // The counter drops and the release is rescheduled with the long timeout. For example, with
    // two overlapping activities the first finish still sees isTesting true and keeps -1; only the
    // second, at zero, sets a release time.
    _lastUseTimeMillis = System.currentTimeMillis();
    _testingCount--;
    internalConfigureNextAutoReleaseTime( LicenseConfiguration.LONG_LICENSE_RELEASE_TIMEOUT );
  }

  /**
   * Sets the time after which the license is automatically released.
   * @param callParams Asynchronous call parameters.
   * @param lTimeout Time in millis after which the license is released.
   */
  public <T> void configureNextAutoReleaseTime( AsyncParams<T> callParams, final long lTimeout ) {
    // Routed through invokeAsyncCall, so it queues or waits during an activation like the other
    // public calls.
    ICallable<T> callable = () -> {
      internalConfigureNextAutoReleaseTime( lTimeout );
      return null;
    };
    AsyncCallHandler<T> handler = new AsyncCallHandler<T>( callable, callParams );
    invokeAsyncCall( handler );
  }

  /**
   * Sets -1 (disabled) in CLI mode, when auto-release is off, when the license is not configured,
   * while testing, or for a timeout ≤ 0. Otherwise it sets now + timeout but never moves an
   * existing later time earlier. For example, with now 1000 and timeout 500 the candidate is 1500;
   * a current 2000 stays, while a current 1200 becomes 1500.
   */
  private void internalConfigureNextAutoReleaseTime( long lTimeout ) {
    boolean bDoAutoRelease = false;

    if( !UApplication.isCommandLineMode() ) {
      bDoAutoRelease = isAutoReleasing();
    }
    // Set time after which the license is released, if the option is checked
    long lTime = -1;
    if( bDoAutoRelease && isLicenseConfigured() && !isTesting() && lTimeout > 0 ) {
      // Next release after the given timeout
      lTime = System.currentTimeMillis() + lTimeout;
      if (lTime < _lAutoReleaseLicenseTime) {
        Logger.getLogger().debug(
            () -> "Not shortening current autorelease time: " + new Date( _lAutoReleaseLicenseTime ) );
        return;
      }
      Logger.getLogger()
          .debug( "Setting next license autorelease time to " + new Date( lTime ) );
    }
    setAutoReleaseLicenseTime( lTime );
  }

  long getAutoReleaseLicenseTime() {
    return _lAutoReleaseLicenseTime;
  }

  private void setAutoReleaseLicenseTime( long lTime ) {
    _lAutoReleaseLicenseTime = lTime;
  }

  private <T> AsyncResult<T> invokeAsyncCall( AsyncCallHandler<T> handler ) {
    // During activation a handler that does not wait is queued and its unfinished result is
    // returned at once. A waiting handler, or any call when no activation runs, passes through
    // waitForActivation and is invoked on the calling thread.
    if( _bActivating && !handler.isWaitToFinish() ) {
      // Activation is being performed currently
      queueAsyncCallHandler( handler );
      // return unfinished result
      return handler.getInternalResult();
    }
    // make sure there is no activation being performed
    waitForActivation();

    return handler.invoke();
  }

  private void queueAsyncCallHandler( AsyncCallHandler<?> handler ) {
    synchronized( _asyncHandlersQueue ) {
      _asyncHandlersQueue.add( handler );
    }
  }

  /**
   * Forwards queued calls to real handlers, should be called when activation finished
   */
  private void invokeAsyncCallsQueue() {
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
        "IntLicManager.invokeAsyncCallsQueue" );
    meter.start();

    // The queue is copied and cleared under its lock and the handlers are invoked outside it. Each
    // handler is invoked directly, bypassing invokeAsyncCall.
    List<AsyncCallHandler<?>> handlers = new ArrayList<AsyncCallHandler<?>>( _asyncHandlersQueue.size() );
    synchronized( _asyncHandlersQueue ) {
      handlers.addAll( _asyncHandlersQueue );
      _asyncHandlersQueue.clear();
    }

    for( AsyncCallHandler<?> handler : handlers ) {
      handler.invoke();
    }

    meter.stop();
  }

  /** Waits for finish of activation operation. */
  private void waitForActivation() {
    synchronized( _syncMonitor ) {
      // Returns immediately, without logging or metering, when no activation is running.
      if( !_bActivating ) { // check first (and only) time
        return;
      }

      Thread ownerThread = Thread.currentThread();
      Logger.getLogger()
          .debug( "Waiting for license activation for: " + describeCurrentContext() );
      PerformanceMeter meter = LicenseProfiler.getMeter(
          getClass(), "IntLicManager.WAIT[" + ownerThread.getName() + ']' );
      meter.start();
      try {
        // The loop rechecks the flag after every wakeup, so only the notifyAll from
        // activateLicenseFinished clearing it ends the wait. An interruption is logged and also
        // ends the wait.
        while( _bActivating ) { // we might get here many times
          _syncMonitor.wait(); // can be interrupted here
        }
      } catch( InterruptedException ie ) {
        Logger.getLogger().error( ie );
      } finally {
        meter.stop();
        Logger.getLogger()
            .debug( "Finished waiting for license activation for: " + describeCurrentContext() );
      }
    }
  }

  private String describeCurrentContext() {
    // Combines the thread name, the thread's hash and this manager's hash in hex, so log lines
    // from different threads and managers can be told apart.
    Thread ownerThread = Thread.currentThread();
    return "THREAD: " + ownerThread.getName() + '@' + Integer.toHexString( ownerThread.hashCode() )
        + " THIS@" + Integer.toHexString( hashCode() );
  }

  //////////////////////////////////////////////////////////////
  // INNER CLASSES

  /**
   * AsyncCallHandler specific to internal license manager calls.
   * @param <T> returned response type
   */
  private static class LicenseCallHandler<T> extends AsyncCallHandler<T> {

    LicenseCallHandler( ICallable<T> callable, AsyncParams<T> params ) {
      super( callable, params );
    }

    /**
     * Calls doCall with the caller name from getCallerName(2) and returns _result.
     */
    @Override
    public AsyncResult<T> invoke() {
      doCall( getCallerName( 2 ) );
      return _result;
    }
  }
}
