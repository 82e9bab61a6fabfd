package com.ellelia.xtest.lic.client.ui;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.services.api.license.RequiredFeatures.CheckStrategy;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.lic.client.internal.service.LicenseService;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Set;

/**
 * Object for providing modules state information (e.g. check if report generation is allowed by
 * the license).
 */
public final class ULicenseManager implements IFeatureStatesProvider {

  /**
   * May be null when the context has no license service; then the providers fall back to
   * FeatureStatesProvider.
   */
  private final LicenseService _service;

  /**
   * Returns singleton instance of license manager.
   */
  public static synchronized ULicenseManager getInstance() {
    // The lazy creation is guarded by the synchronized method, so only one instance is built. The
    // cast fails with ClassCastException if the registered service is not a LicenseService.
    if( _INSTANCE == null ) {
      LicenseService service = (LicenseService)ServiceUtil.getLicenseService( UIServiceContext.get() );
      _INSTANCE = new ULicenseManager( service );
    }
    return _INSTANCE;
  }

  /**
   * Creates instance of the license wrapper for the service given as an argument.
   *
   * @param service - license service, must not be <code> null </code>, must be an instance of
   * {@link LicenseService}
   */
  public static ULicenseManager getInstance( ILicenseService service ) {
    // Also rejects null, since null is not an instance of LicenseService.
    if( !(service instanceof LicenseService) ) {
      throw new IllegalArgumentException();
    }
    // Not cached: each call returns a new manager, separate from the singleton.
    return new ULicenseManager( (LicenseService)service );
  }

  public LicenseService getService() {
    return _service;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLicenseEnabled() {
    return getProvider().isLicenseEnabled();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLicenseEnabled( String sToolId ) {
    // Covers only the named tool; an unknown tool has no modules and so reads as disabled.
    return getProvider( sToolId ).isLicenseEnabled();
  }

  /**
   * {@inheritDoc}
   */
  public void setLicenseEnabled( boolean bState ) {
    getProvider().setLicenseEnabled( bState );
  }

  /**
   * {@inheritDoc}
   */
  public void setLicenseEnabled( String sToolId, boolean bState ) {
    getProvider( sToolId ).setLicenseEnabled( bState );
  }

  /**
   * {@inheritDoc}
   */
  public boolean canBeActivated() {
    return getProvider().canBeActivated();
  }

  /**
   * {@inheritDoc}
   */
  public boolean canBeActivated( CheckStrategy checkStrategy ) {
    return getProvider().canBeActivated( checkStrategy );
  }

  /**
   * {@inheritDoc}
   */
  public boolean canBeActivated( Set<String> tools, CheckStrategy checkStrategy ) {
    // The tool set is applied to all registered modules, not filtered by any single tool.
    return getProvider().canBeActivated( tools, checkStrategy );
  }

  /**
   * {@inheritDoc}
   */
  public void activateLicense( AsyncParams asyncParams ) {
    getProvider().activateLicense( asyncParams );
  }

  /**
   * {@inheritDoc}
   */
  public void activateLicense( AsyncParams asyncParams, Set<String> toolIds ) {
    getProvider().activateLicense( asyncParams, toolIds );
  }

  /**
   * {@inheritDoc}
   */
  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout ) {
    getProvider().postponeAutoRelease( asyncParams, lTimeout );
  }

  /**
   * {@inheritDoc}
   */
  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout, Set<String> toolIds ) {
    getProvider().postponeAutoRelease( asyncParams, lTimeout, toolIds );
  }

  /**
   * {@inheritDoc}
   */
  public void releaseLicense( AsyncParams callParams ) {
    getProvider().releaseLicense( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public void activateLicenseNoEnable( AsyncParams asyncParams ) {
    getProvider().activateLicenseNoEnable( asyncParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isMainEnabled( AsyncParams callParams ) {
    return getProvider().isMainEnabled( callParams );
  }

  /**
   * Returns information if main license features are enabled for the given tool.
   *
   * @param callParams - call parameters, never <code> null </code>
   * @param sToolId - identifier of the tool
   */
  public AsyncBoolResult isMainEnabled( AsyncParams callParams, String sToolId ) {
    // Checks the requirement only for the named tool's module, unlike the overload that checks all
    // modules.
    return getProvider( sToolId ).isMainEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isCommandLineEnabled( AsyncParams callParams ) {
    return getProvider().isCommandLineEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isXMLReportGenerationEnabled( AsyncParams callParams ) {
    return getProvider().isXMLReportGenerationEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isTCMEditable( AsyncParams callParams ) {
    return getProvider().isTCMEditable( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isTCMResultUploadable( AsyncParams callParams ) {
    return getProvider().isTCMResultUploadable( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isGRSEnabled( AsyncParams callParams ) {
    return getProvider().isGRSEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isEmailReportsEnabled( AsyncParams callParams ) {
    return getProvider().isEmailReportsEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isRuleWizardEnabled( AsyncParams callParams ) {
    return getProvider().isRuleWizardEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isCodingStandardsEnabled( AsyncParams callParams ) {
    return getProvider().isCodingStandardsEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isUnitTestingEnabled( AsyncParams callParams ) {
    return getProvider().isUnitTestingEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isApplicationMonitoringEnabled( AsyncParams callParams ) {
    return getProvider().isApplicationMonitoringEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isSourceControlEnabled( AsyncParams callParams ) {
    return getProvider().isSourceControlEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public boolean enforceMaxErrors() {
    return getProvider().enforceMaxErrors();
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isSnifferEnabled( AsyncParams callParams ) {
    return getProvider().isSnifferEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isSecurityEnabled( AsyncParams callParams ) {
    return getProvider().isSecurityEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isParameterizationEnabled( AsyncParams callParams ) {
    return getProvider().isParameterizationEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isBugFinderEnabled( AsyncParams callParams ) {
    return getProvider().isBugFinderEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isEmbeddedTestingEnabled( AsyncParams callParams ) {
    return getProvider().isEmbeddedTestingEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isNativeTestsImportEnabled( AsyncParams callParams ) {
    return getProvider().isNativeTestsImportEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isCodeReviewEnabled( AsyncParams callParams ) {
    return getProvider().isCodeReviewEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public AsyncBoolResult isRuntimeErrorDetectionEnabled( AsyncParams callParams ) {
    return getProvider().isRuntimeErrorDetectionEnabled( callParams );
  }

  /**
   * {@inheritDoc}
   */
  public int getMaxParallelJobs() {
    return getProvider().getMaxParallelJobs();
  }

  /**
   * {@inheritDoc}
   */
  public void startActivity() {
    getProvider().startActivity();
  }

  /**
   * {@inheritDoc}
   */
  public void finishActivity() {
    getProvider().finishActivity();
  }

  /**
   * Returns <code>true</code> if specified tool is registered in the license service.
   *
   * @param sAnalyzerId - identifier of analyzer, not <code>null</code>.
   */
  public boolean isRegisteredTool( String sAnalyzerId ) {
    // Without a service no tool counts as registered.
    return _service != null ? _service.getRegisteredTools().contains( sAnalyzerId ) : false;
  }

  /**
   * Returns object for providing modules state information
   * for a single tool that can be used in the license.
   *
   * @param sAnalyzerId - identifier of analyzer, not <code>null</code>.
   */
  public IFeatureStatesProvider getProvider( String sAnalyzerId ) {
    // A new adapter is built on every call; it holds no state of its own beyond the service and
    // tool ID. A null ID means all modules.
    return _service != null ? new FeatureStatesProviderAdapter( _service, sAnalyzerId ) : new FeatureStatesProvider();
  }

  /*-
   * Creates a new manager for the license service given as an argument.
   * It is private, create manager by using {@link #getInstance} method instead.
   */
  private ULicenseManager( LicenseService service ) {
    _service = service;
  }

  /*-
   * Returns object for checking feature's states.
   */
  private IFeatureStatesProvider getProvider() {
    // Null tool ID selects every module in the service.
    return getProvider( null );
  }

  // ---------------------------------------------------------------------------
  // Static fields.
  // ---------------------------------------------------------------------------

  private static ULicenseManager _INSTANCE = null;
}
