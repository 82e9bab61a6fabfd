package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.DeprecatedVersionException;
import com.ellelia.xtest.common.UnsecureHttpException;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.OidcResponseException;
import com.ellelia.xtest.common.text.UString;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Static helpers for DTP URIs, connection settings, context paths, ports and user-facing error
 * messages.
 */
public final class DtpUtil
{
  /**
   * Maximum port number value
   */
  public static final int MAX_PORT_VALUE = 65535;

  /** private constructor to ensure no instantiation */
  private DtpUtil()
  {
    // empty on purpose
  }

  /**
   * Parse the given string to create an URI.
   * @param sProtocol the URI scheme (protocol)
   * @param sHost the URI host name
   * @param port the URI port number
   * @param sPath the URI path
   * @return URI instance or null if protocol or host are null or empty.
   */
  public static URI getURI( String sProtocol, String sHost, int port, String sPath )
  {
    // A blank protocol or host, for example "  ", yields null rather than a URI without a scheme
    // or authority.
    if( sProtocol != null && sProtocol.trim().length() > 0 &&
        sHost != null && sHost.trim().length() > 0 )
    {
      try
      {
        // A port of -1 leaves the port out of the URI; a syntax error is logged and null is
        // returned.
        return new URI( sProtocol, null, sHost, port, sPath, null, null );
      }
      catch( URISyntaxException exc )
      {
        Logger.getLogger().error( exc );
      }
    }

    return null;
  }


  /**
   * Create the DTP connection settings properties.
   * @param sUrl DTP server URL
   * @param sUser DTP user
   * @param sPassword DTP password
   * @param sProject DTP test execution project. May be null.
   * @return DTP connection settings.
   */
  public static Properties createConnectionSettings( String sUrl, String sUser, String sPassword, String sProject )
  {
    // Null arguments leave their keys absent instead of storing empty values.
    Properties props = new Properties();

    if( sUrl != null )
    {
      props.setProperty( "dtp.url", sUrl );
    }
    if( sUser != null )
    {
      props.setProperty( "dtp.user", sUser );
    }
    if( sPassword != null )
    {
      props.setProperty( "dtp.password", sPassword );
    }
    if( sProject != null )
    {
      props.setProperty( "dtp.project", sProject );
    }

    return props;
  }

  /**
   * Context path must not be null, must contain at least one character, but not leading or trailing slash.
   * @param contextPath to validate
   * @return valid context path
   */
  public static String validateContextPath( String contextPath )
  {
    // Null or empty input returns "", meaning no context path at all.
    if( UString.isEmpty( contextPath ) )
    {
      return "";
    }

    contextPath = contextPath.trim();
    // Normalizes to one leading slash and no trailing slash, for example " app/ " becomes "/app".
    if( !contextPath.startsWith( "/" ) )
    {
      contextPath = "/" + contextPath;
    }
    if( contextPath.endsWith( "/" ) )
    {
      // Only one trailing slash is removed, so "app//" becomes "/app/".
      return contextPath.substring( 0, contextPath.length() - 1 );
    }

    return contextPath;
  }

  /**
   * Looks only at the exception itself and its direct cause; HTTP 403 counts as forbidden.
   */
  public static boolean isAccessForbidden( Exception exc )
  {
    ResponseWithContentException responseWithContentException = null;
    Throwable cause = exc.getCause();

    if( exc instanceof ResponseWithContentException )
    {
      responseWithContentException = (ResponseWithContentException)exc;
    }
    else if( cause instanceof ResponseWithContentException )
    {
      responseWithContentException = (ResponseWithContentException)cause;
    }
    if( null != responseWithContentException )
    {
      if( 403 == responseWithContentException.getCode() )
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    return false;
  }

  /**
   * The order of checks matters: a response exception on exc itself wins over the insecure-HTTP
   * and deprecated-version checks, while those checks run before a response exception found only
   * in the cause.
   */
  public static String getDTPErrorMessage( Throwable exc )
  {
    ResponseWithContentException responseWithContentException = null;
    Throwable cause = exc.getCause();
    if( exc instanceof ResponseWithContentException )
    {
      responseWithContentException = (ResponseWithContentException) exc;
    }
    else if( exc instanceof UnsecureHttpException || cause instanceof UnsecureHttpException )
    {
      return Messages.URL_HTTP_PROTOCOL_ERROR;
    }
    else if( exc instanceof DeprecatedVersionException || cause instanceof DeprecatedVersionException )
    {
      return getDtpDepricatedErrorMessage();
    }
    else if( cause instanceof ResponseWithContentException )
    {
      responseWithContentException = (ResponseWithContentException) cause;
    }
    else if( isUnknownHost( exc, cause ) )
    {
      return Messages.DTP_FAILED_BY_UNKNOWN_HOST;
    }
    else if( exc instanceof SocketTimeoutException || cause instanceof SocketTimeoutException )
    {
      return Messages.DTP_FAILED_BY_SOCKET_TIMED_OUT;
    }
    else if( exc instanceof IOException && cause instanceof TimeoutException )
    {
      return Messages.DTP_FAILED_BY_OPERATION_TIMED_OUT;
    }

    // Codes other than 400, 401, 403, 404 and 500 fall through to the OIDC, explained and generic
    // messages.
    if( null != responseWithContentException )
    {
      if( 400 == responseWithContentException.getCode() )
      {
        return Messages.DTP_OPERATION_FAILED;
      }
      else if( 401 == responseWithContentException.getCode() )
      {
        return Messages.DTP_OPERATION_UNAUTHORIZE;
      }
      else if( 403 == responseWithContentException.getCode() )
      {
        return Messages.DTP_OPERATION_FORBIDDEN;
      }
      else if( 404 == responseWithContentException.getCode() )
      {
        return Messages.DTP_OPERATION_FAILED_MISSING_RESOURCE;
      }
      else if( 500 == responseWithContentException.getCode() )
      {
        return Messages.DTP_OPERATION_FAILED;
      }
    }

    if( cause instanceof OidcResponseException )
    {
      return NLS.getFormatted( Messages.DTP_CONNECTION_FAILED_WITH_REASON, cause.getMessage() );
    }
    else if( exc instanceof ExplainedDtpException )
    {
       return exc.getMessage();
    }

    return Messages.DTP_CONNECTION_FAILED;
  }

  public static String getDTPNotEnabledErrorMessage()
  {
    return Messages.DTP_NOT_ENABLED;
  }

  public static String getDtpDepricatedWarningMessage()
  {
    return NLS.getFormatted( Messages.DEPRECATED_DTP_VERSION_WARNING, IDtpConstants.DTP_MINIMUM_SERVER_VER );
  }

  public static String getDtpDepricatedErrorMessage()
  {
    return NLS.getFormatted( Messages.DEPRECATED_DTP_VERSION_ERROR, IDtpConstants.DTP_MINIMUM_SERVER_VER );
  }

  /**
   * Checks if a DTP Legacy protocol should be used.
   * @return always false
   */
  public static boolean isDTPLegacyProtocolEnabled()
  {
        return false;
  }

  /**
   * A connect timeout or refused connection counts as an unknown host only when wrapped directly
   * in a DtpException.
   */
  private static boolean isUnknownHost( Throwable exc, Throwable cause )
  {
    // connection timeouts and refused host connections wrapped in DtpException are reported as unknown host
    if( cause  instanceof UnknownHostException ||
        exc instanceof DtpException && cause instanceof ConnectTimeoutException ||
        exc instanceof DtpException && cause instanceof HttpHostConnectException )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public static boolean isValidPort( URI uri )
  {
    int port = uri.getPort();
    String sUri = uri.toString();
    return isValidPort( sUri, port );
  }

  public static boolean isValidPort( URL url )
  {
    int port = url.getPort();
    String sUrl = url.toString();
    return isValidPort( sUrl, port );
  }

  /**
   * Port -1 means no port was given and is valid unless ":-1" appears literally in the text;
   * otherwise only 1..65535 pass, so 0 and 70000 fail.
   */
  private static boolean isValidPort( String sPath, int port )
  {
    if( !sPath.contains( ":-1" ) && port == -1 )
    {
      return true;
    }

    if( port < 1 || port > MAX_PORT_VALUE )
    {
      return false;
    }

    return true;
  }

}
