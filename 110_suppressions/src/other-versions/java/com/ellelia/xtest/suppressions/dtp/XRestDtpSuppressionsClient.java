/*
 * Sends bulk suppress or unsuppress requests for violations to a DTP REST service and returns the
 * violations the server did not confirm. create resolves the service URI. suppressViolationOnDTP
 * keys the violations by their dtpViolationId attribute, builds the payload with createJsonQuery
 * and posts it via performQuery. validateResponse then strikes each ID the server lists as
 * modified. What is left is returned under the failed request's error code, or under a null key.
 */
package com.ellelia.xtest.suppressions.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.oidc.OidcResponseException;
import com.ellelia.xtest.results.api.IViolation;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XRestDtpSuppressionsClient extends XRestAuthorizedClient {

  public XRestDtpSuppressionsClient( URI endpointURI, IDtpPreferences prefs ) {
    super( endpointURI, prefs );
  }

  /**
   * Returns null, not an exception, when DTP is disabled or no URI resolves, so callers must check
   * the result.
   */
  public static XRestDtpSuppressionsClient create( IDtpServiceRegistry registry ) throws DtpException {
    IDtpPreferences dtpPreferences = registry.getPreferences();
    if( !dtpPreferences.isEnabled() ) {
      Logger.getLogger().info( "DTP registry is not enabled, cannot create dtp suppressions REST client." );
      return null;
    }

    URI serviceURI = null;
    // A lookup failure is only logged and falls through to the null-URI check.
    try {
      serviceURI = registry.getServiceURI( "staticAnalysisViolationsMetadataUpdate", "v1.6" );
    } catch( DtpException e ) {
      Logger.getLogger().error( e );
    }

    if( serviceURI == null ) {
      Logger.getLogger().warn(
        "No DTP Suppressions Service URI available, cannot create dtp suppressions client." );
      return null;
    }

    return new XRestDtpSuppressionsClient( serviceURI, dtpPreferences );
  }

  public Map<Integer, Set<IViolation>> suppressViolationOnDTP( Set<IViolation> violations, String reason ) {
    Set<String> violationIDs = new HashSet<>();
    Map<String, IViolation> violatiolionsIDsMap = new HashMap<>();
    // Both collections use the dtpViolationId attribute, so violations sharing an ID collapse into
    // one entry and the later one wins.
    for(IViolation violation : violations) {
      violationIDs.add( violation.getAttribute( "dtpViolationId" ) );
      violatiolionsIDsMap.put( violation.getAttribute( "dtpViolationId" ), violation );
    }
    JSONObject query = createJsonQuery( violationIDs, reason );
    Integer errorCode = null;
    JSONObject response = null;
    // Failures are logged, not thrown; for HTTP or OIDC errors the status code becomes the key of
    // the returned map.
    try {
      response = performQuery( query );
    } catch( JSONException e ) {
      Logger.getLogger().error( e );
    } catch( IOException e ) {
      Logger.getLogger().error( e );
      if( e instanceof ResponseWithContentException ) {
        errorCode = ((ResponseWithContentException)e).getCode();
      }

      if( e instanceof OidcResponseException ) {
        errorCode = ((OidcResponseException)e).getCode();
      }
    }

    validateResponse( response, violatiolionsIDsMap );

    HashMap<Integer, Set<IViolation>> restrictedViolationsWithCause = new HashMap<Integer, Set<IViolation>>();

    // The result always has exactly one entry: a 403 failure gives {403: all input violations},
    // and a success that modifies every ID gives {null: empty set}.
    restrictedViolationsWithCause.put( errorCode, new HashSet<>(violatiolionsIDsMap.values()) );
    return restrictedViolationsWithCause;
  }

  public Map<Integer, Set<IViolation>> unsuppressViolationsOnDTP( Set<IViolation> violations) {
    // Reuses the suppress path with a null reason, so the result map has the same shape.
    return suppressViolationOnDTP( violations, null );
  }


  private static void validateResponse( JSONObject response, Map<String, IViolation> violatiolionsIDsMap ) {
    if( response == null ) {
      Logger.getLogger().warn( "Response from DTP Suppression Service is null" );
      return;
    }

    // A message field counts as a reported problem: the method returns and leaves every violation
    // unconfirmed.
    String message = null;
    try {
      message = response.getString( MESSAGE );
      //there will be no exception if message exist
    } catch( JSONException e ) {
      Logger.getLogger().debug( "No message in response from DTP Suppression Service" );
    }
    if(message != null) {
      Logger.getLogger().warn( "There were some problems while suppressing on DTP: "+message );
      return;
    }
    JSONArray array = null;
    try {
      array = response.getJSONArray( ENTITIES_MODIFIED );
    } catch( JSONException e ) {
      Logger.getLogger().warn( "Response from DTP Suppression Service has no entities modified.\n", e );
    }
    // A missing or empty entitiesModified array likewise leaves the map untouched.
    if(array == null || array.length() == 0) {
      Logger.getLogger().warn( "Response from DTP Suppression Service has no entities modified." );
      return;
    }

    Set<String> suppressedIDs = new HashSet<>();
    for(int index =0; index< array.length(); index++) {
      // Each entity id is cast to String and must equal a dtpViolationId exactly to be struck from
      // the map.
      suppressedIDs.add( (String)array.getJSONObject( index ).get( ID ) );
    }

    Iterator<Map.Entry<String, IViolation>> iterator = violatiolionsIDsMap.entrySet().iterator();
    while(iterator.hasNext()) {
      Map.Entry<String, IViolation> entry = iterator.next();
      String violationID = entry.getKey();
      if(suppressedIDs.contains( violationID )) {
        iterator.remove(); //remove all suppressed entities
      } else {
        Logger.getLogger().warn( "Cannot find violation: "+violationID );
      }
    }
 }


  /*
  Builds the bulk update JSON query; a null reason clears the suppression.
 */
  protected static JSONObject createJsonQuery( Set<String> violationIDs, String reason ) {
    // For IDs a and b and reason x the payload is
    // {"applyToAllBranches":false,"ids":["a","b"],"changes":{"suppression":{"reason":"x"}}}.
    JSONObject query = new JSONObject();
    query.put( "applyToAllBranches", false );
    JSONArray array = new JSONArray();
    for( String id : violationIDs ) { array.put( id );}
    query.put( "ids", array );
    JSONObject innerJsonSuppression = new JSONObject();
    innerJsonSuppression.put( "reason", ( reason == null ) ? JSONObject.NULL : reason );
    JSONObject innerJsonChanges = new JSONObject();
    innerJsonChanges.put( "suppression", innerJsonSuppression );
    query.put( "changes", innerJsonChanges );

    return query;
  }


  private JSONObject performQuery( JSONObject query ) throws JSONException, IOException {
    // Posts to the endpoint URI held by the base class and parses the whole body as one JSON
    // object.
    ResponseContent response = postPayload( _apiURI, query.toString(), ContentTypes.APPLICATION_JSON );
    JSONObject jsonResult = new JSONObject( response.asString() );
    return jsonResult;
  }

  private static String MESSAGE = "message";
  private static String ENTITIES_MODIFIED = "entitiesModified";
  private static String ID = "id";
}
