package com.ellelia.xtest.suppressions.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.oidc.OidcResponseException;
import com.ellelia.xtest.results.api.IViolation;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The client to connect to DTP suppressions service.
 * 
 */
public class XRestDtpSuppressionsClient extends XRestAuthorizedClient {

  /**
   * Constructor for DTPSuppressionsClient Use
   * {@link XRestDtpSuppressionsClient#create(IDtpServiceRegistry)}
   */
  public XRestDtpSuppressionsClient( URI endpointURI, IDtpPreferences prefs ) {
    super( endpointURI, prefs );
  }

  /**
   * Factory method to create instances of {@link XRestDtpSuppressionsClient}.
   * 
   * @param registry - DTP registry with service information
   * @return instance of {@link XRestDtpSuppressionsClient} or null if DTP is not enabled or the DTP Suppressions
   *         service URI is not available
   * @throws DtpException
   */
  public static XRestDtpSuppressionsClient create( IDtpServiceRegistry registry ) throws DtpException {
    // A null registry or null preferences is not guarded and fails here with an exception rather
    // than a null result.
    IDtpPreferences dtpPreferences = registry.getPreferences();
    if( !dtpPreferences.isEnabled() ) {
      Logger.getLogger().info( "DTP registry is not enabled, cannot create dtp suppressions REST client." );
      return null;
    }

    // A DtpException from the service lookup is logged and swallowed so that a missing service
    // ends in the same null result as an unavailable URI.
    URI serviceURI = null;
    try {
      serviceURI = registry.getServiceURI( "staticAnalysisViolationsMetadataUpdate", "v1.9" );
    }
    catch( DtpException e ) {
      Logger.getLogger().error( e );
    }

    if( serviceURI == null ) {
      Logger.getLogger().warn( "No DTP Suppressions Service URI available, cannot create dtp suppressions client." );
      return null;
    }

    return new XRestDtpSuppressionsClient( serviceURI, dtpPreferences );
  }

  /**
   * Suppresses the violations, that are passed in a violationsMap on DTP server.
   * 
   * @param violations - violations to be suppressed
   * @param reason - reason of suppression
   * @return map with violations that were not suppressed. Key of the map is the error code of the failed request, or
   *         <code>null</code> if no error code is available.
   */
  public Map<Integer, Set<IViolation>> suppressViolationOnDTP( Set<IViolation> violations, String reason ) {
    // Violations sharing a "dtpViolationId" collapse to one entry here, so only the last of them
    // is tracked and can be reported as failed.
    Map<String, IViolation> violatiolionsIDsMap = new HashMap<String, IViolation>();
    Set<String> violationIDs = new HashSet<String>();
    for( IViolation violation : violations ) {
      violationIDs.add( violation.getAttribute( "dtpViolationId" ) );
      violatiolionsIDsMap.put( violation.getAttribute( "dtpViolationId" ), violation );
    }

    JSONObject query = createJsonQuery( violationIDs, reason );
    JSONObject response = null;
    // Stays null for JSON and plain I/O failures, so those failures are returned under the null
    // key.
    Integer errorCode = null;
    try {
      response = performQuery( query );
    }
    catch( JSONException e ) {
      Logger.getLogger().error( e );
    }
    catch( ResponseWithContentException e ) {
      Logger.getLogger().error( e );
      errorCode = e.getCode();
    }
    catch( OidcResponseException e ) {
      Logger.getLogger().error( e );
      errorCode = e.getCode();
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
    }

    // Removes from the map every violation the server reports as modified; whatever is left is
    // treated as not suppressed.
    validateResponse( response, violatiolionsIDsMap );
    HashMap<Integer, Set<IViolation>> restrictedViolationsWithCause = new HashMap<Integer, Set<IViolation>>();
    // All remaining violations go under a single key, so the returned map always has exactly one
    // entry, possibly with an empty set.
    restrictedViolationsWithCause.put( errorCode, new HashSet<IViolation>( violatiolionsIDsMap.values() ) );
    return restrictedViolationsWithCause;
  }

  /**
   * Removes the suppressions for the violations, that are passed in a violationsMap on DTP server.
   * 
   * @param violations - violations to be updated
   * @return map with violations that were not updated. Key of the map is the error code of the failed request, or
   *         <code>null</code> if no error code is available.
   */
  public Map<Integer, Set<IViolation>> unsuppressViolationsOnDTP( Set<IViolation> violations ) {
    // A null reason is serialized as an explicit JSON null by createJsonQuery, which is what
    // requests removal of the suppression.
    return suppressViolationOnDTP( violations, null );
  }

  private static void validateResponse( JSONObject response, Map<String, IViolation> violatiolionsIDsMap ) {
    if( response == null ) {
      Logger.getLogger().warn( "Response from DTP Suppression Service is null" );
      return;
    }

    String message = null;
    try {
      // A response carrying a message is treated as a failure, so no IDs are removed and every
      // violation stays in the unsuppressed result.
      message = response.getString( MESSAGE );
    }
    catch( JSONException e ) {
      Logger.getLogger().debug( "No message in response from DTP Suppression Service" );
    }

    if( message != null ) {
      Logger.getLogger().warn( "There were some problems while suppressing on DTP: " + message );
      return;
    }

    JSONArray array = null;
    try {
      array = response.getJSONArray( ENTITIES_MODIFIED );
    }
    catch( JSONException e ) {
      Logger.getLogger().warn( "No modified entities in the response from DTP Suppression Service.\n", e );
    }

    // A missing or empty entity list leaves the map untouched, so every violation is reported as
    // not suppressed.
    if( array == null || array.length() == 0 ) {
      Logger.getLogger().warn( "No modified entities in the response from DTP Suppression Service." );
      return;
    }

    Set<String> suppressedIDs = new HashSet<String>();
    for( int i = 0; i < array.length(); i++ ) {
      suppressedIDs.add( array.getJSONObject( i ).getString( ID ) );
    }

    // Removal goes through the iterator because changing the map directly while looping over it
    // would throw ConcurrentModificationException.
    Iterator<Map.Entry<String, IViolation>> iterator = violatiolionsIDsMap.entrySet().iterator();
    while( iterator.hasNext() ) {
      Map.Entry<String, IViolation> entry = iterator.next();
      String violationID = entry.getKey();
      if( suppressedIDs.contains( violationID ) ) {
        iterator.remove();
      }
      else {
        Logger.getLogger().warn( "Cannot find violation: " + violationID );
      }
    }

  }

  /**
   * Creates JSON object that will be serialized as query to the server.
   * 
   * @param violationIDs - set of violation IDs
   * @param reason - reason of suppressing
   * @return {@link JSONObject} to be serialized as query to the server
   */
  @SuppressWarnings( "null" )
  protected static JSONObject createJsonQuery( Set<String> violationIDs, String reason ) {
    JSONObject jsonObject = new JSONObject();
    // Always false, so changes are requested for the current branch only.
    jsonObject.put( "applyToAllBranches", false );

    JSONArray jsonArray = new JSONArray();
    for( String violationID : violationIDs ) {
      jsonArray.put( violationID );
    }
    jsonObject.put( "ids", jsonArray );

    JSONObject innerJsonSuppression = new JSONObject();
    // putNull writes an explicit null instead of leaving the key out, keeping "reason" present in
    // the payload in both cases.
    if( reason == null ) {
      innerJsonSuppression.putNull( "reason" );
    }
    else {
      innerJsonSuppression.put( "reason", reason );
    }

    JSONObject innerJsonChanges = new JSONObject();
    innerJsonChanges.put( "suppression", innerJsonSuppression );

    jsonObject.put( "changes", innerJsonChanges );

    return jsonObject;
  }

  private JSONObject performQuery( JSONObject query ) throws JSONException, IOException {
    ResponseContent response = postPayload( _apiURI, query.toString(), ContentTypes.APPLICATION_JSON );
    // A non-JSON response body raises JSONException, which suppressViolationOnDTP logs with no
    // error code.
    JSONObject jsonResult = new JSONObject( response.asString() );
    return jsonResult;
  }

  private static String MESSAGE = "message";
  private static String ENTITIES_MODIFIED = "entitiesModified";
  private static String ID = "id";
}
