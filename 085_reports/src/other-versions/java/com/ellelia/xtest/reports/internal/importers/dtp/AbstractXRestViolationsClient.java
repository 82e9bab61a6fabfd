/*
 * Fetches violation JSON objects from a DTP REST endpoint and collects the request parameters that
 * endpoint needs. Subclasses supply the endpoint builder, the response array key, paging support,
 * the activity check and a parser; this class adds the filter, build, fields, statuses and
 * priority parameters and runs the request. The filter id, build id and priorities map come from
 * other DTP services and are cached in fields, so later calls reuse them. getBuildId must find a
 * build before doImport runs, or the import returns an empty list.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.ExplainedDtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.dtp.XRestBuildsClient;
import com.ellelia.xtest.common.dtp.XRestFiltersClient;
import com.ellelia.xtest.common.dtp.XRestPrioritiesClient;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supportive class for connecting to XRest DTP server and receiving JSON file with violations.
 */
public abstract class AbstractXRestViolationsClient extends XRestAuthorizedClient {

  /**
   * DTP Services registry.
   */
  protected final IDtpServiceRegistry _registry;

  /**
   * Importing filter preferences.
   */
  protected final IImportPreferences _importPrefs;

  /**
   * Mapping of priorities from ids to names.
   */
  private Map<Integer, String> _prioritiesMap = null;

  /**
   * A negative value means unresolved and makes getFilterId perform the lookup.
   */
  private int _filterId = -1;

  /**
   * Set only by getBuildId, and only once a build is found; while this is null, doImport fetches
   * nothing.
   */
  private String _buildId = null;

  protected static final String COUNT_KEY = "count";
  private static final String FILTER_PARAM = "filterId";
  private static final String BUILD_PARAM = "buildId";
  public static final String FIELDS_PARAM = "fields";
  private static final String OFFSET_PARAM = "offset";
  private static final String LIMIT_PARAM = "limit";
  private static final String PRIORITY_PARAM = "priority";
  private static final String STATUSES_PARAM = "statuses";

  public static final String METADATA_FIELD = "metadata";
  public static final String DETAILS_FIELD = "finding.details";
  public static final String FAILURES_FIELD = DETAILS_FIELD + ".failures";
  public static final String MODULE_FIELD = DETAILS_FIELD + ".resource.module";
  public static final String TEST_SUITE = "test.testSuite";

  protected static final String FAILED_STATUS = "failed";
  protected static final String INCOMPLETE_STATUS = "incomplete";
  protected static final String SUPPRESSED_STATUS = "suppressed";

  protected AbstractXRestViolationsClient(URI endpointURI, IDtpServiceRegistry registry,
                                          IImportPreferences importPrefs)
  {
    super(endpointURI, registry.getPreferences());
    _registry = registry;
    _importPrefs = importPrefs;
  }

  /**
   * Performs import of violations from the given offset.
   * @return list of available JSON violation objects
   */
  public List<JSONObject> doImport(int offset, int limit)
      throws JSONException, IOException, URISyntaxException
  {
    // An inactive service gives null rather than an empty list, so callers must tell the two
    // apart.
    if( isActive() ) {
      URIBuilder endpointBuilder = doGetEndpointBuilder();
      List<JSONObject> violations = new ArrayList<JSONObject>();
      doImport(offset, limit, endpointBuilder, violations);
      return violations;
    }
    return null;
  }

  /**
   * Subclasses can override this method in order to
   * preprocess the response string prior to deserialization.
   */
  protected String transformResponse(String json) throws IOException, URISyntaxException {
    return json;
  }

  final void doImport(int offset, int limit,
                       URIBuilder endpointBuilder, List<JSONObject> violations)
    throws JSONException, IOException, URISyntaxException
  {
    if( _buildId == null ) {
      return; // no build - empty import
    }
    // Offset and limit are sent only when the subclass supports paged reading; otherwise they are
    // not sent and the arguments have no effect.
    if( supportPackageReading() ) {
      endpointBuilder.addParameter(OFFSET_PARAM, String.valueOf(offset));
      endpointBuilder.addParameter(LIMIT_PARAM, String.valueOf(limit));
    }
    URI endpointURI = endpointBuilder.build();
    // Uses the long timeout category, and the response passes through transformResponse before
    // parsing so subclasses can rewrite it.
    String response = getString(endpointURI, XRestClient.TimeoutCategory.LONG);

    response = transformResponse( response);

    JSONObject importResult = new JSONObject(response);
    int violCount = importResult.getInt(COUNT_KEY);
    JSONArray violArray = importResult.getJSONArray(getViolArrayKey());
    int length = violArray.length();
    // A count that differs from the array size is only logged; the array's real length decides how
    // many objects are added, so a count of 10 with 8 entries adds 8.
    if( length != violCount ) {
      Logger.getLogger().warn(
          "Inconsitency in json result, declared viols count " + violCount
              + " actual array size " + length);
    }
    for( int i = 0; i < length; i++ ) {
      JSONObject violObject = violArray.getJSONObject(i);
      violations.add(violObject);
    }
  }

  /**
   * @return key of array with violations in result json object.
   */
  abstract public String getViolArrayKey();

  /**
   * Whether negotiation packeted reading protocol is supported.
   */
  abstract public boolean supportPackageReading();

  /**
   * Check if service is enabled.
   * @return <code>true</code> if service is enabled and fully initialized
   */
  abstract public boolean isActive();

  /**
   * @return parser for JSON violations
   */
  abstract public IViolationJSONParser getJSONParser(
      IParasoftServiceContext context, IImportPreferences prefs, IImportLocationMatcher locationMatcher);

  /**
   * Writes a comma before each value and then drops the first character, so ("a","b") gives "a,b".
   * At least one value is needed, because substring(1) of an empty builder throws.
   */
  private static String joinParamValues(String ... values) {
    StringBuilder sb = new StringBuilder();
    for( String value : values) {
      sb.append(',');
      sb.append(value);
    }
    return sb.substring(1);
  }

  protected URIBuilder doGetEndpointBuilder() {
    return getEndpointBuilder();
  }

  /**
   * @return filter id from preferences, or the default DTP filter id if none is set
   */
  public int getFilterId() {
    // Resolves once. A positive preference id is used as is; otherwise the default filter is
    // requested, so a preference of 0 with a default of 7 caches 7. If no client exists or the
    // lookup fails, the preference value stays and is retried only if it is negative.
    if( _filterId < 0 ) {
      _filterId = _importPrefs.getFilterId();
      if( _filterId <= 0 ) {
        try {
          XRestFiltersClient client = XRestFiltersClient.create(_registry);
          if( client != null ) {
            _filterId = client.getDefaultFilterId();
          }
        } catch( DtpException dtpe ) {
          Logger.getLogger().warn(dtpe);
        }
      }
    }

    return _filterId;
  }

  protected void addFilterParam() throws DtpException {
    int filterId = getFilterId();
    // A missing positive filter id stops the request with an explained error instead of leaving
    // the parameter out.
    if( filterId > 0 ) {
      addMandatoryParam(FILTER_PARAM, String.valueOf(filterId));
    } else {
      throw new ExplainedDtpException(Messages.MISSING_REQUIRED_FILTER_PARAMETER);
    }
  }

  public final String getBuildId( XRestBuildsClient.RunType runType) {
    // Only a non-null result is cached, so a failed or empty lookup is repeated on the next call.
    if( _buildId == null ) {
      _buildId = getBuildIdFromDtp( runType );
    }
    return _buildId;
  }

  /**
   * Asks the builds service for the latest build for the resolved filter and run type. A missing
   * client, no build or a DTP error all give null, and errors are logged.
   */
  protected String getBuildIdFromDtp( XRestBuildsClient.RunType runType ) {
    XRestBuildsClient client = XRestBuildsClient.create(_registry);
    String buildId = null;
    if( client != null ) {
      try {
        int filterId = getFilterId();
        buildId = client.getLatestBuildId(filterId, runType);
        if( buildId == null ) {
          Logger.getLogger().debug(
              String.format("No build found for filterId = %d, runType = %s", filterId, runType));
        }
      } catch( DtpException dtpe ) {
        Logger.getLogger().error(dtpe);
      }
    }
    return buildId;
  }

  protected void addBuildParam( XRestBuildsClient.RunType runType ) throws ExplainedDtpException {
    String buildId = getBuildId( runType );
    // With no build the parameter is left out, and doImport then returns without querying.
    if( buildId != null ) {
      addMandatoryParam(BUILD_PARAM, buildId);
    }
  }

  public void addFieldsParam(String ... values) {
    addMandatoryParam(FIELDS_PARAM, joinParamValues(values));
  }

  protected void addStatusesParam(String ... values) {
    addMandatoryParam(STATUSES_PARAM, joinParamValues(values));
  }

  protected void addPriorityParam() {
    Map<Integer, String> prioritiesMap = getPrioritiesMap();
    int[] priorities = getPriorities(_importPrefs);
    // With no map or an empty priority list, no priority parameter is added at all.
    if( prioritiesMap == null || UArrays.isEmpty(priorities) ) {
      return;
    }
    // Each known priority adds its own priority parameter by name, so several selected ids give
    // repeated parameters; ids with no name are logged and skipped.
    for( int priority : priorities ) {
      String sName = prioritiesMap.get(priority);
      if( sName != null ) {
        addMandatoryParam(PRIORITY_PARAM, sName);
      } else {
        Logger.getLogger().warn("Cannot find priority name for id: " + priority);
      }
    }
  }

  /**
   * @return priorities map
   */
  protected Map<Integer, String> getPrioritiesMap() {
    // A null map is not cached, so an unavailable service or an error makes each call try again.
    if( _prioritiesMap == null ) {
      try {
        XRestPrioritiesClient client = XRestPrioritiesClient.create(_registry);
        if( client != null ) {
          _prioritiesMap = client.getPriorities();
        } else {
          Logger.getLogger().warn("Priorities service is not available!");
        }
      } catch( DtpException dtpe ) {
        Logger.getLogger().warn(dtpe);
      }
    }
    return _prioritiesMap;
  }

  private int[] getPriorities(IImportPreferences importPrefs) {
    int[] prefsPriorities = importPrefs.getPriorities();
    // Null preferences mean all priorities known to the server; an empty array is returned as is
    // and adds no parameter.
    if( prefsPriorities == null ) {
      return getAllPriorities();
    }
    return prefsPriorities;
  }

  private int[] getAllPriorities() {
    Map<Integer, String> prioritiesMap = getPrioritiesMap();
    if( prioritiesMap == null ) {
      return null;
    }
    Set<Map.Entry<Integer, String>> prioritiesEntrySet = prioritiesMap.entrySet();
    // Keys are copied in the map's iteration order; the method returns null when the map cannot be
    // obtained.
    int[] priorities = new int[prioritiesEntrySet.size()];
    int i = 0;
    for( Map.Entry<Integer, String> entry : prioritiesEntrySet ) {
      priorities[i++] = entry.getKey();
    }
    return priorities;
  }
}
