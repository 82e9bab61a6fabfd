package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.nls.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for OIDC services
 */
public class OidcUtil {

  public static final String JKS_TYPE = "jks";
  public static final String PKCS_TYPE = "pkcs12";
  public static final String BEARER = "Bearer";
  private static final String PARASOFT_REST_SERVICES = "Parasoft REST Services";
  private static final String INVALID_TOKEN = "invalid_token";
  private static final String WWW_AUTHENTICATE = "WWW-Authenticate";

  /**
   * Loads keystore from the provided <code>keyStoreFile</code> path using the default keystore type. If the loading fails with that type (other than
   * for a missing file), this method tries to load keystore using the other of the '{@value #JKS_TYPE}' and '{@value #PKCS_TYPE}' formats.
   * <p>
   * If 'null' is passed as a 'password' argument, empty password is used to load the keystore.
   * 
   * @param keyStoreFile
   *          keystore file to load
   * @param password
   *          password for the keystore
   * @return loaded keystore file
   * @throws GeneralSecurityException
   * @throws IOException
   */
  @SuppressWarnings( { "boxing", "resource" } )
  public static KeyStore loadKeystore( File keyStoreFile, String password ) throws GeneralSecurityException, IOException {
    String type = KeyStore.getDefaultType();
    password = password == null ? "" : password;

    // The default keystore type is tried first. Any IOException other than a missing file triggers
    // a retry with the other format, for example a default of "pkcs12" retries as "jks".
    KeyStore keyStore = null;
    try {
      keyStore = loadKeystore( type, keyStoreFile, password );
    } catch( FileNotFoundException e ) {
      // A missing file is rethrown at once, because trying the other format could not succeed.
      throw e;
    } catch( IOException e ) {
      keyStore = loadKeystore( getOtherKeystoreType( type ), keyStoreFile, password );
    }
    return keyStore;
  }
  
  /**
   * Checks whether response from DTP contains information about expecting access token in the request.
   * @param response - HTTP response from DTP
   * @return true when access token is missing or false in a normal scenario
   */
  public static boolean isDTPExpectingAccessToken( HttpResponse response ) {
    if( isAuthorizationErrorResponse( response ) ) {
      // Only a 401 response can mean a token was expected. It does when the single
      // WWW-Authenticate header starts with a bare Bearer element.
      return isElementEmpty( getHeaderElements( response ) );
    }
    return false;
  }
  
  /**
   * Checks if given response is from DTP and handles specific OIDC Exceptions.
   * @param response - HTTP response from DTP
   * @throws OidcResponseException when the response indicates an authorization error
   */
  public static void handleDTPAuthorizationErrorResponse( HttpResponse response ) throws OidcResponseException {
    if( isAuthorizationErrorResponse( response ) ) {
      // The value of the first challenge element picks the exception type. Every 401 response
      // throws one.
      String val = getElementValue( getHeaderElements( response ) );
      if( INVALID_TOKEN.equals( val ) ) {
        throw new OidcInvalidTokenResponseException( com.ellelia.xtest.common.httpclient.Messages.INVALID_TOKEN, HttpStatus.SC_UNAUTHORIZED );
      } else if( PARASOFT_REST_SERVICES.equals( val ) ) {
        throw new OidcUnexpectedTokenResponseException( com.ellelia.xtest.common.httpclient.Messages.UNEXPECTED_TOKEN, HttpStatus.SC_UNAUTHORIZED );
      } else {
        throw new OidcResponseException( com.ellelia.xtest.common.httpclient.Messages.ACCESS_TOKEN_UNAVAILABLE, HttpStatus.SC_UNAUTHORIZED );
      }
    }
  }
  
  /**
   * Getter for current user name.
   * @param oidcService - service providing access token
   * @return user's preferred_username or null when it cannot be obtained
   */
  public static String getCurrentOidcUserName( IOidcService oidcService ) {
    if( oidcService == null ) {
      return null;
    }
    if( !oidcService.isEnabled() ) {
      return null;
    }
    try {
      return OidcUtil.decodeUserNameFromAccessToken( oidcService.getAccessToken() );
    } catch( OidcException e ) {
      Logger.getLogger().warn( "Unable to get user name", e );
    }
    return null;
  }
  
  public static String decodeUserNameFromAccessToken( String accessToken ) {
    if( accessToken == null ) {
      return null;
    }
    // A JWT has the form header.payload.signature. The claims are in the second part, which is
    // base64url-encoded JSON.
    String[] split = accessToken.split( "\\." );
    if( split.length < 2 ) {
      Logger.getLogger().error( "Incorrect access token format! " );
      return null;
    }
    // Decoded as UTF-8. Missing or non-string "preferred_username" makes
    // getString throw, and this method returns null.
    String decoded = new String( Base64.decodeBase64( split[1] ), StandardCharsets.UTF_8 );
    try {
      JSONObject json = new JSONObject( decoded );
      return json.getString( "preferred_username" );
    } catch( JSONException ex ) {
      Logger.getLogger().error( "User name cannot be obtained for token", ex );
    }
    return null;
  }
  
  /**
   * Checks if HTTP Response from DTP reports invalid authentication.
   * @param response - HTTP response from DTP
   * @return true if DTP yields {@link HttpStatus#SC_UNAUTHORIZED} code
   */
  private static boolean isAuthorizationErrorResponse( HttpResponse response ) {
    if( response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ) {
      return true;
    }
    return false;
  }
  
  /**
   * Gets HeaderElements obtained from {@link OidcUtil#WWW_AUTHENTICATE} header
   * @param response - HTTP response from DTP
   * @return HeaderElements or null when there is no valid {@link OidcUtil#WWW_AUTHENTICATE} header
   */
  private static HeaderElement[] getHeaderElements( HttpResponse response ) {
    Header[] headers = response.getHeaders( WWW_AUTHENTICATE );
    // Zero or several WWW-Authenticate headers count as unparseable and give null.
    if( headers != null && headers.length == 1 ) {
      return headers[0].getElements();
    }
    return null;
  }
  
  /**
   * Checks if the first element is a '{@value #BEARER}' element without value
   * @param elements - HTTP element received from DTP
   * @return true if the first element is a '{@value #BEARER}' element without value
   */
  private static boolean isElementEmpty( HeaderElement[] elements ) {
    // No elements means no Bearer challenge, so the answer is false.
    if( UArrays.isEmpty( elements ) ) {
      return false;
    }
    if( BEARER.equals( elements[0].getName() ) ) {
      if ( elements[0].getValue() == null ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Gets value of first header element
   * @param elements - HTTP element received from DTP
   * @return String indicating cause of response or null when it is not parseable
   */
  private static String getElementValue( HeaderElement[] elements ) {
    if( UArrays.isEmpty( elements) ) {
      return null;
    }
    return elements[0].getValue();
  }

  /*
   * Helper method creating keystore given its type and other arguments.
   */
  private static KeyStore loadKeystore( String type, File keyStoreFile, String password ) throws GeneralSecurityException, IOException {
    Logger.getLogger().debug( "Registered security providers: " + Arrays.toString( Security.getProviders() ) );
    KeyStore keyStore = KeyStore.getInstance( type );
    // The stream is never closed here. A missing file throws FileNotFoundException, which the
    // public loadKeystore rethrows without trying the other type.
    keyStore.load( new FileInputStream( keyStoreFile ), password.toCharArray() );
    return keyStore;
  }
  /*
   * Helper method returning other type of keystore in comparison with <code>type</code>argument.
   */
  private static String getOtherKeystoreType( String type ) {
    // Any type other than pkcs12, compared ignoring case, maps to pkcs12. For example, "JKS" maps
    // to "pkcs12" and "PKCS12" maps to "jks".
    return ( PKCS_TYPE.equalsIgnoreCase( type ) ? JKS_TYPE : PKCS_TYPE );
  }
  
  /**
   * Used for writing informational messages on the console with use of default severity.
   * 
   * @param message
   *          - message to write on the console.
   */
  public static void writeOnConsole( IConsole console, String message ) {
    writeOnConsole( console, message, MessageSeverity.NORMAL );
  }

  /**
   * Used for writing informational messages on the console with use of user provided severity.
   * 
   * @param message
   *          - message to write on the console.
   * @param severity
   *          - severity of informational message
   */
  public static void writeOnConsole( IConsole console, String message, MessageSeverity severity ) {
    // Every message gets the OIDC console prefix. The console must not be null.
    console.writeln( NLS.getFormatted( Messages.OIDC_CONSOLE_PREFIX, message ), severity );
  }

}
