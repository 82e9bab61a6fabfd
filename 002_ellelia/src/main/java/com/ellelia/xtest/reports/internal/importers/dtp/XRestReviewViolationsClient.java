/*
 * Fetches build reviews from the DTP buildReviews service and flattens the findings of every
 * usable review into one list of JSON objects. The constructor fixes the query: the filter, the
 * requested fields, the open and inProgress statuses, the author as assignee and the chosen
 * priorities by name. doImport fills both the result list and a map from each finding to its
 * review's id, name, baseline build id and target build id. The parser from getJSONParser gets
 * this client so it can read that map through getBuildReviewInfo after the import.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.BuildReviewInfo;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client to provide access to review violations available through DTP
 */
public class XRestReviewViolationsClient extends AbstractXRestViolationsClient {
  /**
   * Keyed by the finding JSONObject itself; null until doImport first runs.
   */
  private Map<JSONObject, BuildReviewInfo> _buildReviewInfos;

  /**
   * @param endpointURI endpoint URI to provide access to build reviews available through DTP
   * @param registry DTP service registry to allow DTP service communication
   * @param importPrefs Report import preferences
   * @throws DtpException DTP error
   */
  protected XRestReviewViolationsClient( URI endpointURI, IDtpServiceRegistry registry, IImportPreferences importPrefs )
      throws DtpException {
    super( endpointURI, registry, importPrefs );
    // The query parameters are added once here, so every later doImport sends the same filter.
    addImportParameters();
  }

  /**
   * Provide client to provide access to review violations if DTP ad buildReviews service is available.
   * @param registry DTP service registry to allow DTP service communication
   * @param prefs Report import preferences
   * @return REST client based on current DTP
   * @throws DtpException DTP error
   */
  public static XRestReviewViolationsClient create( IDtpServiceRegistry registry, IImportPreferences prefs )
      throws DtpException {
    // Only the v1.6 service is looked up; a null URI makes create return null instead of a client.
    URI serviceURI = registry.getServiceURI( "buildReviews", "v1.6" );
    if( serviceURI == null ) {
      Logger.getLogger().warn( "No buildReviews service URI available, cannot import results from DTP" );
      return null;
    }
    return new XRestReviewViolationsClient( serviceURI, registry, prefs );
  }

  /**
   * Returns null before any import or for a finding not returned by the latest doImport.
   * JSONObject does not override equals, so the lookup matches by identity and needs the same
   * instance doImport returned.
   */
  public BuildReviewInfo getBuildReviewInfo( JSONObject finding ) {
    if( _buildReviewInfos == null ) {
      return null;
    }

    return _buildReviewInfos.get( finding );
  }

  /**
   * @see com.ellelia.xtest.reports.internal.importers.dtp.AbstractXRestViolationsClient#doImport(int, int)
   */
  @Override
  public List<JSONObject> doImport( int offset, int limit ) throws JSONException, IOException, URISyntaxException {

    // A fresh map per call drops the review infos of any earlier import.
    _buildReviewInfos = new HashMap<JSONObject, BuildReviewInfo>();
    List<JSONObject> result = new ArrayList<JSONObject>();
    URIBuilder endpointBuilder = doGetEndpointBuilder();
    URI endpointURI = endpointBuilder.build();
    String sText = getString( endpointURI, XRestClient.TimeoutCategory.LONG );
    JSONObject buildReviews = new JSONObject( sText );
    // A response without a "reviews" array throws JSONException out of doImport, unlike the
    // per-review problems below, which only skip that review.
    JSONArray reviewsArray = buildReviews.getJSONArray( BUILD_REVIEWS_KEY );
    int length = reviewsArray.length();
    for( int i = 0; i < length; i++ ) {
      JSONObject buildReview = reviewsArray.getJSONObject( i );
      // -1 stays only if getInt throws, which happens when the id is missing or not numeric.
      int buildReviewId = -1;
      try {
        buildReviewId = buildReview.getInt( BUILD_REVIEW_ID_ATTR );
      } catch( JSONException e ) {
        Logger.getLogger().warn(
            "Cannot get attribute from JSONObject: " + BUILD_REVIEW_ID_ATTR ); //$NON-NLS-N$
        continue;
      }
      // Ids of zero or below are treated as absent, so such a review and all its findings are
      // skipped.
      if( buildReviewId <= 0 ) {
        Logger.getLogger().warn( "Build review identifier not found." ); //$NON-NLS-N$
        continue;
      }
      String buildReviewName = XRestViolationsUtil.getAttr( buildReview, BUILD_REVIEW_NAME_ATTR );
      String sBaselineBuildId = null;
      String sTargetBuildId = null;
      try {
        // The baseline and the target build must both be objects with a non-empty id; if either is
        // missing, the review is skipped and none of its findings are added.
        JSONObject baselineBuild = buildReview.getJSONObject( BASELINE_BUILD_ATTR );
        sBaselineBuildId = XRestViolationsUtil.getAttr( baselineBuild, BUILD_REVIEW_ID_ATTR );
        if( UString.isEmpty( sBaselineBuildId ) ) {
          Logger.getLogger().warn( "Baseline build identifier not found." ); //$NON-NLS-N$
          continue;
        }
      } catch( JSONException e ) {
        Logger.getLogger().warn( "Baseline build identifier not found." ); //$NON-NLS-N$
        continue;
      }
      try {
        JSONObject targetBuild = buildReview.getJSONObject( TARGET_BUILD_ATTR );
        sTargetBuildId = XRestViolationsUtil.getAttr( targetBuild, BUILD_REVIEW_ID_ATTR );
        if( UString.isEmpty( sTargetBuildId ) ) {
          Logger.getLogger().warn( "Target build identifier not found." ); //$NON-NLS-N$
          continue;
        }
      } catch( JSONException e ) {
        Logger.getLogger().warn( "Target build identifier not found." ); //$NON-NLS-N$
        continue;
      }
      // The numeric review id is turned back into a string, so an id of 42 is stored as "42".
      BuildReviewInfo buildReviewInfo = new BuildReviewInfo( Integer.toString( buildReviewId ), buildReviewName,
          sBaselineBuildId, sTargetBuildId );
      // A bad findings section is only logged. Findings appended before the failing element stay
      // in the result and keep their review info.
      try {
        JSONObject findings = buildReview.getJSONObject( FINDINGS_KEY );
        // getViolArrayKey returns "findings", so the array read is review.findings.findings.
        JSONArray findingsArray = findings.getJSONArray( getViolArrayKey() );
        int findingsLength = findingsArray.length();
        for( int j = 0; j < findingsLength; j++ ) {
          JSONObject finding = findingsArray.getJSONObject( j );
          result.add( finding );
          // Every finding of one review shares the same BuildReviewInfo instance.
          _buildReviewInfos.put( finding, buildReviewInfo );
        }
      } catch( JSONException e ) {
        Logger.getLogger().error( "Findings attribute expected." ); //$NON-NLS-N$
      }
    }

    return result;
  }

  /**
   * The field-path constants further down are built from these two, and static fields initialize
   * in textual order, so these must stay declared above them or those paths would contain "null".
   */
  private static String BUILD_REVIEWS_KEY = "reviews";
  private static String FINDINGS_KEY = "findings";

  private static String BUILD_REVIEW_ID_ATTR = "id";
  private static String BUILD_REVIEW_NAME_ATTR = "name";
  private static String BASELINE_BUILD_ATTR = "baselineBuild";
  private static String TARGET_BUILD_ATTR = "targetBuild";

  @Override
  public String getViolArrayKey() {
    return FINDINGS_KEY;
  }

  /**
   * Returns false, unlike the execution violations client.
   */
  @Override
  public boolean supportPackageReading() {
    return false;
  }

  /**
   * @return true - client is active
   */
  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public IViolationJSONParser getJSONParser( IParasoftServiceContext context, IImportPreferences prefs,
      IImportLocationMatcher locationMatcher ) {
    // The parser gets this client so it can map each finding back to its review through
    // getBuildReviewInfo.
    return new ReviewViolationsJSONParser( context, prefs, locationMatcher, this );
  }

  /**
   * Adds build review parameters
   * @throws DtpException
   */
  private void addImportParameters() throws DtpException {

    addFilterParam();
    addFieldsParam();
    addStatusParam();
    addAssigneeParam();
    addPriorityParam();
  }

  /**
   * With the constants below this yields
   * "reviews,reviews.findings,reviews.findings.findings,reviews.findings.findings.activities,reviews.findings.findings.context.resource.*".
   */
  private void addFieldsParam() throws DtpException {
    String sFields = BUILD_REVIEWS_FIELD + "," + BUILD_REVIEWS_FINDINGS_FIELD + "," //
        + BUILD_REVIEWS_FINDINGS_FINDINGS_FIELD + "," + BUILD_REVIEWS_FINDINGS_ACTIVITIES_FIELD + "," //
        + BUILD_REVIEWS_FINDINGS_RESOURCE_FIELD;
    addMandatoryParam( FIELDS_PARAM, sFields );
  }

  /**
   * Two values under the same parameter name select findings that are open or inProgress.
   */
  private void addStatusParam() {
    addMandatoryParam( STATUS_PARAM, OPEN_STATUS_VALUE );
    addMandatoryParam( STATUS_PARAM, IN_PROGRESS_STATUS_VALUE );
  }

  /**
   * With no author set, no assignee filter is sent and findings of every assignee are requested.
   */
  protected void addAssigneeParam() {
    String author = _importPrefs.getAuthor();
    if( UString.isEmpty( author ) ) {
      return;
    }
    addMandatoryParam( ASSIGNEE_PARAM, author );
  }

  @Override
  protected void addPriorityParam() {
    // Each priority id is turned into its name through getPrioritiesMap. Ids without a name are
    // logged and skipped, so if none resolve, no priority filter is sent.
    int[] priorities = _importPrefs.getPriorities();
    if( UArrays.isEmpty( priorities ) ) {
      return;
    }
    Map<Integer, String> prioritiesMap = getPrioritiesMap();
    for( int priority : priorities ) {
      String sName = prioritiesMap.get( priority );
      if( sName != null ) {
        addMandatoryParam( PRIORITY_PARAM, sName );
      } else {
        Logger.getLogger().warn( "Cannot find priority name for id: " + priority ); //$NON-NLS-N$
      }
    }
  }

  private static String FIELDS_PARAM = "fields";
  private static String BUILD_REVIEWS_FIELD = BUILD_REVIEWS_KEY;
  private static String FINDINGS_FIELD = FINDINGS_KEY;
  private static String BUILD_REVIEWS_FINDINGS_FIELD = BUILD_REVIEWS_FIELD + "." + FINDINGS_FIELD;
  private static String BUILD_REVIEWS_FINDINGS_FINDINGS_FIELD = BUILD_REVIEWS_FINDINGS_FIELD + "." + FINDINGS_FIELD;
  private static String ACTIVITIES_FIELD_NAME = "activities";
  private static String BUILD_REVIEWS_FINDINGS_ACTIVITIES_FIELD = BUILD_REVIEWS_FINDINGS_FINDINGS_FIELD + "."
      + ACTIVITIES_FIELD_NAME;
  private static String CONTEXT_FIELD_NAME = "context";
  private static String RESOURCE_FIELD_NAME = "resource";
  private static String BUILD_REVIEWS_FINDINGS_RESOURCE_FIELD = BUILD_REVIEWS_FINDINGS_FINDINGS_FIELD + "."
      + CONTEXT_FIELD_NAME + "." + RESOURCE_FIELD_NAME + "." + "*";

  /**
   * Filter parameter names and the status values sent with them.
   */
  private static String STATUS_PARAM = "finding.metadata.status";
  private static String OPEN_STATUS_VALUE = "open";
  private static String IN_PROGRESS_STATUS_VALUE = "inProgress";
  private static String ASSIGNEE_PARAM = "finding.metadata.assignee";
  private static String PRIORITY_PARAM = "finding.metadata.priority";
}
