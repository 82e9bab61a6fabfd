package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.AIAuthorizationException;
import com.ellelia.xtest.common.api.ai.AIConfigException;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.AIRateLimitException;
import com.ellelia.xtest.common.api.ai.AIStreamException;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods used by the clients to OpenAI APIs
 */
public class OpenAIUtil {

  /**
   * HTTP header for OpenAI authorization
   */
  private static final String _OPENAI_AUTH_HEADER = "Authorization";
  /**
   * Value of the authorization header preceding the authorization token.
   */
  private static final String _TOKEN_BEARER = "Bearer ";
  /**
   * Azure's API key header.
   */
  private static final String _AZURE_OPENAI_API_KEY_HEADER = "api-key";
  /**
   * HTTP header for OpenAI organization identifier
   */
  private static final String _OPENAI_ORGANIZATION_HEADER = "OpenAI-Organization";
  
  /**
   * These are node names in an error body shaped like
   * {"error":{"code":..,"type":..,"message":..}}.
   */
  private static final String ERROR_NODE = "error";
  private static final String CODE_NODE = "code";
  private static final String TYPE_NODE = "type";
  private static final String MESSAGE_NODE = "message";

  /**
   * These values are compared exactly against the code, type and message fields of the error node.
   */
  private static final String INVALID_API_KEY = "invalid_api_key";
  private static final String INVALID_ORGANIZATION = "invalid_organization";
  private static final String INSUFFICIENT_QUOTA = "insufficient_quota";
  private static final String CONTEXT_LENGTH_EXCEEDED = "context_length_exceeded";
  private static final String INVALID_REQUEST_ERROR = "invalid_request_error";
  private static final String MISSING_MODEL_PARAM_MSG = "you must provide a model parameter";

  /**
   * Builds the server URI for the Azure OpenAI APIs
   * @param resourceName Azure Resource Name
   * @param deploymentId Deployment ID 
   * @param path path to the specific REST endpoint within the OpenAI endpoints
   * @return
   * @throws AIException in case the URL is invalid
   */
  public static URI buildAzureEndpoint(String resourceName, String deploymentId, String path) throws AIException {
    String encodedDeploymentId;
    try {
      // The deployment ID is encoded so spaces or slashes stay inside one path segment; for
      // example, "my model" becomes "my+model". UTF-8 support is required of every JVM, so the
      // catch branch is not reached in practice.
      encodedDeploymentId = URLEncoder.encode(deploymentId, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      encodedDeploymentId = deploymentId;
    }
    // The resource name is not encoded and becomes the first host label. Characters that are
    // invalid in a host name leave getHost() null, and that case is reported as a resource-name
    // misconfiguration.
    URI uri = toURI(
        MessageFormat.format("https://{0}.openai.azure.com/openai/deployments/{1}/{2}?api-version=2023-07-01-preview",
                             resourceName, encodedDeploymentId, path));
    if (uri.getHost() == null) {
      throw new AIConfigException(Messages.MISSCONFIGURED_AZURE_RESOURCE_NAME_NO_HOST, 
                                  Messages.MISSCONFIGURED_AZURE_RESOURCE_NAME_NO_HOST_PREF);  
    }
    return uri;
  }
  
  /**
   * Builds the server URI for the OpenAI APIs
   * @param path path to the specific REST endpoint within the OpenAI endpoints
   * @return
   * @throws AIException in case the URL is invalid
   */
  public static URI buildOpenAIEndpoint(String path) throws AIException {
    return toURI("https://api.openai.com/v1" + path);
  }
  
  private static URI toURI(String url) throws AIException {
    try {
      // new URL rejects unknown schemes, and toURI then rejects characters that are illegal in URI
      // syntax.
      URL serverUrl = new URL(url);
      URI fullPath = serverUrl.toURI();
      Logger.getLogger().debug("Server URI for the AI client: "+fullPath);
      return fullPath;
    } catch (MalformedURLException mue) {
      Logger.getLogger().error("Invalid server URL: "+mue);
      throw new AIConfigException(Messages.MISSCONFIGURED_AZURE_URL_ERROR, 
                                  Messages.MISSCONFIGURED_AZURE_URL_ERROR_PREF, mue);
    } catch (URISyntaxException urie){
      Logger.getLogger().error("Invalid server URI syntax: "+urie);
      throw new AIConfigException(Messages.MISSCONFIGURED_AZURE_URL_ERROR, 
                                  Messages.MISSCONFIGURED_AZURE_URL_ERROR_PREF, 
                                  urie);
    }
  }
  
  /**
   * Returns the status code based on the Throwable thrown from the http client.
   * If there is no status code, 0 is returned. Otherwise, returns the status code thrown in the exception.
   * @param exc exception returned by the http client
   * @return status code, or 0
   */
  public static int getAIExceptionStatusCode(Throwable exc){
    // Only the exception itself and its direct cause are inspected, one level deep.
    Throwable cause = exc.getCause();
    ResponseWithContentException response = null;

    if (exc instanceof ResponseWithContentException){
        response = (ResponseWithContentException) exc;
    } else if (cause instanceof ResponseWithContentException){
        response = (ResponseWithContentException) cause;
    }
    
    return response != null ? response.getCode() : 0;
  }
  
  public static AIException createDetailedException(boolean azure, Throwable e) {
    int code = getAIExceptionStatusCode(e);
    return createExceptionForCode(azure, e, code);
  }
  
  public static AIException createDetailedException(boolean azure, int code, Throwable e) {
    return createExceptionForCode(azure, e, code);
  }

  private static AIException createExceptionForCode(boolean azure, Throwable e, int code) {
    // The checks run in a fixed order. Any other code, including 0 when no HTTP response exists,
    // falls through to the generic exception at the end. For Azure, that fallback blames the
    // resource name.
    if (code == 401) {
      return getAuthorizationException(azure, e);
    } else if (code == 404) {
      return getAIConfigException(azure, e);
    } else if (code == 429) {
      return new AIRateLimitException(getRateLimitMessage(e), e);
    } else if (code >= 500) {
      return new AIException(Messages.INTERNAL_SERVER_ERROR, e);
    } else if (code == 400) {
      return getBadRequestException(azure, e);
    }
    return azure ? new AIConfigException(Messages.MISSCONFIGURED_AZURE_RESOURCE_NAME, 
                                         Messages.MISSCONFIGURED_AZURE_RESOURCE_NAME_PREF, e) : 
                   new AIException(Messages.UNABLE_TO_CONNECT, e);
  }

  /**
   * Checks if status code is one of the codes linked to configuration issue or problem on server side - when we can inform user about some problem cause.
   * @param code Status code
   * @return True when code is related to server configuration problem, otherwise false.
   */
  public static boolean isErrorCode(int code) {
    // This must stay in step with the codes handled in createExceptionForCode; 0 and other 4xx
    // codes give false.
    if (code == 401 || code == 404 || code == 429 || code >= 500 || code == 400) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns specific exception for 404 status code - with Azure Deployment ID 
   * misconfiguration reason, or just general "misconfigured" when not Azure.
   * @param azure Whether exception is for OpenAI Azure provider
   * @param cause Cause of the exception
   * @return Exception to be thrown after receiving 404 status code
   */
  public static AIConfigException getAIConfigException(boolean azure, Throwable cause) {
    return azure ? new AIConfigException(Messages.MISSCONFIGURED_AZURE_DEPLOYMENT_ID, 
                                         Messages.MISSCONFIGURED_AZURE_DEPLOYMENT_ID_PREF, cause) :
                   new AIConfigException(Messages.MISSCONFIGURED, Messages.MISSCONFIGURED_PREF, cause);
  }

  private static String getRateLimitMessage(Throwable e) {
    String result = Messages.RATE_LIMIT_EXCEEDED;
    JSONObject json = getOpenAIErrorJSONObject(e);

    if (json != null) {
      // Including details about quota exceeded issue for response with status code 429
      if (json.optString(CODE_NODE).equals(INSUFFICIENT_QUOTA)) {
        result = Messages.QUOTA_EXCEEDED;
      }
    }
    return result;
  }

  private static AIException getBadRequestException(boolean azure, Throwable e) {
    String result = Messages.UNABLE_TO_CONNECT;
    JSONObject json = getOpenAIErrorJSONObject(e);

    if (json != null) {
      // The context-length message is used only when the body does not also report a missing model
      // parameter. That case returns a config exception instead.
      if (json.optString(CODE_NODE).equals(CONTEXT_LENGTH_EXCEEDED)) {
        result = Messages.REQUEST_TOO_BIG;
      }
      if (json.optString(TYPE_NODE).equals(INVALID_REQUEST_ERROR)
              && json.optString(MESSAGE_NODE).equals(MISSING_MODEL_PARAM_MSG)) {
        return getAIConfigException(azure, e);
      }
    }
    // The original exception is not attached as the cause here.
    return new AIException(result);
  }

  private static AIAuthorizationException getAuthorizationException(boolean azure, Throwable e) {
    AIAuthorizationException result = azure ? new AIAuthorizationException(
        Messages.AUTHORIZATION_FAILED_AZURE, Messages.AUTHORIZATION_FAILED_AZURE_PREF, e) :
        new AIAuthorizationException(Messages.AUTHORIZATION_FAILED, Messages.AUTHORIZATION_FAILED_PREF, e);
    JSONObject json = getOpenAIErrorJSONObject(e);
    if (json != null) {
      // By default the provider-specific generic authorization message is kept, and a known code
      // replaces it with a more precise one.
      if (json.optString(CODE_NODE).equals(INVALID_API_KEY)) {
        result = new AIAuthorizationException(
            Messages.AUTHORIZATION_FAILED_INCORRECT_API_KEY, Messages.AUTHORIZATION_FAILED_INCORRECT_API_KEY_PREF, e);
      }
      if (json.optString(CODE_NODE).equals(INVALID_ORGANIZATION)) {
        result = new AIAuthorizationException(Messages.AUTHORIZATION_FAILED_INVALID_ORGANIZATION,
                                            Messages.AUTHORIZATION_FAILED_INVALID_ORGANIZATION_PREF, e);
      }
    }
    return result;
  }
  
  /**
   * Gets error info from the exception and finds corresponding error node member in returned JSON object.
   * @param exc Exception from http client call.
   * @return Error info JSON object under the error node, if exists. Null otherwise.
   */
  protected static JSONObject getOpenAIErrorJSONObject(Throwable exc) {
    Throwable cause = exc.getCause();
    ResponseWithContentException response = null;

    if (exc instanceof ResponseWithContentException) {
      response = (ResponseWithContentException) exc;
    } else if (cause instanceof ResponseWithContentException) {
      response = (ResponseWithContentException) cause;
    }
    String jsonStringContent = null;
    // An HTTP response body is preferred. Error content from a stream exception is used only when
    // no HTTP response is found.
    if (response != null) {
      ResponseContent content = response.getResponseContent();
      jsonStringContent = content != null ? content.asString() : null;
    } else if (exc instanceof AIStreamException) {
      jsonStringContent = ((AIStreamException) exc).getErrorContent();
    }

    if (jsonStringContent == null) {
      return null;
    }
    try {
      JSONObject jsonObject = new JSONObject(jsonStringContent);
      // A body that is valid JSON but has no "error" node gives null, just like a body that is not
      // JSON.
      if (!jsonObject.has(ERROR_NODE)) {
        return null;
      }
      return jsonObject.getJSONObject(ERROR_NODE);
    } catch (JSONException e) {
      // If the content of the response is not a JSON object
      return null; 
    }
  }
  
  /**
   * Builds headers required by the OpenAI REST endpoints
   * @param apiKey 
   * @param org organization
   * @return map of headers required by OpenAI
   */
  public static Map<String, String> createOpenAIAuthenticationHeaders(String apiKey, String org) {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put(_OPENAI_AUTH_HEADER, _TOKEN_BEARER + apiKey);
    // A blank or whitespace-only organization is left out instead of being sent as an empty
    // header.
    if ((org != null) && (!org.trim().isEmpty())) {
      headers.put(_OPENAI_ORGANIZATION_HEADER, org);
    }
    return headers;
  }
  
  /**
   * Builds headers required by the OpenAI Azure REST endpoints
   * @param apiKey 
   * @return map of headers required by OpenAI 
   */
  public static Map<String, String> createAzureOpenAIAuthenticationHeaders(String apiKey) {
    Map<String, String> headers = new HashMap<String, String>();
    // Authentication to Azure OpenAI is via an "api-key" HTTP header.
    if ((apiKey != null) && (!apiKey.trim().isEmpty())) {
      headers.put(_AZURE_OPENAI_API_KEY_HEADER, apiKey);
    }
    return headers;
  }
}
