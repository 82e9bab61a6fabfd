/*
 * Base REST client that fetches one page of violation JSON objects. doImport takes the endpoint
 * builder from doGetEndpointBuilder, adds offset and limit when the subclass supports paging,
 * fetches with the LONG timeout, passes the body through transformResponse, and appends the
 * entries of the subclass-named array to the caller's list. The filter id, build id and priority
 * map are resolved lazily from their services and cached per instance. Subclasses use the
 * add*Param helpers to put them on the request as mandatory parameters. The build id must be
 * resolved through getBuildId beforehand, because doImport adds nothing while it is unset.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common implementation of XRest clients for pulling violations.
 */
public abstract class AbstractXRestViolationsClient extends XRestAuthorizedClient {

  protected final IDtpServiceRegistry _registry;
  protected final IImportPreferences _importPrefs;

  /**
   * Stays null when the priorities service is unavailable or fails, so the next call queries
   * again.
   */
  private Map<Integer, String> _prioritiesMap = null;

  /**
   * -1 marks "not yet resolved". Only a negative value triggers a fresh lookup, so a resolved 0 is
   * kept.
   */
  private int _filterId = -1;
  /**
   * Set only by getBuildId. While it is null, doImport returns without fetching anything.
   */
  private String _buildId = null;

  protected static final String COUNT_KEY = "count"; //$NON-NLS-1$

  private static final String FILTER_PARAM = "filterId"; //$NON-NLS-1$
  private static final String BUILD_PARAM = "buildId"; //$NON-NLS-1$
  public static final String FIELDS_PARAM = "fields"; //$NON-NLS-1$
  private static final String OFFSET_PARAM = "offset"; //$NON-NLS-1$
  private static final String LIMIT_PARAM = "limit"; //$NON-NLS-1$
  private static final String PRIORITY_PARAM = "priority"; //$NON-NLS-1$
  private static final String STATUSES_PARAM = "statuses"; //$NON-NLS-1$

  public static final String METADATA_FIELD = "metadata"; //$NON-NLS-1$
  public static final String DETAILS_FIELD = "finding.details"; //$NON-NLS-1$
  public static final String FAILURES_FIELD = "finding.details.failures"; //$NON-NLS-1$
  public static final String MODULE_FIELD = "finding.details.resource.module"; //$NON-NLS-1$
  public static final String TEST_SUITE = "test.testSuite"; //$NON-NLS-1$

  protected static final String FAILED_STATUS = "failed"; //$NON-NLS-1$
  protected static final String INCOMPLETE_STATUS = "incomplete"; //$NON-NLS-1$
  protected static final String SUPPRESSED_STATUS = "suppressed"; //$NON-NLS-1$

  protected AbstractXRestViolationsClient( URI endpoint, IDtpServiceRegistry registry, IImportPreferences importPrefs ) {
    super( endpoint, registry.getPreferences() );
    _registry = registry;
    _importPrefs = importPrefs;
  }

  /**
   * Returns null when the endpoint is inactive, but an empty list when no build id is resolved.
   * Callers can tell the two cases apart.
   */
  public List<JSONObject> doImport( int offset, int limit ) throws JSONException, IOException, URISyntaxException {
    if( !isActive() ) {
      return null;
    }

    URIBuilder builder = doGetEndpointBuilder();
    List<JSONObject> violations = new ArrayList<>();
    doImport( offset, limit, builder, violations );
    return violations;
  }

  /**
   * Transform defect response if necessary.
   */
  protected String transformResponse( String defectsStr ) throws IOException, URISyntaxException {
    return defectsStr;
  }

  /**
   * Appends to the caller's list instead of replacing it, so successive pages can accumulate in
   * one collection.
   */
  final void doImport( int offset, int limit, URIBuilder builder, List<JSONObject> violations )
      throws JSONException,
      IOException,
      URISyntaxException {
    if( _buildId == null ) {
      return;
    }
    // Without paging support, the whole result comes back in a single response and the offset and
    // limit are ignored.
    if( supportPackageReading() ) {
      builder.addParameter( OFFSET_PARAM, String.valueOf( offset ) );
      builder.addParameter( LIMIT_PARAM, String.valueOf( limit ) );
    }
    URI uri = builder.build();
    String defectsStr = getString( uri, XRestClient.TimeoutCategory.LONG );
    // transform response if necessary
    defectsStr = transformResponse( defectsStr );
    JSONObject resultObj = new JSONObject( defectsStr );

    // getInt throws JSONException if the count key is missing. A mismatch with the array size is
    // only logged, and the actual array length decides how many objects are added.
    int viol_cnt = resultObj.getInt( COUNT_KEY );
    JSONArray jViols = resultObj.getJSONArray( getViolArrayKey() );
    int jviols_arr_size = jViols.length();

    if( jviols_arr_size != viol_cnt ) {
      Logger.getLogger().warn( "Inconsitency in json result, declared viols count " + viol_cnt + " actual array size "
          + jviols_arr_size );
    }
    for( int i = 0; i < jviols_arr_size; ++i ) {
      violations.add( jViols.getJSONObject( i ) );
    }
  }

  /**
   * Get key for JSON violations array
   */
  public abstract String getViolArrayKey();

  /**
   * Determine if the endpoint supports reading in packages, using offset and limit parameters.
   */
  public abstract boolean supportPackageReading();

  /**
   * Check if the endpoint should be used to pull violations
   */
  public abstract boolean isActive();

  /**
   * @return the json parser for loading this type of violations
   */
  public abstract IViolationJSONParser getJSONParser(
      IParasoftServiceContext context,
      IImportPreferences prefs,
      IImportLocationMatcher locationMatcher );

  /**
   * Each value gets a leading comma, and substring(1) removes the first one: ("a","b") becomes
   * ",a,b", then "a,b". Needs at least one value; with none, substring(1) on the empty builder
   * throws StringIndexOutOfBoundsException.
   */
  private static String joinParamValues( String... values ) {
    StringBuilder sb = new StringBuilder();
    for( String val : values ) {
      sb.append( ',' );
      sb.append( val );
    }
    return sb.substring( 1 );
  }

  protected URIBuilder doGetEndpointBuilder() {
    return getEndpointBuilder();
  }

  /**
   * A positive id from the preferences is used as is. Otherwise the server's default filter is
   * requested: with preferences 0 and a default of 7, 7 is cached. If the lookup throws, it is
   * logged and the preference value stays. A value that is still negative is looked up again on
   * the next call.
   */
  public int getFilterId() {
    if( _filterId < 0 ) {
      _filterId = _importPrefs.getFilterId();
      if( _filterId <= 0 ) {
        try {
          XRestFiltersClient filtersClient = XRestFiltersClient.create( _registry );
          if( filtersClient != null ) {
            _filterId = filtersClient.getDefaultFilterId();
          }
        }
        catch( DtpException e ) {
          Logger.getLogger().warn( e );
        }
      }
    }

    return _filterId;
  }

  //use this method for mandatory filter parameters (like filterId)
  protected void addFilterParam() throws DtpException {
    int filterId = getFilterId();
    if( filterId > 0 ) {
      addMandatoryParam( FILTER_PARAM, String.valueOf( filterId ) );
    }
    else {
      throw new ExplainedDtpException( Messages.MISSING_REQUIRED_FILTER_PARAMETER );
    }
  }

  /**
   * The runtype only matters for the first successful lookup. Later calls return the cached id
   * even for a different run type, while a null result is retried each time.
   */
  public final String getBuildId( XRestBuildsClient.RunType runtype ) {
    if( _buildId == null ) {
      _buildId = getBuildIdFromDtp( runtype );
    }
    return _buildId;
  }

  /**
   * Returns null when the builds service is unavailable, the lookup throws (logged as an error),
   * or no build matches the filter and run type.
   */
  protected String getBuildIdFromDtp( XRestBuildsClient.RunType runtype ) {
    XRestBuildsClient buildClient = XRestBuildsClient.create( _registry );
    String buildId = null;
    if( buildClient != null ) {
      try {
        int filterId = getFilterId();
        buildId = buildClient.getLatestBuildId( filterId, runtype );
        if( buildId == null ) {
          Logger.getLogger().debug( String.format( "No build found for filterId = %d, runType = %s", filterId, runtype ) );
        }
      }
      catch( DtpException e ) {
        Logger.getLogger().error( e );
      }
    }
    return buildId;
  }

  protected void addBuildParam( XRestBuildsClient.RunType runType ) throws ExplainedDtpException {
    String buildId = getBuildId( runType );
    // With no build, the parameter is omitted quietly; doImport then fetches nothing anyway.
    if( buildId != null ) {
      addMandatoryParam( BUILD_PARAM, buildId );
    }
  }

  //fields are mandatory parameters
  public void addFieldsParam( String... values ) {
    addMandatoryParam( FIELDS_PARAM, joinParamValues( values ) );
  }

  protected void addStatusesParam( String... values ) {
    addMandatoryParam( STATUSES_PARAM, joinParamValues( values ) );
  }

  /**
   * Each preferred priority id is translated to its server name and added as a separate repeated
   * priority parameter. Ids without a name are logged and skipped, and nothing is added when there
   * are no ids.
   */
  protected void addPriorityParam() {
    Map<Integer, String> prioritiesMap = getPrioritiesMap();
    int[] priorities = getPriorities( _importPrefs );

    if( UArrays.isEmpty( priorities ) ) {
      return;
    }

    for( int priority : priorities ) {
      String sName = prioritiesMap != null ? prioritiesMap.get( priority ) : null;
      if( sName != null ) {
        addMandatoryParam( PRIORITY_PARAM, sName );
      }
      else {
        Logger.getLogger().warn( "Cannot find priority name for id: " + priority );
      }
    }
  }

  protected Map<Integer, String> getPrioritiesMap() {
    if( _prioritiesMap == null ) {
      try {
        XRestPrioritiesClient prioritiesClient = XRestPrioritiesClient.create( _registry );
        if( prioritiesClient != null ) {
          _prioritiesMap = prioritiesClient.getPriorities();
        }
        else {
          Logger.getLogger().warn( "Priorities service is not available!" );
        }
      }
      catch( DtpException dtpe ) {
        Logger.getLogger().warn( dtpe );
      }
    }
    return _prioritiesMap;
  }

  /**
   * Null in the preferences means "all priorities", taken from the server map.
   */
  private int[] getPriorities( IImportPreferences importPrefs ) {
    int[] prefsPriorities = importPrefs.getPriorities();
    if( prefsPriorities == null ) {
      return getAllPriorities();
    }
    return prefsPriorities;
  }

  /**
   * Returns null when the map is unavailable. The ids follow the map's iteration order.
   */
  private int[] getAllPriorities() {
    Map<Integer, String> prioritiesMap = getPrioritiesMap();
    if( prioritiesMap == null ) {
      return null;
    }

    int[] priorities = new int[prioritiesMap.size()];

    int i = 0;
    Set<Map.Entry<Integer, String>> prioritiesEntrySet = prioritiesMap.entrySet();
    for( Map.Entry<Integer, String> entry : prioritiesEntrySet ) {
      priorities[i++] = entry.getKey();
    }
    return priorities;
  }

}
