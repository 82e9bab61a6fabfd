/*
 * Reads and consumes bulk test creation tokens on the License Server. Both public methods call
 * submitQuery, which posts one JSON payload with the tool's license identity and the requested
 * names and parses the reply as a JSONObject. The reply's counts are then read into TokenCounts.
 * Any JSONException, whether from parsing the reply or from reading a count, is rethrown as an
 * IOException, and the reply is logged only when it had been parsed.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.rest.IBulkTestCreationRestClient;

import java.io.IOException;
import java.net.URI;
import java.util.Set;

public class TokenCounterClient extends XRestAuthorizedClient implements IBulkTestCreationRestClient {

  private static final String BASE_PATH = ILicenseServerConstants.LICENSESERVER_API_ROOT_PATH + "v1.0/bulkTestCreation";

  /**
   * Key shared by both replies, for the count left after the call.
   */
  private static final String REMAINING_TOKENS_COUNT = "remainingTokensCount";

  /**
   * Supplies the tool id and version sent with every request.
   */
  private final LicenseControllerInfo _controllerInfo;

  public TokenCounterClient( URI endpointBase,
                             IOidcService oidcService,
                             String user,
                             String password,
                             LicenseControllerInfo controllerInfo ) {

    super( endpointBase, oidcService, user, password );
    _controllerInfo = controllerInfo;
  }

  @Override
  public TokenCounts getRemainingTokens( Set<String> qnames )
    throws IOException {

    JSONObject result = null;

    try {

      result = submitQuery( qnames, "remainingTokens" );

      // The first count comes from consumableTokensCount and the second from remainingTokensCount.
      // A missing or non-integer key throws JSONException, which is caught below.
      return new TokenCounts( result.getInt( "consumableTokensCount" ), result.getInt( REMAINING_TOKENS_COUNT ) );

    } catch( JSONException e ){

      // result is still null when parsing the reply itself failed, so the reply is printed,
      // indented by 2, only when it did parse.
      if( result != null ){
        Logger.getLogger().error( result.toString( 2 ) );
      }

      // The JSONException is kept as the cause, so callers see only IOException.
      throw new IOException( e.getMessage(), e );
    }
  }

  @Override
  public TokenCounts consumeTokens( Set<String> qnames ) throws IOException {

    JSONObject result = null;

    try {

      result = submitQuery( qnames, "tokens" );

      // Same shape as getRemainingTokens, but the first count is read from consumedTokensCount.
      return new TokenCounts(
        result.getInt( "consumedTokensCount" ),
        result.getInt( REMAINING_TOKENS_COUNT ) );

    } catch( JSONException e ){

      if( result != null ){
        Logger.getLogger().error( result.toString( 2 ) );
      }

      throw new IOException( e.getMessage(), e );
    }
  }

  private JSONObject submitQuery( Set<String> qnames, String path ) throws IOException {

    JSONObject payload = new JSONObject();
    // The payload has the form {"licenseRequest": {...}, "tokens": [names]}. The names array comes
    // straight from the given set.
    payload.put( "licenseRequest", buildLicenseRequest() );
    payload.put( "tokens", new JSONArray( qnames ) );

    // The endpoint is built from BASE_PATH and the given path, "remainingTokens" or "tokens".
    URI endpoint = getEndpointURI( BASE_PATH, path );
    ResponseContent response = postPayload( endpoint, payload.toString(), ContentTypes.APPLICATION_JSON );

    // The reply body must be a JSON object. Otherwise the JSONException goes to the caller's catch
    // with result still null.
    return new JSONObject( response.asString() );
  }

  private JSONObject buildLicenseRequest() {

    JSONObject licenseReq = new JSONObject();
    // Built fresh on each call from the controller's id and versions plus the current user and
    // host names from ArchInfo.
    licenseReq.put( "toolName", _controllerInfo.getId() );
    licenseReq.put( "majorVersion", _controllerInfo.getMajorVersion() );
    licenseReq.put( "minorVersion", _controllerInfo.getMinorVersion() );
    licenseReq.put( "userName", ArchInfo.getUserName() );
    licenseReq.put( "hostName", ArchInfo.getHostName() );

    return licenseReq;
  }
}
