/*
 * Talks to a license server over REST to read server info and to request, borrow and release
 * feature licenses. Before each license call the server's public key is cached for the current
 * host and port, fetched from info/publicKey when missing or when the server changed. The request
 * and this machine's details are then encrypted with that key and sent as a "request" query
 * parameter. The reply's error and per-feature codes are parsed; on OK its "encrypt" part is
 * decrypted with the session private key and checked. The server key, its host:port tag and the
 * RSA pair are static and shared by all instances, and each request keeps its own stack of
 * endpoints that makeCall pops.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.oidc.OidcDTPExpectsTokenResponseException;
import com.ellelia.xtest.common.oidc.OidcInvalidTokenResponseException;
import com.ellelia.xtest.common.oidc.OidcResponseException;
import com.ellelia.xtest.common.oidc.OidcUnexpectedTokenResponseException;
import com.ellelia.xtest.common.oidc.OidcUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.LicenseUtils;
import com.ellelia.xtest.lic.client.internal.FeatureStatus;
import com.ellelia.xtest.lic.client.internal.LicenseResult;
import com.ellelia.xtest.lic.client.internal.validator.DecodedPassword;
import com.ellelia.xtest.lic.client.internal.validator.Feature;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicenseValidator;
import com.ellelia.xtest.lic.client.internal.validator.ParaSoftFeatures;
import com.ellelia.xtest.lic.client.internal.validator.ParaSoftKeys;
import com.ellelia.xtest.lic.client.internal.validator.PasswordDecoder;
import com.ellelia.xtest.lic.client.internal.validator.RequestEncoder;
import com.ellelia.xtest.lic.client.internal.validator.ToolKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;

public class LicenseServerClientV1 extends XRestAuthorizedClient implements ILicenseServerClient
{
  /**
   * Builds the arch info from the same OIDC service so the user name sent to the server can come
   * from the OIDC session; getArchInfo is an overridable hook called from this constructor, so an
   * override runs before the subclass's own fields are initialized.
   */
  public LicenseServerClientV1( URI serviceUri, IOidcService openIDConnectService, String user, String password )
  {
    super( serviceUri, openIDConnectService, user, password );
    _archInfo = getArchInfo( openIDConnectService );
  }

  @Override
  public String getServerVersion()
  {
    // An empty LicenseRequest serves only as an endpoint stack and log holder; the reply is
    // scanned for an "info_version=" line, and null is returned when that line is absent or the
    // call fails.
    try {
      final LicenseRequest request = new LicenseRequest();
      request._endpoints.push( getEndpointURI( "info/version" ) ); // NON-NLS
      String sResponse = makeCall( request );

      return readValue( sResponse, "info_version" ); // NON-NLS
    }
    catch( IOException ioExc ) {
      Logger.getLogger().error( ioExc );
    }
    return null;
  }

  @Override
  public boolean getStartDeactivated()
  {
    try {
      final LicenseRequest request = new LicenseRequest();
      request._endpoints.push( getEndpointURI( "info/deactivationStatus" ) ); // NON-NLS
      String sResponse = makeCall( request );
      // A missing line gives false, and Boolean.valueOf yields true only for "true" in any case,
      // so every other value also gives false.
      String sValue = readValue( sResponse, "startDeactivated" ); // NON-NLS
      if( sValue == null ) {
        return false;
      }
      else {
        return Boolean.valueOf( sValue ).booleanValue();
      }
    }
    catch( IOException ioExc ) {
      Logger.getLogger().error( ioExc );
      return false;
    }
  }

  @Override
  public LicenseResult getLicense( final int machineId, final String sFeatureName, final int majorVersion, final int minorVersion, final String sClientId )
  {
    // One feature goes to licenseAuthorization; the call is repeated once on NO_LICSERV or
    // CANT_DECODE.
    LicenseRequest request = new LicenseRequest( machineId, sFeatureName, majorVersion, minorVersion, sClientId );
    return internalGetLicense( request, "license/licenseAuthorization" ); // NON-NLS
  }

  @Override
  public LicenseResult getLicense( final int machineId, final String[] asFeatureNames, final int majorVersion, final int minorVersion, final String sClientId )
  {
    // Names are joined with the separator and blank entries dropped, so {"a", " ", "b"} becomes
    // "a|,|b".
    String sCompactFeatureNames = createMultiString( asFeatureNames );
    LicenseRequest request = new LicenseRequest( machineId, sCompactFeatureNames, majorVersion, minorVersion, sClientId );
    return internalGetLicense( request, "license/featureAuthorization" ); // NON-NLS
  }

  @Override
  public LicenseResult borrowLicense( final int machineId, final String sFeatureName, final int majorVersion, final int minorVersion, final String sClientId, final long durationInMinutes )
  {
    LicenseRequest request = new LicenseRequest( machineId, sFeatureName, majorVersion, minorVersion, sClientId );
    URI endpoint = getEndpointURI( "license/borrowRequest" ); // NON-NLS
    request._endpoints.push( endpoint );
    request._durationInMinutes = durationInMinutes;

    // Only NO_LICSERV is retried here; a reply that cannot be decoded is then reported to the
    // caller as NOT_SUPPORTED.
    LicenseResult result = internalMakeRepeatedLicenseCall( request, LicenseStatus.NO_LICSERV );
    LicenseStatus status = result.getStatus();
    if( status == LicenseStatus.CANT_DECODE ) {
      result = new LicenseResult( LicenseStatus.NOT_SUPPORTED );
    }
    return result;
  }

  @Override
  public LicenseStatus releaseLicense( final int machineId, final String sFeatureName, final int majorVersion, final int minorVersion, final String sClientId )
  {
    LicenseRequest request = new LicenseRequest( machineId, sFeatureName, majorVersion, minorVersion, sClientId );
    URI endpoint = getEndpointURI( "license/releaseRequest" ); // NON-NLS
    request._endpoints.push( endpoint );
    // Durations are only sent when above 15, so -1 keeps the duration parameter out of a release
    // request.
    request._durationInMinutes = -1L;
    // A release never asks the server to prove itself and accepts a bare "OK" reply without the
    // echoed authentication code.
    request._bAuthenticateLicserv = false;
    request._bRequireAuthenticationCodeInResponse = false;

    LicenseResult result = internalMakeRepeatedLicenseCall( request, LicenseStatus.NO_LICSERV );
    return result.getStatus();
  }

  private LicenseResult internalGetLicense( final LicenseRequest request, final String sEndpoint )
  {
    URI endpoint = getEndpointURI( sEndpoint );
    // The raw endpoint stays on top of the stack; internalMakeLicenseCall later pops it and pushes
    // the version carrying the encrypted request.
    request._endpoints.push( endpoint );
    return internalMakeRepeatedLicenseCall( request, LicenseStatus.NO_LICSERV, LicenseStatus.CANT_DECODE );
  }

  private LicenseResult internalMakeRepeatedLicenseCall( final LicenseRequest request, final LicenseStatus... repeatingStatuses )
  {
    try {
      // The endpoint is saved now because the first attempt pops it off the stack, and the retry
      // has to push it back.
      URI endpoint = request._endpoints.peek();
      // Retrying only when a server key was cached before this attempt means a call that has just
      // fetched a fresh key is not repeated.
      boolean bKeysInitialized = (_aLicservKey != null);
      LicenseResult result = internalMakeLicenseCall( request );
      LicenseStatus status = result.getStatus();
      if( bKeysInitialized && Arrays.asList( repeatingStatuses ).contains( status ) ) {
        // try again with a new pair of keys
        resetKeys();
        request._logs.addLog( "Status from 1st attempt: " + result.getStatus() + " Resetting keys and trying again...");
        request._endpoints.push( endpoint );
        result = internalMakeLicenseCall( request );
        status = result.getStatus();
      }
      // Logs are printed for every failure, and for successes only when verbose license logging is
      // on.
      if( LicenseUtils.isVerboseLicenseLogging() || status != LicenseStatus.OK ) {
        request._logs.printLogs();
      }
      return result;
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( thr );
      request._logs.printLogs();
      return new LicenseResult( LicenseStatus.NOT_RECOGNIZED );
    }
  }

  /**
   * Method TRY to call the license server and ask for licenses.
   * To call the license server it uses public key of it (shared by license server at first call),
   * public and private keys which are generated at the beginning of session and encoded version
   * of request parameters (is passed to licserv in request parameter).
   *
   */
  private LicenseResult internalMakeLicenseCall( final LicenseRequest request )
  {
    LicenseResult result = null;
    try {
      // May push and pop the info/publicKey endpoint on the same stack, which leaves the license
      // endpoint on top for the steps below.
      updateLicservKey( request );
      // Still null when the server's reply had no "key" line.
      if( _aLicservKey == null ) {
        return new LicenseResult( LicenseStatus.NO_LICSERV );
      }

      String sRequestValue = prepareRequestParamValue( request, _aLicservKey, _archInfo );
      // remove raw request uri from endpoints (it has been encoded as "request" param value)
      URI nextEndpoint = request._endpoints.pop();
      // The value is already URL-encoded by prepareRequestParamValue, so addParam appends it
      // unchanged.
      nextEndpoint = addParam( nextEndpoint, "request", sRequestValue );
      // don't care if it was 'push or replace the last' - there shouldn't be any other endpoint...
      request._endpoints.push( nextEndpoint );

      final String sResponse = makeCall( request );
      if( sResponse == null ) {
        return new LicenseResult( LicenseStatus.NO_LICSERV );
      }
      // response analysis
      result = analyzeResponse( sResponse.trim(), request );
    }
    catch( UnknownHostException uhExc ) {
      Logger.getLogger().warn( uhExc );
      result = new LicenseResult( LicenseStatus.HOST_UNREACHABLE );
    }
    catch( OidcResponseException responseExc ) {
      request._logs.addLog( "EXC: " + responseExc.getMessage() );
      Logger.getLogger().warn( responseExc );
      // Each OIDC failure type maps to its own status; any other OIDC response error becomes
      // ACCESS_TOKEN_UNAVAILABLE.
      if( responseExc instanceof OidcInvalidTokenResponseException ) {
        result = new LicenseResult( LicenseStatus.INVALID_ACCESS_TOKEN );
      }
      else if( responseExc instanceof OidcUnexpectedTokenResponseException ) {
        result = new LicenseResult( LicenseStatus.UNEXPECTED_ACCESS_TOKEN );
      }
      else if( responseExc instanceof OidcDTPExpectsTokenResponseException ) {
        result = new LicenseResult( LicenseStatus.DTP_EXPECTS_TOKEN );
      }
      else {
        result = new LicenseResult( LicenseStatus.ACCESS_TOKEN_UNAVAILABLE );
      }
    }
    catch( final IOException ioExc ) {
      request._logs.addLog( "EXC: " + ioExc.getMessage() );
      Logger.getLogger().warn( ioExc.getMessage() );
      result = new LicenseResult( LicenseStatus.NO_LICSERV );
    }
    catch( final URISyntaxException urlExc ) {
      request._logs.addLog( "EXC: " + urlExc.getMessage() );
      Logger.getLogger().warn( urlExc );
      result = new LicenseResult( LicenseStatus.NO_LICSERV );
    }

    return result;
  }

  private static URI addParam( final URI uri, final String sParamName, final String sEncodedValue ) throws URISyntaxException
  {
    // Picks the joiner from whether a query already exists: "…/license/x" becomes
    // "…/license/x?request=V", while "…/x?a=1" becomes "…/x?a=1&request=V". Characters not allowed
    // in a URI raise URISyntaxException.
    String sURI = uri.toString();

    final StringBuilder sbUrl = new StringBuilder( sURI );
    if( sURI.indexOf( '?' ) >= 0 ) {
      sbUrl.append( '&' );
    } else {
      sbUrl.append( '?' );
    }
    sbUrl.append( sParamName ).append( '=' ).append( sEncodedValue );

    return new URI( sbUrl.toString() );
  }

  /**
   * Return the value of 'request' parameter (which will be send to Licserv)
   */
  private static String prepareRequestParamValue( final LicenseRequest request,
          byte[] aLicServKey, LicenseArchInfo archInfo ) throws IOException
  {
    final RequestHolder holder = new RequestHolder();
    holder.addRequestParam( "validation", "valid" ); // NON-NLS
    holder.addRequestParam( "toolName", request._sFeatures ); // NON-NLS
    holder.addRequestParam( "major", String.valueOf( request._majorVersion ) ); // NON-NLS
    holder.addRequestParam( "minor", String.valueOf( request._minorVersion ) ); // NON-NLS
    holder.addRequestParam( "archName", archInfo.getArch() ); // NON-NLS
    holder.addRequestParam( "machineID", String.valueOf( request._machineId ) ); // NON-NLS
    holder.addRequestParam( "networkID", String.valueOf( archInfo.getNetworkId() ) ); // NON-NLS
    holder.addRequestParam( "userName", archInfo.getUserName() ); // NON-NLS
    holder.addRequestParam( "hostName", archInfo.getHostName() ); // NON-NLS
    holder.addRequestParam( "userID", String.valueOf( archInfo.getUserId() ) ); // NON-NLS
    // The authentication code depends only on the features and version, so the server can echo it
    // and analyzeResponse can recompute it.
    holder.addRequestParam( "authentication", getAuthenticationCode( request ) ); // NON-NLS
    holder.addRequestParam( "authorization", (request._bAuthenticateLicserv ? String.valueOf( 1 ) : String.valueOf( 0 ) ) ); // NON-NLS

    // Keys are created lazily before the public key is needed; the same static pair must still be
    // in place when the reply is decrypted.
    initKeys( request._logs );
    holder.addRequestParam( "key", new String( _rsaKeys.getPublicKey() ) ); // NON-NLS

    if( request._sClientId != null ) {
      holder.addRequestParam( "clientID", request._sClientId ); // NON-NLS
    }

    // The default of 15 and the release value -1 are both left out; only longer borrow durations
    // are sent.
    if( request._durationInMinutes > 15 ) {
      holder.addRequestParam( "duration", String.valueOf( request._durationInMinutes ) ); // NON-NLS
    }
    request._logs.addLog( "Request Holder Parameters: " + holder.getParamsMap() );
    String sRequest = holder.prepareRequest();
    request._logs.addLog( "Decoded Request:" + sRequest );

    // Encrypted with the server's public key; getBytes uses the platform default charset.
    byte[] aEncodedRequest = RequestEncoder.encodeRequest( sRequest.getBytes(), aLicServKey );
    // URL-encoded as UTF-8 so the encrypted text can be placed in a query string.
    return URLEncoder.encode( new String( aEncodedRequest ), "UTF-8" ); // NON-NLS
  }

  private static LicenseResult analyzeResponse( String sEncodedResponse, final LicenseRequest request )
  {
    // The outer reply is a plain parameter string holding ErrorCode, an optional FeaturesCode and,
    // on success, the encrypted "encrypt" part.
    RequestHolder encodedResponse = new RequestHolder( sEncodedResponse );
    Map<String, String> paramsMap = encodedResponse.getParamsMap();
    String sErrorCode = paramsMap.get( "ErrorCode" ); // NON-NLS
    String sMultiFeaturesCode = paramsMap.get( "FeaturesCode" ); // NON-NLS

    LicenseStatus serverResultStatus = LicenseStatus.NOT_RECOGNIZED;
    try {
      // A missing ErrorCode also makes parseInt throw NumberFormatException, so both missing and
      // non-numeric codes leave NOT_RECOGNIZED.
      int returnCode = Integer.parseInt( sErrorCode );
      serverResultStatus = LicenseStatus.parseLicenseServerStatus( returnCode );
    }
    catch( NumberFormatException nfExc ) {
      Logger.getLogger().warn( nfExc );
    }

    FeatureStatus[] aFeatureStatus = null;
    // FeaturesCode alternates names and codes: "a|,|0|,|b|,|5" gives the pairs (a, 0) and (b, 5).
    // An odd token count returns CANT_DECODE, which internalGetLicense retries with new keys.
    if( sMultiFeaturesCode != null ) {
      final String[] aFeatureNameCode = LicenseServerClientV1.splitMultiString( sMultiFeaturesCode );
      if( (aFeatureNameCode.length % 2) != 0 ) {
        Logger.getLogger().error( "Malformed license response! Different number of features and codes! Setting can't decode! Incorrect data: " + sMultiFeaturesCode );
        return new LicenseResult( LicenseStatus.CANT_DECODE );
      }

      final ArrayList<FeatureStatus> alFS = new ArrayList<FeatureStatus>();
      for( int idx = 0; idx < aFeatureNameCode.length; idx += 2 ) {
        final String sFeatureName = aFeatureNameCode[idx];
        final String sFeatureCode = aFeatureNameCode[idx + 1];
        try {
          int featureCode = Integer.parseInt( sFeatureCode );
          LicenseStatus statusCode = LicenseStatus.parseLicenseServerStatus( featureCode );
          alFS.add( new FeatureStatus( sFeatureName, statusCode ) );
        }
        catch( NumberFormatException nfExc ) {
          Logger.getLogger().warn( nfExc );
        }
      }
      aFeatureStatus = alFS.toArray( new FeatureStatus[alFS.size()] );
    }

    // A non-OK server status is returned with the per-feature statuses without decrypting
    // anything.
    if( serverResultStatus != LicenseStatus.OK ) {
      return new LicenseResult( serverResultStatus, aFeatureStatus );
    }

    // decrypt OK
    String sResponseContent = paramsMap.get( "encrypt" ); // NON-NLS
    // An OK status with no encrypted part counts as NO_LICENSE.
    if( sResponseContent == null ) {
      return new LicenseResult( LicenseStatus.NO_LICENSE, aFeatureStatus );
    }
    try {
      initKeys( request._logs );
      // Decrypts with the private half of the static pair whose public half was sent as the "key"
      // parameter.
      byte[] aDecoded = RequestEncoder.decodeResponse( sResponseContent.getBytes(), _rsaKeys.getPrivateKey() );
      String sDecoded = new String( aDecoded );
      request._logs.addLog( "Decoded response: " + sDecoded );
      RequestHolder decodedResponse = new RequestHolder( sDecoded );
      paramsMap = decodedResponse.getParamsMap();
      request._logs.addLog( "Decoded parameters: " + paramsMap );
      if( !paramsMap.containsKey( "response" ) ) { // NON-NLS
        Logger.getLogger().debug( "Cannot decode response: [" + sResponseContent + ']' );
        return new LicenseResult( LicenseStatus.CANT_DECODE, aFeatureStatus );
      }
      // The decrypted "response" has to equal the expected code exactly, otherwise the result is
      // INCORRECT.
      if( !authenticateResponse( paramsMap.get( "response" ), request ) ) { // NON-NLS
        return new LicenseResult( LicenseStatus.INCORRECT, aFeatureStatus );
      }
      // The server's password is checked only on requests that drew the random one-in-five choice.
      if( request._bAuthenticateLicserv && !authenticateLicserv( paramsMap ) ) {
        return new LicenseResult( LicenseStatus.NO_AUTHENTICATE, aFeatureStatus );
      }
    }
    catch( IOException ioExc ) {
      Logger.getLogger().warn( ioExc );
      return new LicenseResult( LicenseStatus.CANT_DECODE, aFeatureStatus );
    }

    // Duration comes from the decrypted parameters, defaulting to 15 when absent or unparsable.
    final long duration = parseDuration( paramsMap );
    return new LicenseResult( LicenseStatus.OK, duration, aFeatureStatus );
  }

  private static String getAuthenticationCode( final LicenseRequest request )
  {
    // Concatenates features, minor then major, and flips the lowest bit of each byte: features
    // "ab", major 2, minor 1 give "ab12", bytes 97, 98, 49, 50 become 96, 99, 48, 51, so the
    // result is "`c03".
    StringBuffer buffer = new StringBuffer( request._sFeatures );
    buffer.append( request._minorVersion ).append( request._majorVersion );
    byte[] aCode = buffer.toString().getBytes();
    for( int i = 0; i < aCode.length; ++i ) {
      byte b = aCode[i];
      if( (b % 2) == 0 ) {
        aCode[i] = (byte)(b + 1);
      }
      else {
        aCode[i] = (byte)(b - 1);
      }
    }
    return new String( aCode );
  }

  private void updateLicservKey( final LicenseRequest request ) throws IOException
  {
    // The key is refetched when none is cached or when the API host or port differs from the one
    // the cached key came from.
    final String sCurrentKeyHash = getLicservKeyHash();
    if( _aLicservKey == null || !sCurrentKeyHash.equals( _sLicservKeyHash ) ) {
      request._endpoints.push( getEndpointURI( "info/publicKey" ) ); // NON-NLS
      final String sResponse = makeCall( request );
      final String sValue = readValue( sResponse, "key" ); // NON-NLS
      // The tag is recorded even when no key came back; the null key still forces a refetch on the
      // next call.
      _sLicservKeyHash = sCurrentKeyHash;
      _aLicservKey = (sValue != null) ? sValue.getBytes() : null;
      Logger.getLogger().info( "Updated license server key, currently for " + _sLicservKeyHash );
    }
  }

  private String getLicservKeyHash()
  {
    // Despite the name, this is a "host:port" string; URI.getPort returns -1 when the URI names no
    // port.
    return _apiURI.getHost() + ':' + _apiURI.getPort();
  }

  private String makeCall( final LicenseRequest licenseRequest ) throws IOException
  {
    // Pops the top endpoint, so every call must be preceded by exactly one push; an empty stack
    // throws EmptyStackException.
    final URI endpoint = licenseRequest._endpoints.pop();
    licenseRequest._logs.addLog( "Request: " + endpoint.toASCIIString() );
    String sResult = getString( endpoint );
    licenseRequest._logs.addLog( "Response: " + sResult );
    return sResult;
  }

  private static String readValue( final String sInput, final String sKey ) throws IOException
  {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new StringReader( sInput ) );
      String sLine = null;
      while( (sLine = reader.readLine()) != null ) {
        if( sLine.startsWith( sKey ) ) {
          int length = sKey.length();
          if( sLine.length() > length && sLine.charAt( length ) == '=' ) {
            String sValue = sLine.substring( length + 1 );
            return URLDecoder.decode( sValue, "UTF-8" ); // NON-NLS
          }
        }
      }
      return null;
    }
    finally {
      UIO.close( reader );
    }
  }

  private static void initKeys( final LicenseServerConnectionLog logs ) throws IOException
  {
    // One pair is generated and reused by every request until resetKeys clears it.
    if( _rsaKeys != null ) {
      // already generated
      return;
    }
    _rsaKeys = RSA_KEYS_PROVIDER.generateKeys( _KEY_LENGTH );
  }

  private static void resetKeys()
  {
    _rsaKeys = null;
    _aLicservKey = null;
    _sLicservKeyHash = null;
  }

  private static long parseDuration( Map<String, String> responseParamsMap )
  {
    // Missing or non-numeric durations fall back to 15.
    String sDuration = responseParamsMap.get( _DURATION );
    try {
      if( sDuration == null ) {
        return 15L;
      }
      return Long.parseLong( sDuration );
    } catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( "Incorrect duration [" + sDuration + "], using default one.", nfe );
      return 15L;
    }
  }

  /**
   * Randomly decides (about one time in five) whether the license server should be authenticated.
   * @return true if the license server should be authenticated
   */
  private static boolean shouldAuthenticateLicserv()
  {
    if( RANDOM.nextInt( 5 ) == 0 ) {
      return true;
    }
    return false;
  }

  private static boolean authenticateLicserv( final Map<String, String> responseParamsMap )
  {
    // The password must hold three or four whitespace-separated tokens: "major.minor", one or two
    // skipped tokens, then the encoded password. For "3.2 x y" the version is 3.2 and "y" is
    // decoded.
    String sPassword = responseParamsMap.get( "password" );
    if( sPassword == null ) {
      Logger.getLogger().warn( "Missing password param in licserv response" );
      return false;
    }
    StringTokenizer tokenizer = new StringTokenizer( sPassword );
    int tokens = tokenizer.countTokens();
    if( tokens < 3 || tokens > 4 ) {
      Logger.getLogger().warn( "Unexpected password structure received from license server" );
      return false;
    }
    String sVersion = tokenizer.nextToken();
    int idx = sVersion.indexOf( "." );
    // A version with no dot or starting with one is rejected; "3." passes here but fails in
    // parseInt and returns false.
    if( idx <= 0 || idx >= sVersion.length() ) {
      Logger.getLogger().warn( "Unexpected version structure: " + sVersion );
      return false;
    }
    try {
      int major = Integer.parseInt( sVersion.substring( 0, idx ) );
      int minor = Integer.parseInt( sVersion.substring( idx + 1 ) );
      // skip the tokens preceding the encoded password
      tokenizer.nextToken();
      if( tokens > 3 ) {
        tokenizer.nextToken();
      }
      String sEncodedPassword = tokenizer.nextToken().trim();

      // The feature named "LicenseServer" for that version supplies the tool key; the decoded
      // password is accepted only if its date check returns OK.
      Feature feature = ParaSoftFeatures.getFeature( "LicenseServer", major, minor );
      if( feature == null ) {
        return false;
      }
      ToolKey key = ParaSoftKeys.getToolKey( feature );
      if( key == null ) {
        return false;
      }
      DecodedPassword decodedPassword = PasswordDecoder.decodePassword( sEncodedPassword.getBytes(), key.getPublicKey() );
      LicenseStatus status = LocalLicenseValidator.checkDate( decodedPassword, decodedPassword.getArchId(), feature, false );
      if( status == LicenseStatus.OK ) {
        return true;
      }
      return false;
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
    }
    catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( nfe );
    }
    return false;
  }

  private static boolean authenticateResponse( String sResponse, final LicenseRequest request )
  {
    String sAuthCode = null;
    // Without the echo requirement a bare "OK" passes; otherwise the reply must be "OK " followed
    // by the recomputed authentication code.
    if( !request._bRequireAuthenticationCodeInResponse ) {
      sAuthCode = "OK";
    }
    else {
      sAuthCode = "OK " + getAuthenticationCode( request );
    }
    return sAuthCode.equals( sResponse );
  }

  private static String createMultiString( final String[] aData )
  {
    // A null array gives null, and an array of only blank names gives an empty string.
    if( aData == null ) {
      return null;
    }
    final StringBuffer sb = new StringBuffer( "" );
    for( final String sData : aData ) {
      if( !UString.isEmptyTrimmed( sData ) ) {
        if( sb.length() > 0 ) {
          sb.append( _DATA_SEPARATOR );
        }
        sb.append( sData );
      }
    }
    return sb.toString();
  }

  private static String[] splitMultiString( final String sMultiData )
  {
    if( sMultiData == null ) {
      return null;
    }
    final ArrayList<String> alData = new ArrayList<String>();
    // StringTokenizer treats each character of "|,|" as a delimiter, so empty tokens are skipped
    // and a '|' or ',' inside a name splits it.
    StringTokenizer st = new StringTokenizer( sMultiData, _DATA_SEPARATOR, false );
    while( st.hasMoreTokens() ) {
      String sData = st.nextToken();
      alData.add( sData );
    }
    return alData.toArray( new String[alData.size()] );
  }

  /**
   * Overridable so subclasses can supply different machine and user details for the request.
   */
  protected LicenseArchInfo getArchInfo( IOidcService openIDConnectService )
  {
    return new LicenseArchInfo( openIDConnectService );
  }

  private static final class LicenseRequest
  {
    /**
     * Holds the endpoints still to be called; pushes and pops must pair up across
     * updateLicservKey, internalMakeLicenseCall and makeCall.
     */
    final Stack<URI> _endpoints = new Stack<URI>();
    final String _sClientId;
    final String _sFeatures;
    final int _majorVersion;
    final int _minorVersion;
    final int _machineId;
    private long _durationInMinutes = 15L;
    /**
     * Drawn once per request, so about one request in five asks the server to prove itself with
     * its password.
     */
    private boolean _bAuthenticateLicserv = shouldAuthenticateLicserv();
    private boolean _bRequireAuthenticationCodeInResponse = true;
    final LicenseServerConnectionLog _logs = new LicenseServerConnectionLog();

    /**
     * Used for the info calls, which only need the endpoint stack and the log.
     */
    public LicenseRequest()
    {
      _machineId = 0;
      _sClientId = null;
      _sFeatures = null;
      _majorVersion = 0;
      _minorVersion = 0;
    }

    public LicenseRequest( int machineId, final String sFeatures, final int majorVersion, final int minorVersion, final String sClientId )
    {
      _machineId = machineId;
      _sClientId = sClientId;
      _sFeatures = sFeatures;
      _majorVersion = majorVersion;
      _minorVersion = minorVersion;
    }
  }

  protected static class LicenseArchInfo
  {
    private IOidcService _openIDConnectService;

    public LicenseArchInfo( IOidcService openIDConnectService )
    {
      _openIDConnectService = openIDConnectService;
    }

    public String getUserName()
    {
      // The OIDC session user takes precedence; the system user name is used only when none is
      // available.
      String currentOidcUserName = OidcUtil.getCurrentOidcUserName( _openIDConnectService );
      if( currentOidcUserName != null ) {
        return currentOidcUserName;
      }
      return ArchInfo.getUserName();
    }

    public int getUserId()
    {
      return ArchInfo.getUserId();
    }

    public int getNetworkId()
    {
      return ArchInfo.getNetworkId();
    }

    public String getHostName()
    {
      return ArchInfo.getHostName();
    }

    public String getArch()
    {
      return ArchInfo.getArch();
    }
  }

  /**
   * Per instance; the three fields below are static, so every client and every thread uses the
   * same server key, tag and RSA pair.
   */
  private LicenseArchInfo _archInfo;
  private static byte[] _aLicservKey = null;
  private static String _sLicservKeyHash;
  private static IRSAKeysProvider.Keys _rsaKeys = null;

  private final static int _KEY_LENGTH = 1024;

  // used as data separator
  private final static String _DATA_SEPARATOR = "|,|"; // NON-NLS
  private static final String _CLIENT_ID = "clientID"; // NON-NLS
  private static final String _DURATION = "duration"; // NON-NLS

  private static final IRSAKeysProvider RSA_KEYS_PROVIDER = new RSAKeysProvider();
  private static final Random RANDOM = new Random();

}
