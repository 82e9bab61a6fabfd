package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.encoding.EncodingUtil;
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
import com.ellelia.xtest.lic.client.internal.validator.DecodedPassword;
import com.ellelia.xtest.lic.client.internal.validator.Feature;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicenseValidator;
import com.ellelia.xtest.lic.client.internal.validator.ParaSoftFeatures;
import com.ellelia.xtest.lic.client.internal.validator.ParaSoftKeys;
import com.ellelia.xtest.lic.client.internal.validator.PasswordDecoder;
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
import java.util.concurrent.atomic.AtomicInteger;

public class LicenseServerClient extends XRestAuthorizedClient implements ILicenseServerClient {

  public LicenseServerClient( URI serviceUri, IOidcService openIDConnectService, String user, String password ) {
    super(serviceUri, openIDConnectService, user, password);
    // getArchInfo is overridable and runs during construction, so an override cannot rely on the
    // subclass's own fields, which are not set yet.
    _archInfo = getArchInfo(openIDConnectService);
    _licDataCoder = new AES128Coder();
  }

  @Override
  public String getServerVersion() throws IOException {
    LicenseRequest request = new LicenseRequest();
    request._endpoints.push(getEndpointURI("info/version"));
    String sResponse = makeCall(request);
    return readValue( sResponse, "info_version" );
  }

  @Override
  public String getCompanyName() {
    try {
      LicenseRequest request = new LicenseRequest();
      request._endpoints.push(getEndpointURI("info/company"));
      String sResponse = makeCall(request);
      return readValue( sResponse, "company" );
    } catch( ResponseWithContentException e ) {
      // A 404 only means the server does not offer this endpoint, so it is logged at debug level.
      // Every failure returns null.
      if( e.getCode() == NO_SERVICE_AVAILABLE ) {
        Logger.getLogger().debug( "Company name service not available at " + _apiURI );
      } else {
        Logger.getLogger().error( e );
      }
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    return null;
  }

  @Override
  public boolean getStartDeactivated() {
    try {
      LicenseRequest request = new LicenseRequest();
      request._endpoints.push(getEndpointURI("info/deactivationStatus"));
      String sResponse = makeCall(request);
      String sValue = readValue(sResponse, "startDeactivated");
      // A missing value or any error means false. Boolean.valueOf is true only for "true",
      // ignoring case.
      if (sValue == null) {
        return false;
      }
      return Boolean.valueOf(sValue).booleanValue();
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    return false;
  }

  /**
   * Get a license.
   * @param machineId
   * The id of the local computer that is used to identify the computer by the license server.
   * @param sFeatureName
   * The name of the feature for which the user requests a license.
   * @param majorVersion
   * The major version of the requested feature.
   * @param minorVersion
   * The minor version of the requested feature.
   * @param sClientId
   * The client id sent to the license server, may be null.
   * @return
   * An Object of LicenseResult class that describes the result of a license request along with the total duration of a license.
   */
  @Override
  public LicenseResult getLicense(int machineId, String sFeatureName, int majorVersion, int minorVersion, String sClientId ) {
    LicenseRequest request = new LicenseRequest(machineId, sFeatureName, majorVersion, minorVersion, sClientId);
    return internalGetLicense(request, "license/licenseAuthorization");
  }

  /**
   * Get multiple (bundled) licenses in one request.
   * @param machineId
   * The id of the local computer that is used to identify the computer by the license server.
   * @param asFeatureNames
   * The names of the features for which the user requests licenses.
   * @param majorVersion
   * The major versions of the requested features.
   * @param minorVersion
   * The minor versions of the requested features.
   * @param sClientId
   * The client id sent to the license server, may be null.
   * @return
   * An Object of LicenseResult class that describes the result of a license request along with the total duration of a license.
   * The Object contains also a list of feature names for which a license is associated with the request and statuses for them.
   */
  @Override
  public LicenseResult getLicense( int machineId, String[] asFeatureNames, int majorVersion, int minorVersion, String sClientId ) {
    // Blank or null names are left out of the joined string. A null array gives null.
    String sCompactFeatureNames = createMultiString( asFeatureNames );
    LicenseRequest request = new LicenseRequest(machineId, sCompactFeatureNames, majorVersion, minorVersion, sClientId);
    return internalGetLicense(request, "license/featureAuthorization");
  }

  private LicenseResult internalGetLicense(LicenseRequest request, String sEndpoint) {
    URI endpoint = getEndpointURI(sEndpoint);
    request._endpoints.push(endpoint);
    // Both NO_LICSERV and CANT_DECODE get one retry here, unlike borrow and release, which retry
    // only on NO_LICSERV.
    return internalMakeRepeatedLicenseCall(request, LicenseStatus.NO_LICSERV, LicenseStatus.CANT_DECODE );
  }

  /**
   * The method borrows a license.
   * @param machineId
   * The id of the local computer that is used to identify the computer by the license server.
   * @param sFeatureName
   * The name of a feature for which the user requests a license.
   * @param majorVersion
   * The major version of a feature for which the user requests a license.
   * @param minorVersion
   * The minor version of a feature for which the user requests a license.
   * @param sClientId
   * The client id sent to the license server, may be null.
   * @return
   * An Object of LicenseResult class that describes the result of a license request along with the total duration of a license.
   */
  @Override
  public LicenseResult borrowLicense(int machineId, String sFeatureName, int majorVersion, int minorVersion, String sClientId, long durationInMinutes) {
    LicenseRequest request = new LicenseRequest(machineId, sFeatureName, majorVersion, minorVersion, sClientId);
    URI endpoint = getEndpointURI("license/borrowRequest");
    request._endpoints.push(endpoint);
    request._durationInMinutes = durationInMinutes;
    LicenseResult result = internalMakeRepeatedLicenseCall(request, LicenseStatus.NO_LICSERV );
    // A borrow is retried only on NO_LICSERV. CANT_DECODE is reported as NOT_SUPPORTED instead of
    // being retried.
    LicenseStatus status = result.getStatus();
    if( status == LicenseStatus.CANT_DECODE ) {
      return new LicenseResult( LicenseStatus.NOT_SUPPORTED );
    }
    return result;
  }

  /**
   * The method borrows multiple (bundled) licenses in a single call.
   * @param machineId
   * The id of the local computer that is used to identify the computer by the license server.
   * @param asFeatureNames
   * A list of features for which the user requests a license.
   * @param majorVersion
   * The major versions of the features requested.
   * @param minorVersion
   * The minor versions of the features requested.
   * @param sClientId
   * The client id sent to the license server, may be null.
   * @return
   * An Object of LicenseResult class that describes the result of a license request.
   * The Object contains also a list of feature names for which a license is associated with the request and statuses for them.
   */
  @Override
  public LicenseResult borrowLicense( int machineId, String[] asFeatureNames, int majorVersion, int minorVersion, String sClientId, long durationInMinutes ) {
    List<FeatureStatus> featureStatuses = new ArrayList<FeatureStatus>();
    LicenseStatus serverUnreachableStatus = null;
    // One request per feature. Once a status shows the server unreachable, the remaining features
    // get that status without contacting the server. The overall status is OK whenever the server
    // stayed reachable, even if individual features were refused.
    for( String sFeatureName : asFeatureNames ) {
      if( serverUnreachableStatus != null ) {
        featureStatuses.add( new FeatureStatus( sFeatureName, serverUnreachableStatus ) );
      } else {
        LicenseResult licenseResult = borrowLicense(machineId, sFeatureName, majorVersion, minorVersion, sClientId, durationInMinutes );
        LicenseStatus status = licenseResult.getStatus();
        if( ! status.isServerReachable() ) {
          serverUnreachableStatus = status;
        }
        featureStatuses.add( new FeatureStatus( sFeatureName, status ) );
      }
    }

    LicenseStatus finalStatus = (serverUnreachableStatus != null ? serverUnreachableStatus : LicenseStatus.OK );
    FeatureStatus[] aFeatureStatuses = featureStatuses.toArray( new FeatureStatus[ featureStatuses.size() ] );
    return new LicenseResult( finalStatus, aFeatureStatuses );
  }

  /**
   * This method refunds the previously borrowed licenses.
   * @param machineId
   * The id of the local computer that is used to identify the computer by the license server.
   * @param asFeatureNames
   * A list of features for which the user refunds a license.
   * @param majorVersion
   * The major versions of the features for which the user refunds a license.
   * @param minorVersion
   * The minor versions of the features for which the user refunds a license.
   * @param sClientId
   * The client id sent to the license server, may be null.
   * @return
   * An Object of LicenseResult class that describes the result of a license request.
   * The Object contains also a list of feature names for which a license is associated with the request and statuses for them.
   */
  @Override
  public LicenseResult releaseLicense( int machineId, String[] asFeatureNames, int majorVersion, int minorVersion, String sClientId ) {
    List<FeatureStatus> featureStatuses = new ArrayList<FeatureStatus>();
    URI endpoint = getEndpointURI( "license/releaseRequest" );
    LicenseStatus serverUnreachableStatus = null;
    // Same per-feature loop as the bundled borrow; one unreachable status is copied to the
    // remaining features.
    for( String sFeatureName : asFeatureNames ) {
      if( serverUnreachableStatus != null ) {
        featureStatuses.add( new FeatureStatus( sFeatureName, serverUnreachableStatus ) );
      } else {
        LicenseRequest request = new LicenseRequest(machineId, sFeatureName, majorVersion, minorVersion, sClientId);
        request._endpoints.push(endpoint);
        request._durationInMinutes = -1;
        // A release neither asks the server for a password nor expects the authentication code
        // back; the response must be exactly "OK".
        request._bAuthenticateLicserv = false;
        request._bRequireAuthenticationCodeInResponse = false;
        LicenseResult licenseResult = internalMakeRepeatedLicenseCall(request, LicenseStatus.NO_LICSERV);
        LicenseStatus status = licenseResult.getStatus();
        if( ! status.isServerReachable() ) {
          serverUnreachableStatus = status;
        }
        featureStatuses.add( new FeatureStatus( sFeatureName, licenseResult.getStatus() ) );
      }
    }

    LicenseStatus finalStatus = (serverUnreachableStatus != null ? serverUnreachableStatus : LicenseStatus.OK );
    FeatureStatus[] aFeatureStatuses = featureStatuses.toArray( new FeatureStatus[ featureStatuses.size() ] );
    return new LicenseResult( finalStatus, aFeatureStatuses );
  }

  /**
   * Makes the license call and repeats it once if the first attempt ends with one of the given statuses.
   */
  protected LicenseResult internalMakeRepeatedLicenseCall(LicenseRequest request, LicenseStatus... repeatingStatuses) {
    try {
      // The endpoint is read before the first attempt because getResponseFromServer and makeCall
      // together pop it off the stack, leaving the stack empty; the retry pushes this bare
      // endpoint again, so the request parameter is not appended twice.
      URI endpoint = request._endpoints.peek();
      LicenseResult result = internalMakeLicenseCall(request);
      LicenseStatus status = result.getStatus();
      if (Arrays.asList(repeatingStatuses).contains(status)) {
        request._logs.addLog( "Status from 1st attempt: " + result.getStatus() + " Resetting encoder decoder and trying again...");
        // The retry reuses the same request object, so the echo and the authentication flag stay
        // the same. The request value is encrypted again for the second attempt.
        request._endpoints.push(endpoint);
        result = internalMakeLicenseCall(request);
        status = result.getStatus();
      }

      // for debugging purposes
      if( LicenseUtils.isVerboseLicenseLogging() || status != LicenseStatus.OK ) {
        request._logs.printLogs();
      }
      return result;
    } catch (Throwable thr) {
      Logger.getLogger().error( thr );
      request._logs.printLogs();
      return new LicenseResult( LicenseStatus.NOT_RECOGNIZED );
    }
  }

  private LicenseResult internalMakeLicenseCall(LicenseRequest request) {
    LicenseResult result = null;
    try {
      String sResponse = getResponseFromServer(request);
      if (sResponse == null) {
        // there was some problem while contacting the server
        return new LicenseResult(LicenseStatus.NO_LICSERV);
      }
      result = analyzeResponse(sResponse.trim(), request);
    } catch (UnknownHostException e) {
      Logger.getLogger().warn(e);
      result = new LicenseResult(LicenseStatus.HOST_UNREACHABLE);
    } catch (OidcResponseException e) {
      request._logs.addLog( "EXC: " + e.getMessage());
      Logger.getLogger().warn(e);
      if (e instanceof OidcInvalidTokenResponseException) {
        result = new LicenseResult(LicenseStatus.INVALID_ACCESS_TOKEN);
      } else if (e instanceof OidcUnexpectedTokenResponseException) {
        result = new LicenseResult(LicenseStatus.UNEXPECTED_ACCESS_TOKEN);
      } else if (e instanceof OidcDTPExpectsTokenResponseException) {
        result = new LicenseResult(LicenseStatus.DTP_EXPECTS_TOKEN);
      } else {
        // any other license service response status connected with token
        result = new LicenseResult(LicenseStatus.ACCESS_TOKEN_UNAVAILABLE);
      }
    } catch (IOException e) {
      request._logs.addLog( "EXC: " + e.getMessage());
      Logger.getLogger().warn(e.getMessage());
      result = new LicenseResult(LicenseStatus.NO_LICSERV);
    }
    return result;
  }

  protected String getResponseFromServer(LicenseRequest request) throws IOException {
    String sRequestValue = prepareRequestParamValue( request, _licDataCoder, _archInfo, true/*doURLEncoding*/ );
    // Stack contract: the caller pushes the bare endpoint, this method replaces it with the same
    // URI plus the request parameter, and makeCall pops that final URI. After a call the stack is
    // empty.
    URI nextEndpoint = request._endpoints.pop();
    try {
      nextEndpoint = addParam( nextEndpoint, "request", sRequestValue );
    } catch( URISyntaxException exc ) {
      // this shouldn't happen
      throw new IOException( exc );
    }
    request._endpoints.push( nextEndpoint );
    return makeCall( request );
  }

  /**
   * The value must already be URL-encoded. The separator is '&' when the URI already has a query
   * and '?' otherwise.
   */
  private static URI addParam( URI uri, String sParamName, String sEncodedValue ) throws URISyntaxException {
    String sURI = uri.toString();
    StringBuilder sbUrl = new StringBuilder(sURI);
    if(sURI.indexOf('?') >= 0) {
      sbUrl.append('&');
    } else {
      sbUrl.append('?');
    }

    sbUrl.append(sParamName).append('=').append(sEncodedValue);
    return new URI(sbUrl.toString());
  }

  protected static String prepareRequestParamValue(LicenseRequest request, ILicenseDataCoder encoderDecoder, LicenseArchInfo archInfo, boolean doURLEncoding ) throws IOException {
    RequestHolder holder = new RequestHolder();
    holder.addRequestParam( "validation", "valid" );
    holder.addRequestParam( "echo", request._echo );
    holder.addRequestParam( "toolName", request._sFeatures );
    holder.addRequestParam( "major", String.valueOf( request._majorVersion ) );
    holder.addRequestParam( "minor", String.valueOf( request._minorVersion ) );
    holder.addRequestParam( "archName", archInfo.getArch());
    holder.addRequestParam( "machineID", String.valueOf( request._machineId ) );
    holder.addRequestParam( "networkID", String.valueOf( 0 ) );
    holder.addRequestParam( "userName", archInfo.getUserName());
    holder.addRequestParam( "hostName", archInfo.getHostName());
    holder.addRequestParam( "userID", String.valueOf(archInfo.getUserId()));
    holder.addRequestParam( "authentication", getAuthenticationCode( request ) );
    // When this flag is 1, analyzeResponse expects a "password" parameter in the decrypted
    // response.
    holder.addRequestParam( "authorization", (request._bAuthenticateLicserv ? String.valueOf(1) : String.valueOf(0)));
    encoderDecoder.addRequestParam(holder, request._logs);

    if( request._sClientId != null ) {
      holder.addRequestParam( _CLIENT_ID, request._sClientId );
    }

    // the duration is sent only when it exceeds the default one
    if( request._durationInMinutes > 15 ) {
      holder.addRequestParam( _DURATION, String.valueOf( request._durationInMinutes ) );
    }

    request._logs.addLog("Request Holder Parameters: " + holder.getParamsMap());
    String sRequest = holder.prepareRequest();
    request._logs.addLog("Decoded Request:" + sRequest);
    // The encrypted bytes become a string in the native encoding, and only then is that string
    // URL-encoded as UTF-8. The server side has to reverse both steps in the same order.
    byte[] aEncodedRequest = encoderDecoder.encrypt(sRequest.getBytes(EncodingUtil.getNativeEncoding()));
    sRequest = new String( aEncodedRequest, EncodingUtil.getNativeEncoding() );
    return (doURLEncoding ? URLEncoder.encode( sRequest, "UTF-8" ) : sRequest);
  }

  protected LicenseResult analyzeResponse(String sEncodedResponse, LicenseRequest request) {
    RequestHolder encodedResponse = new RequestHolder(sEncodedResponse);
    Map<String, String> paramsMap = encodedResponse.getParamsMap();

    String sErrorCode = paramsMap.get("ErrorCode");
    String sMultiFeaturesCode = paramsMap.get("FeaturesCode");

    LicenseStatus serverResultStatus = LicenseStatus.NOT_RECOGNIZED;
    try {
      // A missing ErrorCode makes parseInt throw NumberFormatException, which leaves the status
      // NOT_RECOGNIZED.
      int returnCode = Integer.parseInt(sErrorCode);
      serverResultStatus = LicenseStatus.parseLicenseServerStatus(returnCode);
    } catch (NumberFormatException e) {
      Logger.getLogger().warn(e);
    }

    // Feature statuses are parsed before the overall status is checked, so they are returned even
    // when the server reports an error. Entries with a non-numeric code are skipped, not failed.
    FeatureStatus[] aFeatureStatus = null;
    if (sMultiFeaturesCode != null) {
      String[] aFeatureNameCode = splitMultiString(sMultiFeaturesCode);
      // Names and codes alternate, so an odd count cannot be paired. The whole response is then
      // CANT_DECODE and the feature list is dropped.
      if (aFeatureNameCode.length % 2 != 0) {
        Logger.getLogger().error(
                "Malformed license response! Different number of features and codes! Setting can't decode! Incorrect data: "
                        + sMultiFeaturesCode);
        return new LicenseResult(LicenseStatus.CANT_DECODE);
      }
      ArrayList<FeatureStatus> alFS = new ArrayList<FeatureStatus>();
      for (int idx = 0; idx < aFeatureNameCode.length; idx += 2) {
        String sFeatureName = aFeatureNameCode[idx];
        String sFeatureCode = aFeatureNameCode[idx + 1];
        try {
          int featureCode = Integer.parseInt(sFeatureCode);
          LicenseStatus statusCode = LicenseStatus.parseLicenseServerStatus(featureCode);
          alFS.add(new FeatureStatus(sFeatureName, statusCode));
        } catch (NumberFormatException e) {
          Logger.getLogger().warn(e);
        }
      }

      aFeatureStatus = alFS.toArray(new FeatureStatus[alFS.size()]);
    }

    // Checks run in this order: overall status, presence of "encrypt", decryption, "response"
    // presence, response authentication, echo, and finally the license server password. The first
    // failure decides the returned status.
    if (serverResultStatus != LicenseStatus.OK) {
      return new LicenseResult(serverResultStatus, aFeatureStatus);
    }

    String sResponseContent = paramsMap.get("encrypt");
    if (sResponseContent == null) {
      return new LicenseResult(LicenseStatus.NO_LICENSE, aFeatureStatus);
    }

    try {
      byte[] aDecoded = _licDataCoder.decrypt(sResponseContent.getBytes(EncodingUtil.getNativeEncoding()), request._logs);
      String sDecoded = new String(aDecoded, EncodingUtil.getNativeEncoding());
      request._logs.addLog("Decoded response: " + sDecoded);
      RequestHolder decodedResponse = new RequestHolder(sDecoded);
      paramsMap = decodedResponse.getParamsMap();
      request._logs.addLog("Decoded parameters: " + paramsMap);

      if (!paramsMap.containsKey("response")) {
        Logger.getLogger().debug("Cannot decode response: [" + sResponseContent + ']');
        return new LicenseResult(LicenseStatus.CANT_DECODE, aFeatureStatus);
      }

      if (!authenticateResponse(paramsMap.get("response"), request)) {
        return new LicenseResult(LicenseStatus.INCORRECT, aFeatureStatus);
      }

      String echo = paramsMap.get("echo");
      // An empty or missing echo in the response is accepted; only a non-empty echo that differs
      // is rejected.
      if (UString.isNonEmpty(echo) && ! echo.equals(request._echo)) {
        // echo mismatch means the license response was generated for another license request
        return new LicenseResult(LicenseStatus.INCORRECT, aFeatureStatus);
      }

      if (request._bAuthenticateLicserv && !authenticateLicserv(paramsMap)) {
        return new LicenseResult(LicenseStatus.NO_AUTHENTICATE, aFeatureStatus);
      }
    } catch (IOException e) {
      Logger.getLogger().warn(e);
      return new LicenseResult(LicenseStatus.CANT_DECODE, aFeatureStatus);
    }

    long duration = parseDuration(paramsMap);
    return new LicenseResult(LicenseStatus.OK, duration, aFeatureStatus);
  }

  /**
   * Requires non-null _sFeatures, because the StringBuffer constructor throws on null. Only
   * requests from the five-argument constructor reach this method.
   */
  protected static String getAuthenticationCode(LicenseRequest request) {
    StringBuffer buffer = new StringBuffer(request._sFeatures);
    buffer.append(request._minorVersion);
    buffer.append(request._majorVersion);
    byte[] aCode = buffer.toString().getBytes(EncodingUtil.getNativeEncoding());
    // Flips the lowest bit of every byte; this holds for negative bytes too. For example, features
    // "X", minor 2, major 1 give "X21", bytes 58 32 31 hex, which become 59 33 30, i.e. "Y30".
    for (int i = 0; i < aCode.length; i++) {
      byte b = aCode[i];
      if (b % 2 == 0) {
        aCode[i] = (byte)(b + 1);
      } else {
        aCode[i] = (byte)(b - 1);
      }
    }
    return new String(aCode, EncodingUtil.getNativeEncoding());
  }

  private String makeCall(LicenseRequest licenseRequest) throws IOException {
    URI endpoint = licenseRequest._endpoints.pop();
    licenseRequest._logs.addLog("Request: " + endpoint.toASCIIString());
    String sResult = getString(endpoint);
    licenseRequest._logs.addLog("Response: " + sResult);
    return sResult;
  }

  /**
   * Returns the URL-decoded value from the first line of the form key=value, or null when there is
   * none. The '=' check keeps a longer key with the same prefix from matching.
   */
  private static String readValue(String sInput, String sKey) throws IOException {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new StringReader(sInput));
      String sLine = null;
      while ((sLine = reader.readLine()) != null) {
        if (sLine.startsWith(sKey)) {
          int length = sKey.length();
          if (sLine.charAt(length) == '=') {
            String sValue = sLine.substring(length + 1);
            return URLDecoder.decode(sValue, "UTF-8");
          }
        }
      }
      return null;
    } finally {
      UIO.close(reader);
    }
  }

  /**
   * A missing or non-numeric duration falls back to 15 minutes, which matches the request default.
   */
  private static long parseDuration(Map<String, String> responseParamsMap) {
    String sDuration = responseParamsMap.get("duration");
    try {
      if (sDuration == null) {
        return 15L;
      }
      return Long.parseLong(sDuration);
    } catch (NumberFormatException nfe) {
      Logger.getLogger().warn("Incorrect duration [" + sDuration + "], using the default duration.", nfe);
    }
    return 15L;
  }

  private static boolean shouldAuthenticateLicserv() {
    // generate authentication only for some random requests
    if( RND.nextInt(5) == 0 ) {
      return true;
    }
    return false;
  }

  private static boolean authenticateLicserv(Map<String, String> responseParamsMap) {
    String sPassword = responseParamsMap.get("password");
    if (sPassword == null) {
      Logger.getLogger().warn("Missing password parameter in the license server response");
      return false;
    }
    StringTokenizer tokenizer = new StringTokenizer(sPassword);
    int tokens = tokenizer.countTokens();
    // expected tokens: version, one skipped token, optional tag, encoded password
    if (tokens >= 3 && tokens <= 4) {
      String sVersion = tokenizer.nextToken(); // version
      int idx = sVersion.indexOf(".");
      if (idx <= 0 || idx >= sVersion.length()) {
        Logger.getLogger().warn("Unexpected version structure: " + sVersion);
        return false;
      }
      try {
        // The version must be "major.minor". For example "10.3" gives major 10 and minor 3, while
        // "1." or ".3" fail to parse and return false.
        int major = Integer.parseInt(sVersion.substring(0, idx));
        int minor = Integer.parseInt(sVersion.substring(idx + 1));

        tokenizer.nextToken();

        if (tokens > 3) {
          tokenizer.nextToken();
        } // skip tag
        String sEncodedPassword = tokenizer.nextToken().trim(); // password

        // The server is authenticated only when its password decodes with the key for the
        // "LicenseServer" feature at that version and the date check returns OK.
        Feature feature = ParaSoftFeatures.getFeature("LicenseServer", major, minor);
        if (feature == null) {
          return false;
        }
        ToolKey key = ParaSoftKeys.getToolKey(feature);
        if (key == null) {
          return false;
        }

        DecodedPassword decodedPassword = PasswordDecoder
                .decodePassword(sEncodedPassword.getBytes(EncodingUtil.getNativeEncoding()), key);
        LicenseStatus status = LocalLicenseValidator.checkDate(decodedPassword, decodedPassword.getArchId(), feature, false);
        if (status == LicenseStatus.OK) {
          return true;
        }
      } catch (IOException e) {
        Logger.getLogger().warn(e);
        return false;
      } catch (NumberFormatException e) {
        Logger.getLogger().warn(e);
        return false;
      }
    } else {
      Logger.getLogger().warn("Unexpected password structure received from license server");
    }
    return false;
  }

  private static boolean authenticateResponse(String sResponse, LicenseRequest request) {
    String sAuthCode = null;
    if (!request._bRequireAuthenticationCodeInResponse) {
      sAuthCode = "OK";
    } else {
      sAuthCode = "OK " + getAuthenticationCode(request);
    }

    // Exact comparison: "OK" when no code is required, otherwise "OK " followed by the same code
    // that was sent in the "authentication" parameter.
    return sAuthCode.equals(sResponse);
  }

  /**
   * For example {"a", " ", "b"} gives "a|,|b". An empty array, or one with only blank entries,
   * gives "".
   */
  protected static String createMultiString(String[] aData) {
    if (aData == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer("");
    for (String sData : aData) {
      if (UString.isEmptyTrimmed(sData)) {
        continue;
      }

      if (sb.length() > 0) {
        sb.append(_DATA_SEPARATOR);
      }

      sb.append(sData);
    }
    return sb.toString();
  }

  private static String[] splitMultiString(String sMultiData) {
    if (sMultiData == null) {
      return null;
    }

    ArrayList<String> alData = new ArrayList<String>();

    // StringTokenizer treats each character of the separator as a delimiter, not the
    // three-character sequence. Feature names must not contain '|' or ',', and empty tokens are
    // dropped. For example "a|,|b" gives {"a", "b"}.
    StringTokenizer st = new StringTokenizer(sMultiData, _DATA_SEPARATOR, false);
    while (st.hasMoreTokens()) {
      String sData = st.nextToken();
      alData.add(sData);
    }

    return alData.toArray(new String[alData.size()]);
  }

  /**
   * One object per license request. It carries the endpoint stack, the echo that ties the response
   * to this request, and the log printed when the call does not end OK.
   */
  protected static final class LicenseRequest {
    final Stack<URI> _endpoints = new Stack<URI>();
    final String _sClientId;
    final String _sFeatures;
    final int _majorVersion;
    final int _minorVersion;
    final int _machineId;
    final String _echo;
    long _durationInMinutes = 15;
    boolean _bAuthenticateLicserv;
    boolean _bRequireAuthenticationCodeInResponse;
    final LicenseServerConnectionLog _logs;
    private static AtomicInteger _requestCounter = new AtomicInteger(0);

    public LicenseRequest() {
      _machineId = 0;
      _sClientId = null;
      _sFeatures = null;
      _majorVersion = 0;
      _minorVersion = 0;
      _logs = new LicenseServerConnectionLog();
      _bAuthenticateLicserv = LicenseServerClient.shouldAuthenticateLicserv();
      _bRequireAuthenticationCodeInResponse = true;
      // Requests from this constructor have no features, so they must go only through makeCall and
      // never through prepareRequestParamValue.
      _echo = buildEcho(0);
    }

    public LicenseRequest(int machineId, String sFeatures, int majorVersion, int minorVersion, String sClientId) {
      _machineId = machineId;
      _sClientId = sClientId;
      _sFeatures = sFeatures;
      _majorVersion = majorVersion;
      _minorVersion = minorVersion;
      _logs = new LicenseServerConnectionLog();
      _bAuthenticateLicserv = shouldAuthenticateLicserv();
      _bRequireAuthenticationCodeInResponse = true;
      _echo = buildEcho(machineId);
    }

    /**
     * Hex of current millis, machine id and a process-wide counter. For example machine 255 and
     * counter 7 give "<millis>-ff-7". A negative machine id yields eight hex digits.
     */
    private static String buildEcho(int machineId) {
      StringBuilder sb = new StringBuilder();
      int requestId = _requestCounter.incrementAndGet();
      sb.append( Long.toHexString(System.currentTimeMillis()) ).append('-').append( Integer.toHexString( machineId )).append( '-' ).append( Integer.toHexString( requestId ) );
      return sb.toString();
    }
  }

  protected static class LicenseArchInfo {
    private final IOidcService _openIDConnectService;

    public LicenseArchInfo(IOidcService openIDConnectService) {
      _openIDConnectService = openIDConnectService;
    }

    /**
     * The OIDC user name, when there is one, takes precedence over the operating-system user name.
     */
    public String getUserName() {
      String currentOidcUserName = OidcUtil.getCurrentOidcUserName(_openIDConnectService);
      if (currentOidcUserName != null) {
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

  protected LicenseArchInfo getArchInfo(IOidcService openIDConnectService) {
    return new LicenseArchInfo(openIDConnectService);
  }

  /**
   * Encrypts outgoing request data, decrypts the "encrypt" parameter of responses, and adds any
   * coder-specific request parameters.
   */
  private interface ILicenseDataCoder {
    byte[] encrypt(byte[] bytes) throws IOException;

    byte[] decrypt(byte[] bytes, LicenseServerConnectionLog logs) throws IOException;

    void addRequestParam(RequestHolder holder, LicenseServerConnectionLog logs) throws IOException;
  }

  private static class AES128Coder implements ILicenseDataCoder {
    @Override
    public byte[] encrypt(byte[] bytes) throws IOException {
      return CryptUtil.encryptLSData(bytes);
    }

    @Override
    public byte[] decrypt(byte[] bytes, LicenseServerConnectionLog logs) throws IOException {
      return CryptUtil.decryptLSData(bytes);
    }

    @Override
    public void addRequestParam(RequestHolder holder, LicenseServerConnectionLog logs) throws IOException {
      holder.addRequestParam("key", new String(_PUBLIC_KEY_LEGACY, EncodingUtil.getNativeEncoding()));
    }
  }

  private static byte[] _PUBLIC_KEY_LEGACY = { /* LEGACY_PUBLIC_KEY_PLACEHOLDER */ };

  /**
   * Joins feature names in requests. The split side treats each of its characters as a delimiter
   * on its own.
   */
  protected static final String _DATA_SEPARATOR = "|,|";
  protected static final String _CLIENT_ID = "clientID";
  protected static final String _DURATION = "duration";
  protected static final String _ECHO = "echo";

  protected final LicenseArchInfo _archInfo;
  protected final ILicenseDataCoder _licDataCoder;

  private static final int NO_SERVICE_AVAILABLE = 404;
  /**
   * Shared by all requests, for the authentication sampling only.
   */
  private static final Random RND = new Random();

}
