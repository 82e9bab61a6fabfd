package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;

/**
 * Helper class for OIDC.
 *
 */
public class OidcUtil
{

  /** JKS keystore type name. */
  public static final String JKS_TYPE = "jks";
  /** PKCS12 keystore type name. */
  public static final String PKCS_TYPE = "pkcs12";

  public static final String BEARER = "Bearer";

  private static final String PARASOFT_REST_SERVICES = "Parasoft REST Services";
  private static final String INVALID_TOKEN = "invalid_token";
  private static final String WWW_AUTHENTICATE = "WWW-Authenticate";

  private static final String OIDC_USERNAME_CLAIM = "parasoft.oidc.username.claim";

  /**
   * Loads keystore with the given file and tries to guess its type by trying first the default keystore type and then
   * the other one of JKS and PKCS12.
   * 
   * @param keyStoreFile Keystore file to be loaded.
   * @param password Keystore password.
   * @return Loaded keystore.
   * @throws GeneralSecurityException When unable to load keystore.
   * @throws IOException Missing or corrupted file.
   */
  public static KeyStore loadKeystore( File keyStoreFile, String password ) throws GeneralSecurityException, IOException {
    // Start with the platform default type; if loading fails for any reason other than a missing
    // file, the other of JKS and PKCS12 is tried once.
    String type = KeyStore.getDefaultType();
    // A null password is loaded as an empty one so toCharArray() below cannot fail.
    password = password == null ? "" : password;

    KeyStore keyStore = null;
    try {
      keyStore = loadKeystore( type, keyStoreFile, password );
    } catch( FileNotFoundException fnfe ) {
      // rethrow this exception to avoid trying another keystore type
      throw fnfe;
    } catch( IOException ioe ) {
      // initial guess was wrong - the given keystore type could not be loaded, so we need to flip the default type
      keyStore = loadKeystore( getOtherKeystoreType( type ), keyStoreFile, password );
    }
    return keyStore;
  }

  /**
   * Checks if there was an error response indicating that the request must be reattempted with a DTP access token.
   * <p>
   * This is the case when the response has HTTP 401 Status Code and a single 'WWW-Authenticate' header whose first
   * element is 'Bearer' without a value.
   * </p>
   * 
   * @param response the failed HttpResponse from a request.
   * @return true if there was authorization error prescribing the use of a DTP access token; false otherwise.
   */
  public static boolean isDTPExpectingAccessToken( HttpResponse response ) {
    if( isAuthorizationErrorResponse( response ) ) {
      // Only a lone 'Bearer' with no value counts; no header, several headers or a 'Bearer'
      // carrying a value all give false.
      return isElementEmpty( getHeaderElements( response ) );
    }
    return false;
  }

  /**
   * Handles an HttpResponse as a possible response from DTP related to an error response from an OIDC server in the
   * context of DTP-enabled applications.
   * 
   * @param response The response that may be an OIDC error.
   * @throws OidcResponseException OIDC response error.
   */
  public static void handleDTPAuthorizationErrorResponse( HttpResponse response ) throws OidcResponseException {
    // Responses that are not 401 return without throwing; every 401 throws one of the three
    // exceptions below.
    if( isAuthorizationErrorResponse( response ) ) {
      // The value comes from the first element of the single 'WWW-Authenticate' header; it is null
      // when that header is absent, repeated or has no value, and that leads to the generic
      // unavailable-token error.
      String val = getElementValue( getHeaderElements( response ) );
      if( INVALID_TOKEN.equals( val ) ) {
        throw new OidcInvalidTokenResponseException( com.ellelia.xtest.common.httpclient.Messages.INVALID_TOKEN, 401 );
      } else if( PARASOFT_REST_SERVICES.equals( val ) ) {
        throw new OidcUnexpectedTokenResponseException( com.ellelia.xtest.common.httpclient.Messages.UNEXPECTED_TOKEN, 401 );
      } else {
        throw new OidcResponseException( com.ellelia.xtest.common.httpclient.Messages.ACCESS_TOKEN_UNAVAILABLE, 401 );
      }
    }
  }

  /**
   * Returns null when the service is missing or disabled, or when reading a token fails; the
   * failure is only logged.
   */
  public static String getCurrentOidcUserName( IOidcService oidcService ) {
    if( oidcService == null || !oidcService.isEnabled() )
      return null;
    try {
      return decodeUserNameFromIdToken( oidcService.getIdToken(), oidcService.getAccessToken() );
    } catch( OidcException e ) {
      Logger.getLogger().warn( "Unable to get user name", e );
    }
    return null;
  }

  /**
   * Retrieves a user name string from a JWT access token.
   * 
   * @param accessToken JWT Access Token.
   * @return User name string or null if token format incorrect or property cannot be found.
   */
  public static String decodeUserNameFromAccessToken( String accessToken ) {
    return decodeUserNameFromIdToken( null, accessToken );
  }

  /**
   * Retrieves a user name string from JWT token. If IdToken exists it takes precedence.
   * 
   * @param idToken JWT Id Token.
   * @param accessToken JWT Access Token.
   * @return User name string or null if token format incorrect or property cannot be found.
   */
  public static String decodeUserNameFromIdToken( String idToken, String accessToken ) {
    String token;
    if( idToken != null ) {
      token = idToken;
      Logger.getLogger().debug( "Using id token to obtain user name" );
    } else if( accessToken != null ) {
      token = accessToken;
      Logger.getLogger().debug( "Using access token to obtain user name" );
    } else
      return null;

    // A JWT is header.payload.signature; only the payload (index 1) is decoded, so a token needs
    // at least two dot-separated parts.
    String[] split = token.split( "\\." );
    if( split.length < 2 ) {
      Logger.getLogger().error( "Incorrect token format! " );
      return null;
    }
    // The payload is base64url without padding, which Base64.decodeBase64 also accepts; bytes are
    // turned into text as UTF-8.
    String decoded = new String( Base64.decodeBase64( split[1] ), StandardCharsets.UTF_8 );
    // A non-blank system property names the claim to read; otherwise "preferred_username" is used.
    // A missing claim throws JSONException and gives null.
    String usernameClaim = System.getProperty( OIDC_USERNAME_CLAIM );
    try {
      JSONObject json = new JSONObject( decoded );
      if( UString.isNonEmptyTrimmed( usernameClaim ) ) {
        return json.getString( usernameClaim );
      }
      return json.getString( "preferred_username" );
    } catch( JSONException ex ) {
      Logger.getLogger().error( "User name cannot be obtained.", ex );
    }
    return null;
  }

  private static boolean isAuthorizationErrorResponse( HttpResponse response ) {
    if( response.getStatusLine().getStatusCode() == 401 ) { // 401 check
      return true;
    }
    return false;
  }

  private static HeaderElement[] getHeaderElements( HttpResponse response ) {
    Header[] headers = response.getHeaders( WWW_AUTHENTICATE );
    // Zero or more than one 'WWW-Authenticate' header gives null, which both callers treat as no
    // match.
    if( headers != null && headers.length == 1 ) { // excpecting only one "WWW-Authenticate" header
      return headers[0].getElements();
    }
    return null;
  }

  private static boolean isElementEmpty( HeaderElement[] elements ) {
    if( UArrays.isEmpty( elements ) ) {
      return false;
    }
    // A null value means nothing followed "Bearer"; an empty value from a header such as 'Bearer
    // realm=' does not match.
    if( BEARER.equals( elements[0].getName() ) && elements[0].getValue() == null ) { // when the value is null, nothing ever came after "Bearer"
      return true;
    }
    return false;
  }

  private static String getElementValue( HeaderElement[] elements ) {
    if( UArrays.isEmpty( elements ) ) {
      return null;
    }
    return elements[0].getValue();
  }

  private static KeyStore loadKeystore( String type, File keyStoreFile, String password )
    throws GeneralSecurityException, IOException {
    // The supplier defers building the provider list until debug logging is enabled.
    Logger.getLogger().debug( () -> new StringBuilder().append( "Registered security providers: " )
      .append( Arrays.toString( Security.getProviders() ) ).toString() );
    KeyStore keyStore = KeyStore.getInstance( type );
    // The stream is closed even when load() fails; an IOException here triggers the type fallback
    // in the public overload.
    try( FileInputStream input = new FileInputStream( keyStoreFile ) ) {
      keyStore.load( input, password.toCharArray() );
    }
    return keyStore;
  }

  private static String getOtherKeystoreType( String type ) {
    // Any type other than PKCS12, including an unknown default, falls back to PKCS12.
    return PKCS_TYPE.equalsIgnoreCase( type ) ? JKS_TYPE : PKCS_TYPE;
  }

  public static void writeOnConsole( IConsole console, String message ) {
    writeOnConsole( console, message, MessageSeverity.NORMAL );
  }

  public static void writeOnConsole( IConsole console, String message, MessageSeverity severity ) {
    console.writeln( NLS.getFormatted( Messages.OIDC_CONSOLE_PREFIX, message ), severity );
  }

  public static List<String> scopesStringToList( String scopes ) {
    if( UString.isNonEmptyTrimmed( scopes ) ) {
      // Splitting on runs of whitespace keeps repeated spaces from making empty entries; a leading
      // space still gives one empty first entry.
      return Stream.of( scopes.split( "\\s+" ) )
        .map( String::trim )
        .collect( Collectors.toList() );
    }
    return new ArrayList<>();
  }

  public static String scopesListToString( List<String> scopes ) {
    return scopesListToString( scopes, " " );
  }
  
  public static String scopesListToString( List<String> scopes, String separator ) {
    if( UCollection.isNonEmpty( scopes ) ) {
      // Blank entries are dropped, so ["a", " ", "b"] with " " gives "a b".
      return scopes.stream().filter( UString::isNonEmptyTrimmed ).collect( Collectors.joining( separator ) );
    }
    return "";
  }

}
