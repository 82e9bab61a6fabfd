/*
 * Answers license questions (is a requirement enabled, what limit applies, which license is
 * current) by asking the license definition providers and license modules held in one shared
 * LicenseServiceModules, and forwards activation, release, usage and listener calls to the
 * matching module. Where a controller id has no module or provider, most entry points warn and
 * fall back to the first one. A background thread registers a listener on the DTP preferences and
 * the OIDC service, so preference or token changes re-activate or release every module; dispose
 * removes it and disposes the modules. IDE licenses are written as encrypted XML into a temporary
 * file whose encrypted path is returned.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncObjectResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.common.xml.XMLWriteException;
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.FeaturesStates;
import com.ellelia.xtest.lic.client.internal.IdeLicenseDescription;
import com.ellelia.xtest.lic.client.internal.LicenseConfiguration;
import com.ellelia.xtest.lic.client.internal.LicenseProfiler;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;
import com.ellelia.xtest.services.api.license.RequiredFeatures;
import com.ellelia.xtest.services.api.license.rest.ClientNotAvailableException;
import com.ellelia.xtest.services.api.license.rest.ILicenseServerRestClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * OSGi Services pattern facade.
 */
public class LicenseService implements ILicenseService, IParasoftServiceWithDispose, IDiagnosableService{

  /**
   * Shared registry of modules, providers, definitions and storages that almost every public
   * method delegates to.
   */
  private final LicenseServiceModules _modules;
  /**
   * Read once at construction from the context preferences and passed to the modules on dispose;
   * it never changes afterwards.
   */
  private final boolean _bReleaseOnExit;
  private final IParasoftServiceContext _context;
  /**
   * Assigned on the background thread started by initializeDtpListener, so it stays null until
   * that thread runs; dispose only unregisters it when non-null.
   */
  private PreferencesListener _dtpPreferencesListner = null;
  
  /**
   * Prefix for the temporary file that receives the encrypted IDE license.
   */
  private static final String LIC_FILE_PREFIX = "tmp";
  /**
   * Prepended to the encrypted temp-file path, forming the string returned by generateIdeLicense.
   */
  private static final String IDE_LICENSE_PASSWORD_PREFIX = "IDE*";
  
  private static final String IDE_LICENSE_TAG = "IDE_LICENSE";
  
  /**
   * Returned unchanged by getSignature; nothing else in this class reads it.
   */
  private final static String SIGNATURE = "OtNMHFsVAqafSHatAJOqJ5wH14pojgc6v8Z87zTh1d1FMA1vbh+5XzvbtDXsEKMiFr3m4bZsBCCbdNyoxjq8b42/xQq6OYIxApWux6NBOi+oPtXnJ5KFyfi/gpqhPAkzvjml/nmwWEi9kSNRRfrYYVo4vtXEjkgk6N6vdlSAXxew0/VLw6lutRIIWpVBE0XHn9AWKpmgpiz943wlAbUm1ywZhDkC+0dMdAwsSwoe0mrKAIQhG1fIBh3+pejQNelXcY2OVNtHvlPT5kzl1kMo5L0+ESbjOpopSIp4UjNsHr2aufUAt2F9tlFRs+HelcE2A6IGkUtEvuxONx5e7fu8ew==";

  /**
   * Creates <code>LicenseService</code>.
   */
  public LicenseService() {
    // Uses a fresh RawServiceContext when no context is given.
    this(new RawServiceContext());
  }

  /**
   * Creates <code>LicenseService</code>.
   * 
   * @param context - service context.
   */
  public LicenseService( IParasoftServiceContext context ) {
    // Builds the module registry from the same context the service keeps.
    this(context, new LicenseServiceModules( context ) );
  }

  /**
   * Creates <code>LicenseService</code>.
   * 
   * @param context - service context.
   * @param modules - license modules.
   */
  LicenseService( IParasoftServiceContext context, LicenseServiceModules modules ) {
    _context = context;
   _modules = modules;
   // Reads the release-on-exit preference now, so later preference changes do not affect dispose.
   _bReleaseOnExit = isReleaseOnExit(context);
   // Listener registration runs asynchronously, so the constructor returns before the listener is
   // attached.
   initializeDtpListener(context);
   
  }
  
  private void initializeDtpListener(final IParasoftServiceContext context) {

    // Registration failures, including any Throwable from the preference or OIDC lookups, are only
    // logged; the service still works without the listener.
    Thread thread = new Thread( new Runnable() {
      public void run() {
        try {
          _dtpPreferencesListner = new PreferencesListener();
          
          IPreferences preferences = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context);
          if (preferences!=null) {
            preferences.addPreferencesListener(_dtpPreferencesListner);
          }

          IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(context);
          if (oidcService!=null) {
            oidcService.addServiceStateListener(_dtpPreferencesListner);
          }
        } catch (Throwable thr) {
          Logger.getLogger().error(thr);
        }
      }
    }); 
    thread.start();
    
  }
  
  /**
   * Listens to both DTP preference changes and OIDC token events and reacts to each by re-running
   * activation over all modules.
   */
  private class PreferencesListener implements IPreferencesListener, IOidcStatefulService.IOidcStateListener {
    
    public PreferencesListener() {
      super();
    }

    /**
     * The first access token triggers full module initialization; later tokens only re-activate
     * without enabling.
     */
    public void accessTokenAvailable(boolean firstAccessToken) {
      if (firstAccessToken) {
        Thread thread = new Thread( new Runnable() {
          public void run() {
            try {
              // Sleeps 1000 ms before initializing; an interrupt is logged and initialization
              // still runs.
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              Logger.getLogger().warn(e);
            }
            activateLicense(true);
          }
        }); 
        thread.start();
      } else {
        // Runs on the calling thread, unlike the first-token path.
        activateLicense(false);
      }
    }
    
    public void accessTokenExpired() {
      activateLicense(false);
    }

    public void preferencesChanged() {
      activateLicense(false);
    }
    
    /**
     * Applies to every module: enabled ones are initialized (initMode) or re-activated with the
     * module's borrowed flag, disabled ones release their license.
     */
    private void activateLicense(boolean initMode) {
      // Obtains the module list through the async wrapper, which yields an empty list if it does
      // not complete in time.
      List<LicenseModule> modules = getModules(AsyncParams.defaultAsynch());
      
      for(LicenseModule module:modules) {
        if(module.isModuleEnabled()){
          if(initMode) {
            module.initializeModule();
          } else {
            ActivationParams params = new ActivationParams(true, module.isBorrowed());
            module.activateLicenseNoEnable( params, AsyncParams.defaultAsynch() );
          }
        } else {
          // Disabled modules are released in both modes, so a preference change that turns a
          // module off frees its license.
          module.releaseLicense(AsyncParams.defaultAsynch());
        }
      }
    }
    
  }
  
  /**
   * Runs getModules() through AsyncCallHandler with the given params and waits with a timeout of
   * 1000, keeping listener callbacks from blocking indefinitely on the registry.
   */
  private List<LicenseModule> getModules(AsyncParams<List<LicenseModule>> params) {

    ICallable<List<LicenseModule>> callable = new ICallable<List<LicenseModule>>() {

      @SuppressWarnings("synthetic-access")
      public List<LicenseModule> call() throws Exception {
        return getModules();
      }
    };
    AsyncCallHandler<List<LicenseModule>> handler = new AsyncCallHandler<List<LicenseModule>>(
      callable, params);
    AsyncObjectResult<List<LicenseModule>> result = new AsyncObjectResult<List<LicenseModule>>(
      handler.invoke());
    List<LicenseModule> modules = result.waitForCompletion(1000);
    // A null result, such as a timeout, becomes an empty list so callers can iterate without a
    // null check.
    return modules == null ? Collections.<LicenseModule> emptyList() : modules;
  }


  /**
   * Checks if licensed feature is enabled.
   * 
   * @param sRequirementCode - requirement code.
   * @return <code>true</code> if required feature is enabled.
   */
  final public boolean isEnabled( String sRequirementCode ) {
    // Checks providers in order and stops at the first that enables the requirement; with no
    // providers the result is false.
    List<ILicenseDefinitionProvider> providers = _modules.getProviders();
    boolean bResult = false;
    for( ILicenseDefinitionProvider prov : providers ) {
      bResult = isEnabled( sRequirementCode, prov );
      if( bResult ) {
        break;
      }
    }
    return bResult;
  }

  /**
   * Checks if licensed feature is enabled.
   * 
   * @param sRequirementCode - requirement code.
   * @param sControllerId - controller id.
   * @return <code>true</code> if required feature is enabled.
   */
  final public boolean isEnabled( String sRequirementCode, String sControllerId ) {
    // An unknown controller falls back to the first provider with a warning; only an empty
    // provider list yields false.
    ILicenseDefinitionProvider provider = _modules.getProvider( sControllerId );
    if( provider == null ) {
      List<ILicenseDefinitionProvider> providers = _modules.getProviders();
      if( providers.isEmpty() ) {
        Logger.getLogger().warn(
          "No ILicenseDefinitionProvider for controller: " + sControllerId + ". " +
            "Unable to determine license status for " + sRequirementCode );
        return false;
      }
      Logger.getLogger().warn(
        "No ILicenseDefinitionProvider for controller: " + sControllerId + ". " +
          "Using default." );
      provider = providers.get( 0 );
    }
    return isEnabled( sRequirementCode, provider );
  }

  /**
   * Activates License
   * 
   * @param sControllerId - controller id.
   */
  public void activateLicense( String sControllerId ) {
    // Same fallback as isEnabled: unknown controller uses the first module, no modules logs and
    // returns.
    LicenseModule module = _modules.getModule( sControllerId );
    if( module == null ) {
      List<LicenseModule> modules = _modules.getModules();
      if( modules.isEmpty() ) {
        Logger.getLogger().warn(
          "No license module for controller: " + sControllerId + ". " +
            "Not activating license." );
        return;
      }
      Logger.getLogger().warn(
        "No license module for controller: " + sControllerId + ". " +
          "Using default." );
      module = modules.get( 0 );
    }
    // Already-configured modules are left alone, so repeated calls do not re-activate.
    if(module.isLicenseConfigured()){
      return;
    }
    
    ActivationParams params = new ActivationParams(true, module.isBorrowed());
    // Activation here is synchronous, unlike the listener-driven activation, so the caller waits
    // for it.
    module.activateLicenseNoEnable( params, AsyncParams.defaultSynch() );
  }

  /**
   * Releases transient license. Transient license will be released only if was previously
   * activated .
   *
   * @param sControllerId - controller id.
   */
  public void releaseLicense( String sControllerId ) {
    // Falls back to the first module when the controller is unknown; with no modules it logs and
    // does nothing.
    LicenseModule module = _modules.getModule( sControllerId );
    if( module == null ) {
      List<LicenseModule> modules = _modules.getModules();
      if( modules.isEmpty() ) {
        Logger.getLogger().warn(
          "None license modules for controller: " + sControllerId + " found. " +
            "Nothing to deactivate." );
        return;
      }
      Logger.getLogger().warn(
        "No license module for controller: " + sControllerId + ". " +
          "Deactivating default." );
      module = modules.get( 0 );
    }
    if( module != null ) {
      // Only enabled modules are released, and the success message is logged only in that case.
      if(module.isModuleEnabled()){
        module.releaseLicense( AsyncParams.defaultSynch() );
        Logger.getLogger().info(
          "License module for controller: " + sControllerId + " " +
            "released successfully." );
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.services.api.license.ILicenseService#notifyUsage(com.ellelia.xtest.services.api.license.ILicenseService.LicenseUsageEvent)
   */
  public void notifyUsage( LicenseUsageEvent event ) {
    // Broadcasts the event to every registered module, not just one controller.
    List<LicenseModule> modules = _modules.getModules();
    for( LicenseModule licenseModule : modules ) {
      notifyUsage( licenseModule, event );
    }
  }
  
  private void notifyUsage( LicenseModule module, LicenseUsageEvent event ) {
    // Read once before the switch; only the postpone events depend on it.
    boolean bLicenseConfigured = module.isLicenseConfigured();
    switch( event ) {
      // POSTPONE and POSTPONE_LONG extend auto-release only on configured modules, using the
      // normal or long timeout from LicenseConfiguration respectively.
      case POSTPONE:
        if( bLicenseConfigured ) {
          module.postponeAutoRelease( AsyncParams.defaultAsynch(), LicenseConfiguration.LICENSE_RELEASE_TIMEOUT );
        }
        break;
  
      case POSTPONE_LONG:
        if( bLicenseConfigured ) {
          module.postponeAutoRelease( AsyncParams.defaultAsynch(),
                                      LicenseConfiguration.LONG_LICENSE_RELEASE_TIMEOUT );
        }
        break;
  
      // SUSPEND maps to startActivity and RESTORE to finishActivity on the module, regardless of
      // whether a license is configured.
      case SUSPEND:
        module.startActivity();
        break;
  
      case RESTORE:
        module.finishActivity();
        break;
  
      // Any other event is logged per module and ignored.
      default:
        Logger.getLogger().warn(
          "Unsupported usage event: " + event + ", cannot apply to module " + module.getToolIdentifier() );
        break;
    }
  }

  /**
   * Returns max. limit connected with given requirementCode. If limit is not needed for requirementCode returns 0
   *
   * @param sRequirementCode - requirement code.
   * @return int max. limit connected with requirement code.
   */
  final public int getLimit( String sRequirementCode ) {
    // Result starts at 0, which is returned when no provider has a satisfied requirement for the
    // code.
    int result = 0;
    int value;
    List<ILicenseDefinitionProvider> providers = _modules.getProviders();
    for( ILicenseDefinitionProvider provider : providers ) {
      List<RequiredFeatures> collection = provider.getRequiredFeaturesForLimit( sRequirementCode );
      // Providers with no limit requirements for the code are skipped.
      if( UCollection.isEmpty(collection) ) {
        continue;
      }
      // A missing module makes isFeatureStatusOK false, so that provider contributes nothing.
      LicenseModule module = getModule( provider.getLicenseDefinition().getControllerId() );
      // only the first satisfied requirement of each provider counts
      for( RequiredFeatures requiredFeatures : collection ) {
        if( isFeatureStatusOK( module, requiredFeatures ) ) {
          value = requiredFeatures.getLimit();
          // -1 returns at once and outranks any positive limit; for example limits 5, -1, 10 from
          // three providers give -1.
          if( value == -1 ) {
            return -1;
          }
          // Otherwise the largest limit across providers wins; for example 5 from one provider and
          // 10 from another gives 10.
          result = Math.max( result, value );
          break;
        }
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.services.api.license.ILicenseService#getCurrentLicense(java.lang.String)
   */
  public ILicenseInfo getCurrentLicense( String toolId ) {
    // Returns null, after logging an error, when no module is registered for the tool id.
    LicenseModule module = _modules.getModule( toolId );
    if( module == null ) {
      Logger.getLogger().error("License module doesn't exist!");
      return null;
    }
    return module.getLicenseInfo()  ;
  }

  /**
   * Obtains definitions providers.
   * 
   * @return definitions providers.
   */
  final public ILicenseDefinitionProvider[] getDefinitionProviders() {
    // The array is sized from this first list, and the provider list is fetched a second time for
    // the copy.
    List<ILicenseDefinitionProvider> providers = getProviders();
    return getProviders().toArray( new ILicenseDefinitionProvider[providers.size()] );
  }

  /**
   * Both diagnostics methods ignore the context and level arguments and report on this service
   * instance.
   */
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return LicenseServiceDiagnostics.getServiceSettings( this );
  }

  public String getDiagnosticInfo( IParasoftServiceContext context,
                                      com.ellelia.xtest.services.api.diagnostics.IDiagnosableService.VerbosityLevel level ) {
    return LicenseServiceDiagnostics.getDiagnosticInfo( this );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.services.api.license.ILicenseService#addListener(com.ellelia.xtest.services.api.license.ILicenseListener)
   */
  public void addListener( ILicenseListener listener ) {
    // Listeners are held by the module registry, not by this service.
    _modules.addLicenseListener( listener );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.services.api.license.ILicenseService#removeListener(com.ellelia.xtest.services.api.license.ILicenseListener)
   */
  public void removeListener( ILicenseListener listener ) {
    _modules.removeLicenseListener( listener );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.services.api.license.ILicenseService#generateIdeLicense(java.lang.String)
   */
  public String generateIdeLicense( final String sControllerId ) {
    // Unlike activateLicense, there is no fallback to the first module here.
    LicenseModule module = _modules.getModule( sControllerId );
    if( module == null ) {
      // The "xtest" id with no module of its own gets a license derived from any module whose main
      // feature is OK.
      if("xtest".equals(sControllerId)) {
        return generateXtestVMLicense();
      }
      
      Logger.getLogger().error("License module doesn't exist!");
      return null;
    }
    return generateIdeLicense(module);
  }

  public String getSignature() {
    return SIGNATURE;
  }
    
  /**
   * Returns context in which the service was created.
   * 
   * @return context.
   */
  public IParasoftServiceContext getContext() {
    return _context;
  }

  public Set<String> getRegisteredTools() {
    return _modules.getRegisteredTools();
  }

  /**
   * Obtains license modules.
   * 
   * @return license modules.
   */
  public List<LicenseModule> getModules() {
    return _modules.getModules();
  }

  /**
   * Creates a license server REST client through the license module of the given controller.
   *
   * @param clientType type of the client
   * @param sControllerId controller id of the license module
   */
  public <API extends ILicenseServerRestClient> API createAPIClient( Class<API> clientType, String sControllerId )
    throws ClientNotAvailableException {
    // Throws instead of returning null so callers cannot receive a client for a missing module.
    LicenseModule module = getModule( sControllerId );
    if( module == null ) {
      throw new ClientNotAvailableException( "No license module for controller: " + sControllerId );
    }
    return module.createAPIClient( clientType );
  }

  /**
   * Obtains license module.
   * 
   * @param sToolId tool id.
   * @return license module.
   */
  public LicenseModule getModule( String sToolId ) {
    return _modules.getModule( sToolId );
  }

  /**
   * Obtains definitions.
   * 
   * @return definitions.
   */
  public List<LicenseDefinition> getDefinitions() {
    return _modules.getDefinitions();
  }

  /**
   * Obtain license storages.
   * 
   * @return license storages.
   */
  public List<LicenseDefinitionStorage> getStorages() {
    return _modules.getStorages();
  }
  
  /**
   * Obtain license providers.
   * 
   * @return license providers.
   */
  public List<ILicenseDefinitionProvider> getProviders() {
    return _modules.getProviders();
  }
    
  /**
   * Disposes the instance.
   */
  public void dispose() {
    // Unregisters the listener from both sources it may have been attached to; the lookups are
    // repeated against the stored context.
    if (_dtpPreferencesListner!=null) {
      IPreferences preferences = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, _context);
      if (preferences!=null) {
        preferences.removePreferencesListener(_dtpPreferencesListner);
      }

      IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(_context);
      if (oidcService!=null) {
        oidcService.removeServiceStateListener(_dtpPreferencesListner);
      }
    }
    
    if(!_bReleaseOnExit){
      Logger.getLogger().info("Not releasing license on application exit.");
    }
    
    // Module disposal gets the release-on-exit flag, which decides whether licenses are released
    // at shutdown.
    _modules.dispose( _bReleaseOnExit );
  }

  /**
   * Captures the module's current feature states into a snapshot used to write the IDE license.
   */
  private String generateIdeLicense(LicenseModule module) {
    LicenseDefinition definition = module.getDefinition();
    
    // Starts from the definition's main feature with LicenseType.Local.
    FeaturesStates featuresStates = new FeaturesStates(definition.getMainFeature(), LicenseType.Local, false);
    for(LicenseFeature feature:definition.getAllFeatures()) {
      // Each feature check is synchronous; a feature that is not OK is recorded as NO_FEATURE
      // rather than omitted.
      boolean bFeatureStatusOk = module.isFeatureStatusOK( feature, AsyncParams.defaultSynch() ).booleanValue();
      featuresStates.setState( feature, bFeatureStatusOk ? LicenseStatus.OK : LicenseStatus.NO_FEATURE );
    }
      
    return generateIdeLicense(definition, featuresStates, module.getMachineId());
  }
  
  /**
   * Builds a license from XtestLicense's definition, borrowing the machine id of the first module
   * whose main feature is OK.
   */
  private String generateXtestVMLicense() {
    LicenseDefinition xtestDefinition = XtestLicense.createDefinition();
    List<LicenseModule> modules = _modules.getModules();
    LicenseModule module;
    for(Iterator<LicenseModule> i = modules.iterator(); i.hasNext(); ){
        module = i.next();
        LicenseFeature mainFeature = module.getDefinition().getMainFeature();
        // Modules are checked in registry order, and the first with an OK main feature is used.
        if( module.isFeatureStatusOK( mainFeature, AsyncParams.defaultSynch() ).booleanValue() )
        {
          FeaturesStates featuresStates = new FeaturesStates( mainFeature, LicenseType.Local, false );
          // Every xtest feature is marked OK, whatever the chosen module's other features report.
          for( LicenseFeature feature : xtestDefinition.getAllFeatures() ) {
            featuresStates.setState( feature, LicenseStatus.OK );
          }
          return generateIdeLicense( xtestDefinition, featuresStates, module.getMachineId() );
        } 
    }
    // No module with an OK main feature means no xtest license.
    return null;
  }
    
  private String generateIdeLicense( LicenseDefinition definition, FeaturesStates featuresStates, int machineId ) 
  {
    try {
      LicenseControllerInfo appIdentifier= definition.getLicenseControllerInfo();
      
      // A new temp file per call, removed when the JVM exits.
      File file = File.createTempFile(LIC_FILE_PREFIX, null);
      file.deleteOnExit();
  
      // saveIdeLicense returns false when it has no data or encryption fails; both cases yield
      // null.
      if(!saveIdeLicense(appIdentifier, featuresStates, machineId, file)){
        return null;
      }
      
      // The returned value carries the encrypted path of the license file, not its content, so the
      // file must still exist when the value is used.
      return new StringBuilder(IDE_LICENSE_PASSWORD_PREFIX).append(CryptUtil.encryptPassword(file.getPath())).toString();     
      
    } catch (Throwable thr) {
      // Any Throwable, including I/O and XML errors from saving, is logged and the method returns
      // null.
      Logger.getLogger().error("IDE license generation failed.");
    }
    return null;
  }
  
  private boolean saveIdeLicense(LicenseControllerInfo appIdentifier, FeaturesStates fs, int machineId, File file) 
    throws IOException, XMLException, XMLWriteException {
     byte[] aData = null;
     ByteArrayOutputStream baos = null;
     try {
       baos = new ByteArrayOutputStream();

       // Builds a fresh XML document whose only root is an IDE_LICENSE element filled by
       // IdeLicenseDescription.store.
       Document document = XMLUtil.getCleanXmlDocument();
       Element ideLicenseElement = document.createElement(IDE_LICENSE_TAG);
       IdeLicenseDescription ideLicense = new IdeLicenseDescription( appIdentifier.getId(), 
                                                                     1000L, 
                                                                     fs, 
                                                                     appIdentifier, 
                                                                     machineId );
       ideLicense.store(document, ideLicenseElement);
       document.appendChild(ideLicenseElement);
       // Serialized as UTF-8 into memory so the bytes can be encrypted before touching disk.
       XMLUtil.writeXmlDocument(document, baos, "UTF-8");
       Logger.getLogger().debug( "Writing IDE License to XML document with encoding UTF-8");

       aData = baos.toByteArray();
     } finally {
       // The in-memory stream is closed even when building or writing the document throws; those
       // exceptions then propagate to the caller.
       IOUtils.close(baos);
     } 

     // Empty output is treated as failure and nothing is written to the file.
     if(aData == null || aData.length == 0){
       Logger.getLogger().error("There is no data from IDE license description.");
       return false;
     }
     
     // Only encrypted bytes reach the file; a null result from encryption stops the save.
     aData = CryptUtil.encrypt(aData);
     if(aData == null){
       Logger.getLogger().error("IDE license - encryption failed.");
       return false;
     }
    
     BufferedOutputStream bos = null;
     try {
       // Overwrites the temp file with the encrypted data; the stream is closed in finally.
       bos = new BufferedOutputStream(new FileOutputStream(file));
       bos.write(aData);
     } finally {
       IOUtils.close(bos);
     }
    
     return true;
   }

  /**
   * Reads "license.release.on.exit" from the context preferences; a missing property means true.
   */
  private static boolean isReleaseOnExit(IParasoftServiceContext context) {
    Properties preferences = context.getPreferences();
    String sValue = preferences.getProperty( "license.release.on.exit" );
    if( sValue != null ) {
      // Boolean.parseBoolean gives true only for "true" in any case, so any other present value
      // disables release on exit.
      return Boolean.parseBoolean( sValue );
    }
    return true;
  }
  
  /**
   * Resolves the provider's requirement: unknown code or ALWAYS_DISABLE gives false, ALWAYS_ENABLE
   * gives true without consulting a module, and anything else is checked against the provider's
   * module.
   */
  private boolean isEnabled( String sRequirementCode, ILicenseDefinitionProvider provider ) {
    RequiredFeatures requiredFeatures = provider.getRequiredFeatures( sRequirementCode );
    if( requiredFeatures == null ) {
      // requirement code is not defined by provider
      return false;
    } else if( requiredFeatures == RequiredFeatures.ALWAYS_DISABLE ) {
      return false;
    } else if( requiredFeatures == RequiredFeatures.ALWAYS_ENABLE ) {
      return true;
    }
    // The module is looked up by the provider's controller id; isFeatureStatusOK handles a null
    // result.
    LicenseModule module = _modules.getModule( provider.getLicenseDefinition().getControllerId() );
    // The feature check is timed under a meter named per requirement code, and the meter is
    // stopped even if the check throws.
    PerformanceMeter meter = LicenseProfiler.getMeter(
      LicenseService.class,
      "LicenseService.isEnabled[" + sRequirementCode + ']' );
    meter.start();
    try {
      return isFeatureStatusOK( module, requiredFeatures );
    } finally {
      meter.stop();
    }
  }

  /**
   * Evaluates a requirement's features against a module with synchronous status checks; a null
   * module gives false.
   */
  protected boolean isFeatureStatusOK( LicenseModule module, RequiredFeatures features ) {
    if( module == null ) {
      return false;
    }
    LicenseFeature[] aFeatures = features.getFeatures();
    // A requirement listing no features counts as satisfied.
    if( UArrays.isEmpty( aFeatures ) ) {
      return true;
    }

    // Result starts false and is set true only by the ANY branch.
    boolean bResult = false;
    for( LicenseFeature feature : aFeatures ) {
      boolean bStatus = module.isFeatureStatusOK( feature, AsyncParams.defaultSynch() ).booleanValue();
  
      // With the ANY strategy the first OK feature ends the loop with true; for example features A
      // (not OK) and B (OK) give true.
      if( bStatus && features.getCheckStrategy() == RequiredFeatures.CheckStrategy.ANY ) {
        bResult = true;
        break;
      }
      // With the ALL strategy the loop stops at the first feature that is not OK.
      if( !bStatus && features.getCheckStrategy() == RequiredFeatures.CheckStrategy.ALL ) {
        bResult = false;
        break;
      }
    }
    return bResult;
  }
}
