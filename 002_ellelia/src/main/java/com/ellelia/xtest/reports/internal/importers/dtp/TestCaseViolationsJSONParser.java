/*
 * Turns one DTP test-case failure JSON object into an ExecutionViolation whose message is built
 * from the test's action and name. DTP test-case and build ids are kept as attributes, and
 * source-control location attributes are read from the nested "resource" object. When the import
 * preferences name an author, checkFilters keeps only violations whose "auth" attribute equals
 * that author exactly.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.violations.ExecutionViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Importer that reads test case violations from DTP JSON responses.
 */
public class TestCaseViolationsJSONParser extends AbstractViolationsJSONParser {

   /** Used to create ExecutionViolations */
   private final ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter;
   /** Optional filter for violations from a specific author */
   private String _sAuthorFilter = null;

   // JSON Attribute keys
   private static final String TEST_ID_ATTR = "testId"; //$NON-NLS-1$
   /**
    * "id" holds DTP's own test-case id, which is separate from "testId", the value passed into the
    * ExecutionViolation.
    */
   private static final String TEST_CASE_ID_ATTR = "id";
   private static final String TEST_NAME_ATTR = "testName";
   private static final String BUILD_ID_ATTR = "buildId";

   /**
    * @param testIdentifierAdapter
    *        used to create ExecutionViolations
    */
   public TestCaseViolationsJSONParser( IParasoftServiceContext context,
                                        IImportPreferences prefs,
                                        IImportLocationMatcher locationMatcher,
                                        ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter,
                                        int filterId ) {
      super( context, prefs, locationMatcher, filterId );
      _testIdentifierAdapter = testIdentifierAdapter;

      // Add filtering for author attribute
      String sAuthorFilter = _prefs.getAuthor();
      // An empty or null author preference leaves the filter null, so checkFilters accepts every
      // violation.
      if( UString.isNonEmpty( sAuthorFilter ) ) {
         _sAuthorFilter = sAuthorFilter;
      }
   }

   public String getPathComparisonValue( JSONObject object ) {
      // Test-case violations are compared by their failure URI rather than by a static location
      // attribute.
      return XRestViolationsUtil.getFailureUriAttr( object );
   }

   public String getUnbranchedResourceId( JSONObject object ) throws ReportException {
      return null;
   }

   /**
    * @see com.ellelia.xtest.reports.internal.importers.dtp.AbstractViolationsJSONParser#createViolation(com.ellelia.xtest.results.api.ResultLocation,
    *      org.json.JSONObject)
    */
   @Override
   protected IViolation createViolation( ResultLocation location,
                                         JSONObject object )
      throws ReportException {
      String sAnalyzerId = ""; // N/A //$NON-NLS-1$
      String sTestId = XRestViolationsUtil.getAttr( object, TEST_ID_ATTR );
      String sTestCaseId = null;
      // Test-case violations get fixed values: an empty analyzer and language, a null test-case
      // id, no properties and the category "TC.ACN". Only the test id, location and message vary
      // with the JSON.
      Set<String> properties = Collections.emptySet();
      String sCategoryId = "TC.ACN";
      String sLanguage = ""; //$NON-NLS-1$
      String sTestName = XRestViolationsUtil.getAttr( object, TEST_NAME_ATTR );
      String sAction = XRestViolationsUtil.getAttr( object, "action", true );
      // For example, action "A" and test name "T" are passed, in that order, to the
      // TEST_CASE_VIOLATION_MESSAGE pattern.
      String sMessage = NLS.getFormatted( Messages.TEST_CASE_VIOLATION_MESSAGE, sAction, sTestName );

      // The test identifier adapter given to the constructor is passed to each violation created.
      IViolation violation = new ExecutionViolation( sAnalyzerId,
                                                     sLanguage,
                                                     location,
                                                     sMessage,
                                                     sTestId,
                                                     sTestCaseId,
                                                     properties,
                                                     sCategoryId,
                                                     _testIdentifierAdapter );
      // Each DTP id becomes an attribute only when non-empty. The build id is read with the false
      // flag, as the optional source-control path is.
      String sDTPTestCaseId = XRestViolationsUtil.getAttr( object, TEST_CASE_ID_ATTR );
      if( UString.isNonEmpty( sDTPTestCaseId ) ) {
         violation.addAttribute( "dtpTestCaseId", sDTPTestCaseId );
      }
      String sDTPBuildId = XRestViolationsUtil.getAttr( object, BUILD_ID_ATTR, false );
      if( UString.isNonEmpty( sDTPBuildId ) ) {
         violation.addAttribute( "dtpBuildId", sDTPBuildId );
      }
      return violation;
   }

   /**
    * @see com.ellelia.xtest.reports.internal.importers.dtp.AbstractViolationsJSONParser#addLocationAttrs(com.ellelia.xtest.results.api.IViolation, org.json.JSONObject)
    */
   @Override
   protected void addLocationAttrs( IViolation violation,
                                    JSONObject testCaseObj ) {
      try {
         // If the "resource" object is missing, getJSONObject throws. The error is logged, and the
         // violation is kept without repository, branch or hash attributes.
         JSONObject resourceObj = testCaseObj.getJSONObject( "resource" );
         String sRepositoryPath = XRestViolationsUtil.getAttr( resourceObj, "sourceControlPath", false );
         String sBranch = XRestViolationsUtil.getBranch( resourceObj );
         // Inside "resource", the file hash uses the key "hash", not the "fileHash" key that
         // static violations use.
         Integer fileHash = XRestViolationsUtil.getFileHash( resourceObj, "hash" );
         addLocationAttrs( violation, sRepositoryPath, sBranch, fileHash );
      } catch( JSONException e ) {
         Logger.getLogger().error( "Resource attribute expected." ); //$NON-NLS-1$
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean checkFilters( IViolation violation ) {
      if( _sAuthorFilter != null ) {
         String sAuthor = violation.getAttribute( "auth" );
         // The match is exact and case-sensitive. A violation with no "auth" attribute is rejected
         // whenever a filter is set, because the filter value never equals null.
         if( !_sAuthorFilter.equals( sAuthor ) ) {
            return false;
         }
      }
      return true;
   }

   @Override
   public ResultLocation getLocation( JSONObject jsonObject ) throws ReportException {
      ITestableInputLocationMatcher locationMatcher = _locationMatcher;
      boolean bPathElement = false;

      // The violation's own location is resolved with the path-element flag false through the
      // private overload, which passes the parser's project info along.
      return getLocation( jsonObject, locationMatcher, bPathElement );
   }

   private ResultLocation getLocation( JSONObject jsonObject,
                                       ITestableInputLocationMatcher locationMatcher,
                                       boolean bPathElement )
      throws ReportException {
      return XRestViolationsUtil.getFailureLocation( jsonObject, _projects, locationMatcher, bPathElement );
   }
}
