package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Traffic client for DTP using the XREST protocol.
 */
public class XRestTrafficClient extends XRestAuthorizedClient {

  private static final String PATH_SEPARATOR = "/";
  private static final String TRAFFIC_SERVICE_ID = "traffic";

  /**
   * Construct the client using the provided endpoint URI for connection.
   *
   * @param endpointURI
   *            the endpoint URI to be used for connecting to the service.
   * @param registry
   *            the service registry for the target DTP server.
   */
  protected XRestTrafficClient( URI endpointURI, IDtpServiceRegistry registry ) {
    super( endpointURI, registry.getPreferences() );
  }

  /**
   * Construct the client using the provided service registry.
   * The client is using the following convention of requesting traffic data:
   * [URI]/traffic/[trafficId].
   *
   * @param registry
   *            the service registry for the target DTP server.
   * @param trafficId
   *            the ID of the traffic data to import.
   * @return the client.
   * @throws DtpException
   *             in case we cannot resolve a URI for the service.
   */
  public static XRestTrafficClient create( IDtpServiceRegistry registry, String trafficId )
    throws DtpException {

    // Traffic is served beneath the test case service URI, not a service of its own.
    final String sServiceIdentifier = "dynamicAnalysisTestCases";

    URI serviceURI = registry.getServiceURI( sServiceIdentifier, "v1.6" );
    if( serviceURI == null ) {
      Logger.getLogger().warn( "No violation traffic service URI available, cannot import traffic data from DTP" );
      return null;
    }

    final String trafficPathServiceIdentifier =
      serviceURI.toString() + PATH_SEPARATOR + TRAFFIC_SERVICE_ID + PATH_SEPARATOR + trafficId;

    URI trafficPathServiceURI = null;
    try {
      trafficPathServiceURI = new URI( trafficPathServiceIdentifier );
    }
    catch( URISyntaxException urise ) {
      Logger.getLogger().warn( urise );
      return null;
    }

    return new XRestTrafficClient( trafficPathServiceURI, registry );
  }

  /**
   * Retrieve traffic data from DTP.
   *
   * @return the traffic data in JSON format.
   * @throws IOException
   *               could not read the traffic data.
   */
  public synchronized JSONObject getElementsData() throws IOException {
    URI endpointURI = getEndpointURI();
    String text = getString( endpointURI );
    // A response body that is not a JSON object makes this throw a JSONException, an unchecked
    // exception, not an IOException.
    JSONObject result = new JSONObject( text );
    return result;
  }
}
