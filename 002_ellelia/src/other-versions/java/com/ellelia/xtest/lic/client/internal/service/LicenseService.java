/*
 * Answers license questions by passing each requirement code to the registered definition
 * providers, then checking the license modules that share their controller ids; both are held by a
 * LicenseServiceModules instance. A provider turns a code into RequiredFeatures. That is either a
 * fixed enable or disable marker, or a feature set that is checked against the matching module
 * under an ANY or ALL strategy. Construction reads the release-on-exit preference and starts a
 * background thread. That thread subscribes a listener to DTP preference changes and OIDC token
 * events, and on each event the listener reactivates enabled modules and releases the rest.
 * dispose detaches that listener, then disposes the modules with the release-on-exit flag.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncObjectResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.lic.client.internal.LicenseProfiler;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.RequiredFeatures;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * API of the {@link ILicenseService} service.
 * <p>
 * This class should not be used directly. Use {@link ILicenseService} instead.
 *
 */
public class LicenseService implements ILicenseService, IParasoftServiceWithDispose, IDiagnosableService {

  // PROPERTIES
  private final LicenseServiceModules _modules;
  /**
   * Read once at construction from the "license.release.on.exit" preference, defaulting to true,
   * and passed to the modules when the service is disposed.
   */
  private final boolean _bReleaseOnExit;
  private final IParasoftServiceContext _context;

  /**
   * Assigned by the background thread started in the constructor, so it stays null until that
   * thread finds DTP preferences; dispose detaches it only when it is non-null.
   */
  private PreferencesListener _dtpPreferencesListner = null;

  // GENERAL
  /**
   * Default constructor.
   */
  public LicenseService() {
    this(new RawServiceContext());
  }

  /**
   * Constructor with service context.
   */
  public LicenseService( IParasoftServiceContext context ) {
    // The modules holder is built from the same context the service keeps, so both see the same
    // preferences and services.
    this(context, new LicenseServiceModules(context));
  }

  /**
   * Constructor with service context and license modules.
   */
  LicenseService( IParasoftServiceContext context, LicenseServiceModules modules ) {
    _context = context;
    _modules = modules;
    _bReleaseOnExit = isReleaseOnExit( context );
    // Runs last, so _modules is already assigned before any preference or token event can reach
    // preferencesChanged, which reads modules through it.
    initializeDtpListener( context );
  }

  /**
   * Registration runs on its own thread, so the constructor does not wait on the preference or
   * OIDC lookups; any Throwable is only logged, leaving registration incomplete.
   */
  private void initializeDtpListener( final IParasoftServiceContext context ) {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          IPreferences p = PreferencesServiceUtil.getPreferences(IDtpPreferences.class, context);
          // Without DTP preferences nothing is registered, so neither preference changes nor OIDC
          // token events will trigger license refreshes.
          if (p == null) {
            return;
          }

          _dtpPreferencesListner = new PreferencesListener();
          p.addPreferencesListener(_dtpPreferencesListner);

          // The same listener also handles OIDC token availability and expiry, but only when a
          // stateful OIDC service exists in the context.
          IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(context);
          if (oidcService != null) {
            oidcService.addServiceStateListener(_dtpPreferencesListner);
          }
        }
        catch (Throwable thr) {
          Logger.getLogger().error(thr);
        }
      }
    });

    t.start();
  }

  private List<LicenseModule> getModules( AsyncParams params ) {
    // Fetch the modules through an async call, waiting at most one second for the result.
    ICallable internalCall = new ICallable() {
      @Override
      public Object call() throws Exception {
        return getModules();
      }
    };

    AsyncCallHandler handler = new AsyncCallHandler(internalCall, params);
    AsyncObjectResult result = new AsyncObjectResult(handler.invoke());

    Object oModules = result.waitForCompletion(1000L);
    // A result that is not a List, including null, becomes an empty list, so the listener then
    // acts on no modules for that event.
    if (!(oModules instanceof List<?>)) {
      return Collections.emptyList();
    }

    return (List<LicenseModule>)oModules;
  }

  // PUBLIC METHODS
  /**
   * {@inheritDoc}
   *
   * <p>
   * <b>Note:</b> See {@link ILicenseService#isEnabled(String)} for more details.
   */
  @Override
  public final boolean isEnabled( String sRequirementCode ) {
    // Providers are tried in registration order and the first one that grants the requirement
    // wins; with no providers, or none granting it, the result is false.
    List<ILicenseDefinitionProvider> providers = _modules.getProviders();

    boolean bResult = false;
    for (ILicenseDefinitionProvider prov : providers) {
      bResult = isEnabled(sRequirementCode, prov);
      if (bResult) {
        break;
      }
    }

    return bResult;
  }

  /**
   * {@inheritDoc}
   *
   * <p>
   * <b>Note:</b> See {@link ILicenseService#isEnabled(String, String)} for more details.
   */
  @Override
  public final boolean isEnabled( String sRequirementCode, String sControllerId ) {
    // An unknown controller id falls back to the first registered provider; e.g. with providers
    // [A, B] and no match, only A is checked.
    ILicenseDefinitionProvider provider = _modules.getProvider(sControllerId);

    if (provider == null) {
      List<ILicenseDefinitionProvider> providers = _modules.getProviders();

      if (providers.isEmpty()) {
        Logger.getLogger().warn(
          "No ILicenseDefinitionProvider for controller: " + sControllerId
            + ". Unable to determine license status for " + sRequirementCode);
        return false;
      }

      Logger.getLogger().warn(
        "No ILicenseDefinitionProvider for controller: " + sControllerId
          + ". Using default.");
      provider = providers.get(0);
    }

    return isEnabled(sRequirementCode, provider);
  }

  /**
   * Uses the same fallback as isEnabled: an unknown controller id uses the first module, and with
   * no modules at all nothing is activated.
   */
  @Override
  public void activateLicense( String sControllerId ) {
    LicenseModule module = _modules.getModule(sControllerId);
    if (module == null) {
      List<LicenseModule> modules = _modules.getModules();
      if (modules.isEmpty()) {
        Logger.getLogger().warn(
          "No license module for controller: " + sControllerId
            + ". Not activating license.");
        return;
      }

      Logger.getLogger().warn(
        "No license module for controller: " + sControllerId
          + ". Using default.");
      module = modules.get(0);
    }

    // A module that already has a license configured is left untouched; otherwise activation runs
    // synchronously and keeps the module's borrowed flag.
    if (module.isLicenseConfigured()) {
      return;
    }
    ActivationParams params = new ActivationParams(true, module.isBorrowed());
    module.activateLicenseNoEnable(params, AsyncParams.SYNCH);
  }

  /**
   * {@inheritDoc}
   *
   * <p>
   * <b>Note:</b> See {@link ILicenseService#getLimit(String)} for more details.
   */
  @Override
  public final int getLimit( String sRequirementCode ) {
    // The result is the highest limit across providers, each contributing the limit of its first
    // passing entry; -1 means unlimited and returns at once. Example: limits 5 and 10 give 10, 5
    // and -1 give -1, and no passing entry gives 0.
    int nResult = 0;
    List<ILicenseDefinitionProvider> providers = _modules.getProviders();
    for (ILicenseDefinitionProvider prov : providers) {
      List<RequiredFeatures> list = prov.getRequiredFeaturesForLimit(sRequirementCode);
      if (UCollection.isEmpty(list)) {
        continue;
      }

      // The module is looked up by the provider's controller id; a null module makes every entry
      // fail in isFeatureStatusOK.
      LicenseModule module = getModule(prov.getLicenseDefinition().getControllerId());
      for (RequiredFeatures rf : list) {
        if (isFeatureStatusOK(module, rf)) {
          int nLimit = rf.getLimit();
          // -1 means unlimited
          if (nLimit == -1) {
            return nLimit;
          }
          nResult = Math.max(nResult, nLimit);
          // Only the first passing entry of a provider counts, so list order sets priority within
          // one provider.
          break;
        }
      }
    }
    return nResult;
  }

  /**
   * Returns current license of the module registered with given tool id.
   */
  @Override
  public ILicenseInfo getCurrentLicense( String sToolId ) {
    // There is no fallback to a default module here: an unknown id logs an error and returns null.
    LicenseModule module = _modules.getModule(sToolId);

    if (module == null) {
      Logger.getLogger().error("License module doesn't exist!");
      return null;
    }

    return module.getLicenseInfo();
  }

  /**
   * {@inheritDoc}
   *
   * @see ILicenseService#getDefinitionProviders()
   */
  @Override
  public final ILicenseDefinitionProvider[] getDefinitionProviders() {
    // Copies the modules holder's provider list into an array sized to match it.
    List<ILicenseDefinitionProvider> providers = getProviders();
    return getProviders().toArray(new ILicenseDefinitionProvider[providers.size()]);
  }

  /**
   * Returns license service settings.
   *
   * @return Service settings.
   */
  @Override
  public Properties getServiceSettings( IParasoftServiceContext serviceContext ) {
    // Delegates to LicenseServiceDiagnostics, which may block for roughly ten seconds while an
    // enabled OIDC service is not yet ready.
    return LicenseServiceDiagnostics.getServiceSettings(this);
  }

  /**
   * @see IDiagnosableService#getDiagnosticInfo(IParasoftServiceContext, IDiagnosableService.VerbosityLevel)
   */
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, IDiagnosableService.VerbosityLevel level ) {
    return LicenseServiceDiagnostics.getDiagnosticInfo(this);
  }

  /**
   * Adds a new license listener to license service.
   */
  @Override
  public void addListener( ILicenseListener listener ) {
    _modules.addLicenseListener(listener);
  }

  /**
   * Removes the license listener from license service.
   */
  @Override
  public void removeListener( ILicenseListener listener ) {
    _modules.removeLicenseListener(listener);
  }

  @Override
  public String generateIdeLicense( String sControllerId ) {
    // Like getCurrentLicense, this uses no default module; an unknown id logs an error and returns
    // null.
    LicenseModule module = _modules.getModule(sControllerId);

    if (module == null) {
      Logger.getLogger().error("License module doesn't exist!");
      return null;
    }

    return module.generateIdeLicense();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSignature() {
    // Returns the fixed signature string declared near the end of this class.
    return SIGNATURE;
  }

  @Override
  public IParasoftServiceContext getContext() {
    return _context;
  }

  // MODULES ------------------------------------------------------------------

  /**
   * Returns the list of registered tools.
   *
   * @return Registered tools ids.
   */
  public Set<String> getRegisteredTools() {
    return _modules.getRegisteredTools();
  }

  /**
   * Returns list of system registered modules.
   *
   * @return List of system registered modules.
   */
  public List<LicenseModule> getModules() {
    return _modules.getModules();
  }

  /**
   * Returns module registered with given tool id.
   *
   * @return LicenseModule or null.
   */
  public LicenseModule getModule( String sToolId ) {
    return _modules.getModule(sToolId);
  }

  // DEFINITIONS --------------------------------------------------------------

  /**
   * Returns a list of system registered definitions.
   *
   * @return Definitions.
   * @see ILicenseService#getDefinitions()
   */
  @Override
  public List<LicenseDefinition> getDefinitions() {
    return _modules.getDefinitions();
  }

  /**
   * Returns a list of registered licenses storages.
   *
   * @return Not null.
   *
   * @see ILicenseService#getStorages()
   */
  @Override
  public List<LicenseDefinitionStorage> getStorages() {
    return _modules.getStorages();
  }

  /**
   * Returns a list of system registered license definitions providers.
   *
   * @return Not null.
   */
  public List<ILicenseDefinitionProvider> getProviders() {
    return _modules.getProviders();
  }

  // CLEANUP ------------------------------------------------------------------

  /**
   * Disposes object instance.
   */
  @Override
  public void dispose() {
    // The listener exists only if the background registration thread created it.
    if (_dtpPreferencesListner != null) {
      IDtpServiceRegistry serviceRegistry = ServiceUtil.getService(IDtpServiceRegistry.class, _context);
      if (serviceRegistry != null) {
        serviceRegistry.getPreferences().removePreferencesListener(_dtpPreferencesListner);
      }
      IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService(_context);
      if (oidcService != null) {
        oidcService.removeServiceStateListener(_dtpPreferencesListner);
      }
    }
    // When release is disabled this is only logged; the flag still goes to the modules, which
    // decide what to release.
    if (!_bReleaseOnExit) {
      Logger.getLogger().info("Not releasing license on application exit.");
    }
    _modules.dispose(_bReleaseOnExit);
  }

  // PRIVATE METHODS ----------------------------------------------------------

  private static boolean isReleaseOnExit( IParasoftServiceContext context ) {
    // Boolean.parseBoolean treats any value other than a case-insensitive "true" as false; a
    // missing key means the license is released on exit.
    Properties preferences = context.getPreferences();
    String sValue = preferences.getProperty("license.release.on.exit");
    if (sValue != null) {
      return Boolean.parseBoolean(sValue);
    }
    return true;
  }

  /**
   * Evaluates one provider. The two shared constants are compared by identity, so a distinct
   * RequiredFeatures instance is always checked as a normal feature set against the module.
   */
  private boolean isEnabled( String sRequirementCode, ILicenseDefinitionProvider provider ) {
    RequiredFeatures requiredFeatures = provider.getRequiredFeatures(sRequirementCode);
    if (requiredFeatures == null) {
      // requirement is not covered by this controller
      return false;
    }
    else if (requiredFeatures == RequiredFeatures.ALWAYS_DISABLE) {
      // special case: always disabled
      return false;
    }
    else if (requiredFeatures == RequiredFeatures.ALWAYS_ENABLE) {
      // special case: always enabled
      return true;
    }
    else {
      // standard feature to check
      LicenseModule module = _modules.getModule(provider.getLicenseDefinition().getControllerId());

      // Only the module feature check is timed; the meter is stopped in finally even if the check
      // throws.
      PerformanceMeter meter = LicenseProfiler.getMeter(LicenseService.class, "LicenseService.isEnabled[" + sRequirementCode + ']');
      meter.start();
      try {
        return isFeatureStatusOK(module, requiredFeatures);
      }
      finally {
        meter.stop();
      }
    }

  }

  /**
   * A null module fails and an empty feature list passes. ALL starts true and stops at the first
   * failing feature; ANY starts false and stops at the first passing one. Example: ANY over [fail,
   * ok] gives true, ALL over [ok, fail] gives false, and any other strategy gives false.
   */
  protected boolean isFeatureStatusOK( LicenseModule module, RequiredFeatures features ) {
    if (module == null) {
      return false;
    }

    LicenseFeature[] aFeatures = features.getFeatures();
    if (UArrays.isEmpty(aFeatures)) {
      return true;
    }

    boolean bResult = features.getCheckStrategy() == RequiredFeatures.CheckStrategy.ALL;
    for (LicenseFeature feature : aFeatures) {
      // Each feature is checked synchronously on the caller's thread.
      boolean bStatus = module.isFeatureStatusOK(feature, AsyncParams.SYNCH);

      if (bStatus && features.getCheckStrategy() == RequiredFeatures.CheckStrategy.ANY) {
        bResult = true;
        break;
      }
      if (!bStatus && features.getCheckStrategy() == RequiredFeatures.CheckStrategy.ALL) {
        bResult = false;
        break;
      }
    }

    return bResult;
  }

  // LICENSE SIGNATURE --------------------------------------------------------

  private static final String SIGNATURE =
    "OtNMHFsVAqafSHatAJOqJ5wH14pojgc6v8Z87zTh1d1FMA1vbh+5XzvbtDXsEKMiFr3m4b"
      + "ZsBCCbdNyoxjq8b42/xQq6OYIxApWux6NBOi+oPtXnJ5KFyfi/gpqhPAkzvjml/nmwWEi9"
      + "kSNRRfrYYVo4vtXEjkgk6N6vdlSAXxew0/VLw6lutRIIWpVBE0XHn9AWKpmgpiz943wlAb"
      + "Um1ywZhDkC+0dMdAwsSwoe0mrKAIQhG1fIBh3+pejQNelXcY2OVNtHvlPT5kzl1kMo5L0+"
      + "ESbjOpopSIp4UjNsHr2aufUAt2F9tlFRs+HelcE2A6IGkUtEvuxONx5e7fu8ew==";

  /**
   * Shared handler for DTP preference changes and OIDC token events; both token events lead to the
   * same module refresh.
   */
  private class PreferencesListener implements IPreferencesListener, IOidcStatefulService.IOidcStateListener {

    @Override
    public void accessTokenAvailable() {
      preferencesChanged();
    }

    @Override
    public void accessTokenExpired() {
      preferencesChanged();
    }

    @Override
    public void preferencesChanged() {
      // Modules are fetched with a one-second cap. Then each enabled module is reactivated and
      // every other module is released, all asynchronously.
      List<LicenseModule> modules = getModules(AsyncParams.ASYNCH);
      for (LicenseModule module : modules) {
        if (module.isModuleEnabled()) {
          ActivationParams params = new ActivationParams(true, module.isBorrowed());
          module.activateLicenseNoEnable(params, AsyncParams.ASYNCH);
        }
        else {
          module.releaseLicense(AsyncParams.ASYNCH);
        }
      }
    }
  }

}
