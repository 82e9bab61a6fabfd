/*
 * Static helpers for a DTP connection: building a service URI from its parts, packing connection
 * settings into Properties, normalizing a context path, and turning failures into localized texts
 * from Messages. The error helpers look at the exception and its direct cause for an HTTP response
 * exception and decide by status code. Without one they fall back to unknown-host and timeout
 * checks, then OIDC and explained DTP failures.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.OidcResponseException;
import com.ellelia.xtest.common.text.UString;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public final class DtpUtil
{
  private DtpUtil()
  {
    super();
  }

  /**
   * Returns null when protocol or host is null or blank, and also when URI construction fails,
   * after logging the error; the multi-argument URI constructor quotes illegal characters in the
   * path.
   */
  public static URI getURI( String sProtocol, String sHost, int port, String sPath )
  {
    if( sProtocol == null || sProtocol.trim().length() <= 0 || sHost == null || sHost.trim().length() <= 0 ) {
      return null;
    }

    URI uri = null;
    try {
      uri = new URI( sProtocol, null, sHost, port, sPath, null, null );
    }
    catch( URISyntaxException exc ) {
      Logger.getLogger().error( exc );
    }
    return uri;
  }

  /**
   * Only non-null arguments become dtp.* properties, so an omitted value is absent from the result
   * rather than empty.
   */
  public static Properties createConnectionSettings( String sUrl,
                                                     String sUser,
                                                     String sPassword,
                                                     String sProject )
  {
    Properties props = new Properties();
    if( sUrl != null ) {
      props.setProperty( "dtp.url", sUrl );
    }
    if( sUser != null ) {
      props.setProperty( "dtp.user", sUser );
    }
    if( sPassword != null ) {
      props.setProperty( "dtp.password", sPassword );
    }
    if( sProject != null ) {
      props.setProperty( "dtp.project", sProject );
    }
    return props;
  }

  /**
   * Returns valid context path. Path will start with and not be ended with '/' char.
   */
  static public String validateContextPath( String contextPath )
  {
    // Example: ' api/ ' trims to 'api/', gains a leading slash as '/api/' and loses the trailing
    // one to give '/api'. A lone '/' yields an empty string, and only one trailing slash is
    // removed.
    if( UString.isEmpty( contextPath ) ) {
      return "";
    }

    contextPath = contextPath.trim();
    if( !contextPath.startsWith( "/" ) ) {
      contextPath = '/' + contextPath;
    }

    if( contextPath.endsWith( "/" ) ) {
      return contextPath.substring( 0, contextPath.length() - 1 );
    }

    return contextPath;
  }

  /**
   * Returns access forbidden message for DTP
   */
  public static String handleAccessForbidden( Exception exc )
  {
    if( isAccessForbidden( exc ) ) {
      return Messages.DTP_OPERATION_FORBIDDEN;
    }
    return null;
  }

  /**
   * Checks if exception indicate access forbidden status.
   */
  public static boolean isAccessForbidden( Exception exc )
  {
    // Only the exception itself and its immediate cause are inspected; deeper causes are not
    // walked.
    Throwable cause = exc.getCause();
    ResponseWithContentException response = null;
    if( exc instanceof ResponseWithContentException ) {
      response = (ResponseWithContentException)exc;
    } else if( cause instanceof ResponseWithContentException ) {
      response = (ResponseWithContentException)cause;
    }
    if( response != null && response.getCode() == 403 ) {
      // Forbidden
      return true;
    }
    return false;
  }

  /**
   * Picks a message in priority order: a response exception on exc or its cause decides by status
   * code. Otherwise the unknown-host and timeout checks run. After that come an OIDC cause and
   * then an explained DTP exception's own text, and the generic connection-failure message comes
   * last.
   */
  public static String getDTPErrorMessage( Exception exc )
  {
    Throwable cause = exc.getCause();
    ResponseWithContentException response = null;
    if( exc instanceof ResponseWithContentException ) {
      response = (ResponseWithContentException)exc;
    } else if( cause instanceof ResponseWithContentException ) {
      response = (ResponseWithContentException)cause;
    } else {
      // generic detection of no connection situation
      if( isUnknownHost( exc, cause ) ) {
        return Messages.DTP_FAILED_BY_UNKNOWN_HOST;
      }

      // timeouts
      if( exc instanceof SocketTimeoutException || cause instanceof SocketTimeoutException ) {
        return Messages.DTP_FAILED_BY_SOCKET_TIMED_OUT;
      }
      // Only an IOException wrapping a TimeoutException counts as an operation timeout.
      if( exc instanceof IOException && cause instanceof TimeoutException ) {
        return Messages.DTP_FAILED_BY_OPERATION_TIMED_OUT;
      }
    }
    // Status codes other than the five below fall through to the remaining checks.
    if( response != null ) {
      if( response.getCode() == 400 ) {
        // Bad Request
        return Messages.DTP_OPERATION_FAILED;
      } else if( response.getCode() == 401 ) {
        // Unauthorized
        return Messages.DTP_OPERATION_UNAUTHORIZE;
      } else if( response.getCode() == 403 ) {
        // Forbidden
        return Messages.DTP_OPERATION_FORBIDDEN;
      } else if( response.getCode() == 404 ) {
        // Not Found
        return Messages.DTP_OPERATION_FAILED_MISSING_RESOURCE;
      } else if( response.getCode() == 500 ) {
        // Internal Server Error
        return Messages.DTP_OPERATION_FAILED;
      }
    }
    // The OIDC failure text is inserted into the formatted connection-failure template.
    if( cause instanceof OidcResponseException ) {
      String oidcMessage = NLS.getFormatted( Messages.DTP_CONNECTION_FAILED_WITH_REASON, cause.getMessage() );
      return oidcMessage;
    }
    if( exc instanceof ExplainedDtpException ) {
      return exc.getMessage();
    }
    return Messages.DTP_CONNECTION_FAILED;
  }

  /**
   * Connect timeouts and refused host connections count as an unknown host only when wrapped in a
   * DtpException. An UnknownHostException cause counts whatever the outer type.
   */
  private static boolean isUnknownHost( Exception exc, Throwable cause )
  {
    return( cause instanceof UnknownHostException ) || //
      ((exc instanceof DtpException) && (cause instanceof ConnectTimeoutException)) || //
      ((exc instanceof DtpException) && (cause instanceof HttpHostConnectException));
  }

}
