package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client performing API calls for unbranched resources.
 */
public class XRestUnbranchedResourceClient extends XRestAuthorizedClient {
  /**
   * Creates a client using the provided endpoint URI for connection.
   *
   * @param endpointURI
   *         the endpoint URI to be used for connecting to the service
   * @param registry
   *         used to look up info for constructing the request, e.g. project metadata ID
   */
  protected XRestUnbranchedResourceClient( URI endpointURI, IDtpServiceRegistry registry ) {
    super( endpointURI, registry.getPreferences() );
  }

  /**
   * Creates a client using the provided service registry.
   *
   * @param registry
   *         the service registry for the target DTP server
   * @return the client
   * @throws DtpException
   *         in case we cannot resolve a URI for the service
   */
  public static XRestUnbranchedResourceClient create( IDtpServiceRegistry registry ) throws DtpException {
    URI serviceURI = registry.getServiceURI( "unbranchedResourcesSearch", "v1.6" );
    if( serviceURI == null ) {
      Logger.getLogger().warn( "No unbranchedResource service URI available" );
      return null;
    }
    return new XRestUnbranchedResourceClient( serviceURI, registry );
  }

  /**
   * Queries the resource hashes for the given unbranched resource IDs.
   *
   * @param unbranchedResourceIds the unbranched resource IDs to query
   * @return map of unbranched resource ID to its resource hashes
   * @throws DtpException if the query fails
   */
  public Map<String, Set<Integer>> getHashesForEachUnbranchedResourceId( Set<String> unbranchedResourceIds )
    throws DtpException {

    JSONObject query = createJsonQuery( unbranchedResourceIds );
    try {
      // Transport and response failures are both wrapped in DtpException; a JSONException from
      // parsing the response is unchecked and passes through.
      JSONObject sResponse = performQuery( query );
      return getMapFromJson( sResponse );
    }
    catch( ResponseWithContentException e ) {
      throw new DtpException( e );
    }
    catch( IOException e ) {
      throw new DtpException( e );
    }
  }

  /**
   * @param sJSON the query response
   * @return map of unbranched resource ID to its resource hashes, empty if none could be read
   */
  public static Map<String, Set<Integer>> getMapFromJson( JSONObject sJSON ) {
    Map<String, Set<Integer>> resultMap = new HashMap<String, Set<Integer>>();

    // Null or empty input yields an empty map, not an exception.
    if( sJSON == null || sJSON.length() == 0 ) {
      return resultMap;
    }

    JSONArray array = null;
    try {
      // A missing or non-array "unbranchedResources" also yields an empty map.
      array = sJSON.getJSONArray( "unbranchedResources" );
    }
    catch( JSONException e ) {
      return resultMap;
    }
    final int arraySize = array.length();

    for( int index = 0; index < arraySize; index++ ) {
      // A fresh set is built per element, so a failed element leaves no partial hashes in the map.
      Set<Integer> hashes = new HashSet<Integer>();
      try {

        JSONObject arrayElement = array.getJSONObject( index );

        String unbranchedResourceId = arrayElement.getString( "id" );
        JSONObject resource = arrayElement.getJSONObject( "resources" );
        // Hashes sit two levels deep under "resources", matching the field path requested in
        // createJsonQuery.
        JSONArray resourceArray = resource.getJSONArray( "resources" );
        final int resourceArraySize = resourceArray.length();
        for( int resourceIndex = 0; resourceIndex < resourceArraySize; resourceIndex++ ) {

          JSONObject resourceArrayElement = resourceArray.getJSONObject( resourceIndex );

          int hash = resourceArrayElement.getInt( "hash" );
          hashes.add( hash );
        }
        resultMap.put( unbranchedResourceId, hashes );
      }
      catch( JSONException e ) {
        System.out.println( e );
      }
    }

    return resultMap;
  }

  /**
   *
   * @param query
   * @return the JSON response from the query
   * @throws IOException
   * @throws JSONException
   */
  private JSONObject performQuery( JSONObject query ) throws JSONException, IOException {
    ResponseContent response =
      postPayload( _apiURI, query.toString(), ContentTypes.APPLICATION_JSON );
    JSONObject jsonResult = new JSONObject( response.asString() );
    return jsonResult;
  }

  /**
   *
   * @param unbranchedResourceIds
   * @return the post query in form of json object
   */
  private static JSONObject createJsonQuery( Set<String> unbranchedResourceIds ) {
    JSONObject query = new JSONObject();
    Set<String> fieldsElement = new HashSet<String>();
    fieldsElement.add( "unbranchedResources.resources.resources.hash" );
    // The casts select put(String, Object); the sets are not wrapped as a JSONArray by this code,
    // so how they serialize is left to the JSON library.
    query.put( "fields", (Object)fieldsElement );
    query.put( "unbranchedResourceIds", (Object)unbranchedResourceIds );

    return query;
  }
}
