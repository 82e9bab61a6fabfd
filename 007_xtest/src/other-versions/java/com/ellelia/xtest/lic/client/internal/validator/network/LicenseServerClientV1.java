/*
 * Talks to a license server over REST, both for plain info lookups and for encrypted license
 * grant, borrow and release requests. Each public call builds a LicenseRequest whose endpoint
 * stack and log travel through the helpers: a caller pushes a URI and makeCall pops it and fetches
 * the body as text. License calls first fetch the server's public key, cached statically per
 * host:port. They then encode a parameter set with that key, including this client's own RSA
 * public key. The reply is decrypted with the matching private key and checked against an echoed
 * authentication code. All key state is static and shared by every instance, and a failed first
 * attempt resets it and retries once.
 */
package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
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
import com.ellelia.xtest.lic.client.internal.validator.CryptoUtils;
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * First version of license server client.
 * 
 */
public class LicenseServerClientV1 extends XRestAuthorizedClient implements ILicenseServerClient
{
  /**
   * Creates client object.
   * 
   * @param serviceUri license server base url 
   * @param openIDConnectService Open ID Connect service for retrieving access tokens, can be null
   * @param user user name. Can be <code>null</code>
   * @param password user password. Can be <code>null</code>
   */
  public LicenseServerClientV1( URI serviceUri, IOidcService openIDConnectService, String user, String password )
  {
    super ( serviceUri, openIDConnectService, user, password );
    // The architecture info comes from an overridable factory, so a subclass can supply other
    // user, host and arch values for every request parameter set.
    _archInfo = getArchInfo( openIDConnectService );
  }

  @Override
  public String getServerVersion( boolean verifyConnectionMode )
  {
    try {
      // A request from the no-argument constructor has no feature data, so only its endpoint stack
      // and log are used here.
      final LicenseRequest request = new LicenseRequest();
      URI endpoint = getEndpointURI( "info/version" );
      request._endpoints.push( endpoint );
      final String sResponse = makeCall( request );
      return readValue( sResponse, "info_version" );
    }
    catch( IOException e ) {
      if( verifyConnectionMode ) {
        Logger.getLogger().debug( "License server version check failed: " + e.getMessage());
      }
      else {
        Logger.getLogger().error( e );
      }
    }
    return null;
  }
  
  @Override
  public String getCompanyName()
  {
    try {
      final LicenseRequest request = new LicenseRequest();
      URI endpoint = getEndpointURI( "info/company" );
      request._endpoints.push( endpoint );
      final String sResponse = makeCall( request );
      return readValue( sResponse, "company" );
    }
    catch( ResponseWithContentException e ) {
      // An HTTP 404 means this server has no company endpoint, so it is logged at debug level
      // instead of as an error.
      if( e.getCode() == NO_SERVICE_AVAILABLE ) {
        Logger.getLogger().debug( "Company name service not available at " + _apiURI );
      }
      else {
        Logger.getLogger().error( e );
      }
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    return null;
  }
  
  @Override
  public boolean getStartDeactivated()
  {
    try {
      final LicenseRequest request = new LicenseRequest();
      URI endpoint = getEndpointURI( "info/deactivationStatus" );
      request._endpoints.push( endpoint );
      final String sResponse = makeCall( request );
      final String sValue = readValue( sResponse, "startDeactivated" );
      if( sValue == null ) {
        return false;
      }
      return Boolean.valueOf( sValue ).booleanValue();
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    return false;
  }
  
  @Override
  public LicenseResult getLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion, String sClientId )
  {
    final LicenseRequest request =
      new LicenseRequest( machineId, sFeatureName, majorVersion, minorVersion, sClientId );

    return internalGetLicense( request, "license/licenseAuthorization" );
  }

  @Override
  public LicenseResult getLicense( int machineId, String sMainFeatureName, String[] asFeatureNames, int majorVersion, int minorVersion, String sClientId )
  {
    // Blank names are dropped and the rest are joined by the separator, so {"a", " ", "b"} becomes
    // "a|,|b". The joined string is sent as toolName, and the reply may carry a code for each
    // feature.
    final String sCompactFeatureNames = createMultiString( asFeatureNames );
    final LicenseRequest request =
      new LicenseRequest( machineId, sCompactFeatureNames, majorVersion, minorVersion, sClientId );
    
    return internalGetLicense( request, "license/featureAuthorization" );
  }
  
  private LicenseResult internalGetLicense( LicenseRequest request, String sEndpoint )
  {
    final URI endpoint = getEndpointURI( sEndpoint );
    request._endpoints.push( endpoint );
    
    return internalMakeRepeatedLicenseCall( request,             
      LicenseStatus.NO_LICSERV,
      LicenseStatus.CANT_DECODE );
  }
  
  @Override
  public LicenseResult borrowLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion, String sClientId, long durationInMinutes )
  {
    final LicenseRequest request =
      new LicenseRequest( machineId, sFeatureName, majorVersion, minorVersion, sClientId );

    final URI endpoint = getEndpointURI( "license/borrowRequest" );
    request._endpoints.push( endpoint );
    // The duration is sent only when it exceeds 15. For example, a 60-minute borrow adds
    // "duration=60", but 15 or less sends nothing.
    request._durationInMinutes = durationInMinutes;

    // Only NO_LICSERV triggers the retry here. CANT_DECODE is remapped below instead of being
    // retried.
    final LicenseResult result = internalMakeRepeatedLicenseCall( request,             
      LicenseStatus.NO_LICSERV );
    
    final LicenseStatus status = result.getStatus(); 
    if (status == LicenseStatus.CANT_DECODE) {
      // a response that can't be decoded is reported as "not supported"
      return new LicenseResult(LicenseStatus.NOT_SUPPORTED);
    }
    
    return result;
  }
  
  @Override
  public LicenseStatus releaseLicense( int machineId, String sFeatureName, int majorVersion, int minorVersion, String sClientId )
  {
    final LicenseRequest request =
      new LicenseRequest( machineId, sFeatureName, majorVersion, minorVersion, sClientId );

    final URI endpoint = getEndpointURI( "license/releaseRequest" );
    request._endpoints.push( endpoint );
    // A duration of -1 keeps the duration parameter out of the request. With the other two flags
    // the server's password is not checked, and the decrypted response must be exactly "OK" with
    // no echoed code.
    request._durationInMinutes = -1;
    request._bAuthenticateLicserv = false;
    request._bRequireAuthenticationCodeInResponse = false;

    final LicenseResult result = internalMakeRepeatedLicenseCall( request,             
      LicenseStatus.NO_LICSERV );
         
    return result.getStatus();
  }
  
  /**
   * When we have incorrect encryption keys we reset them. If we fail on the first attempt,
   * we try to repeat the request with new keys in the hope that it succeeds this time.
   */
  private LicenseResult internalMakeRepeatedLicenseCall( 
    LicenseRequest request,           
    LicenseStatus... repeatingStatuses )
  {
    try {             
      // 1st attempt
      final URI endpoint = request._endpoints.peek();
      final boolean bKeysInitialized = _aLicservKey != null;
      LicenseResult result = internalMakeLicenseCall( request );
      LicenseStatus status = result.getStatus();
      // A retry happens only if the server key was cached before this call. If it was null, the
      // first attempt already fetched a fresh key and a second one would change nothing. For
      // example, a server that changed its key after caching answers CANT_DECODE; the reset then
      // forces a new key fetch and a new RSA pair.
      if( bKeysInitialized && Arrays.asList( repeatingStatuses ).contains( status ) ) {                   
        resetKeys();
        request._logs.addLog( "Status from 1st attempt: " +
                              result.getStatus() + 
                              " Resetting keys and trying again..." );
        // 2nd attempt
        request._endpoints.push( endpoint );
        result = internalMakeLicenseCall( request );       
        status = result.getStatus();
      } 
      // Logs are printed for every non-OK status, and for OK only when verbose logging is on.
      if( LicenseUtils.isVerboseLicenseLogging() || status != LicenseStatus.OK ) {   
        request._logs.printLogs();
      }             
      return result;
    } 
    catch( Throwable thr ) {
      // an unexpected error condition 
      Logger.getLogger().error( thr );       
      request._logs.printLogs();
      return new LicenseResult( LicenseStatus.NOT_RECOGNIZED );
    }
  }
  
  private LicenseResult internalMakeLicenseCall( LicenseRequest request )
  {    
    LicenseResult result = null;
    try {
      // updateLicservKey may push and pop its own endpoint on the same stack, which leaves the
      // license endpoint on top for the steps below.
      updateLicservKey( request );
      // A null key means the public key reply had no "key" line or could not be fetched.
      if( _aLicservKey == null ) {
        return new LicenseResult( LicenseStatus.NO_LICSERV );
      }
      
      String sRequestValue = prepareRequestParamValue( request, _aLicservKey, _archInfo );
      // The top endpoint is replaced by a copy carrying the encoded request parameter, and
      // makeCall then pops that copy.
      final URI nextEndpoint = request._endpoints.pop(); 
      final URI uriParamsAdded = addParam( nextEndpoint, "request", sRequestValue );
      request._endpoints.push( uriParamsAdded );    
      String sResponse = makeCall( request );
      
      if( sResponse == null ) {
        return new LicenseResult( LicenseStatus.NO_LICSERV );
      }
             
      result = analyzeResponse( sResponse.trim(), request );      
    }
    catch( UnknownHostException e ) {
      Logger.getLogger().warn( e );
      result = new LicenseResult( LicenseStatus.HOST_UNREACHABLE );
    }
    catch(OidcResponseException e) {
      request._logs.addLog( "EXC: " + e.getMessage() );
      
      Logger.getLogger().warn( e );
      
      // Each token failure type maps to its own status, and any other token failure maps to
      // ACCESS_TOKEN_UNAVAILABLE.
      if (e instanceof OidcInvalidTokenResponseException) {
        result = new LicenseResult(LicenseStatus.INVALID_ACCESS_TOKEN);
      } else if (e instanceof OidcUnexpectedTokenResponseException) {
        result = new LicenseResult(LicenseStatus.UNEXPECTED_ACCESS_TOKEN);
      } else if (e instanceof OidcDTPExpectsTokenResponseException) {
        result = new LicenseResult(LicenseStatus.DTP_EXPECTS_TOKEN);
      } else {
        result = new LicenseResult(LicenseStatus.ACCESS_TOKEN_UNAVAILABLE);
      }
    }
    catch( IOException e ) {   
      request._logs.addLog( "EXC: " + e.getMessage() );            
      Logger.getLogger().warn( e.getMessage() );
      result = new LicenseResult( LicenseStatus.NO_LICSERV );
    }
    catch( URISyntaxException e ) {
      request._logs.addLog( "EXC: " + e.getMessage() );            
      Logger.getLogger().warn( e );
      result = new LicenseResult( LicenseStatus.NO_LICSERV );
    }
    return result;
  }
  
  private static URI addParam(URI uri, String sParamName, String sEncodedValue) throws URISyntaxException
  {
    final String sURI = uri.toString();
    final StringBuilder sbUrl = new StringBuilder( sURI );

    if(sURI.indexOf( '?' ) >= 0) {
      sbUrl.append( '&' );
    }
    else {
      sbUrl.append( '?' );
    }

    sbUrl.append( sParamName ).append( '=' ).append( sEncodedValue );

    return new URI(sbUrl.toString());
  }
  
  private static String prepareRequestParamValue( LicenseRequest request, byte[] aLicServKey, LicenseArchInfo archInfo ) throws IOException
  {
    final RequestHolder holder = new RequestHolder();
    holder.addRequestParam( "validation", "valid" );
    holder.addRequestParam( "toolName", request._sFeatures );
    holder.addRequestParam( "major", String.valueOf( request._majorVersion  ) );
    holder.addRequestParam( "minor", String.valueOf( request._minorVersion ) );
    holder.addRequestParam( "archName", archInfo.getArch() );
    holder.addRequestParam( "machineID", String.valueOf( request._machineId ) );
    holder.addRequestParam( "networkID", String.valueOf( 0 ) );
    holder.addRequestParam( "userName", archInfo.getUserName() );
    holder.addRequestParam( "hostName", archInfo.getHostName() );
    holder.addRequestParam( "userID", String.valueOf( archInfo.getUserId() ) );
    // The same code is computed again by authenticateResponse, which expects the server to echo it
    // back.
    holder.addRequestParam( "authentication", getAuthenticationCode( request ) );    
    holder.addRequestParam( "authorization", request._bAuthenticateLicserv ? String.valueOf( 1 ) : String.valueOf( 0 ) );
    // The client's RSA pair must exist before its public key is added. The server encrypts its
    // reply for that key, and analyzeResponse decrypts with the matching private key.
    initKeys( request._logs );
    holder.addRequestParam( "key", new String( _rsaKeys.getPublicKey() ) );

    if( request._sClientId != null ) {      
      holder.addRequestParam( _CLIENT_ID, request._sClientId );
    }
    
    // The default of 15 and the release value of -1 are both left out, so only longer borrow
    // durations reach the server.
    if(request._durationInMinutes > 15) {      
      holder.addRequestParam( _DURATION, String.valueOf( request._durationInMinutes ) );  
    }
    
    request._logs.addLog( "Request Holder Parameters: " + holder.getParamsMap() );
    
    final String sRequest = holder.prepareRequest();

    request._logs.addLog( "Decoded Request:" + sRequest );

    // The whole parameter string is encoded with the server's public key and then URL-encoded as
    // UTF-8 so it fits in the query.
    final byte[] aEncodedRequest = RequestEncoder.encodeRequest( sRequest.getBytes(), aLicServKey );
    return URLEncoder.encode( new String( aEncodedRequest ), "UTF-8" );    
  }
  
  private static LicenseResult analyzeResponse( final String sEncodedResponse, LicenseRequest request )
  {

    RequestHolder encodedResponse = new RequestHolder( sEncodedResponse );
    Map<String,String> paramsMap = encodedResponse.getParamsMap();
    
    // The outer reply is not encrypted and carries ErrorCode, an optional FeaturesCode and the
    // "encrypt" payload.
    final String sErrorCode = paramsMap.get( "ErrorCode" );
    final String sMultiFeaturesCode = paramsMap.get( "FeaturesCode" );    
    LicenseStatus serverResultStatus = LicenseStatus.NOT_RECOGNIZED;
    try {
      // A missing ErrorCode also ends here, since Integer.parseInt(null) throws
      // NumberFormatException, and the status stays NOT_RECOGNIZED.
      final int returnCode = Integer.parseInt( sErrorCode );
      serverResultStatus = LicenseStatus.parseLicenseServerStatus( returnCode );
    }
    catch( NumberFormatException e ) {
      Logger.getLogger().warn( e );
    }
    FeatureStatus[] aFeatureStatus = null; 
    if(sMultiFeaturesCode != null) {
      // FeaturesCode alternates names and codes. For example, "a|,|0|,|b|,|3" gives the pairs (a,
      // 0) and (b, 3). An odd token count rejects the whole reply, while an unparsable code drops
      // only its own feature.
      final String[] aFeatureNameCode = splitMultiString( sMultiFeaturesCode );
      if(aFeatureNameCode.length % 2 != 0) {
        Logger.getLogger().error( "Malformed license response! Different number of features and codes! Setting can't decode! Incorrect data: " + sMultiFeaturesCode );
        return new LicenseResult( LicenseStatus.CANT_DECODE );
      }
      List<FeatureStatus> alFS = new ArrayList<FeatureStatus>();
      for(int idx=0; idx < aFeatureNameCode.length; idx+=2) {
        final String sFeatureName = aFeatureNameCode[idx];
        final String sFeatureCode = aFeatureNameCode[idx+1];
        try {
          final int featureCode = Integer.parseInt( sFeatureCode );
          final LicenseStatus statusCode = LicenseStatus.parseLicenseServerStatus( featureCode );
          alFS.add( new FeatureStatus( sFeatureName, statusCode ));
        }
        catch( NumberFormatException e ) {
          Logger.getLogger().warn( e );
        }
      }
      aFeatureStatus = alFS.toArray( new FeatureStatus[alFS.size()] );
    }
    
    // A non-OK server status is returned with the feature statuses before any decryption is tried.
    if( serverResultStatus != LicenseStatus.OK ) {
      return new LicenseResult( serverResultStatus, aFeatureStatus );
    }
    final String sResponseContent = paramsMap.get( "encrypt" );
    if( sResponseContent == null ) {
      return new LicenseResult( LicenseStatus.NO_LICENSE, aFeatureStatus );       
    }
    try {
      initKeys( request._logs );
      final byte[] aDecoded = RequestEncoder.decodeResponse( sResponseContent.getBytes(), _rsaKeys.getPrivateKey() );
      String sDecoded = new String( aDecoded );

      request._logs.addLog( "Decoded response: " + sDecoded );

      RequestHolder decodedResponse = new RequestHolder( sDecoded );
      paramsMap = decodedResponse.getParamsMap();
      request._logs.addLog( "Decoded parameters: " + paramsMap );

      // A decrypted payload without a "response" key is treated as undecodable. That status makes
      // the caller reset keys and retry when keys were cached.
      if( !paramsMap.containsKey( "response" ) ) {
        Logger.getLogger().debug( "Cannot decode response: [" + sResponseContent + ']' );
        return new LicenseResult( LicenseStatus.CANT_DECODE, aFeatureStatus );
      }
      if( !authenticateResponse( paramsMap.get( "response" ), request ) ) {
        return new LicenseResult( LicenseStatus.INCORRECT, aFeatureStatus );
      }
      // The server's own password is checked only on the requests where the random flag was set.
      if( request._bAuthenticateLicserv && !authenticateLicserv( paramsMap ) ) {
        return new LicenseResult( LicenseStatus.NO_AUTHENTICATE, aFeatureStatus );
      }
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
      return new LicenseResult( LicenseStatus.CANT_DECODE, aFeatureStatus );
    }
    
    // The duration is read from the decrypted parameters, not from the outer reply.
    long duration = parseDuration( paramsMap );
    return new LicenseResult( LicenseStatus.OK, duration, aFeatureStatus );
  }
  
  private static String getAuthenticationCode( LicenseRequest request )
  {
    // The text is the features followed by minor, then major. Each byte then has its lowest bit
    // flipped: even bytes get +1 and odd ones -1, and for negative bytes this flips the same bit.
    // For example, features "ab" with minor 2 and major 1 give "ab21", bytes 97,98,50,49 become
    // 96,99,51,48, and the result is "`c30". getBytes and new String use the platform default
    // charset.
    StringBuffer buffer = new StringBuffer( request._sFeatures );
    buffer.append( request._minorVersion ).append( request._majorVersion );

    byte[] aCode = buffer.toString().getBytes();
    for( int i = 0; i < aCode.length; i++ ) {
      byte b = aCode[i];
      if( b % 2 == 0 ) {
        aCode[i] = (byte) ( b + 1 );
      }
      else {
        aCode[i] = (byte) ( b - 1 );
      }
    }
    return new String( aCode );
  }

  private void updateLicservKey( LicenseRequest request ) throws IOException
  {
    // The cached key belongs to one host:port, and the cache is static. A client pointing at
    // another server therefore refetches and overwrites it, so two clients alternating between
    // hosts refetch on each call.
    final String sCurrentKeyHash = getLicservKeyHash();
    if( _aLicservKey == null || !sCurrentKeyHash.equals( _sLicservKeyHash ) ) {
      final URI endpoint = getEndpointURI( "info/publicKey" );
      // This push is matched by the pop in makeCall, which leaves the caller's license endpoint
      // untouched below it.
      request._endpoints.push( endpoint );
      final String sResponse = makeCall( request );
      final String sValue = readValue( sResponse, "key" );
      _sLicservKeyHash = sCurrentKeyHash;
      _aLicservKey = (sValue != null) ? sValue.getBytes() : null;
      Logger.getLogger().info("Updated license server key, currently for " + _sLicservKeyHash);
    }
  }

  private String getLicservKeyHash()
  {
    // URI.getPort returns -1 when no port is given, so such a server hashes as "host:-1".
    return _apiURI.getHost() + ':' + _apiURI.getPort();
  }

  private String makeCall( LicenseRequest licenseRequest ) throws IOException
  {
    // Each call consumes exactly one endpoint, so every call must be preceded by exactly one push,
    // or an EmptyStackException follows.
    URI endpoint = licenseRequest._endpoints.pop();
    licenseRequest._logs.addLog( "Request: " + endpoint.toASCIIString() );
    final String sResult = getString( endpoint  );    
    licenseRequest._logs.addLog( "Response: " + sResult );
    return sResult;
  }

  private static String readValue( String sInput, String sKey ) throws IOException
  {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new StringReader( sInput ));
      String sLine = null;
      while( ( sLine = reader.readLine() ) != null ) {
        // Only the first line of the form key=value counts. The character after the prefix must be
        // '=', so key "company" skips "companyId=5" and reads "company=A%20B" as "A B". When no
        // line matches, null is returned.
        if( !sLine.startsWith( sKey )) {
          continue;
        }
        final int length = sKey.length();
        if( sLine.charAt( length ) != '=' ) {
          continue;
        }
        final String sValue = sLine.substring( length + 1 );
        return URLDecoder.decode( sValue, "UTF-8" );
      }
      return null;
    }
    finally {
      UIO.close( reader );
    }
  }

  private static void initKeys( LicenseServerConnectionLog logs ) throws IOException
  {
    // The RSA pair is made lazily once and shared by all instances until resetKeys clears it.
    if( _rsaKeys != null ) {
      return;
    }

    try {
      _rsaKeys = CryptoUtils.generateKeys( _KEY_LENGTH );
    }
    catch( Throwable exc ) {
      Logger.getLogger().info( exc );
      // If generating a 1024-bit pair throws anything, the fixed pair from CryptoUtils.getNetKeys
      // is used instead.
      _rsaKeys = CryptoUtils.getNetKeys();
    }
  }

  private static void resetKeys()
  {
    // Both the client pair and the cached server key are cleared, so the next license call fetches
    // the server key again and creates a new pair.
    _rsaKeys = null;
    _aLicservKey = null;
    _sLicservKeyHash = null;
  }

  private static long parseDuration( Map<String,String> responseParamsMap )
  {
    // A missing or non-numeric duration falls back to 15, while "30" yields 30.
    String sDuration = responseParamsMap.get( "duration" );
    try {
      if( sDuration == null ) {
        return 15L;
      }
      return Long.parseLong( sDuration );
    }
    catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( "Incorrect duration [" + sDuration + "], using the default duration.", nfe );
    }
    return 15L;
  }

  /**
   * Generate <code>true</code> in certain random intervals. This way we will cause a call to authenticateLicserv
   * only from time to time in an unpredictable manner.
   */
  private static boolean shouldAuthenticateLicserv()
  {
    // expected value is 1 time out of 5
    return RND.nextInt( 5 ) == 0;
  }

  /**
   * Verifies the license server's own password from the response against the local license server key.
   */
  private static boolean authenticateLicserv( Map<String,String> responseParamsMap )
  {
    // The password holds whitespace-separated tokens: a "major.minor" version, a product ID, an
    // optional machine ID and the encoded password. For example, "9.5 P 123 X" gives version 9.5
    // and the encoded part "X". Any other token count fails.
    String sPassword = responseParamsMap.get( "password" );
    if( sPassword == null ) {
      Logger.getLogger().warn( "Missing password parameter in the license server response" );
      return false;
    }
    StringTokenizer tokenizer = new StringTokenizer( sPassword );
    final int tokens = tokenizer.countTokens();
    if( tokens < 3 || tokens > 4 ) {
      Logger.getLogger().warn( "Unexpected password structure received from license server" );
      return false;
    }
    final String sVersion = tokenizer.nextToken();
    final int idx = sVersion.indexOf( "." );
    // An index of zero or below rejects versions with no dot or with a leading dot. Text after the
    // dot that is not a number fails in parseInt below.
    if( idx <= 0 || idx >= sVersion.length() ) {
      Logger.getLogger().warn( "Unexpected version structure: " + sVersion );
      return false;
    }

    try {
      final int major = Integer.parseInt( sVersion.substring( 0, idx ) );
      final int minor = Integer.parseInt( sVersion.substring( idx + 1 ) );
      tokenizer.nextToken(); // product ID
      if( tokens > 3 ) {
        tokenizer.nextToken(); // machine ID
      }
      final String sEncodedPassword = tokenizer.nextToken().trim();

      // The version selects the license server feature and its public key. The decoded password
      // must then pass the local date check with an OK status.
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
      return false;
    }
    catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( nfe );
      return false;
    }
  }

  private static boolean authenticateResponse( String sResponse, LicenseRequest request )
  {
    String sAuthCode = null;
    // The expected text is "OK", or "OK " plus the authentication code when the request demands
    // it. Only an exact string match passes.
    if( ! request._bRequireAuthenticationCodeInResponse ) {
      sAuthCode = "OK";
    }
    else {    
      sAuthCode = "OK " + getAuthenticationCode( request );
    }
    return sAuthCode.equals( sResponse );
  }

  private static String createMultiString( String[] aData )
  {
    // A null array gives null and an empty array gives "". A separator is added only between kept
    // non-blank entries.
    if( aData == null ) {
      return null;
    }

    final StringBuffer sb = new StringBuffer( "" );
    for( String sData : aData ) {
      if( !UString.isEmptyTrimmed( sData ) ) {
        if( sb.length() > 0 ) {
          sb.append( _DATA_SEPARATOR );
        }
        sb.append( sData );
      }
    }
    return sb.toString();
  }

  private static String[] splitMultiString( String sMultiData )
  {
    if( sMultiData == null ) {
      return null;
    }

    List<String> alData = new ArrayList<String>();
    // StringTokenizer treats each character of the separator as a delimiter on its own, so a lone
    // '|' or ',' also splits. Runs of delimiters never produce empty tokens.
    StringTokenizer st = new StringTokenizer( sMultiData, _DATA_SEPARATOR, false );
    while( st.hasMoreTokens() ) {
      String sData = st.nextToken();
      alData.add( sData );
    }

    return alData.toArray( new String[alData.size()] );
  }
  
  /**
   * This hook is called from the constructor, before any subclass fields are set.
   */
  protected LicenseArchInfo getArchInfo(IOidcService openIDConnectService)
  {
    return new LicenseArchInfo(openIDConnectService);
  }
  
  protected static class LicenseArchInfo {
    private final IOidcService _openIDConnectService;

    public LicenseArchInfo(IOidcService openIDConnectService) {
      _openIDConnectService = openIDConnectService;
    }

    public String getUserName() {
      // The current OIDC user name is preferred, and the system user name is used only when that
      // lookup returns null.
      String currentOidcUserName = OidcUtil.getCurrentOidcUserName(_openIDConnectService);
      if(currentOidcUserName != null) {
        return currentOidcUserName;
      }
      
      return getSystemUserName();
    }

    protected String getSystemUserName() {
      return ArchInfo.getUserName();
    }

    public int getUserId() {
      return ArchInfo.getUserId();
    }

    public String getHostName() {
      return ArchInfo.getHostName();
    }

    public String getArch() {
      return ArchInfo.getArch();
    }
  }
    
  /**
   * Holds the state of one server call. Endpoints are used last-in first-out, and the log collects
   * request and response text for printing later.
   */
  private static final class LicenseRequest {
    final Stack<URI> _endpoints = new Stack<>();
    final String _sClientId;
    final String _sFeatures;    
    final int _majorVersion;
    final int _minorVersion;
    final int _machineId;
    /**
     * The default equals the sending threshold, so requests that keep it send no duration
     * parameter.
     */
    private long _durationInMinutes = 15L;
    /**
     * This is true on about one request in five, chosen when the request is built. Release
     * requests override it to false.
     */
    private boolean _bAuthenticateLicserv = shouldAuthenticateLicserv();
    private boolean _bRequireAuthenticationCodeInResponse = true;
    final LicenseServerConnectionLog _logs = new LicenseServerConnectionLog();
    
    public LicenseRequest() {
      _machineId = 0;
      _sClientId = null;
      _sFeatures = null;
      _majorVersion = 0;
      _minorVersion = 0;
    }
    
    public LicenseRequest(int machineId, String sFeatures, int majorVersion, int minorVersion, String sClientId) {
      _machineId = machineId;
      _sClientId = sClientId;
      _sFeatures = sFeatures;
      _majorVersion = majorVersion;
      _minorVersion = minorVersion;
    }    
  }
  
  /**
   * These values are static, so every client instance and every server share one cached server key
   * and one RSA pair, told apart only by the host:port hash.
   */
  private static byte[] _aLicservKey = null;
  private static String _sLicservKeyHash;

  private static CryptoUtils.Keys _rsaKeys = null;
  private LicenseArchInfo _archInfo = null;
  
  /**
   * The key length is in bits and is used when generating the client RSA pair.
   */
  private static final int _KEY_LENGTH = 1024;
  private static final String _DATA_SEPARATOR = "|,|";
  private static final String _CLIENT_ID = "clientID";
  private static final String _DURATION = "duration";
  
  /**
   * HTTP status code for a missing endpoint, compared against the code of a failed response.
   */
  private static final int NO_SERVICE_AVAILABLE = 404;
  private static final Random RND = new Random();
}
