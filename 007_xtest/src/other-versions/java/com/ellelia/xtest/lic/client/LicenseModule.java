package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.lic.client.internal.BorrowedLicenseDescription;
import com.ellelia.xtest.lic.client.internal.InternalLicenseManager;
import com.ellelia.xtest.lic.client.internal.LicenseProfiler;
import com.ellelia.xtest.lic.client.internal.LicenseServerDescriptor;
import com.ellelia.xtest.lic.client.internal.WaitForTokens;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Per-definition facade over the internal license manager and token waiting. The enabled flag
 * lives in the tool-prefixed "license.enabled" preference.
 */
public class LicenseModule
{
  public final static String MODULE_NAME = LicenseModule.class.getName();

  /** Instance of the license manager */
  private final InternalLicenseManager _licenseManager;

  /** Instance of wait for tokens service */
  private final WaitForTokens _waitForTokens;

  /**
   * Holds the information on the license controller known by this {@link LicenseModule}
   */
  private final LicenseDefinition _definition;

  private final LicenseDefinitionStorage _storage;

  /**
   * When false, the module always counts as enabled, and setModuleEnabled does nothing.
   */
  private final boolean _bCanDisableModule;

  //====================================================================================================================
  // Methods intended for use by clients (e.g. plug-ins)
  //====================================================================================================================

  public LicenseModule(LicenseDefinitionStorage storage, boolean bCanDisableModule) {
    // The storage must be set first, because the manager is built from it and WaitForTokens wraps
    // the manager.
    _storage = storage;
    _definition = storage.getDefinition();
    _bCanDisableModule = bCanDisableModule;
    _licenseManager = new InternalLicenseManager(_storage);
    _waitForTokens = new WaitForTokens(_licenseManager);
  }
  
  /**
   * @return {@link LicenseDefinition} corresponding to this {@link LicenseModule}
   */
  public LicenseDefinition getDefinition() {
    return _definition;
  }
  
  /**
   * @return {@link LicenseDefinitionStorage} corresponding to this {@link LicenseModule}
   */
  public LicenseDefinitionStorage getDefinitionStorage() {
    return _storage;
  }
  
  public void printLicenseInfo( PrintStream out ) {
    _licenseManager.printInfo(out);
  }

  /**
   * @return {@code true} if module is ready to work (meaning it is enabled and local license provider is already initialized)
   */
  public boolean isModuleReady() {
    return _licenseManager.isModuleReady();
  }

  /**
   * @return {@code true} if activation of license is controlled by the network
   */
  public boolean isActivationControlledByNetwork() {
    return _licenseManager.isActivationControlledByNetwork();
  }

  /**
   * Checks if this {@link LicenseModule} has it's license configured with all information it needs to check activate it.
   * @return {@code true} if license configuration is complete enough to return license status
   */
  public boolean isLicenseConfigured() {
    return _licenseManager.isLicenseConfigured();
  }

  /**
   * Gets status of the license.
   */
  public LicenseStatusResult getLicenseStatus( AsyncParams<LicenseStatus> callParams ) {
    return _licenseManager.getLicenseStatus(callParams);
  }

  /**
   * @return {@code true} if given module is enabled
   * @see #setModuleEnabled(boolean)
   */
  public boolean isModuleEnabled() {
    if (!_bCanDisableModule) {
      return true;
    }
    final IParasoftPreferenceStore dataStore = _storage.getDataStore();
    // Reads the tool-prefixed flag, which LicenseDefinitionStorage defaults to true.
    return dataStore.getBoolean(_storage.getToolKey("license.enabled"));
  }

  /**
   * Sets enabled flag of this module. Disabled module will not accept calls
   * for activating license.
   */
  public void setModuleEnabled( boolean bEnabled ) {
    if (!_bCanDisableModule) {
      return;
    } 
    final IParasoftPreferenceStore dataStore = _storage.getDataStore();
    // The value is saved at once. If saving fails, the error is logged and the in-memory value
    // stays changed.
    dataStore.setValue(_storage.getToolKey("license.enabled"), bEnabled);
    try {
      dataStore.store();
      Logger.getLogger().debug("Module "+_definition.getLicenseControllerInfo()+", enabled state set: "+bEnabled);
    } catch (PreferenceException e) {
      Logger.getLogger().error(e);
    }
  }

  /**
   * Marks license module as disposing - to prevent concurrent modification issues.
   */
  public void setModuleDisposing() {
    _licenseManager.setModuleDisposing();
  }

  /**
   * Activates license without changing enabled state of this license module.
   * When license module is disabled, this method returns <code>false</code>.
   */
  public AsyncBoolResult activateLicenseNoEnable( ActivationParams params, AsyncParams<Boolean> asyncParams) {
    // A disabled module returns a completed false result without contacting the manager.
    if (!isModuleEnabled()) {
      return AsyncBoolResult.getFalse(asyncParams);
    }
    return _licenseManager.activateLicense(params, asyncParams);
  }
  
  /**
   * Activates license without changing enabled state of this license module.
   * When license module is disabled, this method returns <code>false</code>.
   */
  public AsyncBoolResult activateLicenseNoEnable( AsyncParams<Boolean> asyncParams) {
    return activateLicenseNoEnable(null, asyncParams);
  }
  
  /**
   * Checks out license and activates all features available under current login.
   * If module is disabled it will activate it.
   * @param params provided activation params
   * @deprecated use {@link LicenseModule#activateLicenseNoEnable(ActivationParams, AsyncParams)} which
   * does not enable module.
   */
  @Deprecated
  public AsyncBoolResult activateLicense( ActivationParams params, AsyncParams<Boolean> asyncParams ) {
    // Enabling here also saves the flag. When the module cannot be disabled it always counts as
    // enabled, so this step is skipped.
    if (!isModuleEnabled()) {
      setModuleEnabled(true);
    }
    return _licenseManager.activateLicense(params, asyncParams);
  }
    
  /**
   * Checks out license and activates all features available under current login.
   * If module is disabled it will activate it.
   * @deprecated use {@link LicenseModule#activateLicenseNoEnable(AsyncParams)} which
   * does not enable module.
   */
  @Deprecated
  public AsyncBoolResult activateLicense( AsyncParams<Boolean> callParams ){
    return activateLicense(null, callParams);
  }

  /**
   * Releasing is a license-check stop with the release flag set.
   */
  public void releaseLicense( AsyncParams callParams ) {
    stopLicenseCheck(callParams, true);
  }

  public void stopLicenseCheck( AsyncParams callParams, boolean bReleaseLicense ) {
    _licenseManager.stopLicenseCheck(callParams, bReleaseLicense);
  }

  /**
   * Tells whether system already started checking for license. Nevertheless it
   * may be problematic due to multithreading as launching license check is not
   * executed synchronously. Chances for false-positive check on first call
   * when updating UI are really low, yet they are present. Users of this method
   * should take this in mind.
   */
  public boolean isLicenseCheckStarted() {
    return _licenseManager.isLicenseCheckStarted();
  }

  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout ) {
    _licenseManager.configureNextAutoReleaseTime(asyncParams, lTimeout);
  }

  /**
   * Gets a boolean value whether status of particular feature allows for running 
   * tests. If calling context requests synchronous call, this method will block 
   * until getting the value. If asynchronous call was requested, returned object 
   * will have its already completed, synchronous flag set to 'false'.
   * @param feature feature for which verified status will be retrieved
   * @param callParams parameters of caller invocation request
   * @return global status of the license for given feature
   */
  public AsyncBoolResult isFeatureStatusOK( LicenseFeature feature, AsyncParams callParams ) {
    // When the caller waits, the status is requested synchronously and converted below. Otherwise
    // a callback converts the later LicenseStatus to a boolean, and completes the result only if
    // the caller supplied callbacks.
    AsyncParams params = AsyncParams.SYNCH;
    final AsyncBoolResult boolResult = new AsyncBoolResult();
    if ( !callParams.isWaitToFinish() ) {
      IAsyncCallback callback = callbackResult -> {
        IAsyncCallback[] aCallbacks = callParams.getCallbacks();
        if(aCallbacks != null && aCallbacks.length != 0) {
          LicenseStatus status = (LicenseStatus)callbackResult.getResponse();
          boolean bOK = isStatusOK(status);
          boolResult.setCompleted(callbackResult.isCompletedSynchronously(), bOK, aCallbacks);
        }
      };
      params = new AsyncParams<LicenseStatus>(callback);
    }

    LicenseStatusResult result = getFeatureStatus(feature, params);
    // Whenever the status call completes synchronously, the result is completed here as
    // synchronous, whichever mode was requested.
    if( result.isCompletedSynchronously() ) {
      boolResult.setCompleted(true, isStatusOK(result.getStatus()), callParams.getCallbacks());
    }

    return boolResult;
  }

  /**
   * Makes quick check if license status is satisfactory
   * @return returns status value
   */
  private static boolean isStatusOK( LicenseStatus status ) {
    // A missing status counts as not OK.
    if( status == null ) {
      return false;
    }
    return status.isOK();
  }

  /**
   * Gets status of particular feature allows for running tests. If calling context
   * requests synchronous call, this method will block until getting the value.
   * If asynchronous call was requested, returned object will have its already completed,
   * synchronous flag set to 'false'.
   * @param feature feature for which verified status will be retrieved
   * @param callParams parameters of caller invocation request
   * @return global status of the license for given feature
   */
  public LicenseStatusResult getFeatureStatus( LicenseFeature feature, AsyncParams callParams ) {
    LicenseStatusResult result = _licenseManager.getFeatureStatus(feature, callParams);

    // Token waiting applies only in command-line mode, for a synchronous call that already
    // returned a status that is not OK and allows waiting. It is attempted at most once. The retry
    // uses default synchronous params, not the caller's, and replaces the first result.
    if (UApplication.isCommandLineMode() && callParams.isWaitToFinish() &&
        result.isCompletedSynchronously()) {
      LicenseStatus errorStatus = result.getStatus();
      if (!errorStatus.isOK() && WaitForTokens.allowsWaiting(errorStatus)) {
        if (_waitForTokens.isWaitingEnabled()) {
          _waitForTokens.doWait();
          result = _licenseManager.getFeatureStatus(feature, AsyncParams.defaultSynch());
        }
      }
    }

    return result;
  }

  /** @return {@code true} if license is currently borrowed */
  public boolean isBorrowed() {
    return _licenseManager.isBorrowed();
  }

  public long getBorrowDuration() {
    return _licenseManager.getBorrowDuration();
  }
  
  public String getBorrowedHostName() { 
    BorrowedLicenseDescription bld = _licenseManager.getBorrowedLicenseManager().getLicense();
    // Null when nothing is borrowed or the borrowed license has no server descriptor.
    if (bld == null) return null;
    LicenseServerDescriptor descriptor = bld.getServerDescriptor();
    if (descriptor == null) return null;
    return descriptor.getServiceUri().getHost();
  }
  
  public int getBorrowedPort() {
    BorrowedLicenseDescription bld = _licenseManager.getBorrowedLicenseManager().getLicense();
    // 0 when nothing is borrowed or the borrowed license has no server descriptor.
    if (bld == null) return 0;
    LicenseServerDescriptor descriptor = bld.getServerDescriptor();
    if (descriptor == null) return 0;
    return descriptor.getServiceUri().getPort();
    
  }

  /**
   * @return summary information about license, if such information can be obtained -
   *  otherwise <code>null</code>
   */
  public ILicenseInfo getLicenseInfo() {
    return _licenseManager.getCurrentLicenseInfo();
  }

  /** Notifies the license module that it entered period of activity (such as testing)*/
  public void startActivity() {
    _licenseManager.startActivity();
  }

  /** Notifies the license module that period of activity, started with {@link #startActivity()} has ended*/
  public void finishActivity() {
    _licenseManager.finishActivity();
  }
  
  /** @return <code>true</code> if module is in "activity" mode */
  public boolean isActivityRunning() {
    // Activity mode is reported through the manager's testing flag.
    return _licenseManager.isTesting();
  }

  /**
   * Initialize the License Module. This method performs the operations necessary to set up the
   * license module.
   **/
  public void initializeModule() {
    final PerformanceMeter meter = LicenseProfiler.getMeter(LicenseModule.class, "LicenseModule.initializeModule"); //$NON-NLS-1$
    meter.start();
    try {
      // The ready flag is set from the enabled state before initialisation. A disabled module is
      // still initialised but is not ready. The meter is stopped in finally, so the time is
      // recorded even when initialisation throws.
      _licenseManager.setModuleReady(isModuleEnabled());
      _licenseManager.doInitialize();
    } finally {
      meter.stop();
    }

  }

  /**
   * Clean up what was done in {@link #initializeModule()}
   */
  public void finalizeModule() {
    _licenseManager.doFinalize();
  }

  /** @param listener listener to add that will be called each time changes in available features are detected */
  public void addListener( ILicenseModuleListener listener ) {
    _licenseManager.addListener( listener );
  }

  /** @param listener listener to remove */
  public void removeListener( ILicenseModuleListener listener ) {
    _licenseManager.removeListener( listener );
  }

  /**
   * @param printStream A OutputStream to use to print information about the license checking. If {@code null}, the
   *          information will not be printed.
   */
  public void setLicenseCheckingInfoStream(OutputStream printStream)
  {
    _licenseManager.setLicenseCheckingInfoStream(printStream);
  }
  
  /**
   * @return the unique identifer of the tool based on controller ID
   */
  public int getMachineIdPlaceholderGuard() {
    // Returns 0 for every instance, whatever the controller id.
    return 0;
  }

}
