package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestBuildsClient;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.test.TestCaseParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.test.TestCaseFailureSerializer;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.ITestIdentifierService.ITestIdentifierAdapter;

import java.net.URI;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for failed and incomplete dynamic analysis test cases from DTP; the response is reshaped
 * into a failures object before the shared violation parsing runs.
 */
public class XRestExecutionViolationsClient extends AbstractXRestViolationsClient {

  private final ITestIdentifierAdapter _testIdentifierAdapter;

  /**
   * @param endpointURI endpoint URI to provide access to execution results from DTP
   * @param registry DTP service registry to allow DTP service communication
   * @param prefs Report import preferences
   * @param testIdentifierAdapter test identifier adapter
   * @throws DtpException DTP error
   */
  protected XRestExecutionViolationsClient( URI endpointURI, IDtpServiceRegistry registry, IImportPreferences prefs,
                                            ITestIdentifierAdapter testIdentifierAdapter ) throws DtpException {
    super( endpointURI, registry, prefs );
    _testIdentifierAdapter = testIdentifierAdapter;
    // Query parameters are added in the constructor, so every request from this client carries the
    // filter, build, status and field restrictions.
    addFilterParam();
    addBuildParam( XRestBuildsClient.RunType.DYNAMIC_ANALYSIS );
    addStatusesParam( "failed", "incomplete" );
    addFieldsParam( "metadata", "finding.details", "finding.details.failures", "finding.details.resource.module" );
  }

  /**
   * Provides client to provide access to execution results from DTP
   * @param registry DTP service registry to allow DTP service communication
   * @param prefs Report import preferences
   * @param testIdentifierAdapter Adapter
   * @return REST client
   * @throws DtpException DTP error
   */
  public static AbstractXRestViolationsClient create( IDtpServiceRegistry registry, IImportPreferences prefs,
      ITestIdentifierAdapter testIdentifierAdapter ) throws DtpException {
    // Only the v1.6 service is requested, which matches TestCaseParserV1_6 used in
    // transformResponse.
    URI serviceURI = registry.getServiceURI( "dynamicAnalysisTestCases", "v1.6" );
    if( serviceURI == null ) {
      Logger.getLogger().warn( "No executionAnalysisViolations service URI available, cannot import results from DTP" );
      // A null return means no import is possible; callers must check for it.
      return null;
    }
    return new XRestExecutionViolationsClient( serviceURI, registry, prefs, testIdentifierAdapter );
  }

  @Override
  protected String transformResponse( String json ) {
    // The raw response is a top-level JSON array of test cases, which is turned into an object
    // whose "failures" key holds the violation array read through getViolArrayKey.
    JSONArray array = new JSONArray( json );
    List<TestCase> testCases = TestCaseParserV1_6.parseTestCases( array );
    JSONObject responseJson = TestCaseFailureSerializer.serializeTestCaseFailures( testCases );
    return responseJson.toString();
  }

  @Override
  public boolean supportPackageReading() {
    return true;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  /**
   * Must match the key written by TestCaseFailureSerializer, or no violations will be found in the
   * transformed response.
   */
  private static final String FAILURES = "failures";

  @Override
  public String getViolArrayKey() {
    return FAILURES;
  }

  @Override
  public IViolationJSONParser getJSONParser( IParasoftServiceContext context, IImportPreferences prefs,
      IImportLocationMatcher locationMatcher ) {
    return new ExecutionViolationsJSONParser( context, prefs, locationMatcher, _testIdentifierAdapter, getFilterId(),
        getPrioritiesMap() );
  }
}
