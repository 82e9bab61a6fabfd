package com.ellelia.xtest.lic.client.ui;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.services.api.license.RequiredFeatures.CheckStrategy;

import java.util.Set;

/**
 * Fixed feature states with no license backing: only the main feature is reported enabled, plus
 * code review which follows it. All other features report false and license actions do nothing.
 */
public class FeatureStatesProvider implements IFeatureStatesProvider {

  @Override
  public int getMaxParallelJobs() {
    // Always allows one job at a time.
    return 1;
  }

  @Override
  public AsyncBoolResult isParameterizationEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public AsyncBoolResult isNativeTestsImportEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public AsyncBoolResult isEmailReportsEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public AsyncBoolResult isCodeReviewEnabled( AsyncParams parms ) {
    // Tied to isMainEnabled, so code review reports enabled here.
    return isMainEnabled( parms );
  }

  @Override
  public AsyncBoolResult isApplicationMonitoringEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public AsyncBoolResult isTCMResultUploadable( AsyncParams parms ) {
    // Upload follows isTCMEditable, which is false here, so uploads report disabled.
    return isTCMEditable( parms );
  }

  @Override
  public AsyncBoolResult isBugFinderEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public AsyncBoolResult isEmbeddedTestingEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public AsyncBoolResult isRuntimeErrorDetectionEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public AsyncBoolResult isSourceControlEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public AsyncBoolResult isSnifferEnabled( AsyncParams parms ) {
    return AsyncBoolResult.getFalse( parms );
  }

  @Override
  public void startActivity() {}

  @Override
  public void finishActivity() {}

  @Override
  public boolean enforceMaxErrors() {
    return false;
  }

  @Override
  public boolean canBeActivated() {
    // Nothing can be activated, so activation calls below are no-ops.
    return false;
  }

  @Override
  public boolean canBeActivated( CheckStrategy checkStrategy ) {
    return false;
  }

  @Override
  public boolean canBeActivated( Set<String> tools, CheckStrategy checkStrategy ) {
    return false;
  }

  @Override
  public void activateLicense( AsyncParams asyncParams ) {
    // no op
  }

  @Override
  public void activateLicense( AsyncParams asyncParams, Set<String> toolIds ) {
    // no op
  }

  /**
   * Not part of the interface; kept as a no-op alongside the other activation methods.
   */
  public void activateLicenseNoEnable( AsyncParams asyncParams ) {
    // no op
  }

  @Override
  public void releaseLicense( AsyncParams asyncParams ) {
    // no op
  }

  @Override
  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout ) {
    // no op
  }

  @Override
  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout, Set<String> toolIds ) {
    // no op
  }

  @Override
  public boolean isLicenseEnabled( String toolId ) {
    // Reports every tool license as disabled even though isMainEnabled reports true.
    return false;
  }

  @Override
  public void setLicenseEnabled( String toolId, boolean bState ) {
    // no op
  }

  @Override
  public boolean isLicenseEnabled() {
    return false;
  }

  @Override
  public void setLicenseEnabled( boolean bState ) {
    // no op
  }

  @Override
  public AsyncBoolResult isMainEnabled( AsyncParams asyncParams ) {
    // The only feature query that unconditionally returns true.
    return AsyncBoolResult.getTrue( asyncParams );
  }

  @Override
  public AsyncBoolResult isCommandLineEnabled( AsyncParams asyncParams ) {
    return AsyncBoolResult.getFalse( asyncParams );
  }

  @Override
  public AsyncBoolResult isXMLReportGenerationEnabled( AsyncParams asyncParams ) {
    return AsyncBoolResult.getFalse( asyncParams );
  }

  @Override
  public AsyncBoolResult isTCMEditable( AsyncParams asyncParams ) {
    return AsyncBoolResult.getFalse( asyncParams );
  }

  @Override
  public AsyncBoolResult isGRSEnabled( AsyncParams asyncParams ) {
    return AsyncBoolResult.getFalse( asyncParams );
  }

  @Override
  public AsyncBoolResult isRuleWizardEnabled( AsyncParams asyncParams ) {
    return AsyncBoolResult.getFalse( asyncParams );
  }

  @Override
  public AsyncBoolResult isCodingStandardsEnabled( AsyncParams asyncParams ) {
    return AsyncBoolResult.getFalse( asyncParams );
  }

  @Override
  public AsyncBoolResult isUnitTestingEnabled( AsyncParams asyncParams ) {
    return AsyncBoolResult.getFalse( asyncParams );
  }

  @Override
  public AsyncBoolResult isSecurityEnabled( AsyncParams asyncParams ) {
    return AsyncBoolResult.getFalse( asyncParams );
  }

}
