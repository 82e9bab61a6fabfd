/*
 * Turns code-review finding JSON records into ReviewViolation objects. The id, author, status and
 * activities come from the record, and the review build info comes from the
 * XRestReviewViolationsClient. The base parser's hooks turn metadata fields (priority, due date,
 * classification, severity, assignee, action) into violation attributes, and they take the
 * source-control path, branch and file hash from the record's context resource. Locations are
 * resolved through XRestViolationsUtil with the shared location matcher, with stored hashes when
 * they are available. Severity is the only filter taken from the import preferences.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.results.api.BuildReviewInfo;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.ReviewActivity;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.results.violations.ReviewViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewViolationsJSONParser extends AbstractViolationsJSONParser {

  /**
   * The constructor takes the filter id from _client for the base class, and createViolation asks
   * _client for each record's review build info.
   */
  private final XRestReviewViolationsClient _client;
  private Set<Integer> _severityFilter = null;

  // attributes names
  static final String VIOLATION_ID_ATTR = "id";
  static final String AUTHOR_ATTR = "author";
  static final String METADATA_ATTR = "metadata";
  static final String ASSIGNEE_ATTR = "assignee";
  static final String SEVERITY_ATTR = "severity";
  static final String STATUS_ATTR = "status";
  static final String ACTIVITIES_ATTR = "activities";
  static final String DATE_ATTR = "date";
  static final String COMMENT_ATTR = "comment";

  /**
   * Only severities are read from the preferences; an absent or empty severity array leaves
   * _severityFilter null, so checkFilters accepts every violation.
   */
  protected ReviewViolationsJSONParser( IParasoftServiceContext context,
                                        IImportPreferences prefs,
                                        IImportLocationMatcher locationMatcher,
                                        XRestReviewViolationsClient client ) {
    super( context, prefs, locationMatcher, client.getFilterId() );
    _client = client;
    int[] aSeverities = _prefs.getSeverities();
    if(!UArrays.isEmpty( aSeverities )) {
      _severityFilter = new HashSet<Integer>();
      for( int severity : aSeverities ) {
        _severityFilter.add( Integer.valueOf( severity ) );
      }
    }
  }

  @Override
  public String getPathComparisonValue( JSONObject object ) {
    // Review records are compared by the static-violation location attribute instead of a failure
    // URI.
    return XRestViolationsUtil.getStaticViolLocationAttr( object );
  }

  @Override
  public String getUnbranchedResourceId( JSONObject object )
      throws ReportException {
    JSONObject contextObj = null;
    JSONObject resourceObj = null;
    JSONObject unbranchedResourceObj = null;

    try {

      // The id is reached by following context, then resource, then unbranchedResource, then its
      // "id" value; org.json failures along that path are rethrown as ReportException.
      contextObj = object.getJSONObject( "context" );
      if(contextObj == null) {
        throw new ReportException( "Context attribute not found" );
      }

      resourceObj = contextObj.getJSONObject( "resource" );
      if(resourceObj == null) {
        throw new ReportException( "Resource attribute not found" );
      }

      unbranchedResourceObj = resourceObj.getJSONObject( "unbranchedResource" );
      if(unbranchedResourceObj == null) {
        throw new ReportException( "Unbranched resource attribute not found" );
      }
    }
    catch( JSONException jsone ) {
      throw new ReportException( jsone );
    }

    return XRestViolationsUtil.getAttr( unbranchedResourceObj,
                                        "id" );
  }

  @Override
  protected String getViolDate( JSONObject object ) {
    // The due date in the metadata, when present, serves as the violation date; otherwise the
    // result is null.
    JSONObject metadataObject = object.getJSONObject( METADATA_ATTR );
    if(metadataObject != null && metadataObject.has( "dueDate" )) {
      return metadataObject.getString( "dueDate" );
    }
    return null;
  }

  @Override
  public ResultLocation getLocation( JSONObject object )
      throws ReportException {
    // Both getLocation overloads pass true as the last argument; this one passes null hashes, and
    // the overload below passes the stored hash sequence.
    return XRestViolationsUtil.getReviewViolLocation( object,
                                                      null,
                                                      _projects,
                                                      _locationMatcher,
                                                      true );
  }

  @Override
  protected ResultLocation getLocation( JSONObject object,
                                        List<Integer> hashes )
      throws ReportException {
    return XRestViolationsUtil.getReviewViolLocation( object,
                                                      hashes,
                                                      _projects,
                                                      _locationMatcher,
                                                      true );
  }

  @Override
  protected IViolation createViolation( ResultLocation location,
                                        JSONObject object )
      throws ReportException {
    // The review build info is fetched from the client for each record before the id and metadata
    // are checked.
    BuildReviewInfo buildReviewInfo = _client.getBuildReviewInfo( object );
    String author = XRestViolationsUtil.getAttr( object, AUTHOR_ATTR );

    int id = -1;
    try {
      // The id is mandatory: a missing or non-integer id is logged and turned into a
      // ReportException, so no violation is built.
      id = object.getInt( VIOLATION_ID_ATTR );
    }
    catch( JSONException e ) {
      Logger.getLogger().warn( "Cannot get attribute from JSONObject: "
          + VIOLATION_ID_ATTR );
      throw new ReportException( "Identifier attribute not found" );
    }

    JSONObject metadataObj = object.getJSONObject( METADATA_ATTR );
    if(metadataObj == null) {
      throw new ReportException( "Metadata attribute not found" );
    }

    String status = XRestViolationsUtil.getAttr( metadataObj, STATUS_ATTR );

    List<ReviewActivity> activitiesList = new ArrayList<ReviewActivity>();
    // Activities are converted in array order, each one through addActivity.
    JSONArray activitiesArray = object.getJSONArray( ACTIVITIES_ATTR );
    for( int i = 0; i < activitiesArray.length(); i++ ) {
      addActivity( activitiesArray.getJSONObject( i ), activitiesList );
    }

    IViolation violation = new ReviewViolation( id,
                                                author,
                                                buildReviewInfo,
                                                status,
                                                activitiesList.toArray( new ReviewActivity[activitiesList.size()] ),
                                                location );

    // add attributes
    String buildReviewId = buildReviewInfo.getId();
    if(UString.isNonEmpty( buildReviewId )) {
      violation.addAttribute( "dtpReviewId", buildReviewId );
    }
    String baselineBuildId = buildReviewInfo.getBaselineBuild();
    if(UString.isNonEmpty( baselineBuildId )) {
      violation.addAttribute( "dtpBaselineBuildId",
                              baselineBuildId );
    }
    String targetBuildId = buildReviewInfo.getTargetBuild();
    if(UString.isNonEmpty( targetBuildId )) {
      violation.addAttribute( "dtpTargetBuildId",
                              targetBuildId );
    }
    // The finding id is always added (id 42 gives dtpReviewFindingId "42"), while the review and
    // build ids above are added only when non-empty.
    violation.addAttribute( "dtpReviewFindingId",
                            Integer.toString( id ) );

    return violation;
  }

  @Override
  protected boolean checkFilters( IViolation violation ) {
    // Severity is the only filter for review violations; the author and priority preferences are
    // not applied here.
    if(_severityFilter != null) {
      int severity = ViolationRuleUtil.getSeverity( violation );
      if(!_severityFilter.contains( Integer.valueOf( severity ) )) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void addLocationAttrs( IViolation violation, JSONObject object ) {
    JSONObject resourceObj = null;
    try {
      // A record without a context or resource object returns early and adds no location
      // attributes.
      JSONObject contextObj = object.getJSONObject( "context" );
      if(contextObj == null) {
        return;
      }
      resourceObj = contextObj.getJSONObject( "resource" );
      if(resourceObj == null) {
        return;
      }
    }
    catch( JSONException e ) {
      return;
    }
    String repositoryPath = XRestViolationsUtil.getAttr( resourceObj,
                                                         "sourceControlPath" );
    String branch = XRestViolationsUtil.getBranch( resourceObj );
    Integer hash = XRestViolationsUtil.getFileHash( resourceObj, "hash" );
    addLocationAttrs( violation, repositoryPath, branch, hash );
  }

  @Override
  protected void addClassificationAttrs( IViolation violation, JSONObject object ) {
    // Nothing is added for a null violation.
    if(violation == null) {
      return;
    }
    
    String priority = null;
    JSONObject metadataObj = object.getJSONObject( METADATA_ATTR );
    if(metadataObj != null) {
      priority = XRestViolationsUtil.getAttr( metadataObj, "priority" );
    }
    if(!UString.isEmptyTrimmed( priority )) { //priority is optional
      violation.addAttribute( "priority", priority );
    }

    // The due date and the classification are copied only when non-blank.
    String sDueDate = XRestViolationsUtil.getAttr( metadataObj, "dueDate", false );
    if(!UString.isEmptyTrimmed( sDueDate )) {
      violation.addAttribute( "dueDate", sDueDate );
    }

    String sClassification = XRestViolationsUtil.getAttr( metadataObj, "classification", false );
    if (!UString.isEmptyTrimmed( sClassification )) {
      violation.addAttribute( "classification", sClassification );
    }

    // add attribute with severity value
    int severity = 1;
    // Severity is read from the metadata, not from the top-level record, and defaults to 1 when
    // missing or unparsable: "2" gives 2, and "x" gives 1 with a warning.
    String sSeverity = XRestViolationsUtil.getAttr( metadataObj, SEVERITY_ATTR, false );
    if(!UString.isEmptyTrimmed( sSeverity )) {
      try {
        severity = Integer.parseInt( sSeverity );
      }
      catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Failed to parse severity int from: "
            + sSeverity );
      }
    }
    violation.addAttribute( "severity", Integer.toString( severity ) );

    // The metadata "action" value is passed on to the base parser's addActionAttr.
    addActionAttr( violation, metadataObj, "action" );
  }

  @Override
  protected void addAuthorAttrs( IViolation violation, JSONObject object ) {
    JSONObject metadataObj = object.getJSONObject( METADATA_ATTR );
    if(metadataObj == null) {
      return;
    }

    // The assignee, not the finding's author, is stored as the "auth" attribute; a blank assignee
    // adds nothing.
    String assingee = XRestViolationsUtil.getAttr( metadataObj, ASSIGNEE_ATTR );

    if(!UString.isEmptyTrimmed( assingee )) {
      violation.addAttribute( "auth", assingee );
    }
  }

  private void addActivity( JSONObject object,
                            List<ReviewActivity> activitiesList ) {
    String sAuthor = XRestViolationsUtil.getAttr( object, AUTHOR_ATTR );
    String sDate = XRestViolationsUtil.getAttr( object, DATE_ATTR );
    String sComment = XRestViolationsUtil.getAttr( object, COMMENT_ATTR );
    JSONObject metadataObject = null;
    // Metadata is optional for each activity: its absence is caught, and the activity is stored
    // with null metadata.
    try {
      metadataObject = object.getJSONObject( METADATA_ATTR );
    }
    catch( JSONException e ) {
      // json object does not contain metadata attribute
    }
    if(metadataObject == null) {
      activitiesList.add( new ReviewActivity( sAuthor, sDate, sComment, null ) );
      return;
    }
    Map<String,String> metadata = new HashMap<String,String>();
    // Every metadata key is copied into a new map, with its value read through getAttr.
    Iterator<String> keysItr = metadataObject.keys();
    while( keysItr.hasNext() ) {
      String key = keysItr.next();
      String value = XRestViolationsUtil.getAttr( metadataObject, key );
      metadata.put( key, value );
    }
    activitiesList.add( new ReviewActivity( sAuthor, sDate, sComment, metadata ) );
  }

}
