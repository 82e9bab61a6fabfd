package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIUsage;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.preferences.OpenAIPreferences;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Client that sends the chat requests to OpenAI API and returns received responses as {@link AIChatResponse} objects.
 *
 */
public class OpenAIChatClient extends XRestClient
{
  private final IParasoftServiceContext _context;
  private String _model;
  private Map<String, String> _headers;

  private boolean _bAzure = false;
  private boolean _bTelemetryEnabled = true;

  /**
   * Creates an instance of a client for handling the requests for a chat completion.
   * In case of Azure, model is not needed as the endpoint is unique to the model that we build on the second argument.
   * @param context context of XTestPrevs
   * @param endpointUri Azure endpoint for Azure or api endpoint for OpenAI
   * @param apiKey API key
   * @param organization Client's organization ID.
   * @param model A model to be selected with OpenAI endpoint, can be <code>null</code> in case of Azure endpoint
   * @param bAzure true if client is for Azure endpoint, false otherwise
   */
  public OpenAIChatClient(
      IParasoftServiceContext context,
      URI endpointUri,
      String apiKey,
      String organization,
      String model,
      boolean bAzure)
  {
    // The endpoint URI is the full chat completions URL, since getChat posts straight to it.
    super(endpointUri, null);
    // Azure and OpenAI use different authentication headers; the headers are fixed at construction
    // and sent with every request.
    _headers = bAzure ? OpenAIUtil.createAzureOpenAIAuthenticationHeaders(apiKey) : OpenAIUtil.createOpenAIAuthenticationHeaders(apiKey, organization);
    _context = context;
    _model = model;
    _bAzure = bAzure;
  }

  /**
   * Creates an instance of a client for handling the requests for a chat completion.
   * This method is used only for Azure endpoints
   * @param context context of XTestPrevs
   * @param endpointUri Azure endpoint for Azure
   * @param apiKey API key
   */
  public OpenAIChatClient(
      IParasoftServiceContext context,
      URI endpointUri,
      String apiKey)
  {
    // Azure clients have no organization or model because the deployment in the URI selects the
    // model.
    this(context, endpointUri, apiKey, null, null, true);
  }

  /**
   * Gets a chat completion result using the long completion timeout time.
   * @param request Information about a tasks given to the model, conversation history, etc.
   * @return Chat completion response.
   * @throws AIException Thrown when an error occurred while performing the request.
   */
  public AIChatResponse getChat(IAIChatParameters request) throws AIException
  {
    // For Azure clients _model is null, and the model passed on is null as well.
    return getChat(request, _model, true);
  }

  /**
   * Gets a chat completion result using specified completion timeout time category.
   * @param request Information about a tasks given to the model, conversation history, etc.
   * @param useLongTimeoutTime <code>true</code> to use longer timeout time, <code>false</code> otherwise.
   * @return Chat completion response.
   * @throws AIException Thrown when an error occurred while performing the request.
   */
  public AIChatResponse getChat(IAIChatParameters request, boolean useLongTimeoutTime) throws AIException
  {
    return getChat(request, _model, useLongTimeoutTime);
  }

  /**
   * Gets a chat completion result.
   * @param request Information about a tasks given to the model, conversation history, etc.
   * @param model Model to be used
   * @param useLongTimeoutTime <code>true</code> to use longer timeout time, <code>false</code> otherwise
   * @return Chat completion response.
   * @throws AIException Thrown when an error occurred while performing the request.
   */
  public AIChatResponse getChat(IAIChatParameters request, String model, boolean useLongTimeoutTime) throws AIException
  {
    URI uri = getEndpointURI();
    // A null request returns null without any HTTP call, but the telemetry in finally is not
    // reached either because the try has not started.
    if (request == null){
      Logger.getLogger().error("Null request received for OpenAIChatClient.");
      return null;
    }

    AIChatResponse response = null;
    try {
      ResponseContent rc = postPayload(uri,
          JsonRequestBuilder.chatRequestToJson(request, model, false).toString(),
          ContentTypes.APPLICATION_JSON , _headers, useLongTimeoutTime ? TimeoutCategory.LONG : TimeoutCategory.NORMAL);
      // When the response declares no charset, the bytes are decoded as UTF-8 rather than left to
      // the default decoding.
      String responseStr = rc.getType().getCharset() == null ? new String(rc.asBytes(), StandardCharsets.UTF_8) : rc.asString();
      response = JsonResponseParser.buildAIChatResponseObject(responseStr);
      return response;
    } catch (Throwable e) {
      AIException exception = OpenAIUtil.createDetailedException(_bAzure, e);
      throw exception;
    } finally {
      // Runs on success and on failure alike; a null response is reported as an error event.
      if (_bTelemetryEnabled) {
        reportGetChatCalledTelemetryEvent(response != null ? response.getUsage() : null);
      }
    }
  }

  protected void reportGetChatCalledTelemetryEvent(IAIUsage usage) {
    TelemetryEvent event = new TelemetryEvent("xtest.openai.chat.data");
    event.addProperty("xtest.openai.provider", OpenAIPreferences.get(_context).getProvider());
    event.addProperty("xtest.openai.streaming", false);
    // Set to 1 whenever there is no usage, which also covers a successful response that carries no
    // usage data.
    event.addMetric("xtest.openai.chat.error", usage == null ? 1 : 0);
    if (usage != null) {
      event.addMetric("xtest.openai.total.tokens.count", usage.getTotalTokens());
      event.addMetric("xtest.openai.completion.tokens.count", usage.getCompletionTokens());
      event.addMetric("xtest.openai.prompt.tokens.count", usage.getPromptTokens());
    }
    UTelemetry.reportEvent(event, _context);
  }

  public void setTelemetryEnabled(boolean bTelemetryEnabled) {
    _bTelemetryEnabled = bTelemetryEnabled;
  }
}
