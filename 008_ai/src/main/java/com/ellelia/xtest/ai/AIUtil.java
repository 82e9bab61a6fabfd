/*
 * Builds request endpoints and authentication headers for OpenAI, Azure OpenAI and "other" LLM
 * providers, and turns failed AI calls into AIException subclasses that carry user-facing
 * messages. The createDetailedException overloads read an HTTP status from the failure with
 * getAIExceptionStatusCode, then call createExceptionForCodeSafe, which wraps
 * createExceptionForCode. That method picks a handler by status code. Each handler parses the
 * error body through getOpenAIErrorJSONObject and matches its type, code and message fields
 * against the string constants. Provider-specific choices go through isAzure and isOther, which
 * compare the provider string. Every member is static and no mutable state is shared.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.api.ai.AIAuthorizationException;
import com.ellelia.xtest.common.api.ai.AIConfigException;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.AIIncompleteResultException;
import com.ellelia.xtest.common.api.ai.AIJobCancellationException;
import com.ellelia.xtest.common.api.ai.AINoResultException;
import com.ellelia.xtest.common.api.ai.AIRateLimitException;
import com.ellelia.xtest.common.api.ai.AISecureConnectionException;
import com.ellelia.xtest.common.api.ai.AIStreamException;
import com.ellelia.xtest.common.api.ai.IAIFunction;
import com.ellelia.xtest.common.api.ai.IAIService;
import com.ellelia.xtest.common.api.ai.IAITool;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

/**
 * A static-only helper; all lookups depend on the arguments passed in and on the provider string
 * inside the given configuration or preferences.
 */
public class AIUtil {

  /**
   * Header sent to OpenAI-style providers; its value is the bearer prefix followed by the API key.
   */
  private static final String _OPENAI_AUTH_HEADER = "Authorization";
  /**
   * The trailing space separates the scheme word from the key in the header value.
   */
  private static final String _TOKEN_BEARER = "Bearer ";
  /**
   * Azure sends the raw key under this header, with no scheme prefix.
   */
  private static final String _AZURE_OPENAI_API_KEY_HEADER = "api-key";
  private static final String _OPENAI_ORGANIZATION_HEADER = "OpenAI-Organization";
  /**
   * Wrapper node in error bodies; getOpenAIErrorJSONObject returns its inner object when it is
   * present.
   */
  private static final String ERROR_NODE = "error";
  private static final String CODE_NODE = "code";
  private static final String TYPE_NODE = "type";
  private static final String MESSAGE_NODE = "message";
  /**
   * Read from the first element of the detail array, as in {"detail":[{"msg":"..."}]}.
   */
  private static final String MSG_NODE = "msg";
  private static final String DETAIL_NODE = "detail";
  /**
   * Used as a substring test in isModelValid, so any api_error or invalid_request_error message
   * containing this word counts as a model problem.
   */
  private static final String MODEL_NODE = "model";
  /**
   * Error codes that switch a 401 from the wrong-key message to the invalid-organization message.
   */
  private static final String INVALID_ORGANIZATION = "invalid_organization";
  private static final String MISMATCHED_ORGANIZATION = "mismatched_organization";
  /**
   * Matched with equals, not contains, against the message of a 403 body.
   */
  private static final String INVALID_GPT_MODEL_MSG = "You are not allowed to sample from this model";
  private static final String INVALID_EMBEDDING_MODEL_MSG = "You are not allowed to generate embeddings from this model";
  /**
   * A 429 with this code gets the quota message instead of the rate-limit message.
   */
  private static final String INSUFFICIENT_QUOTA = "insufficient_quota";
  private static final String INVALID_PUBLISHER_MODEL_MSG = "Invalid publisher model";
  /**
   * The size-related code, type and message constants below are checked by
   * getTooBigRequestException.
   */
  private static final String CONTEXT_LENGTH_EXCEEDED = "context_length_exceeded";
  private static final String STRING_ABOVE_MAX_LENGTH = "string_above_max_length";
  private static final String INVALID_REQUEST_ERROR = "invalid_request_error";
  private static final String API_ERROR_TYPE = "api_error";
  /**
   * Matched exactly together with INVALID_MODEL_ID when the type is invalid_request_error.
   */
  private static final String MISSING_MODEL_PARAM_MSG = "you must provide a model parameter";
  private static final String TOO_LARGE_FOR_MODEL_MSG = "too large for model";
  /**
   * Substring that marks a model lacking tool support when the type is api_error.
   */
  private static final String DOES_NOT_SUPPORT_TOOLS_MSG = "does not support tools";
  private static final String INVALID_MODEL_ID = "invalid model ID";
  private static final String MODEL_NOT_FOUND_CODE = "model_not_found";
  private static final String INVALID_MODEL_TYPE = "invalid_model";
  private static final String OPERATION_NOT_SUPPORTED = "OperationNotSupported";
  private static final String CHOOSE_DIFFERENT_MODEL = "Please choose different model and try again";
  /**
   * The three response-format markers are substring tests used by isFeatureSupported for
   * invalid_request_error bodies.
   */
  private static final String RESPONSE_FORMAT_UNSUPPORTED_MODEL = "is not supported with this model";
  private static final String RESPONSE_FORMAT_UNSUPPORTED_MODEL_GUIDES = "guides/structured-outputs";
  private static final String RESPONSE_FORMAT_INCORRECT_TYPE = "'json_schema' is not one of ['json_object', 'text']";

  /**
   * Build Azure OpenAI server endpoint
   * 
   * @param resourceName
   *          Azure resource name, the value is not null
   * @param deploymentId
   *          Azure OpenAI deployment ID, the value could be null
   * @param path
   *          path to the API
   * @return URI of the API
   * @throws AIException
   */
  public static URI buildAzureEndpoint( String resourceName, String deploymentId, String path )
      throws AIException
  {
    // Only a non-null id is encoded; the null case skips encoding and goes straight into the
    // format call.
    if( deploymentId != null ) {
      try {
        // Form encoding, so for example "my dep" becomes "my+dep"; if the encoding exception were
        // thrown, the id is kept as it was.
        deploymentId = URLEncoder.encode( deploymentId, "UTF-8" );
      } catch( UnsupportedEncodingException uee ) {
        // none-encoded url
      }
    }
    // A system property or environment variable can override the API version; otherwise the
    // built-in default after the ternary is used.
    String apiVersion = USystem.getPropOrEnv( "parasoft.azure.openai.api.version" );
    URI uri;
    try {
      URL serverUrl = new URL(
          MessageFormat.format( "https://{0}.openai.azure.com/openai/deployments/{1}/{2}?api-version={3}", resourceName, deploymentId, path, //$NON-NLS-1$
              apiVersion != null ? apiVersion : "2024-10-21" ) ); //$NON-NLS-1$
      // toURI is stricter than URL and rejects characters such as spaces, which then surface as a
      // configuration error.
      URI fullPath = serverUrl.toURI();
      Logger.getLogger().debug( "Server URI for the AI client: " + fullPath ); //$NON-NLS-1$
      uri = fullPath;
    } catch( MalformedURLException mue ) {
      Logger.getLogger().error( "Invalid server URL: " + mue ); //$NON-NLS-1$
      throw new AIConfigException( Messages.MISSCONFIGURED_AZURE_URL_ERROR,
          Messages.MISSCONFIGURED_AZURE_URL_ERROR_PREF, mue );
    } catch( URISyntaxException urie ) {
      Logger.getLogger().error( "Invalid server URI syntax: " + urie ); //$NON-NLS-1$
      throw new AIConfigException( Messages.MISSCONFIGURED_AZURE_URL_ERROR,
          Messages.MISSCONFIGURED_AZURE_URL_ERROR_PREF, urie );
    }
    // A URI can parse yet have no server host, for example when the resource name contains an
    // underscore; this is reported as a bad resource name rather than returned.
    if( uri.getHost() == null ) {
      throw new AIConfigException( Messages.MISSCONFIGURED_AZURE_RESOURCE_NAME_NO_HOST,
          Messages.MISSCONFIGURED_AZURE_RESOURCE_NAME_NO_HOST_PREF );
    }
    return uri;
  }

  /**
   * Build OpenAI server endpoint
   * 
   * @param baseUrl
   *          Base URL of OpenAI API, the value is not null
   * @param path
   *          path to the API
   * @return URI of the API
   * @throws AIException
   */
  public static URI buildOpenAIEndpoint( String baseUrl, String path )
      throws AIException
  {
    URI fullPath;
    try {
      // Plain concatenation with no slash added or removed, so the base URL and path must already
      // join correctly.
      URL serverUrl = new URL( baseUrl + path );
      fullPath = serverUrl.toURI();
      Logger.getLogger().debug( "Server URI for the AI client: " + fullPath ); //$NON-NLS-1$
    } catch( MalformedURLException mue ) {
      Logger.getLogger().error( "Invalid server URL: " + mue ); //$NON-NLS-1$
      throw new AIConfigException( Messages.MISSCONFIGURED_URL_ERROR,
          Messages.MISSCONFIGURED_URL_ERROR_PREF, mue );
    } catch( URISyntaxException urie ) {
      Logger.getLogger().error( "Invalid server URI syntax: " + urie ); //$NON-NLS-1$
      throw new AIConfigException( Messages.MISSCONFIGURED_URL_ERROR,
          Messages.MISSCONFIGURED_URL_ERROR_PREF, urie );
    }
    // Catches input that parses but yields no valid host, such as a missing authority or an
    // invalid host name.
    if( fullPath.getHost() == null ) {
      throw new AIConfigException( Messages.MISSCONFIGURED_URL_ERROR,
          Messages.MISSCONFIGURED_URL_ERROR_PREF );
    }
    return fullPath;
  }

  /**
   * Finds int status code of the given <code>exception</code>.
   * 
   * @param exception
   *          cause of status code
   * @return status code for given <code>exception</code>
   */
  public static int getAIExceptionStatusCode( Throwable exception ) {
    // Only the exception and its direct cause are inspected; a response exception nested two
    // levels deep is not found.
    final Throwable cause = exception.getCause();
    ResponseWithContentException response = null;
    if( exception instanceof ResponseWithContentException ) {
      response = (ResponseWithContentException)exception;
    } else if( cause instanceof ResponseWithContentException ) {
      response = (ResponseWithContentException)cause;
    }
    // Zero signals that no HTTP status is available, and createExceptionForCode then classifies by
    // exception type instead.
    return (response != null) ? response.getCode() : 0;
  }

  /**
   * Gets AI service
   * 
   * @param context
   *          service context
   * @return AI service for the given service context
   * @throws AIException
   *           If AI service was not provided
   */
  public static IAIService getAIService( IParasoftServiceContext context ) throws AIException {
    // A missing service is reported as the generic connection failure, with no cause attached.
    IAIService service = ServiceUtil.getService( IAIService.class, context );
    if( service == null ) {
      Logger.getLogger().warn( "Missing IAIService service" ); //$NON-NLS-1$
      throw getUnableToConnectException( null );
    }
    return service;
  }

  /*
   * Always returning non-null exception
   */
  public static AIException createDetailedException( IOpenAIClientConfiguration config, Throwable e ) {
    // Treats the failure as coming from a chat model when choosing model-related messages.
    return createDetailedException( config, false, e );
  }

  public static AIException createDetailedException( IOpenAIClientConfiguration config, boolean isEmbedding,
      Throwable e )
  {
    // The status comes from the exception, or from its direct cause, when that is a
    // response-with-content exception.
    int code = getAIExceptionStatusCode( e );
    return createExceptionForCodeSafe( config, isEmbedding, e, code );
  }

  /**
   * The status is taken from the caller instead of being read from the exception.
   */
  public static AIException createDetailedException( IOpenAIClientConfiguration config, int code, Throwable e ) {
    return createExceptionForCodeSafe( config, false, e, code );
  }

  private static AIException createExceptionForCodeSafe( IOpenAIClientConfiguration config, boolean isEmbedding,
      Throwable e, int code )
  {
    // Any throwable raised while classifying, such as a JSON access error on an odd body, is
    // logged and replaced by the connection-failure exception, whose cause is that throwable
    // rather than the original one.
    try {
      return createExceptionForCode( config, isEmbedding, e, code );
    } catch( Throwable t ) {
      Logger.getLogger().warnTrace( t );
      return getUnableToConnectException( t );
    }
  }

  /**
   * Status codes are checked first, in the order 401, 403, 404/301, 429, 5xx, 400. Exception types
   * are checked only when no code matched, for example code 0 or 402.
   */
  private static AIException createExceptionForCode( IOpenAIClientConfiguration config, boolean isEmbedding,
      Throwable e, int code )
  {
    if( code == 401 ) {
      return getAuthorizationException( e );
    } else {
      if( code == 403 ) {
        return getForbiddenException( config, isEmbedding, e );
      } else {
        // A 301 redirect is handled exactly like 404, as a wrong URL, model or deployment.
        if( code == 404 || code == 301 ) {
          return getConfigExceptionForNotFound( config, isEmbedding, e );
        } else {
          if( code == 429 ) {
            return new AIRateLimitException( getRateLimitMessage( e ), e );
          } else {
            // Every status from 500 up maps to the same internal-server message, whatever the body
            // says.
            if( code >= 500 ) {
              return new AIException( Messages.INTERNAL_SERVER_ERROR, e );
            } else if( code == 400 ) {
              return getBadRequestException( config, isEmbedding, e );
            } else if( e instanceof CancellationException ) {
              return getJobCancelationException();
            } else if( e instanceof RuntimeException ||
                e instanceof ExecutionException ) {
              // Unwraps one level only, for RuntimeException and ExecutionException wrappers whose
              // cause is an SSL or security error.
              final Throwable cause = e.getCause();
              if( cause instanceof SSLException ||
                  cause instanceof GeneralSecurityException )
              {
                return getSecureConnectionException( cause );
              }
            }

            if( e instanceof SSLException ||
                e instanceof GeneralSecurityException )
            {
              return getSecureConnectionException( e );
            }

            // Only "other" providers get an unknown-host message or the server's own message text
            // from the body; OpenAI and Azure fall through to the fixed messages below.
            if( isOther( config ) ) {
              if( e instanceof UnknownHostException
                  || e instanceof RuntimeException && e.getCause() instanceof UnknownHostException )
              {
                return new AIException( Messages.UNKNOWN_HOST_ERROR, e );
              } else {
                String exceptionMessage = getErrorMessageFromJSONObject( e );
                if( exceptionMessage != null ) {
                  // for other LLMs
                  return new AIException( exceptionMessage, e );
                }
              }
            }

            // The final fallback: for Azure, any unclassified failure, for example a connection
            // error with code 0, is reported as a wrong resource name; other providers get the
            // generic connection failure.
            return isAzure( config )
                ? new AIConfigException( Messages.MISSCONFIGURED_AZURE_RESOURCE_NAME,
                    Messages.MISSCONFIGURED_AZURE_RESOURCE_NAME_PREF, e )
                : getUnableToConnectException( e );
          }
        }
      }
    }
  }

  protected static AIException getConfigExceptionForNotFound( IOpenAIClientConfiguration config, boolean isEmbedding,
      Throwable cause )
  {
    // Label inserted into the message templates, chosen by whether an embedding or a chat model
    // was in use.
    final String modelType = isEmbedding ? Messages.EMBEDDING : Messages.CHAT;
    // For Azure a not-found always means a wrong deployment id, without looking at the body.
    if( isAzure( config ) ) {
      return new AIConfigException(
          NLS.bind( Messages.MISSCONFIGURED_AZURE_DEPLOYMENT_ID, modelType ),
          NLS.bind( Messages.MISSCONFIGURED_AZURE_DEPLOYMENT_ID_PREF, modelType ),
          cause );
    }

    // For non-Azure providers the body is consulted; with no parseable body, or a body that passes
    // isModelValid, the URL-or-model message below is returned.
    JSONObject json = getOpenAIErrorJSONObject( cause );
    if( json != null )
      if( !isModelValid( json ) )
        return getAIConfigException( config, isEmbedding, cause );

    return new AIConfigException(
        NLS.bind( Messages.MISSCONFIGURED_URL_MODEL, modelType ),
        NLS.bind( Messages.MISSCONFIGURED_URL_MODEL_PREF, modelType ),
        cause );
  }

  /**
   * Returns true if given {@code code} is a handled error status code.
   */
  public static boolean isErrorCode( final int code ) {
    // For example 503 returns true and 403 or 0 return false.
    return code == 401 ||
        code == 404 ||
        code == 301 ||
        code == 429 ||
        code >= 500 ||
        code == 400;
  }

  /**
   * Get exception for misconfigured AI
   * 
   * @param config
   *          AI configuration
   * @param isEmbedding
   *          true if it is embedding model
   * @param cause
   *          ancestor cause
   * @return Exception reporting misconfigured AI
   */
  public static AIConfigException getAIConfigException( IOpenAIClientConfiguration config, boolean isEmbedding,
      Throwable cause )
  {
    // Azure gets the deployment-id message and other providers the URL-or-model message, each
    // filled with the chat or embedding label.
    final String modelType = isEmbedding ? Messages.EMBEDDING : Messages.CHAT;
    return isAzure( config )
        ? new AIConfigException(
            NLS.bind( Messages.MISSCONFIGURED_AZURE_DEPLOYMENT_ID, modelType ),
            NLS.bind( Messages.MISSCONFIGURED_AZURE_DEPLOYMENT_ID_PREF, modelType ),
            cause )
        : new AIConfigException(
            NLS.bind( Messages.MISSCONFIGURED_URL_MODEL, modelType ),
            NLS.bind( Messages.MISSCONFIGURED_URL_MODEL_PREF, modelType ),
            cause );
  }

  /**
   * Gets exception about misconfigured AI provider.
   * 
   * @param isEmbedding
   *          true if embedding model is selected, otherwise false
   * @return exception
   */
  public static AIException getMisconfiguredAIException( ILlmPreferences pref, boolean isEmbedding ) {
    // Reads the provider from preferences rather than from a client configuration, and attaches no
    // cause.
    final String modelType = isEmbedding ? Messages.EMBEDDING : Messages.CHAT;
    return isAzure( pref )
        ? new AIConfigException( NLS.bind( Messages.MISSCONFIGURED_AZURE_LLM_PROVIDER, modelType ),
            NLS.bind( Messages.MISSCONFIGURED_AZURE_LLM_PROVIDER_PREF, modelType ) )
        : new AIConfigException( NLS.bind( Messages.MISSCONFIGURED_LLM_PROVIDER, modelType ),
            NLS.bind( Messages.MISSCONFIGURED_LLM_PROVIDER_PREF, modelType ) );
  }

  /**
   * Gets exception when AI is disabled.
   * 
   * @return exception
   */
  public static AIException getDisabledAIException() {
    // The same text is passed as both constructor arguments.
    return new AIConfigException( Messages.DISABLED_LLM_PROVIDER, Messages.DISABLED_LLM_PROVIDER );
  }

  /**
   * Gets exception for incomplete result.
   * 
   * @return Incomplete severity exception
   */
  public static AIIncompleteResultException getIncompleteResultException() {
    return new AIIncompleteResultException( Messages.REQUEST_TOO_BIG );
  }

  /**
   * Gets exception for no result.
   * 
   * @return No result exception
   */
  public static AINoResultException getNoResultException() {
    return new AINoResultException( Messages.NO_RESULT_ERROR );
  }

  /**
   * Gets exception for cancellation.
   * 
   * @return Cancellation exception
   */
  public static AIJobCancellationException getJobCancelationException() {
    // Cancellation reuses the no-result message text; only the exception type tells the two apart.
    return new AIJobCancellationException( Messages.NO_RESULT_ERROR );
  }

  /**
   * Gets AI exception with detailed error message
   */
  public static AIException getAIExecutionException( Throwable e ) {
    // An existing AIException is wrapped with its localized message and kept as the cause. Any
    // other throwable contributes only its message text to the template, and no cause is attached.
    if( e instanceof AIException ) {
      return new AIException( e.getLocalizedMessage(), e );
    }

    return new AIException( NLS.bind( Messages.EXECUTING_QUERY_ERROR, e.getMessage() ) );
  }

  /**
   * Called for 429 responses: the default is the rate-limit text, replaced by the quota text only
   * when the body code says quota is insufficient.
   */
  private static String getRateLimitMessage( Throwable e ) {
    String result = Messages.RATE_LIMIT_EXCEEDED;
    JSONObject json = getOpenAIErrorJSONObject( e );
    if( json != null ) {
      if( json.optString( CODE_NODE ).equals( INSUFFICIENT_QUOTA ) ) {
        result = Messages.QUOTA_EXCEEDED;
      }
    }
    return result;
  }

  public static AIException getUnableToConnectException( Throwable e ) {
    // A null cause uses the message-only constructor, so no null cause is recorded.
    return e == null
        ? new AIException( Messages.UNABLE_TO_CONNECT )
        : new AIException( Messages.UNABLE_TO_CONNECT, e );
  }

  public static AIException getSecureConnectionException( Throwable e ) {
    return e == null
        ? new AISecureConnectionException( Messages.SECURE_CONNECTION_ERROR )
        : new AISecureConnectionException( Messages.SECURE_CONNECTION_ERROR, e );
  }

  /**
   * Checks run in a fixed order: request size, then feature support, then model validity, then the
   * raw message for other providers, then the fallback.
   */
  private static AIException getBadRequestException( IOpenAIClientConfiguration config, boolean isEmbedding,
      Throwable e )
  {
    // Never reassigned, so a 400 that matches no rule always ends with the connection-failure
    // text, with the original exception as cause.
    String result = Messages.UNABLE_TO_CONNECT;
    JSONObject json = getOpenAIErrorJSONObject( e );
    if( json != null ) {
      AIException tooBigRequestExc = getTooBigRequestException( json );
      if( tooBigRequestExc != null )
        return tooBigRequestExc;

      // Must run before isModelValid, because feature messages such as "model X does not support
      // tools" also contain the word model and would otherwise be reported as an invalid model.
      if( !isFeatureSupported( json ) ) {
        return new AIConfigException( Messages.MODEL_DOES_NOT_SUPPORT_THIS_FEATURE,
            Messages.MODEL_DOES_NOT_SUPPORT_THIS_FEATURE_PREF, e );
      }

      if( !isModelValid( json ) ) {
        return getAIConfigException( config, isEmbedding, e );
      }

      if( isOther( config ) ) {
        String exceptionMessage = getErrorMessageFromJSONObject( json );
        if( exceptionMessage != null ) {
          // for other LLMs
          return new AIException( exceptionMessage, e );
        }
      }
    }
    return new AIException( result, e );
  }

  /**
   * Returns null when the body is not a size error so the caller can go on to its other checks.
   * For example, code context_length_exceeded or an invalid_request_error whose message contains
   * "too large for model" both give the request-too-big message.
   */
  private static AIException getTooBigRequestException( JSONObject json ) {
    final String typeNode = json.optString( TYPE_NODE );
    final String messageNode = json.optString( MESSAGE_NODE );
    final String codeNode = json.optString( CODE_NODE );

    if( codeNode.equals( CONTEXT_LENGTH_EXCEEDED ) ) {
      return new AIException( Messages.REQUEST_TOO_BIG );
    } else if( codeNode.equals( STRING_ABOVE_MAX_LENGTH ) ) {
      return new AIException( Messages.EXCEEDED_MAXIMUM_ALLOWED_LENGHT );
    } else if( typeNode.equals( INVALID_REQUEST_ERROR ) && messageNode.contains( TOO_LARGE_FOR_MODEL_MSG ) ) {
      return new AIException( Messages.REQUEST_TOO_BIG );
    }
    return null;
  }

  /**
   * Returns false in two cases: api_error bodies naming missing tool support, and
   * invalid_request_error bodies matching any of the three response-format markers.
   */
  protected static boolean isFeatureSupported( JSONObject json ) {
    final String typeNode = json.optString( TYPE_NODE );
    final String messageNode = json.optString( MESSAGE_NODE );

    if( typeNode.equals( API_ERROR_TYPE ) && messageNode.contains( DOES_NOT_SUPPORT_TOOLS_MSG ) ) {
      return false;
    } else if( typeNode.equals( INVALID_REQUEST_ERROR ) &&
        (messageNode.contains( RESPONSE_FORMAT_UNSUPPORTED_MODEL ) || messageNode.contains( RESPONSE_FORMAT_UNSUPPORTED_MODEL_GUIDES ) ||
            messageNode.contains( RESPONSE_FORMAT_INCORRECT_TYPE )) )
    {
      return false;
    }

    return true;
  }

  /**
   * Returns false at the first matching rule. For example, type invalid_request_error with the
   * message "The model x does not exist" fails the substring rule for the word model.
   */
  private static boolean isModelValid( JSONObject json ) {
    final String typeNode = json.optString( TYPE_NODE );
    final String messageNode = json.optString( MESSAGE_NODE );
    final String codeNode = json.optString( CODE_NODE );

    // These two messages must match exactly, unlike the substring rules that follow.
    if( typeNode.equals( INVALID_REQUEST_ERROR ) &&
        (messageNode.equals( MISSING_MODEL_PARAM_MSG ) || messageNode.equals( INVALID_MODEL_ID )) )
    {
      return false;
    }
    if( INVALID_MODEL_TYPE.equals( typeNode ) ) {
      return false;
    }
    if( (typeNode.equals( API_ERROR_TYPE ) || typeNode.equals( INVALID_REQUEST_ERROR )) &&
        messageNode.contains( MODEL_NODE ) )
    {
      return false;
    }
    if( codeNode.equals( MODEL_NOT_FOUND_CODE ) ) {
      return false;
    }
    // Matched in any message, whatever the type or code.
    if( messageNode.contains( INVALID_PUBLISHER_MODEL_MSG ) ) {
      return false;
    }
    // Needs both the code and the message substring; either one alone does not count.
    if( codeNode.equals( OPERATION_NOT_SUPPORTED ) && messageNode.contains( CHOOSE_DIFFERENT_MODEL ) ) {
      return false;
    }
    return true;
  }

  private static AIException getForbiddenException( IOpenAIClientConfiguration config, boolean isEmbedding,
      Throwable e )
  {
    // Default access-denied text, returned without a cause when no body rule matches.
    String result = Messages.ACCESS_DENIED;
    JSONObject json = getOpenAIErrorJSONObject( e );
    if( json != null ) {
      // A 403 naming a chat or embedding model the key may not use is reported as a model or
      // deployment configuration problem, not as access denied.
      if( json.optString( TYPE_NODE ).equals( INVALID_REQUEST_ERROR ) &&
          json.optString( MESSAGE_NODE ).equals( INVALID_GPT_MODEL_MSG ) )
      {
        return getAIConfigException( config, isEmbedding, e );
      }
      if( json.optString( TYPE_NODE ).equals( INVALID_REQUEST_ERROR ) &&
          json.optString( MESSAGE_NODE ).equals( INVALID_EMBEDDING_MODEL_MSG ) )
      {
        return getAIConfigException( config, isEmbedding, e );
      }

      // Other providers get the server's own message, when one can be extracted, instead of the
      // fixed text.
      if( isOther( config ) ) {
        String exceptionMessage = getErrorMessageFromJSONObject( json );
        if( exceptionMessage != null ) {
          // for other LLMs
          return new AIException( exceptionMessage, e );
        }
      }
    }
    return new AIException( result );
  }

  private static AIAuthorizationException getAuthorizationException( Throwable e ) {
    // The default blames the API key; only the two organization codes switch it to the
    // organization message.
    AIAuthorizationException result = new AIAuthorizationException( Messages.AUTHORIZATION_FAILED_INCORRECT_API_KEY,
        Messages.AUTHORIZATION_FAILED_INCORRECT_API_KEY_PREF, e );
    JSONObject json = getOpenAIErrorJSONObject( e );
    if( json != null ) {
      if( json.optString( CODE_NODE ).equals( INVALID_ORGANIZATION ) ||
          json.optString( CODE_NODE ).equals( MISMATCHED_ORGANIZATION ) )
      {
        result = new AIAuthorizationException( Messages.AUTHORIZATION_FAILED_INVALID_ORGANIZATION,
            Messages.AUTHORIZATION_FAILED_INVALID_ORGANIZATION_PREF, e );
      }
    }
    return result;
  }

  /**
   * Get JSON with error's detail information
   * 
   * @param exc
   *          exception from response
   * @return JSON with error's detail or null if error was not returned
   */
  protected static JSONObject getOpenAIErrorJSONObject( Throwable exc ) {
    // Looks for the response at the same two levels as getAIExceptionStatusCode. Stream exceptions
    // supply their own error content only when no response exception was found.
    final Throwable cause = exc.getCause();
    ResponseWithContentException response = null;
    if( exc instanceof ResponseWithContentException ) {
      response = (ResponseWithContentException)exc;
    } else if( cause instanceof ResponseWithContentException ) {
      response = (ResponseWithContentException)cause;
    }
    String jsonStringContent = null;
    if( response != null ) {
      ResponseContent content = response.getResponseContent();
      jsonStringContent = (content != null) ? content.asString() : null;
    } else if( exc instanceof AIStreamException ) {
      jsonStringContent = ((AIStreamException)exc).getErrorContent();
    }
    if( jsonStringContent == null ) {
      return null;
    }
    JSONObject jsonObject = null;

    // All CR and LF characters are removed, including any inside string values, so a body with raw
    // line breaks still parses.
    jsonStringContent = jsonStringContent
        .replace( "\n", "" ) //$NON-NLS-1$ //$NON-NLS-2$
        .replace( "\r", "" ); //$NON-NLS-1$ //$NON-NLS-2$
    try {
      jsonObject = new JSONObject( jsonStringContent );
    } catch( JSONException jsonEx ) {
      // When the body is not an object, it is tried as an array and its first element is used if
      // it is an object. For example [{"error":{...}}] yields element 0, which is then unwrapped
      // below.
      try {
        JSONArray jsonArraysObject = new JSONArray( jsonStringContent );
        jsonObject = jsonArraysObject.optJSONObject( 0 );
      } catch( JSONException e ) {
      }
    }
    if( jsonObject != null ) {
      // If the error node is not an object, for example {"error":"Not found"}, getJSONObject
      // throws; when called from createExceptionForCodeSafe this ends as the connection-failure
      // exception.
      if( jsonObject.has( ERROR_NODE ) )
        return jsonObject.getJSONObject( ERROR_NODE );
      else
        return jsonObject;
    }
    return null;
  }

  /*
   * Get error message from JSON error structure
   */
  private static String getErrorMessageFromJSONObject( Throwable exc ) {
    // Parses the body again from the exception; null when no JSON body can be read.
    JSONObject jsonObject = getOpenAIErrorJSONObject( exc );
    return getErrorMessageFromJSONObject( jsonObject );
  }

  /**
   * Tries, in order: message as a string, message as an object holding a detail array, then a
   * top-level detail array. For example {"detail":[{"msg":"field required"}]} gives "field
   * required".
   */
  private static String getErrorMessageFromJSONObject( JSONObject jsonObject ) {
    if( jsonObject == null )
      return null;
    String result = null;
    if( jsonObject.has( MESSAGE_NODE ) ) {
      try {
        result = jsonObject.getString( MESSAGE_NODE );
      } catch( JSONException jsonEx ) {
        try {
          // Reached when message is present but not a string; a message value with no readable
          // detail array gives null.
          result = getErrorMessageFromDetailNode( jsonObject.getJSONObject( MESSAGE_NODE ) );
        } catch( JSONException e ) {
        }
      }
    } else if( jsonObject.has( DETAIL_NODE ) ) {
      result = getErrorMessageFromDetailNode( jsonObject );
    }
    return result;
  }

  /**
   * Any missing or wrongly typed step (no detail array, an empty array, a non-object element or no
   * msg string) returns null.
   */
  private static String getErrorMessageFromDetailNode( JSONObject jsonObject ) {
    try {
      JSONArray detailObj = jsonObject.getJSONArray( DETAIL_NODE );
      JSONObject msg = detailObj.getJSONObject( 0 );
      return msg.getString( MSG_NODE );
    } catch( JSONException e ) {
    }
    return null;
  }

  /*
   * Authentication strategy for auth token.
   */
  public static Map<String, String> createOpenAIAuthenticationHeaders( String apiKey, String org ) {
    Map<String, String> headers = new HashMap<>();
    headers.put( _OPENAI_AUTH_HEADER, _TOKEN_BEARER + apiKey );

    // The organization header is added only when the value has non-space text; the value is sent
    // untrimmed.
    if( org != null && !org.trim().isEmpty() ) {
      headers.put( _OPENAI_ORGANIZATION_HEADER, org );
    }

    return headers;
  }

  /*
   * Authentication strategy for auth api key
   */
  public static Map<String, String> createAzureOpenAIAuthenticationHeaders( String apiKey ) {
    // A null or blank key returns an empty map, so no key header is sent at all.
    Map<String, String> headers = new HashMap<>();

    if( apiKey != null && !apiKey.trim().isEmpty() ) {
      headers.put( _AZURE_OPENAI_API_KEY_HEADER, apiKey );
    }

    return headers;
  }

  /*
   * Transform IAIFunction list to IAITool list
   */
  public static List<IAITool> getAITools( List<IAIFunction> functions ) {
    // Null input gives null and an empty list gives an empty list, so callers can tell "no tools"
    // from "empty tools".
    if( functions == null )
      return null;

    List<IAITool> tools = new ArrayList<>();
    for( IAIFunction function : functions ) {
      // One AITool per function, kept in the input order.
      tools.add( new AITool( function ) );
    }
    return tools;
  }

  /*
   * Transform IAITool list to IAIFunction list
   */
  public static List<IAIFunction> getAIFunctions( List<IAITool> tools ) {
    if( tools == null )
      return null;

    List<IAIFunction> functions = new ArrayList<>();
    for( IAITool tool : tools ) {
      // Reverses getAITools, taking each tool's function in list order.
      functions.add( tool.getFunction() );
    }
    return functions;
  }

  /**
   * Tells if {@code provider} in preferences is Azure OpenAI
   * 
   * @param pref
   *          Parasoft LLM preference
   * @return {@code true} if LLM provider in {@code pref} is Azure OpenAI,<br>
   *         {@code false} otherwise
   */
  public static boolean isAzure( final ILlmPreferences pref ) {
    // The preferences must be non-null; only the provider string is consulted.
    return isAzure( pref.getProvider() );
  }

  /**
   * Tells if {@code provider} in {@code config} is Azure OpenAI.
   * 
   * @param config
   *          Open AI configuration
   * @return {@code true} if LLM provider in {@code config} is Azure OpenAI,<br>
   *         {@code false} otherwise
   */
  public static boolean isAzure( final IOpenAIClientConfiguration config ) {
    return isAzure( config.getProvider() );
  }

  /**
   * Tells if {@code provider} in preferences is other LLM
   * 
   * @param pref
   * @return {@code true} if LLM provider is other LLM, otherwise {@code false}
   */
  public static boolean isOther( final ILlmPreferences pref ) {
    return isOther( pref.getProvider() );
  }

  /**
   * Tells if {@code provider} in {@code config} is other LLM
   * 
   * @param config
   * @return {@code true} if LLM provider is other LLM, otherwise {@code false}
   */
  public static boolean isOther( final IOpenAIClientConfiguration config ) {
    return isOther( config.getProvider() );
  }

  /**
   * Tells if {@code provider} is Azure OpenAI
   * 
   * @param provider
   *          A string
   * @return {@code true} if the {@code provider} is Azure OpenAI<br>
   *         {@code false} otherwise
   */
  public static boolean isAzure( final String provider ) {
    // Exact, case-sensitive comparison; a null or differently cased provider counts as not Azure.
    return "azure.openai".equals( provider ); //$NON-NLS-1$
  }

  /**
   * Tells if the {@code provider} is other LLM.
   * 
   * @param provider
   *          A string
   * @return {@code true} if the {@code provider} is other LLMs,<br>
   *         {@code false} otherwise
   */
  public static boolean isOther( final String provider ) {
    // Like isAzure, an exact match; any provider that is neither this nor Azure is handled as
    // plain OpenAI elsewhere in this class.
    return "other.llm".equals( provider ); //$NON-NLS-1$
  }

  /**
   * Gets the selected LLM chat model
   * 
   * @param provider
   *          LLM provider
   * @return chat model of selected LLM
   */
  public static String getChatModel( final ILlmPreferences pref, final String provider ) {
    // The provider argument, not pref.getProvider(), decides which preference is read. Other is
    // checked first, then Azure, whose "model" is its deployment id, and anything else gets the
    // OpenAI model.
    if( isOther( provider ) ) {
      return pref.getOtherModel();
    } else if( isAzure( provider ) ) {
      return pref.getAzureDeploymentId();
    } else {
      return pref.getModel();
    }
  }

  /**
   * Gets the selected LLM embedding model
   * 
   * @param provider
   *          LLM provider
   * @return embedding model of selected LLM
   */
  public static String getEmbeddingsModel( final ILlmPreferences pref, final String provider ) {
    // Follows the same provider order as getChatModel but reads the embedding settings, using the
    // embedding deployment id for Azure.
    if( isOther( provider ) ) {
      return pref.getOtherEmbeddingModel();
    } else if( isAzure( provider ) ) {
      return pref.getAzureEmbeddingDeploymentId();
    } else {
      return pref.getEmbeddingModel();
    }
  }
}
