/*
 * Looks up the ID of the latest DTP build for a filter and run type through the builds service.
 * The create method checks that the registry is enabled and resolves the builds service at API
 * v1.6, returning null if either step fails. getLatestBuildId adds query parameters to the
 * endpoint builder and fetches JSON with the long timeout category. It then takes the id of the
 * first array element; request and URI errors become DtpException, parse errors give null.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class XRestBuildsClient extends XRestAuthorizedClient
{
  private static final String PARAM_RUN_TYPES = "runTypes";

  private static final String PARAM_DETAILED_RUN_TYPES = "detailedRunTypes";

  private static final String STATIC_ANALYSIS_RUN_TYPE = "staticAnalysis";

  private static final String DYNAMIC_ANALYSIS_RUN_TYPE = "dynamicAnalysis";

  private static final String COVERAGE_RUN_TYPE = "coverage";

  private static final String METRICS_RUN_TYPE = "metrics";

  private static final String PARAM_FILTER = "filterId";

  private static final String PARAM_LIMIT = "limit";

  /**
   * Asks the server for a single build; the parser reads only the first element anyway.
   */
  private static final int BUILDS_LIMIT = 1;

  public static enum RunType {
    STATIC_ANALYSIS, DYNAMIC_ANALYSIS, COVERAGE, METRICS
  }

  private XRestBuildsClient( URI endpointURI, IDtpPreferences prefs )
  {
    super(endpointURI, prefs);
  }

  /**
   * Adds limit and filterId, then one run-type parameter: static analysis goes under runTypes, the
   * other three under detailedRunTypes. Example: filterId 5 with COVERAGE adds limit=1, filterId=5
   * and detailedRunTypes=coverage. The builder is changed in place, so each call needs a fresh
   * one.
   */
  protected static URI getBuildsURI( URIBuilder uriBuilder, //
    int filterId, //
    RunType runType ) throws URISyntaxException
  {
    uriBuilder.addParameter( PARAM_LIMIT, String.valueOf( BUILDS_LIMIT ) );
    uriBuilder.addParameter( PARAM_FILTER, String.valueOf( filterId ) );
    // A null runType makes this switch throw NullPointerException.
    switch( runType ) {
      case STATIC_ANALYSIS:
        uriBuilder.addParameter( PARAM_RUN_TYPES, STATIC_ANALYSIS_RUN_TYPE );
        break;
      case DYNAMIC_ANALYSIS:
        uriBuilder.addParameter( PARAM_DETAILED_RUN_TYPES, DYNAMIC_ANALYSIS_RUN_TYPE );
        break;
      case COVERAGE:
        uriBuilder.addParameter( PARAM_DETAILED_RUN_TYPES, COVERAGE_RUN_TYPE );
        break;
      case METRICS:
        uriBuilder.addParameter( PARAM_DETAILED_RUN_TYPES, METRICS_RUN_TYPE );
        break;
    }
    return uriBuilder.build();
  }

  /**
   * Returns null for an empty array and for unparsable JSON or a first entry without a string id,
   * logging a warning in the parse case.
   */
  protected static String getLatestBuildIdFromJSON( String buildsJSON )
  {
    try {
      JSONArray buildsArray = new JSONArray( buildsJSON );
      if( buildsArray.length() <= 0 ) {
        return null;
      }
      JSONObject buildObj = buildsArray.getJSONObject( 0 ); // first object should be the latest build
      return buildObj.getString( "id" );
    } catch( JSONException e ) {
      Logger.getLogger().warn( "Unable to parse builds", e );
      return null;
    }
  }

  /**
   * A null from the parse step is returned as is, meaning no build matched the filter and run
   * type.
   */
  public String getLatestBuildId( int filterId, //
    RunType runType ) throws DtpException
  {
    try {
      URI buildsURI = getBuildsURI( getEndpointBuilder(), filterId, runType );
      String buildsJSON = getString( buildsURI, XRestClient.TimeoutCategory.LONG );
      return getLatestBuildIdFromJSON( buildsJSON );
    } catch( ResponseWithContentException e ) {
      throw new DtpException( e );
    } catch( IOException e ) {
      throw new DtpException( e );
    } catch( URISyntaxException e ) {
      throw new DtpException( e );
    }
  }

  public static XRestBuildsClient create( IDtpServiceRegistry registry )
  {
    IDtpPreferences dtpPreferences = registry.getPreferences();
    // When the registry is disabled the service lookup is skipped entirely and null is returned.
    if( !dtpPreferences.isEnabled() ) {
      Logger.getLogger().info( "DTP registry is not enabled, cannot create builds REST client for DTP." );
      return null;
    }
    URI serviceURI = null;
    try {
      serviceURI = registry.getServiceURI( IDtpConstants.BUILDS_SERVICE_ID, IDtpConstants.DTP_SERVICES_V1_6 );
    } catch( DtpException e ) {
      Logger.getLogger().error( e );
    }
    if( serviceURI != null ) {
      return new XRestBuildsClient( serviceURI, dtpPreferences );
    } else {
      Logger.getLogger().warn( "No builds service URI available, cannot create builds REST client for DTP" );
      return null;
    }
  }
}
