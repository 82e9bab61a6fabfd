package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestActionsClient;
import com.ellelia.xtest.common.dtp.XRestBuildsClient;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.test.TestCaseParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.test.TestCaseSerializer;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Test case client for DTP using the XREST protocol.
 */
public class XRestTestCaseViolationsClient extends AbstractXRestViolationsClient {

  private final ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter;
  private boolean _bActive = false;

  private static final String TEST_CASES = "testCases";
  private static final String TEST_ACTION_PARAM = "testAction";

  /**
   * Creates a client using the provided endpoint URI for connection
   * @param endpointURI the endpoint URI to be used for connecting to the service
   * @param registry used to look up info for constructing the request, e.g. project metadata ID
   * @param prefs used to look up preferences for constructing the request
   * @param testIdentifierAdapter used to transform test IDs to match the expected convention
   * @throws DtpException
   */
  protected XRestTestCaseViolationsClient( URI endpointURI,
                                           IDtpServiceRegistry registry,
                                           IImportPreferences prefs,
                                           ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter )
    throws DtpException {
    super( endpointURI, registry, prefs );

    // The adapter is assigned before the parameter calls, although none of them use it.
    _testIdentifierAdapter = testIdentifierAdapter;

    addFilterParam();
    // This must run before isActive is consulted, since it is the only place that sets _bActive.
    addActionParam();
    addPriorityParam();
    // The build filter uses the dynamic analysis run type, not static analysis.
    addBuildParam( XRestBuildsClient.RunType.DYNAMIC_ANALYSIS );
    addFieldsParam( "metadata", "finding.details", "finding.details.resource.module" );
  }

  /**
   * Creates a client using the provided service registry.
   *
   * @param registry     the service registry for the target DTP server
   * @param prefs        used to look up importer preferences
   * @param testIdentifierAdapter used to transform test IDs to match the expected convention
   * @return the client
   * @throws DtpException in case we cannot resolve a URI for the service
   */
  public static AbstractXRestViolationsClient create( IDtpServiceRegistry registry, IImportPreferences prefs,
                                                     ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) throws DtpException {
    URI serviceURI = registry.getServiceURI( "dynamicAnalysisTestCases", "v1.6" );
    // Only v1.6 of the test case service is requested, and a null result is returned if it is
    // missing.
    if( serviceURI == null) {
      Logger.getLogger().warn( "No dynamicAnalysisTestCases service URI available, cannot import results from DTP" );
      return null;
    }
    return new XRestTestCaseViolationsClient( serviceURI, registry, prefs, testIdentifierAdapter );
  }

  private void addActionParam() {
    try {
      // The actions service is optional; when it is missing, no testAction filter is added and the
      // client stays inactive.
      XRestActionsClient client = XRestActionsClient.create( _registry );
      if( client == null ) {
        Logger.getLogger().warn( "Test actions service is not available!" );
        return;
      }

      Map<Integer, String> actionsMap = client.getActions();
      Set<Entry<Integer, String>> actions = actionsMap.entrySet();
      for( Entry<Integer, String> entry : actions ) {
        String sName = entry.getValue();
        // An action named "None" (any case) and null names are not added as filters; if those are
        // the only actions, the client stays inactive.
        if( sName != null && !"None".equalsIgnoreCase( sName ) ) {
          // Every remaining action is added as a repeated testAction parameter.
          addMandatoryParam( TEST_ACTION_PARAM, sName );
          _bActive = true;
        }
      }
    }
    catch( DtpException e ) {
      // actions service is not available -- optional service
      Logger.getLogger().warn( e );
    }
  }

  @Override
  public boolean isActive() {
    return _bActive;
  }

  @Override
  public boolean supportPackageReading() {
    // Package reading is not supported for test cases, unlike static violations.
    return false;
  }

  @Override
  protected String transformResponse( String json ) {
    JSONArray array = new JSONArray( json );
    List<TestCase> testCases = TestCaseParserV1_6.parseTestCases( array );
    JSONObject responseJson = TestCaseSerializer.serializeTestCases( testCases );
    return responseJson.toString();
  }

  @Override
  public String getViolArrayKey() {
    return TEST_CASES;
  }

  @Override
  public IViolationJSONParser getJSONParser( IParasoftServiceContext context,
                                             IImportPreferences prefs,
                                             IImportLocationMatcher locationMatcher ) {
    return new TestCaseViolationsJSONParser( context, prefs, locationMatcher, _testIdentifierAdapter, getFilterId() );
  }
}
