/*
 * Sends license get, borrow and release requests to the License Server and can append each call's
 * connection log to a file. Each public method builds a LicenseRequest, pushes the target endpoint
 * onto it and passes it to internalMakeRepeatedLicenseCall. getResponseFromServer later pops that
 * endpoint and posts the encoded request as plain text, so the push must happen before the call.
 * The log file setting is static, so it is shared by every instance.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.internal.LicenseResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;

/**
 * Implements the client for the License Server version 2.x.
 */
public class LicenseServerClientV2 extends LicenseServerClient
{

  public LicenseServerClientV2( URI serviceUri,
                                IOidcService openIDConnectService,
                                String user,
                                String password ) {
    super( serviceUri, openIDConnectService, user, password );
  }

  @Override
  public LicenseResult getLicense( int toolId, String sFeatureName, int major, int minor, String sClientId )
  {
    LicenseRequest request = new LicenseRequest( toolId, sFeatureName, major, minor, sClientId );
    return internalGetLicense( request, "license/getLicense" );
  }

  @Override
  public LicenseResult getLicense( int toolId, String[] asFeatureNames, int major, int minor, String sClientId )
  {
    // The feature names are packed into one string by createMultiString and then sent like a
    // single feature name.
    String sCompactFeatureNames = createMultiString( asFeatureNames );
    LicenseRequest request = new LicenseRequest( toolId, sCompactFeatureNames, major, minor, sClientId );
    return internalGetLicense( request, "license/getLicense" );
  }

  private LicenseResult internalGetLicense( LicenseRequest request, String sEndpoint )
  {
    URI endpoint = getEndpointURI( sEndpoint );
    // getResponseFromServer pops this endpoint when it posts, so it has to be pushed before the
    // repeated call starts.
    request._endpoints.push( endpoint );
    // A plain get lists both NO_LICSERV and CANT_DECODE as repeating statuses.
    return internalMakeRepeatedLicenseCall( request, LicenseStatus.NO_LICSERV, LicenseStatus.CANT_DECODE );
  }

  @Override
  public LicenseResult borrowLicense( int toolId,
                             String sFeatureName,
                             int major,
                             int minor,
                             String sClientId,
                             long durationInMinutes )
  {
    LicenseRequest request = new LicenseRequest( toolId, sFeatureName, major, minor, sClientId );
    URI endpoint = getEndpointURI( "license/getLicense" );
    request._endpoints.push( endpoint );
    request._durationInMinutes = durationInMinutes;
    // Only NO_LICSERV is listed here. A CANT_DECODE result therefore reaches the check below and
    // is reported as NOT_SUPPORTED, while every other status is returned unchanged.
    LicenseResult result = internalMakeRepeatedLicenseCall( request, LicenseStatus.NO_LICSERV );
    LicenseStatus status = result.getStatus();
    if( LicenseStatus.CANT_DECODE.equals( status ) ) {
      return new LicenseResult( LicenseStatus.NOT_SUPPORTED );
    }
    return result;
  }

  @Override
  public LicenseResult borrowLicense( int toolId,
                                      String[] asFeatureNames,
                                      int major,
                                      int minor,
                                      String sClientId,
                                      long durationInMinutes ) {
    // Packs the names into one string and uses the single-feature borrow, so the CANT_DECODE to
    // NOT_SUPPORTED mapping applies here as well.
    return borrowLicense( toolId, createMultiString( asFeatureNames ), major, minor, sClientId, durationInMinutes );
  }

  @Override
  public LicenseResult releaseLicense( int toolId, String[] asFeatureNames, int major, int minor, String sClientId )
  {
    LicenseRequest request = new LicenseRequest( toolId, createMultiString( asFeatureNames ), major, minor, sClientId );
    URI endpoint = getEndpointURI( "license/releaseLicense" );
    request._endpoints.push( endpoint );
    // Unlike get and borrow, release sends a duration of -1, skips licserv authentication,
    // requires an authentication code in the response and lists only NO_LICSERV.
    request._durationInMinutes = -1L;
    request._bAuthenticateLicserv = false;
    request._bRequireAuthenticationCodeInResponse = true;
    return internalMakeRepeatedLicenseCall( request, LicenseStatus.NO_LICSERV );
  }

  /**
   * File the connection logs of the license calls are appended to, <code>null</code> when disabled.
   */
  private static volatile File _logFile = null;

  /**
   * Static, so it turns on logging for every instance. Entries are appended to whatever the file
   * already holds.
   */
  public static void enableLogging( File logFile ) {
    _logFile = logFile;
  }

  public static void disableLogging() {
    _logFile = null;
  }

  @Override
  protected LicenseResult internalMakeRepeatedLicenseCall( LicenseRequest request, LicenseStatus... repeatingStatuses )
  {
    LicenseResult result = super.internalMakeRepeatedLicenseCall( request, repeatingStatuses );
    // The volatile field is read once into a local. If disableLogging runs between the null check
    // and the write, the write still uses the file that passed the check.
    File logFile = _logFile;
    if( logFile != null ) {
      // Locking on the class keeps the status line and messages of concurrent calls from
      // interleaving in the file.
      synchronized( LicenseServerClientV2.class ) {
        // The second argument opens the file in append mode. Each call writes a timestamped status
        // line followed by its request's connection log messages.
        try( PrintWriter writer = new PrintWriter( new FileWriter( logFile, true ) ) ) {
          writer.println( new Date() + " status: " + result.getStatus() );
          for( String sMessage : request._logs.getList() ) {
            writer.println( sMessage );
          }
        } catch( IOException e ) {
          // A write failure is only warned about, and the license result is returned either way.
          Logger.getLogger().warn( e );
        }
      }
    }
    return result;
  }

  @Override
  protected String getResponseFromServer( LicenseRequest request ) throws IOException
  {
    String sRequestValue = prepareRequestParamValue( request, _licDataCoder, _archInfo, false );

    // Takes the endpoint that the public method pushed onto this request.
    URI endpoint = request._endpoints.pop();
    ResponseContent response = postPayload( endpoint, sRequestValue, ContentTypes.APPLICATION_PLAIN_TEXT );
    // If postPayload gives no response, this returns null instead of a string.
    return response != null ? response.asString() : null;
  }
}
