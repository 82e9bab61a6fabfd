/*
 * Runs one tool's license life cycle: the constructor reads the license definition and stored
 * settings, doInitialize prepares the feature states and may start an asynchronous activation, and
 * activation runs a LicenseCheckThread whose resulting FeaturesStates replace the current ones
 * before listeners are notified. While an activation is in progress the _bActivating flag steers
 * other requests through invokeAsyncCall, which either queues a handler that does not wait, to be
 * replayed when activation ends, or blocks the caller on _syncMonitor until then. Each finished
 * activation starts a periodic check timer and computes an auto-release deadline. Stopping the
 * check cancels the timer and can release the features currently held through the local or network
 * validator. Whether the server forces an inactive start is cached in a tri-state Boolean that
 * both activation and stop reset to null.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.containers.GenericPair;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.variables.VariableResolvingStoreWrapper;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.ILicenseModuleListener;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.LicenseStatusResult;
import com.ellelia.xtest.lic.client.Messages;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Menadżer licencji narzędzia: aktywacja, zwalnianie licencji oraz sprawdzanie stanu
 * funkcjonalności licencji.
 */
public class InternalLicenseManager {

  /**
   * Flag informing if this manager is initialized with call {@see #doInitialize()}
   */
  private boolean _bInitialized = false;
  /**
   * Flag informing if system is ready to proceed with license manager functionality
   */
  private boolean _bModuleReady = true;
  /*
   * czy serwer licencji wymusza start z nieaktywna licencja (null - jeszcze nie ustalono)
   */
  private Boolean _bActivationControlledByNetwork = null;

  /**
   * Source of the definition, service context, data store, license type and edition settings;
   * assigned once in the constructor and never replaced.
   */
  private LicenseDefinitionStorage _storage = null;
  /**
   * Gives the feature list, controller id, install directory and compatible versions used
   * throughout this class.
   */
  private LicenseDefinition _definition = null;
  /**
   * Wraps the storage's data store together with the global variables resolver and the context;
   * every preference read in this class goes through this wrapper.
   */
  private VariableResolvingStoreWrapper _store = null;

  /**
   * Starts as the definition's main controller info and is replaced only by non-null values from
   * setAsCurrentyLicensedTool; its major and minor versions are sent with every release request.
   */
  private LicenseControllerInfo _currentLicensedToolInfo = null;

  /**
   * Lista aktualnie działających wątków sprawdzających licencję
   */
  private Set<LicenseCheckThread> _checkThreads = null;

  /**
   * Stany funkcjonalności licencji dla tego narzędzia
   */
  private FeaturesStates _featuresStates = null;
  /**
   * Service URI of the server used by the last completed activation; comparing it with the new one
   * lets listeners be told about a server change even when feature states are equal.
   */
  private URI _licenseServerUri = null;

  /**
   * Watek monitorujacy licencje
   */
  private LicenseCheckTimer _licenseCheckTimer = null;

  /**
   * Strumien przez który powinny być podawane informacje o statusie sprawdzania licencji.
   * Wykorzystywany np. podczas automatycznego startu moduly.
   */
  private OutputStream _licenseCheckingInfoStream = null;

  /**
   * IConsole to use for license check messages.
   */
  private final IConsole _console;

  /**
   * Informacja o ActivatorId (MachineId oraz kod błędu przkazany przez MachineInfo)
   */
  private final GenericPair<Integer, Integer> _machineIdWithErrorCode;
  /**
   * Menadzer licencji pozyczonej
   */
  private BorrowedLicenseManager _borrowedLicenseManager = null;

  /**
   * Menadzer licencji ide
   */
  private IdeLicenseManager _ideLicenseManager = null;

  /**
   * Lista Listenerow
   */
  private final List<ILicenseModuleListener> _licenseCheckListeners = Collections.synchronizedList(new ArrayList<ILicenseModuleListener>());
  /**
   * Licznik testowan uruchomionych z modulu zarzadzania licencjami
   */
  private int _testingCount = 0;

  /*
   * Czas uzycia modulu modulu zarzadzania licencjami (dowolnego aspektu)
   */
  private long _lastUseTimeMillis;

  /**
   * Czas, kiedy nalezy zwolnic licencje
   * -1 - gdy zwolnienie licencji nie jest zarzazdane
   */
  private long _lAutoReleaseLicenseTime = -1;

  /**
   * Set by activateLicense before the activation callable runs and cleared under _syncMonitor in
   * activateLicenseFinished; while it is true, calls routed through invokeAsyncCall are queued or
   * wait.
   */
  private boolean _bActivating = false;

  /**
   * Once set, getCurrentLicenseInfo stops building new server descriptors and reuses
   * _serverDescriptor, and internalStopLicenseCheck no longer notifies listeners.
   */
  private boolean _bDisposing = false;

  /**
   * Guarded by its own monitor; filled by queueAsyncCallHandler and drained once at the end of
   * each activation.
   */
  private final List<AsyncCallHandler> _asyncHandlersQueue = new ArrayList<AsyncCallHandler>();

  /**
   * Last non-null server descriptor built by getCurrentLicenseInfo; used while disposing and as
   * the fallback when a network release finds no current descriptor.
   */
  private LicenseServerDescriptor _serverDescriptor = null;

  /**
   * Lock and condition for the end of activation: activateLicenseFinished clears _bActivating
   * under it and calls notifyAll, and waitForActivation waits on it.
   */
  private final Object _syncMonitor = new Object();

  /**
   * Konstruktor
   */
  public InternalLicenseManager( LicenseDefinitionStorage storage ) {
    _storage = storage;
    _definition = storage.getDefinition();
    IParasoftServiceContext context = storage.getContext();
    _store = new VariableResolvingStoreWrapper( VariablesResolverUtil.getGlobalVariablesResolver(),
                                                context,
                                                storage.getDataStore() );
    // The currently licensed tool starts as the definition's main version; release calls take
    // their version numbers from it.
    _currentLicensedToolInfo = _definition.getLicenseControllerInfo();
    // utworz domyslne licencje dla zadeklarowanych funkcjonalnosci
    _featuresStates = new FeaturesStates( _storage.getLicenseType(), false );
    _lastUseTimeMillis = System.currentTimeMillis();

    // Machine id and error code are read once; the id is handed to the borrowed and IDE managers
    // and to every release call, and the error code is checked after a command-line activation.
    _machineIdWithErrorCode = SystemInfoUtil.getMachineIdWithErrorCode( context );
    int machineId = _machineIdWithErrorCode.getFirst();
    _borrowedLicenseManager = new BorrowedLicenseManager( _storage, machineId );
    String sToolIdentifier = _definition.getControllerId();
    String sPasswordKey = LicenseDefinitionStorage.getToolKey( "license.local.password",
                                                               sToolIdentifier );
    // An IDE manager is created only when a password has been stored for this tool and
    // isIdeLicense accepts it for the license type; otherwise the field stays null and isBorrowed
    // consults the borrowed manager.
    if( !_store.isDefault( sPasswordKey ) ) {
      String sPassword = _store.getString( sPasswordKey );
      if( IdeLicenseManager.isIdeLicense( storage.getLicenseType(),
                                                          sPassword ) ) {
        _ideLicenseManager = new IdeLicenseManager( sPassword,
                                                                               _currentLicensedToolInfo,
                                                                               machineId );
      }
    }
    _console = ConsoleServiceUtil.getConsoleSafe( context );
  }

  /**
   * Wyświetla opis enw formacie nadającym sie do bezpośredniego podania użytkownikowi.
   * 
   * @param out
   *        strumień wyjściowy
   */
  public void printInfo( PrintStream out ) {
    // A null stream is only logged; nothing is printed.
    if( null == out ) {
      Logger.getLogger().warn( "Null stream received." );
      return;
    }

    // When the license type is neither local nor network, the header line is the only thing
    // skipped and the status and features are not printed at all.
    if( !printLicenseType( out ) ) {
      return;
    }

    // status licencji
    String sStatus = this.isLicenseConfigured() ? Messages.VALID : Messages.NOT_VALID;
    String sLine = NLS.getFormatted( Messages.FMT_STATUS, sStatus );
    out.println( sLine );

    out.println( Messages.ENABLED_FEATURES );
    LicenseFeature[] aFeatures = _definition.getAllFeatures();
    // Each declared feature is queried synchronously through getFeatureStatus, which also
    // refreshes the last-use time; only features whose status is OK are listed, indented by four
    // spaces.
    for( final LicenseFeature aFeature : aFeatures ) {
      AsyncResult result = getFeatureStatus( aFeature, AsyncParams.SYNCH );
      final LicenseStatus res = (LicenseStatus)result.getResponse();
      if( res == LicenseStatus.OK ) {
        out.print( "    " );
        out.println( aFeature );
      }
    }
  }

  /**
   * Wypisuje typ licencji wraz z odpowiednimi szczegółami, np. dla licencji lokalnej będzie to czas
   * ważności, a dla sieciowej nazwa lub adres serwera.
   * 
   * @return false, w przypadku nierozpoznanego typu licencji
   */
  private boolean printLicenseType( final PrintStream out ) {
    // Builds a fresh LicenseInfo, which for non-local types also rebuilds the server descriptor
    // from current preferences.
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
      final LicenseServerDescriptor serverDescriptor = currentLicenseInfo.getServerDescriptor();
      if( serverDescriptor != null ) {
        out.println( serverDescriptor.toString() );
      }
    } else {
      Logger.getLogger().error( "invalid agrument" );
      return false;
    }
    return true;
  }

  /**
   * Sprawdza flagę wskazującą czy system jest gotowy do użycia modułu zarządzania licencją.
   */
  public boolean isModuleReady() {
    return _bModuleReady;
  }

  /**
   * Ustawia na true flagę wskazującą czy system jest gotowy do użycia modułu zarządzania licencją.
   *
   * @param bModuleReady
   *        true, jeżeli moduł jest gotowy do użycia
   */
  public void setModuleReady( boolean bModuleReady ) {
    _bModuleReady = bModuleReady;
  }

  public void setModuleDisposing() {
    _bDisposing = true;
  }

  private boolean isStartingDeactivated() {
    // In command-line mode the license never starts deactivated, so neither the server nor the
    // preference is consulted.
    if( UApplication.isCommandLineMode() ) {
      Logger.getLogger().debug( "In CLI mode - not checking whether license starts deactivated." );
      return false;
    }

    // The server's decision comes first; the stored preference is read only when the server does
    // not enforce an inactive start, and the preference message is written only in that case.
    boolean bResult = isActivationControlledByNetwork();
    if( !bResult ) {
      bResult = _store.getBoolean( "license.start_deactivated" );
      if( bResult ) {
        _console.writeln( Messages.STARTING_INACTIVE_FROM_PREFS );
      }
    }
    return bResult;
  }

  private boolean isAutoReleasing() {
    // Same decision as isStartingDeactivated, but without the command-line check and without
    // console output; used only to decide whether an auto-release deadline is set.
    boolean bResult = isActivationControlledByNetwork();
    if( !bResult ) {
      bResult = _store.getBoolean( "license.start_deactivated" );
    }
    return bResult;
  }

  /**
   * Sprawdza, czy licencja kontrolowana jest przez Parasoft License Server. Jezeli tak, to oznacza,
   * ze klient jest zmuszany do pozyczenia licencji
   */
  public synchronized boolean isActivationControlledByNetwork() {
    // Cached after the first evaluation; internalActivateLicense and internalStopLicenseCheck
    // reset the cache to null so it is worked out again.
    if( _bActivationControlledByNetwork != null ) {
      return _bActivationControlledByNetwork.booleanValue();
    }

    LicenseInfo licenseInfo = getCurrentLicenseInfo();
    LicenseType licenseType = licenseInfo.getLicenseType();
    // A non-network license, a borrowed license, or an overall status of NO_LICSERV each settle
    // the answer as false without contacting the server.
    if( !licenseType.isNetwork() ) {
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }
    if( isBorrowed() ) {
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }
    FeaturesStates currentStates = getFeaturesStates();
    if( currentStates.getOverallLicenseStatus() == LicenseStatus.NO_LICSERV ) {
      _bActivationControlledByNetwork = Boolean.FALSE;
      return false;
    }

    // Only in the remaining case is the validator asked, using the descriptor from the current
    // license info; the answer is cached whether true or false.
    _bActivationControlledByNetwork = Boolean.valueOf( LicenseConfiguration.getValidator().getLicservStartDeactivated( licenseInfo.getServerDescriptor() ) );
    Logger.getLogger().debug( "Start with inactive license enforced by server: " + _bActivationControlledByNetwork );

    if( _bActivationControlledByNetwork.booleanValue() ) {
      _console.writeln( Messages.STARTING_INACTIVE_FROM_SERVER );
    }

    return _bActivationControlledByNetwork;
  }

  public boolean isLicenseConfigured() {
    return isLicenseConfigured( getFeaturesStates() );
  }

  /**
   * Pobierz akutalne storzenia licencji, dla wybranych ustawien
   * 
   * @param callParams
   *        parametry asynchronicznego wywolania
   */
  public LicenseStatusResult getLicenseStatus( AsyncParams callParams ) {
    // utworz callablea, implementujacego wywolanie operacji
    ICallable callable = new ICallable() {
      // Reads the feature states when the callable runs, so a call queued during activation
      // reports the states produced by that activation.
      public Object call() {
        FeaturesStates featuresStates = getFeaturesStates();
        return featuresStates.getOverallLicenseStatus();
      }
    };
    final LicenseCallHandler handler = new LicenseCallHandler( callable, callParams );
    return new LicenseStatusResult( invokeAsyncCall( handler ) );
  }

  /**
   * Zwraca managera odpowiedzialnego za wypozyczanie i zwracanie licencji.
   * 
   * @return managera odpowiedzialnego za wypozyczanie i zwracanie licencji.
   */
  public BorrowedLicenseManager getBorrowedLicenseManager() {
    return _borrowedLicenseManager;
  }

  /**
   * Zwraca managera odpowiedzialnego za aktywacje licencji IDE.
   * 
   * @return managera odpowiedzialnego za aktywacje licencji IDE.
   */
  public IdeLicenseManager getIdeLicenseManager() {
    return _ideLicenseManager;
  }

  /**
   * Uruchomienie sprawdzenia licencji. Gdy aktywacja juz trwa, zwracana jest informacja o
   * skonfigurowaniu licencji po zakonczeniu trwajacej aktywacji.
   * 
   * @param params
   *        parametry aktywacji
   * @param callParams
   *        parametry asynchronicznego wywolania - przekazywane na zewnatrz
   * @return informacje dotyczace zakonczenia sprawdzania licencji
   */
  public AsyncBoolResult activateLicense( final ActivationParams params, AsyncParams callParams ) {
    // doInitialize sets the initialized flag before it calls this method, so its own start-up
    // activation passes this check.
    if( !_bInitialized ) {
      throw new IllegalStateException( "Module is not initialized." );
    }

    AsyncCallHandler handler;
    // When an activation is already running no second check is started; the call goes through
    // invokeAsyncCall and reports isLicenseConfigured once the running activation has ended or,
    // for a non-waiting handler, when the queue is replayed.
    if( _bActivating ) {
      ICallable emptyCallable = new ICallable() {
        public Object call() {
          return Boolean.valueOf( isLicenseConfigured() );
        }
      };
      handler = new LicenseCallHandler( emptyCallable, callParams );
      return new AsyncBoolResult( invokeAsyncCall( handler ) );
    }
    // The flag is set before the callable runs so that every call arriving from now on sees the
    // activation as running.
    _bActivating = true;
    ICallable callable = new ICallable() {
      public Object call() {
        return Boolean.valueOf( internalActivateLicense( params ) );
      }
    };
    // A plain handler invoked directly bypasses invokeAsyncCall, which with _bActivating already
    // true would queue this handler or make it wait for itself.
    handler = new AsyncCallHandler( callable, callParams );
    return new AsyncBoolResult( handler.invoke() );
  }

  private boolean internalActivateLicense( final ActivationParams params ) {
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(), "IntLicManager.activateLicense" ); //$NON-NLS-1$
    meter.start();
    LicenseCheckThread licenseCheckThread;
    try {

      // Clears the cached network-control decision so that it is worked out again against the new
      // results.
      _bActivationControlledByNetwork = null;
      setModuleReady( true );
      // Null params, as passed by doInitialize, or params that do not request apply give a
      // check-type run; only an apply request switches to the apply type.
      int type = LicenseCheckThread.CHECK_CONF_TYPE;
      if( params != null && params.isApply() ) {
        type = LicenseCheckThread.APPLY_CONF_TYPE;
      }
      licenseCheckThread = new LicenseCheckThread( type, this, params );
      String sMessage = NLS.getFormatted( Messages.STARTING_ACTIVATION,
                                          _storage.getEditionConfigurator()
                                                  .getEditionName() );
      _console.writeln( sMessage, MessageSeverity.LOW );
      Logger.getLogger().info( "activateLicense: begin" );
      // With a progress stream and a network license the check runs on its own thread with a
      // progress reporter; otherwise run() executes it synchronously on the current thread.
      if( _licenseCheckingInfoStream != null && _storage.getLicenseType().isNetwork() ) {
        checkLicenseWithProgressStream( licenseCheckThread );
      } else {
        licenseCheckThread.run();
      }
      LicenseStatus overallLicenseStatus = licenseCheckThread.getResult().getOverallLicenseStatus();
      Logger.getLogger().info( "activateLicense: end, overall status: " + overallLicenseStatus );
      boolean bIsOK = overallLicenseStatus.isOK();
      sMessage = NLS.getFormatted( bIsOK ? Messages.ACTIVATION_FINISHED
                                         : Messages.ACTIVATION_FAILED,
                                   overallLicenseStatus.getOverallMessage() );

      // The outcome and the machine id are written to the console only in command-line mode.
      if( UApplication.isCommandLineMode() ) {
        _console.writeln( sMessage, bIsOK ? MessageSeverity.LOW : MessageSeverity.HIGH );
        // Formatted as architecture, hyphen and hexadecimal id, as built by getMachineIdString.
        String sMachineId = getMachineIdString( _machineIdWithErrorCode.getFirst() );
        _console.writeln( NLS.getFormatted( Messages.MACHINE_ID, sMachineId ),
                          MessageSeverity.HIGH );

        // kod bledu 5 - brak uprawnien administratora
        if( ArchInfo.isWindows()
            && _machineIdWithErrorCode.getSecond().equals( 5 ) ) {
          _console.writeln( Messages.NO_ADMIN_PRIVILEGES, MessageSeverity.HIGH );
        }
      }

    } finally {
      meter.stop();
    }
    // The finishing step runs after the meter has stopped; it clears the activating flag, replays
    // queued calls and gives the method its result.
    return activateLicenseFinished( licenseCheckThread );
  }

  private void checkLicenseWithProgressStream( final LicenseCheckThread licenseCheckThread ) {
    final Object waitLock = new Object();
    // The listener wakes the waiting loop below as soon as the check thread reports that it has
    // finished.
    licenseCheckThread.addLicenseCheckThreadListener( new ILicenseCheckThreadListener() {
      public void threadFinished( LicenseCheckThread thread ) {
        synchronized( waitLock ) {
          waitLock.notifyAll();
        }
      }
    } );
    Thread progressInfoThread = new ProgressBatchModeThread( _licenseCheckingInfoStream,
                                                             licenseCheckThread );
    // The progress reporter is started before the check thread so it can follow the check from its
    // beginning.
    progressInfoThread.start();
    licenseCheckThread.start();
    // Exits on cancel or finish; the wait is bounded to 2000 ms so a notification sent between the
    // isFinished test and wait delays the loop by at most two seconds.
    for(;;) {
      if( licenseCheckThread.isCanceled() ) {
        Logger.getLogger().info( "checkConfiguration(t): canceled" );
        break;
      }

      if( licenseCheckThread.isFinished() ) {
        break;
      }

      synchronized( waitLock ) {
        try {
          waitLock.wait( 2000 );
        } catch( InterruptedException e ) {
          Logger.getLogger().warn( "InterruptedException: " + e.getMessage() );
        }
      }
    }
  }

  /**
   * Wykonanie zwlonienia licencji dla tego narzedzia
   * 
   * @param callParams
   *        parametry asynchronicznego wywolania
   */
  public void releaseLicense( AsyncParams callParams ) {
    // Same as stopLicenseCheck with release requested.
    stopLicenseCheck( callParams, true );
  }

  /**
   * Zatrzymaj sprawdzanie licencji, ewentualnie zwalnia moge licencje
   * 
   * @param callParams
   *        parametry asynchronicznego wywolania
   * @param bReleaseLicense
   *        czy zwolnic licencje
   */
  public void stopLicenseCheck( AsyncParams callParams, final boolean bReleaseLicense ) {
    // Wrapped in a callable and routed through invokeAsyncCall, so during an activation the stop
    // is queued or waits until the activation ends.
    ICallable callable = new ICallable() {
      public Object call() {
        internalStopLicenseCheck( bReleaseLicense );
        return null;
      }
    };
    final AsyncCallHandler handler = new AsyncCallHandler( callable, callParams );
    invokeAsyncCall( handler );
  }

  /**
   * Czy uruchomiony jest monitor okresowego sprawdzania licencji
   */
  public boolean isLicenseCheckStarted() {
    // True from the first activation that finishes until the next stop; startCheckTimer and
    // stopCheckTimer are the only writers of the timer.
    return _licenseCheckTimer != null ? true : false;
  }

  void internalStopLicenseCheck( boolean bReleaseLicense ) {
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(), "IntLicManager.releaseLicenes" ); //$NON-NLS-1$
    meter.start();
    try {
      // zatrzymaj timer
      stopCheckTimer();
      // Becomes true only if at least one feature was actually held, since releaseLicense returns
      // true just for features whose state was OK.
      boolean bReleasedAnyFeature = false;
      // zwolnic wszystkie funkcjonalnosci
      if( bReleaseLicense ) {
        // Each feature is released one by one and ends as NOT_ACTIVE, whether it was held or not.
        for( final LicenseFeature aFeature : _featuresStates.getFeatures() ) {
          Logger.getLogger().info( "Releasing license feature: " + aFeature.getName() );
          bReleasedAnyFeature |= releaseLicense( aFeature, _featuresStates.getLicenseType() );
        }
      }
      // Listeners are told only when something was released and no activation or disposal is in
      // progress.
      if( bReleasedAnyFeature && !_bActivating && !_bDisposing ) {
        licenseCheckFinished( true );
      }
      // Clears the cached network-control decision and sets the auto-release time to -1, meaning
      // no release is scheduled.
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
  /**
   *Pobiera machine Id modułu
   * 
   * @return Machine id modułu
   */
  public int getMachineId() {
    // First element of the pair read in the constructor; the error code is not included.
    return _machineIdWithErrorCode.getFirst();
  }

  /**
   * Pobierz akutalny status tej funkcjonalnosci
   * 
   * @param feature
   *        sprawdzana funkcjonalnosc
   * @param callParams
   *        parametry asynchronicznego wykonania
   */
  public LicenseStatusResult getFeatureStatus( final LicenseFeature feature,
                                               AsyncParams callParams ) {
    // The meter name includes the feature name, for example "IntLicManager.getState[core]" for a
    // feature named core.
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
                                                       "IntLicManager.getState[" + feature.getName() + ']' ); //$NON-NLS-1$
    meter.start();
    try {
      // The last-use time is refreshed when the request is made, even if the call itself is queued
      // behind an activation.
      _lastUseTimeMillis = System.currentTimeMillis();
      ICallable callable = new ICallable() {
        public Object call() {
          // The field is read when the callable runs, so a queued request sees the states set by
          // the activation that delayed it.
          return _featuresStates.getState( feature );
        }
      };
      // wykonaj operacje
      LicenseCallHandler handler = new LicenseCallHandler( callable, callParams );
      return new LicenseStatusResult( invokeAsyncCall( handler ) );
    } finally {
      meter.stop();
    }
  }

  public void updateFeaturesStates( FeaturesStates featuresStates ) {
    // Replaces the reference; callers keep sharing the object they passed.
    _featuresStates = featuresStates;
  }

////////////////////////////////////////////////////////////////////////////////////////////

  public void doInitialize() {
    LicenseInfo currentLicenseInfo = getCurrentLicenseInfo();
    LicenseType licenseType = currentLicenseInfo.getLicenseType();
    LicenseControllerInfo toolInfo = _definition.getLicenseControllerInfo();
    // For a tool named X with major version 10 and minor version 2 the label is "X 10.2".
    String toolInfoLabel = toolInfo.getName() + " " + toolInfo.getMajorVersion() + "." + toolInfo.getMinorVersion(); //$NON-NLS-1$ //$NON-NLS-2$
    // The start-up console message depends on the type: local, network with or without a server
    // descriptor, or an unknown type reported as a problem.
    if( licenseType.isLocal() ) {
      String sMessage = NLS.getFormatted( Messages.INITIALIZING_LOCAL,
                                          toolInfoLabel );
      _console.writeln( sMessage, MessageSeverity.LOW );
    } else if( licenseType.isNetwork() ) {
      final LicenseServerDescriptor serverDescriptor = currentLicenseInfo.getServerDescriptor();
      if( serverDescriptor != null ) {
        String sMessage = NLS.getFormatted( Messages.INITIALIZING_NETWORK,
                                                                  toolInfoLabel,
                                                                  serverDescriptor.toString() );
        _console.writeln( sMessage, MessageSeverity.LOW );
      } else {
        String sMessage = NLS.getFormatted( Messages.INITIALIZING_NETWORK_NO_SERVER,
                                                                  toolInfoLabel );
        _console.writeln( sMessage, MessageSeverity.LOW );
      }
    } else {
      String sMessage = NLS.getFormatted( Messages.PROBLEM_INITIALIZING_LICENSE,
                                                                licenseType );
      _console.writeln( sMessage );
    }

    Logger.getLogger().info( "initialization: begin" ); //$NON-NLS-1$
    // Feature states are seeded with every feature the definition declares before any activation
    // can replace them.
    _featuresStates.initialize( _definition.getAllFeatures() );

    // The set of running check threads is created here, so addCheckTread and cancelOtherThreads
    // can only be used after doInitialize.
    _checkThreads = Collections.synchronizedSet( new HashSet<LicenseCheckThread>() );

    // ustaw jako inicjalizowane - poniewaz funkcja activateLicense() wewnetrznie uzywa wywolan
    // ktore sa kontrolowane na moznosc ich wywolania w obrebie danego modułu
    _bInitialized = true;

    // The start-up activation runs asynchronously with null params, and only when the module is
    // ready and the license is not meant to start deactivated.
    if( isModuleReady() == true ) {
      if( !isStartingDeactivated() ) {
        Logger.getLogger().debug( "Asynchronous activating license during initialization" );
        ActivationParams params = null;
        activateLicense( params, AsyncParams.ASYNCH );
      }
    } else {
      _console.writeln( Messages.PROBLEM_INITIALIZING_NOT_READY, MessageSeverity.HIGH );
    }
  }

  public void doFinalize() {
    // Stops synchronously with release before clearing states, so released features are reported
    // from the states held before finalizing.
    stopLicenseCheck( AsyncParams.SYNCH, true /* releaseLicense */);
    _featuresStates.clear();
    // After this, activateLicense throws until doInitialize runs again.
    _bInitialized = false;
  }

  public FeaturesStates getFeaturesStates() {
    return _featuresStates;
  }

  public void setLicenseCheckingInfoStream( OutputStream licenseCheckingInfoStream ) {
    _licenseCheckingInfoStream = licenseCheckingInfoStream;
  }

  public void addListener( ILicenseModuleListener listener ) {
    // A duplicate only triggers a warning and is still added, so a listener added twice receives
    // each notification twice.
    if( _licenseCheckListeners.contains( listener ) ) {
      Logger.getLogger().warn( "Listener already added " + listener );
    }
    _licenseCheckListeners.add( listener );
  }

  public void removeListener( ILicenseModuleListener listener ) {
    // Removes a single occurrence; an unknown listener only triggers a warning.
    if( _licenseCheckListeners.contains( listener ) ) {
      _licenseCheckListeners.remove( listener );
    } else {
      Logger.getLogger().warn( "Listener not registered: " + listener );
    }
  }

  public long getBorrowDuration() {
    // Returns -1 both when the states are not marked as borrowed and when the borrowed manager
    // holds no description.
    if( !getFeaturesStates().isBorrowed() ) {
      return -1;
    }
    BorrowedLicenseDescription bdl = getBorrowedLicenseManager().getLicense();
    if( bdl == null ) {
      Logger.getLogger().warn( "BorrowedLicenseDescription detected as null when license states marked as borrowed." ); //$NON-NLS-1$
      return -1;
    }
    return BorrowedLicenseManager.getBorrowDuration( bdl );
  }

  public boolean isBorrowed() {
    // An IDE license never counts as borrowed; otherwise the license is borrowed exactly when the
    // borrowed manager holds a description.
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

/////////////////////////////////  

  /**
   * Ustawia <code>currentLicensedToolInfo</code> jako w danej chwili wybranym narzedziem
   */
  void setAsCurrentyLicensedTool( LicenseControllerInfo info ) {
    // Null arguments leave the current tool unchanged.
    if( info != null ) {
      _currentLicensedToolInfo = info;
    }
  }

  /**
   * Zwraca <code>currentLicensedToolInfo</code> jako w danej chwili wybrane narzedzie
   */
  LicenseControllerInfo getCurrentlyLicensedTool() {
    return _currentLicensedToolInfo;
  }

  /**
   * Zwraca iterator dla wszystkich wersji narzędzia: głównej oraz kompatybilnych wersji
   * zadeklarowanych w definicji licencji.
   */
  Iterator<LicenseControllerInfo> getAllLicensedToolInfo() {
    // The main version always comes first, followed by compatible versions in declared order; null
    // entries are logged and skipped.
    List<LicenseControllerInfo> list = new ArrayList<LicenseControllerInfo>();
    // glowna wersja
    list.add( _definition.getLicenseControllerInfo() );
    // dodatkowe wersje
    LicenseControllerInfo[] aCompatibleVersions = _definition.getCompatibleVersions();
    if( aCompatibleVersions != null ) {
      for( final LicenseControllerInfo aCompatibleVersion : aCompatibleVersions ) {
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
   * Zwraca aktualne informacje o licencji tego narzędzia <code>LicenseInfo</code>.
   */
  public LicenseInfo getCurrentLicenseInfo() {
    // Expiration, password and borrow keys are all formed per tool by combining a base key with
    // the controller id.
    String sToolIdentifier = _definition.getControllerId();
    String sExpirationKey = LicenseDefinitionStorage.getToolKey( "license.local.expiration",
                                                                 sToolIdentifier );
    String sPasswordKey = LicenseDefinitionStorage.getToolKey( "license.local.password",
                                                               sToolIdentifier );
    String sExpirationDate = _store.getString( sExpirationKey );
    String sPassword = _store.getString( sPasswordKey );
    LicenseServerDescriptor serverDescriptor = null;
    LicenseType licenseType = _storage.getLicenseType();
    // A local license gets no server descriptor.
    if( LicenseType.Local != licenseType ) {
      // While disposing, the last known descriptor is reused instead of building a new one.
      if( _bDisposing ) {
        Logger.getLogger().debug( "License module is disposing, will use last known server descriptor: " + _serverDescriptor );
        serverDescriptor = _serverDescriptor;
      } else {
        serverDescriptor = createLicServDescriptor( licenseType );
        // Only non-null descriptors are cached, so a failed lookup keeps the previous descriptor
        // available to releaseLicense.
        if( serverDescriptor != null ) {
          _serverDescriptor = serverDescriptor;
        }
      }
    }
    // The borrowed flag is recomputed on each call from the borrowed and IDE managers.
    boolean bBorrow = isBorrowed();
    int iBorrowDays = _store.getInt( LicenseDefinitionStorage.getToolKey( "license.borrow_days",
                                                                          sToolIdentifier ) );
    int iBorrowHours = _store.getInt( LicenseDefinitionStorage.getToolKey( "license.borrow_hours",
                                                                           sToolIdentifier ) );
    // Days count as 1440 and hours as 60, giving minutes: 2 days and 3 hours give 2880 + 180 =
    // 3060.
    long lBorrowDuration = iBorrowDays * 24 * 60 + iBorrowHours * 60;
    return new LicenseInfo( licenseType,
                            sExpirationDate,
                            sPassword,
                            serverDescriptor,
                            bBorrow,
                            lBorrowDuration,
                            _storage.getEditionConfigurator()
                                    .getCustomEditionFeatures(),
                                    _storage.getCurrentNetworkEditionKey() );
  }

  private LicenseServerDescriptor createLicServDescriptor( LicenseType licenseType ) {
    IParasoftServiceContext context = _storage.getContext();
    // Advanced network preferences are considered only for the Network_LicServ type and only when
    // they are enabled.
    if( licenseType == LicenseType.Network_LicServ ) {
      ILicenseNetworkAdvancedPreferences licNetworkAdvancedPref = PreferencesServiceUtil.getPreferences( ILicenseNetworkAdvancedPreferences.class,
                                                                                                         context );
      if( licNetworkAdvancedPref != null && licNetworkAdvancedPref.isAdvancedEnabled() ) {
        return LicenseServerDescriptor.createForNetworkAdvanced( licNetworkAdvancedPref );
      }
    }

    // Otherwise the descriptor is built from the service registry, with the OIDC service from the
    // same context passed along.
    IDtpServiceRegistry serviceRegistry = ServiceUtil.getService( IDtpServiceRegistry.class,
                                                                  context );
    if( serviceRegistry != null ) {
      return LicenseServerDescriptor.createForNetworkBasic( serviceRegistry,
                                                            licenseType,
                                                            ServiceUtil.getService( IOidcService.class,
                                                                                    context ) );
    }

    // Null is returned when no registry is available; getCurrentLicenseInfo and releaseLicense
    // both handle a null descriptor.
    Logger.getLogger().warn( "IDtpServiceRegistry is not available!" );
    return null;
  }

  /**
   * Anuluje wszystkie (oprócz <code>currentLicenseCheckThread</code>) uruchomione procesy
   * sprawdzające licencję.
   */
  private void cancelOtherThreads( LicenseCheckThread currentLicenseCheckThread ) {
    Logger.getLogger().info( "cancelOtherThreads: begin" );
    // Iterating a synchronized set requires holding its lock by hand, or concurrent adds and
    // removes could break the iteration.
    synchronized( _checkThreads ) {
      Iterator<LicenseCheckThread> iter = _checkThreads.iterator();
      while( iter.hasNext() ) {
        LicenseCheckThread licenseCheckThread = iter.next();
        // Only a cancel flag is set; each thread checks isCanceled itself, and a canceled
        // activation keeps the old states.
        if( !currentLicenseCheckThread.equals( licenseCheckThread ) ) {
          licenseCheckThread.setCanceled();
        }
      }
    }
  }

  /** Moze byc nadpisana przez klasy dziedziczace
   * @return czy wymagane jest rozszerzone sprawdzenie licencji
   */
  protected boolean isExtendedCheckRequired() {
    // Passed to the local validator when a local license feature is released.
    return true;
  }

  void addCheckTread( LicenseCheckThread licenseCheckThread ) {
    // Check threads register here so a finishing activation can cancel the others.
    _checkThreads.add( licenseCheckThread );
  }

  void removeCheckTread( LicenseCheckThread licenseCheckThread ) {
    _checkThreads.remove( licenseCheckThread );
  }

  /**
   * Wywołanay po skończonym sprawdzaniu licencji, powiadamia zarejestrowane listenery
   * 
   * @param bFeaturesChanged
   *        czy zmieniły sie stany funkcjonalnosci
   */
  void licenseCheckFinished( final boolean bFeaturesChanged ) {
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(), "IntLicManager.checkFinished" ); //$NON-NLS-1$
    meter.start();
    try {
      // Listeners are copied under the list's lock and called outside it, so a listener may add or
      // remove listeners during its callback.
      ArrayList<ILicenseModuleListener> listeners = new ArrayList<ILicenseModuleListener>();
      synchronized( _licenseCheckListeners ) {
        listeners.addAll( _licenseCheckListeners );
      }
      for( final ILicenseModuleListener listener : listeners ) {
        listener.checkingFinished( bFeaturesChanged );
      }
    } finally {
      meter.stop();
    }
  }

  /**
   * Wywołanay po skończonym sprawdzaniu licencji przy activateLicense
   */
  private boolean activateLicenseFinished( LicenseCheckThread licenseCheckThread ) {
    boolean bLicenseConfigured = false;
    PerformanceMeter meter = LicenseProfiler.getMeter( getClass(), "IntLicManager.activateFinished" ); //$NON-NLS-1$
    meter.start();
    try {
      boolean bFeaturesChanged = false;
      boolean lsUriChanged = false;
      // A canceled activation leaves the feature states and server URI untouched, returns false
      // and notifies no listeners.
      boolean bCanceled = licenseCheckThread.isCanceled();
      if( !bCanceled ) {
        // Canceluje pozositałe wątki, te wątki, który zostaną uruchomione po tym wywołaniu , nie zostaną zakwalifikowane do cancelowania
        cancelOtherThreads( licenseCheckThread );
        // odbierz wynik
        FeaturesStates featuresStates = licenseCheckThread.getResult();
        // Change detection relies on FeaturesStates.equals; the new states replace the old ones
        // either way.
        bFeaturesChanged = !featuresStates.equals( _featuresStates );
        updateFeaturesStates( featuresStates );
        LicenseServerDescriptor serverDescriptor = licenseCheckThread.getServerDescriptor();
        URI licenseServerUri = serverDescriptor != null ? serverDescriptor.getServiceUri()
                                                                           : null;
        // UObject.equals compares URIs that may be null, so switching from no server to a server
        // counts as a change.
        lsUriChanged = !UObject.equals( licenseServerUri, _licenseServerUri );
        _licenseServerUri = licenseServerUri;
        bLicenseConfigured = isLicenseConfigured( featuresStates );
      }
      // The flag is cleared and waiters are woken even after a cancel, so blocked callers never
      // stay waiting on a finished activation.
      synchronized( _syncMonitor ) {
        _bActivating = false;
        _syncMonitor.notifyAll();
      }
      // Queued calls are replayed after the flag is cleared, so invokeAsyncCall runs them instead
      // of queuing them again.
      invokeAsyncCallsQueue();

      // The timer is started after every activation, canceled or not; an existing timer is kept.
      startCheckTimer();

      //    jest to wywolanie domyslne (recznie) ustawia timer auto wylaczenia licencji
      long lTimeout = 1000 * 60 * 20; // 20 minut w miliskundach
      // 1000 * 60 * 20 = 1,200,000 ms; whether a deadline is actually set depends on
      // internalConfigureNextAutoReleaseTime.
      internalConfigureNextAutoReleaseTime( lTimeout );
      if( !bCanceled ) {
        // Listeners are told about a change when either the feature states or the server URI
        // differ from before.
        licenseCheckFinished( bFeaturesChanged || lsUriChanged );
      }
    } finally {
      meter.stop();
    }
    return bLicenseConfigured;
  }

  private static boolean isLicenseConfigured( FeaturesStates featuresStates ) {
    // The overall status of the given states decides, so the answer can be computed for a result
    // before it is installed.
    return featuresStates.getOverallLicenseStatus().isConfigured();
  }

  /**
   * Zwalnia licencję dla danego feature'a
   * 
   * @param feature
   *        funkcjonalnosc do zwolnienia
   * @param licenseType
   *        - typ licencji na ktôrym ma być wykonana operacja zwolnienia
   */
  boolean releaseLicense( LicenseFeature feature, LicenseType licenseType ) {
    // Only a feature whose state is OK is reported to a validator, and only then does this method
    // return true.
    boolean bRelease = _featuresStates.getState( feature ).isOK();
    if( bRelease ) {
      LicenseInfo currentLicenseInfo = getCurrentLicenseInfo();
      // An IDE license releases nothing through a validator; the state is still reset below.
      if( !IdeLicenseManager.isIdeLicense( licenseType, currentLicenseInfo.getPassword() ) ) {
        if( licenseType.isNetwork() ) {
          LicenseServerDescriptor licServDescriptor = currentLicenseInfo.getServerDescriptor();
          // Falls back to the cached descriptor when the current info has none, for example while
          // disposing or after a failed lookup.
          if( licServDescriptor == null ) {
            licServDescriptor = _serverDescriptor;
          }
          LicenseConfiguration.getValidator()
                                           .releaseLicservLicense( getMachineId(),
                                                                   feature.getName(),
                                                                   _currentLicensedToolInfo
                                                                   .getMajorVersion(),
                                                                   _currentLicensedToolInfo
                                                                   .getMinorVersion(),
                                                                   licServDescriptor );
        } else {
          LicenseConfiguration.getValidator()
                                           .releaseLocalLicense( getMachineId(),
                                                                 _definition.getControllerId(),
                                                                 _definition.getInstallDir(),
                                                                 feature.getName(),
                                                                 _currentLicensedToolInfo
                                                                 .getMajorVersion(),
                                                                 _currentLicensedToolInfo
                                                                 .getMinorVersion(),
                                                                 currentLicenseInfo.getPassword(),
                                                                 isExtendedCheckRequired() );

        }
      }
    }
    // The state always ends as NOT_ACTIVE, whatever it was before.
    _featuresStates.setState( feature, LicenseStatus.NOT_ACTIVE );
    return bRelease;
  }

  private synchronized void startCheckTimer() {
    // Creates at most one timer; later calls leave the existing one running.
    if( _licenseCheckTimer == null ) {
      _licenseCheckTimer = new LicenseCheckTimer( this );
    }
  }

  private synchronized void stopCheckTimer() {
    if( _licenseCheckTimer != null ) {
      // Cancels the task and drops the reference so a later activation can start a new timer.
      _licenseCheckTimer.cancelTask();
      _licenseCheckTimer = null;
    }
  }

  boolean isTesting() {
    // True while more startActivity calls than finishActivity calls have been made.
    if( _testingCount > 0 ) {
      return true;
    } else {
      return false;
    }
  }

  long getLastUseTimeMillis() {
    return _lastUseTimeMillis;
  }

  public void startActivity() {
    // Each startActivity must be matched by one finishActivity, or isTesting stays true and
    // auto-release is never scheduled.
    _testingCount++;

    // nie zwalniaj automatycznie licencji w trakcie testowania
    setAutoReleaseLicenseTime( -1 );
  }

  public void finishActivity() {
    // A deadline is set only once the counter is back to zero: with two activities running, the
    // first finish leaves 1 and the time stays -1.
    _lastUseTimeMillis = System.currentTimeMillis();
    _testingCount--;

    long lTimeout = 1000 * 60 * 20; // 20 minut w miliskundach
    internalConfigureNextAutoReleaseTime( lTimeout );
  }

  ////////////////////////////////////////////////////////////////////////////////

  /**
   * Zwraca identyfikator maszyny w postaci tekstowej (architektura-identyfikator szesnastkowo).
   */
  public static String getMachineIdString( IParasoftServiceContext context ) {
    // Reads the machine id for the context afresh instead of using an instance's cached pair.
    int machineId = SystemInfoUtil.getMachineId( context );
    return getMachineIdString( machineId );
  }

  private static String getMachineIdString( int machineId ) {
    StringBuffer sbResult = new StringBuffer();
    // For id 255 the result is the architecture name followed by "-ff"; a negative id prints as
    // eight hex digits, for example -1 as "ffffffff".
    sbResult.append( ArchInfo.getArch() );
    sbResult.append( '-' );
    sbResult.append( Integer.toHexString( machineId ) );
    return sbResult.toString();
  }

  /**
   * Ustaw czas do którego automatycznie zostanie zwolniona licencja.
   * Dzieje się to jeżeli system zezwala na auto zwalnianie licencji.
   */
  public void configureNextAutoReleaseTime( AsyncParams callParams, final long lTimeout ) {
    // Routed through invokeAsyncCall, so during an activation the new deadline is applied only
    // after the activation ends.
    ICallable callable = new ICallable() {
      public Object call() {
        internalConfigureNextAutoReleaseTime( lTimeout );
        return null;
      }
    };
    final AsyncCallHandler handler = new AsyncCallHandler( callable, callParams );
    invokeAsyncCall( handler );
  }

  private void internalConfigureNextAutoReleaseTime( long lTimeout ) {
    boolean bDoAutoRelease = false;
    // In command-line mode auto-release is never set up.
    if( !UApplication.isCommandLineMode() ) {
      bDoAutoRelease = isAutoReleasing();
    }
    long lTime = -1;
    // A deadline needs auto-release enabled, a configured license, no running activity and a
    // positive timeout; otherwise -1 is stored: at time T with 1,200,000 ms the deadline is T +
    // 1,200,000.
    if( bDoAutoRelease && isLicenseConfigured() && !isTesting() && lTimeout > 0 ) {
      lTime = System.currentTimeMillis() + lTimeout;
      Logger.getLogger().debug( "Setting next license autorelease time to " + new Date( lTime ) );
    }
    setAutoReleaseLicenseTime( lTime );
  }

  /**
   * @return czas, do którego licencja zostanie zwolniona
   */
  long getAutoReleaseLicenseTime() {
    return _lAutoReleaseLicenseTime;
  }

  /**
   * Ustaw czas, kiedy zostanie automatycznie zwolniona licencja
   */
  private void setAutoReleaseLicenseTime( long lTime ) {
    _lAutoReleaseLicenseTime = lTime;
  }

  private AsyncResult invokeAsyncCall( AsyncCallHandler handler ) {
    // During activation a handler that does not wait is queued and its internal result is returned
    // at once; the handler runs when activateLicenseFinished replays the queue.
    if( _bActivating && !handler.isWaitToFinish() ) {
      queueAsyncCallHandler( handler );
      return handler.getInternalResult();
    }
    // Any other call blocks until the running activation ends, then runs on the calling thread.
    waitForActivation();
    return handler.invoke();
  }

  private void queueAsyncCallHandler( AsyncCallHandler handler ) {
    synchronized( _asyncHandlersQueue ) {
      _asyncHandlersQueue.add( handler );
    }
  }

  private void invokeAsyncCallsQueue() {
    final PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
                                                             "IntLicManager.invokeAsyncCallsQueue" ); //$NON-NLS-1$
    meter.start();

    List<AsyncCallHandler> handlers;
    // The queue is copied and cleared under its lock, and the handlers are then run outside the
    // lock in the order they were queued.
    synchronized( _asyncHandlersQueue ) {
      handlers = new ArrayList<AsyncCallHandler>( _asyncHandlersQueue.size() );
      handlers.addAll( _asyncHandlersQueue );
      _asyncHandlersQueue.clear();
    }
    for( final AsyncCallHandler handler : handlers ) {
      handler.invoke();
    }

    meter.stop();
  }

  /**
   * Oczekuj na zakonczenie aktywacji licencji.
   * Gdy aktywacja nie jest aktywna w danej chwili w zadnym watku, to zakoncz operacje
   */
  private void waitForActivation() {
    synchronized( _syncMonitor ) {
      if( !_bActivating ) {
        return;
      }
      String sThreadName = Thread.currentThread().getName();
      Logger.getLogger().warn( "WAIT FOR LICENSE ACTIVATION. THREAD: " + sThreadName ); //$NON-NLS-1$
      final PerformanceMeter meter = LicenseProfiler.getMeter( getClass(),
                                                               "IntLicManager.WAIT[" //$NON-NLS-1$
                                                                               + sThreadName
                                                                               + ']' );
      meter.start();
      try {
        // The loop rechecks the flag after every wake-up, so spurious wake-ups do not end the wait
        // early.
        while( _bActivating ) {
          _syncMonitor.wait();
        }
      } catch( InterruptedException ie ) {
        Logger.getLogger().error( ie );
      } finally {
        meter.stop();
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////

  /**
   * Klasa asynchronicznego wywołania funkcji licencyjnych
   */
  private static class LicenseCallHandler extends AsyncCallHandler {

    LicenseCallHandler( final ICallable callable, AsyncParams params ) {
      super( callable, params );
    }

    /**
     * Passes a caller name to doCall and then returns the _result field it produces.
     */
    @Override
    public AsyncResult invoke() {
      doCall( getCallerName( 2 ) );
      return _result;
    }

  }

}
