package com.ellelia.xtest.lic.client.ui;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.license.ILicenseActivator;

/**
 * Feature and license queries for one or more tools. Methods taking call parameters may run
 * synchronously or asynchronously, depending on those parameters.
 */
public interface IFeatureStatesProvider extends ILicenseActivator {

  /**
   * Release license fixture.
   *
   * @param callParams - call parameters, they define request processing type: synchronous
   * (SYNCH) or asynchronous (ASYNCH). Parameter may be <code>null</code> - then synchronous
   * processing is performed. In case of asynchronous processing a callback interface must be
   * provided.
   */
  void releaseLicense( AsyncParams callParams );

  /**
   * Activate license fixture only when it was previously checked and has "not-active" state
   *
   * @param asyncParams - call parameters, they define request processing type: synchronous
   * (SYNCH) or asynchronous (ASYNCH). Parameter may be <code>null</code> - then synchronous
   * processing is performed. In case of asynchronous processing a callback interface must be
   * provided.
   */
  void activateLicenseNoEnable( AsyncParams asyncParams );

  /**
   * Returns information if main Parasoft license features are enable(checks license only without
   * user settings).
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if main license features are enabled.
   */
  AsyncBoolResult isMainEnabled( AsyncParams callParams );

  /**
   * Return information if command line execution is enabled.
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if command line is enabled.
   */
  AsyncBoolResult isCommandLineEnabled( AsyncParams callParams );

  /**
   * Return information if xml report generation is enabled.
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if xml report generation is enabled
   */
  AsyncBoolResult isXMLReportGenerationEnabled( AsyncParams callParams );

  /**
   * Return information if editing of tests from TCM is enabled
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if test editing is enabled
   */
  AsyncBoolResult isTCMEditable( AsyncParams callParams );

  /**
   * Return information if uploading results to TCM is enabled
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if uploading results to TCM is enabled
   */
  AsyncBoolResult isTCMResultUploadable( AsyncParams callParams );

  /**
   * Return information if Group Report Generator is enabled
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if Group Report Generator is enabled
   */
  AsyncBoolResult isGRSEnabled( AsyncParams callParams );

  /**
   * Return information if email reports are enabled
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if email reports are enabled
   */
  AsyncBoolResult isEmailReportsEnabled( AsyncParams callParams );

  /**
   * Return information about rule wizard license state
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if the rule wizard is enabled
   */
  AsyncBoolResult isRuleWizardEnabled( AsyncParams callParams );

  /**
   * Return information about Coding Standards license state
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if coding standards are enabled
   */
  AsyncBoolResult isCodingStandardsEnabled( AsyncParams callParams );

  /**
   * Return information about unit testing requirement state
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if unit testing is enabled
   */
  AsyncBoolResult isUnitTestingEnabled( AsyncParams callParams );

  /**
   * Return information about application monitoring license state
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if application monitoring is enabled
   */
  AsyncBoolResult isApplicationMonitoringEnabled( AsyncParams callParams );

  /**
   * Return information about source control license state
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if source control is enabled
   */
  AsyncBoolResult isSourceControlEnabled( AsyncParams callParams );

  /**
   * Return information if max errors should be enforced.
   *
   * @return true if max errors should be enforced.
   */
  boolean enforceMaxErrors();

  /**
   * Returns if sniffer is enabled based on license
   *
   * @param callParams - call parameters, never <code> null </code>
   *
   * @return true if sniffer is enabled
   */
  AsyncBoolResult isSnifferEnabled( AsyncParams callParams );

  /**
   * @param callParams - call parameters, never <code> null </code>.
   *
   * @return true if security is enabled, else returns false
   */
  AsyncBoolResult isSecurityEnabled( AsyncParams callParams );

  /**
   * @param callParams - call parameters, never <code> null </code>.
   *
   * @return true if parameterization is enabled, else returns false
   */
  AsyncBoolResult isParameterizationEnabled( AsyncParams callParams );

  /**
   * @param callParams - call parameters, never <code> null </code>.
   *
   * @return true if Bug Finder is enabled, else returns false
   */
  AsyncBoolResult isBugFinderEnabled( AsyncParams callParams );

  /**
   * @param callParams - call parameters, never <code> null </code>.
   *
   * @return true if embedded testing is enabled, else returns false
   */
  AsyncBoolResult isEmbeddedTestingEnabled( AsyncParams callParams );

  /**
   * @param callParams - call parameters, never <code> null </code>.
   *
   * @return true if Native Tests Import is enabled, else returns false
   */
  AsyncBoolResult isNativeTestsImportEnabled( AsyncParams callParams );

  /**
   * @param callParams - call parameters, never <code> null </code>.
   *
   * @return true if code review is enabled, else returns false
   */
  AsyncBoolResult isCodeReviewEnabled( AsyncParams callParams );

  /**
   * @param callParams - call parameters, never <code> null </code>.
   *
   * @return true if runtime error detection is enabled, else returns false
   */
  AsyncBoolResult isRuntimeErrorDetectionEnabled( AsyncParams callParams );

  /**
   * Return information about max number of parallel jobs
   *
   * @return number of parallel jobs
   */
  int getMaxParallelJobs();

  /**
   * Should be call when Tool begins some activity(e.g. analyzing)
   */
  void startActivity();

  /**
   * Should be call when Tool finishes some activity(e.g. analyzing)
   */
  void finishActivity();

}
