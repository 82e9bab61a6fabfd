/*
 * Gathers static helpers for server connections: building a URI, assembling dtp.* connection
 * properties, normalising a context path and turning connection exceptions into user-facing
 * messages. The methods are independent and keep no state.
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

/**
 * Miscellaneous utility for DTP related stuff.
 * 
 */
public final class DtpUtil {

  private DtpUtil() {
  }

  public static URI getURI(String sProtocol, String sHost, int port, String sPath) {
    if(sProtocol == null || sProtocol.trim().length() <= 0) {
      return null;
    }
    if(sHost == null || sHost.trim().length() <= 0) {
      return null;
    }
    try {
      return new URI(sProtocol, null, sHost, port, sPath, null, null);
    }
    catch(URISyntaxException exc) {
      Logger.getLogger().error(exc);
      return null;
    }
  }

  /**
   * Only non-null arguments become properties, so an absent value leaves its key unset rather than
   * empty.
   */
  public static Properties createConnectionSettings(String sHost, String sPort, String sContextPath, String sUser,
      String sPassword, String sProject) {
    Properties props = new Properties();
    if(sHost != null) {
      props.setProperty("dtp.server", sHost); //$NON-NLS-1$
    }
    if(sPort != null) {
      props.setProperty("dtp.port", sPort); //$NON-NLS-1$
    }
    if(sContextPath != null) {
      props.setProperty("dtp.context.path", sContextPath); //$NON-NLS-1$
    }
    if(sUser != null) {
      props.setProperty("dtp.user", sUser); //$NON-NLS-1$
    }
    if(sPassword != null) {
      props.setProperty("dtp.password", sPassword); //$NON-NLS-1$
    }
    if(sProject != null) {
      props.setProperty("dtp.project", sProject); //$NON-NLS-1$
    }
    return props;
  }

  /**
   * After trimming, ensures one leading slash and strips one trailing slash: "ctx/" becomes
   * "/ctx", "/" becomes an empty string, and "a//" becomes "/a/".
   */
  public static String validateContextPath(String contextPath) {
    if(UString.isEmpty(contextPath)) {
      return ""; //$NON-NLS-1$
    }
    
    contextPath = contextPath.trim();
    
    if(!contextPath.startsWith("/")) { //$NON-NLS-1$
      contextPath = '/' + contextPath;
    }
    
    if(contextPath.endsWith("/")) { //$NON-NLS-1$
      return contextPath.substring(0, contextPath.length() - 1);
    }
    
    return contextPath;
  }

  /**
   * Checks in order: an HTTP response on the exception or its cause, mapping 400 and 500 to the
   * generic failure, 401 to unauthorized and 404 to missing resource; without a response, unknown
   * host, socket timeout and operation timeout; then an OIDC cause, whose message is embedded;
   * then an ExplainedDtpException's own text; else the generic connection message. A response with
   * another code falls through to the later checks.
   */
  public static String getDTPErrorMessage(Exception exc) {
    Throwable cause = exc.getCause();
    ResponseWithContentException response = null;

    if(exc instanceof ResponseWithContentException) {
      response = (ResponseWithContentException)exc;
    }
    else if(cause instanceof ResponseWithContentException) {
      response = (ResponseWithContentException)cause;
    }
    else {
      if (isUnknownHost(exc, cause)) {
        return Messages.DTP_FAILED_BY_UNKNOWN_HOST;
      }
      if (exc instanceof SocketTimeoutException || cause instanceof SocketTimeoutException) {
        return Messages.DTP_FAILED_BY_SOCKET_TIMED_OUT;
      }
      if (exc instanceof IOException && cause instanceof TimeoutException) {
        return Messages.DTP_FAILED_BY_OPERATION_TIMED_OUT;
      }
    }

    if(response != null) {
      if(response.getCode() == 400) {
        return Messages.DTP_OPERATION_FAILED;
      }
      else if(response.getCode() == 401) {
        return Messages.DTP_OPERATION_UNAUTHORIZE;
      }
      else if(response.getCode() == 404) {
        return Messages.DTP_OPERATION_FAILED_MISSING_RESOURCE;
      }
      else if(response.getCode() == 500) {
        return Messages.DTP_OPERATION_FAILED;
      }
    }

    if (cause instanceof OidcResponseException) {
      return NLS.getFormatted(Messages.DTP_CONNECTION_FAILED_WITH_REASON, cause.getMessage());
    }

    if(exc instanceof ExplainedDtpException) {
      return exc.getMessage();
    }
    return Messages.DTP_CONNECTION_FAILED;
  }

  /**
   * An UnknownHostException cause always counts; connect-timeout and host-connect causes count
   * only when the exception itself is a DtpException.
   */
  private static boolean isUnknownHost(Exception exc, Throwable cause) {
    if (cause instanceof UnknownHostException ||
       (exc instanceof DtpException && cause instanceof ConnectTimeoutException) ||
       (exc instanceof DtpException && cause instanceof HttpHostConnectException)) {
      return true;
    }
    return false;
  }

}
