/*
 * Turns execution-failure JSON records into violations. createViolation builds an
 * ExecutionViolation when the record has no exception chain and a UnitTestViolation when it has
 * one, then adds test and build identifiers as attributes. The exception chain is built by
 * getFinalThrowable, getThrowable and getPathElements, which resolve each stack frame's location
 * through a NoStatsLocationMatcher. addAttrs parses the severity and addLocationAttrs adds the
 * source-control details, both overriding hooks of the base parser. checkFilters accepts a
 * violation only if it matches the author, severity and priority filters that the constructor
 * reads from the import preferences.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.results.api.IThrowable;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.results.violations.ExecutionViolation;
import com.ellelia.xtest.results.violations.ThrowableImpl;
import com.ellelia.xtest.results.violations.ThrowablePathElement;
import com.ellelia.xtest.results.violations.UnitTestViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecutionViolationsJSONParser extends AbstractViolationsJSONParser{

  /**
   * Allows to import violations for selected author.
   */
  private String _sAuthorFilter = null;
  /**
   * Allows to import violations for selected severity.
   */
  private Set<Integer> _severityFilter = null;
  /**
   * Allows to import violations for selected priorities.
   */
  private Set<String> _priorityFilter = null;

  /**
   * Passed unchanged to every ExecutionViolation and UnitTestViolation built in createViolation.
   */
  private final ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter;
  
  // attributes names
  private static final String ANALYZER_ID_ATTR = "analyzer";
  private static final String TEST_ID_ATTR = "testId";
  private static final String TEST_CASE_ID_ATTR = "testCaseId";
  private static final String DTP_TEST_CASE_ID_ATTR = "testCaseUuid";
  private static final String CATEGORY_ID_ATTR = "categoryId";
  private static final String DESCRIPTION_ATTR = "description";
  private static final String THR_MESSAGE_ATTR = "message";
  private static final String TYPE_ATTR = "type";
  private static final String TRACES_ARRAY_KEY = "traces";
  /**
   * The "exceptions" array holds one record's exception chain, and the "traces" array inside each
   * entry holds that exception's stack frames.
   */
  private static final String EXCEPTIONS_ARRAY_KEY = "exceptions";
  private static final String SEVERITY_ATTR = "severity";
  private static final String BUILD_ID_ATTR = "buildId";

  /**
   * Each filter stays null, meaning no restriction, unless the preferences supply a value: a
   * non-empty author, a non-empty severity array, or a non-empty priority array given together
   * with a non-null prioritiesMap.
   */
  public ExecutionViolationsJSONParser( IParasoftServiceContext context,
                                        IImportPreferences prefs,
                                        IImportLocationMatcher locationMatcher,
                                        ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter,
                                        int filterId,
                                        Map<Integer,String> prioritiesMap ) {
    super( context, prefs, locationMatcher, filterId );
    _testIdentifierAdapter = testIdentifierAdapter;

    String sAuthorFilter = _prefs.getAuthor();
    if(UString.isNonEmpty( sAuthorFilter )) {
      _sAuthorFilter = sAuthorFilter;
    }

    int[] aSeverities = _prefs.getSeverities();
    if(!UArrays.isEmpty( aSeverities )) {
      _severityFilter = new HashSet<Integer>();
      for( int severity : aSeverities ) {
        _severityFilter.add( Integer.valueOf( severity ) );
      }
    }
    int[] aPriorities = _prefs.getPriorities();
    if(!UArrays.isEmpty( aPriorities ) && prioritiesMap != null) {
      _priorityFilter = new HashSet<String>();
      for( int priority : aPriorities ) {
        // Priority numbers are turned into names through prioritiesMap because checkFilters
        // compares the violation's string "priority" attribute; a number with no entry in the map
        // puts null into the set.
        _priorityFilter.add( prioritiesMap.get( Integer.valueOf( priority ) ) );
      }
    }
  }

  @Override
  public String getPathComparisonValue( JSONObject object ) {
    // Execution records are compared by the failure URI that XRestViolationsUtil takes from the
    // record.
    return XRestViolationsUtil.getFailureUriAttr( object );
  }

  @Override
  public String getUnbranchedResourceId( JSONObject object ) throws ReportException {
    // Execution records carry no unbranched resource id, so null is returned for every record.
    return null;
  }

  /**
   * Adds severity attribute.
   */
  @Override
  protected void addAttrs( IViolation violation, JSONObject object ) {
    super.addAttrs( violation, object );
    // Severity defaults to 1 when the record has no severity or it cannot be parsed: "3" gives 3,
    // a blank value gives 1, and "high" gives 1 and also logs a warning.
    int severity = 1;
    String sSeverity = XRestViolationsUtil.getAttr( object, SEVERITY_ATTR, false );
    if(!UString.isEmptyTrimmed( sSeverity )) {
      try {
        severity = Integer.parseInt( sSeverity );
      }
      catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Failed to parse severity int from: " + sSeverity );
      }
    }
    // The attribute is written unconditionally, so every violation passing through this method
    // gets a severity value.
    violation.addAttribute( "severity", Integer.toString( severity ) );

  }

  @Override
  protected IViolation createViolation( ResultLocation location, JSONObject object )  throws ReportException{
    String sAnalyzerId = XRestViolationsUtil.getAttr( object, ANALYZER_ID_ATTR );
    String sTestId = XRestViolationsUtil.getAttr( object, TEST_ID_ATTR );
    String sTestCaseId = XRestViolationsUtil.getAttr( object, TEST_CASE_ID_ATTR );
    // Every violation built here gets an immutable empty property set.
    Set<String> properties = Collections.emptySet();
    String sCategoryId = XRestViolationsUtil.getAttr( object, CATEGORY_ID_ATTR );
    String sLanguage = ""; // language of exception is always TEXT
    // A null throwable, from a missing "exceptions" key or an empty array, selects
    // ExecutionViolation below; a non-empty chain selects UnitTestViolation, which does not take
    // the record's message.
    IThrowable throwable = getFinalThrowable( object );

    IViolation violation = null;
    if(throwable == null) {
      String sMessage = XRestViolationsUtil.getAttr( object, THR_MESSAGE_ATTR ); //might be null for ExecutionViolation
      violation = new ExecutionViolation( sAnalyzerId,
                                          sLanguage,
                                          location,
                                          sMessage,
                                          sTestId,
                                          sTestCaseId,
                                          properties,
                                          sCategoryId,
                                          _testIdentifierAdapter );
    }
    else {
      violation = new UnitTestViolation( sAnalyzerId,
                                         sLanguage,
                                         location,
                                         sTestId,
                                         sTestCaseId,
                                         properties,
                                         sCategoryId,
                                         throwable,
                                         _testIdentifierAdapter );
    }

    // The DTP identifiers and the test names are optional and are added only when non-empty, so
    // absent keys leave no attribute.
    String sDtpTestCaseId = XRestViolationsUtil.getAttr( object, DTP_TEST_CASE_ID_ATTR );
    if(UString.isNonEmpty( sDtpTestCaseId )) {
      violation.addAttribute( "dtpTestCaseId", sDtpTestCaseId );
    }
    
    String sDtpBuildId = XRestViolationsUtil.getAttr( object, BUILD_ID_ATTR, false ); 
    if (UString.isNonEmpty (sDtpBuildId)) {
      violation.addAttribute("dtpBuildId", sDtpBuildId); 
    }

    // add test names
    String sTestName = XRestViolationsUtil.getAttr( object, "testName" );
    if(UString.isNonEmpty( sTestName )) {
      violation.addAttribute( "testName", sTestName );
    }
    String sTestCaseName = XRestViolationsUtil.getAttr( object, "testCaseName" );
    if(UString.isNonEmpty( sTestCaseName )) {
      violation.addAttribute( "testCaseName", sTestCaseName );
    }
    
    return violation;
  }

  /**
   * Adds resource source control path and branch attributes.
   */
  @Override
  protected void addLocationAttrs( IViolation violation, JSONObject failureObj ) {
    // A record without a "resource" object makes org.json throw; the failure is logged and the
    // violation gets no repository path, branch or hash attributes.
    try {
      JSONObject resourceObj = failureObj.getJSONObject( "resource" );
      String sRepositoryPath = XRestViolationsUtil.getAttr( resourceObj, "sourceControlPath", false );
      String sBranch = XRestViolationsUtil.getBranch( resourceObj );
      Integer fileHash = XRestViolationsUtil.getFileHash( resourceObj, "hash" );
      addLocationAttrs( violation, sRepositoryPath, sBranch, fileHash );
    }
    catch( JSONException e ) {
      Logger.getLogger().error( "Resource attribute expected." );
    }
  }

  /**
   * Allows to import violations only for selected user and with respect to the severity filter.
   */
  @Override
  protected boolean checkFilters( IViolation violation ) {
    // The filters combine with AND: a violation must pass every configured filter, and a null
    // filter lets everything through.
    if(_sAuthorFilter != null) {
      String sAuthor = violation.getAttribute( "auth" );
      // The author comparison is exact and case-sensitive; when an author filter is set, a
      // violation without an "auth" attribute fails it.
      if(!_sAuthorFilter.equals( sAuthor )) {
        return false;
      }
    }
    if(_severityFilter != null) {
      int severity = ViolationRuleUtil.getSeverity( violation );
      if(!_severityFilter.contains( Integer.valueOf( severity ) )) {
        return false;
      }
    }
    if(_priorityFilter != null) {
      String sPriority = violation.getAttribute( "priority" );
      if(!_priorityFilter.contains( sPriority )) {
        return false;
      }
    }
    return true;
  }

  /**
   * org.json failures, such as a non-array "exceptions" value or an entry missing its "traces"
   * key, are rethrown as ReportException so callers see a single exception type.
   */
  private IThrowable getFinalThrowable(JSONObject object) throws ReportException {
    // returns a Throwable obtained through all the contained throwbles of 'object'
    if(!object.has( EXCEPTIONS_ARRAY_KEY )) {
      return null;
    }
    try {
      JSONArray throwables = object.getJSONArray( EXCEPTIONS_ARRAY_KEY );
      return getThrowable( throwables );
    }
    catch( JSONException jsone ) {
      throw new ReportException( jsone );
    }
  }

  /**
   * Creates a throwable chain from all the listed exceptions,
   * each one wrapping the previously created one.
   * 
   * @return the last created throwable, or null for an empty list
   */
  private IThrowable getThrowable( JSONArray throwables ) throws JSONException {
    // For exceptions [A, B, C] the loop builds A with no cause, then B wrapping A, then C wrapping
    // B, and returns C; an empty array leaves the result null.
    IThrowable result = null;
    int throwablesCount = throwables.length();
    for( int i = 0; i < throwablesCount; i++ ) {
      JSONObject object = throwables.getJSONObject( i );
      String sType = XRestViolationsUtil.getAttr( object, TYPE_ATTR );
      String sMessage = XRestViolationsUtil.getAttr( object, THR_MESSAGE_ATTR );
      // A missing message becomes an empty string, so each ThrowableImpl built here gets a
      // non-null message.
      if(sMessage == null) {
        sMessage = "";
      }
      ThrowablePathElement[] aPathElements = getPathElements( object );
      result = new ThrowableImpl( result, sType, aPathElements, sMessage );
    }
    return result;
  }

  /**
   * Provides all the stack elements
   */
  protected ThrowablePathElement[] getPathElements( JSONObject object ) throws JSONException {
    // A new wrapper is made for each exception, so frame locations are resolved with the wrapped
    // matcher's extra trailing argument set to false instead of by calling _locationMatcher
    // directly.
    NoStatsLocationMatcher locationMatcher = new NoStatsLocationMatcher( _locationMatcher );
    List<ThrowablePathElement> pathElements = new ArrayList<ThrowablePathElement>();
    JSONArray traces = object.getJSONArray( TRACES_ARRAY_KEY );
    int tracesCount = traces.length();
    for( int i = 0; i < tracesCount; i++ ) {
      JSONObject pathElementObj = traces.getJSONObject( i );
      ResultLocation location = null;
      Integer fileHash = null; 
      try {
        // A frame whose location cannot be resolved is still kept: the ReportException is
        // swallowed and location and hash stay null, so the result has one element per entry in
        // the traces array.
        location = getLocation( pathElementObj, locationMatcher, true );
        if (location != null) {
          // The file hash is read only for frames with a resolved location, and it is stored as
          // the "locHash" attribute.
          fileHash = XRestViolationsUtil.getResourceFileHash( pathElementObj);
        }
      }
      catch( ReportException e ) {
        //do nothing
      }
      String description = XRestViolationsUtil.getAttr( pathElementObj, DESCRIPTION_ATTR );
      ThrowablePathElement pathElement = new ThrowablePathElement( description, location );
      if (fileHash != null) {
        pathElement.addAttribute( "locHash", fileHash.toString());
      }
      pathElements.add( pathElement );
    }

    // Frames keep the order of the traces array.
    return pathElements.toArray( new ThrowablePathElement[pathElements.size()] );
  }

  @Override
  public ResultLocation getLocation( JSONObject object ) throws ReportException {
    // Top-level failure locations use the shared matcher directly and pass false as the
    // path-element flag, whereas stack frames in getPathElements pass true with the wrapper.
    return getLocation( object, _locationMatcher, false );
  }

  private ResultLocation getLocation( JSONObject object,
                                      ITestableInputLocationMatcher locationMatcher,
                                      boolean bPathElement )
                                                            throws ReportException {
    return XRestViolationsUtil.getFailureLocation( object,
                                                   _projects,
                                                   locationMatcher,
                                                   bPathElement );
  }
}
