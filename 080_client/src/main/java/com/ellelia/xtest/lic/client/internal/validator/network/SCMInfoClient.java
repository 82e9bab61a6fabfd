/*
 * Posts source-control statistics to the License Server's repositoryFileStatistics endpoint and
 * returns the response body as text. The data goes either as a JSON string, checked before
 * sending, or as a multipart file upload. Both send paths log any IOException as a warning and
 * rethrow it to the caller.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.MultipartEntryBuilder;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.lic.client.internal.Messages;
import com.ellelia.xtest.services.api.license.rest.IContributingDevelopersRestClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeoutException;

public class SCMInfoClient extends XRestAuthorizedClient implements IContributingDevelopersRestClient {

  /**
   * Both overloads post to this one path under the License Server API root.
   */
  private static final String PATH
    = ILicenseServerConstants.LICENSESERVER_API_ROOT_PATH + "v1.0/contributingDevelopers/repositoryFileStatistics";

  public SCMInfoClient( URI endpointURI,
                        IOidcService openIDConnectService,
                        String user,
                        String password ) {
    super( endpointURI, openIDConnectService, user, password );
  }

  @Override
  public String sendSCMInfoToServer( String jsonAsString ) throws IOException {

    URI endPoint = getEndpointURI( PATH );
    try {
      // A string that fails the check causes an IOException inside the try. It is logged and
      // rethrown like a network failure, and nothing is posted.
      if( !checkJSONString( jsonAsString ) ){
        throw new IOException( Messages.INVALID_JSON_PARAMETER );
      }
      ResponseContent responseContent = postPayload(endPoint, jsonAsString, ContentTypes.APPLICATION_JSON );
      return responseContent.asString();
    } catch (IOException e) {
      Logger.getLogger().warn( e );
      throw e;
    }
  }

  @Override
  public String sendSCMInfoToServer( File multipartFile ) throws IOException, TimeoutException {
    // A null file is logged as an error and returns null instead of throwing.
    if( multipartFile == null ){
      Logger.getLogger().error( "multipart form data cannot be null" );
      return null;
    }
    URI endPoint = getEndpointURI( PATH );
    String fileName = multipartFile.getName();
    MultipartEntryBuilder builder = MultipartEntryBuilder.create();
    // The file goes in a part named "multipartFile", with the file's own name as the filename.
    builder.addBinaryBody( "multipartFile", multipartFile, ContentTypes.MULTIPART_DATA, fileName );

    try {
      ResponseContent responseContent = postMultipart( endPoint, builder );
      return responseContent.asString();
    } catch (IOException e) {
      Logger.getLogger().warn( e );
      throw e;
    }
  }

  /**
   * Returns false for null or empty text. Otherwise it builds a JSONObject only to test parsing:
   * it returns false if JSONObject rejects the text, and the parsed object is discarded.
   */
  private boolean checkJSONString( String jsonAsString ){

    if( jsonAsString == null || jsonAsString.isEmpty() ){
      return false;
    }
    try {
      new JSONObject( jsonAsString );
    } catch ( JSONException e ){
      Logger.getLogger().warn( "The received string does not originate from converting JSON into a string." );
      return false;
    }
    return true;
  }
}
