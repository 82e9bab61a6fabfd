package com.ellelia.xtest.ai.clients;

import com.ellelia.xtest.ai.AIChatResponse;
import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.ai.handlers.OpenAIHandlerFactory;
import com.ellelia.xtest.common.ai.LlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIUsage;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * OpenAI Chat Completions API client.
 * Returns non-streamed, synchronous responses.
 */
public class OpenAIChatClient extends XRestClient {

  private final IParasoftServiceContext _context;
  private final IOpenAIClientConfiguration _config;
  private boolean _bTelemetryEnabled = true;

  /**
   * The superclass gets a null second argument; authentication and other headers come from the
   * configuration on each request.
   */
  public OpenAIChatClient(IOpenAIClientConfiguration config, IParasoftServiceContext context) {
    super(config.getEndpoint(), null);
    _config = config;
    _context = context;
  }

  /**
   * Obtain the unstreamed Chat Completion response by POSTing the json payload to the endpoint.
   *
   * @param request request parameters
   * @return LLM chat response
   */
  public AIChatResponse getChat(IAIChatParameters request) throws AIException {
    return getChat(request, _config.getModel(), true);
  }

  /**
   * Obtain the unstreamed Chat Completion response by POSTing the json payload to the endpoint.
   * @param request request parameters
   * @param useLongTimeoutTime whether to use a long timeout time for the server to process the
   *                           request
   *
   * @return LLM chat response
   */
  public AIChatResponse getChat(IAIChatParameters request, boolean useLongTimeoutTime)
      throws AIException {
    return getChat(request, _config.getModel(), useLongTimeoutTime);
  }

  /**
   * Obtain the unstreamed Chat Completion response by POSTing the json payload to the endpoint.
   * @param request request parameters
   * @param model model to be used for the request
   * @param useLongTimeoutTime whether to use a long timeout time for the server to process the
   *                           request
   *
   * @return LLM chat response
   */
  public AIChatResponse getChat(IAIChatParameters request, String model,
      boolean useLongTimeoutTime) throws AIException {
    // A null request returns null without sending anything and without a telemetry event.
    if (request == null) {
      Logger.getLogger().error("Null request received for OpenAIChatClient.");
      return null;
    }
    AIChatResponse response = null;
    try {
      URI uri = getEndpointURI();
      ResponseContent rc = postPayload(uri, OpenAIHandlerFactory.createBuilder(_config)
          .buildChatRequest(request, model, false).toString(), ContentTypes.APPLICATION_JSON,
          _config.getHeaders(),
          useLongTimeoutTime ? TimeoutCategory.LONG : TimeoutCategory.NORMAL);
      String responseStr;
      // Without a charset in Content-Type the body is decoded as UTF-8 instead of relying on the
      // client default.
      if (rc.getContentTypeCharset() == null) {
        responseStr = new String(rc.asBytes(), StandardCharsets.UTF_8);
      } else {
        responseStr = rc.asString();
      }
      response = OpenAIHandlerFactory.createParser(_config).parseChatResponse(responseStr);
      return response;
    } catch (Throwable e) {
      AIException exception = AIUtil.createDetailedException(_config, e);
      throw exception;
    } finally {
      // Runs on success and failure alike; a null response reports the call as an error.
      if (_bTelemetryEnabled) {
        reportGetChatCalledTelemetryEvent(response != null ? response.getUsage() : null);
      }
    }
  }

  /**
   * The error metric is 1 when no usage is available, so a successful response without usage data
   * also counts as an error.
   */
  protected void reportGetChatCalledTelemetryEvent(IAIUsage usage) {
    final TelemetryEvent event = new TelemetryEvent("xtest.llm.chat.data"); //$NON-NLS-1$
    event.addProperty("xtest.llm.provider", //$NON-NLS-1$
        LlmPreferences.get(_context).getProvider());
    // Reports the configured model even when getChat was called with a different model.
    event.addProperty("xtest.llm.chat.model", _config.getModel()); //$NON-NLS-1$
    event.addProperty("xtest.llm.streaming", false); //$NON-NLS-1$
    event.addMetric("xtest.llm.chat.error", usage == null ? 1 : 0); //$NON-NLS-1$
    if (usage != null) {
      event.addMetric("xtest.llm.total.tokens.count", usage.getTotalTokens()); //$NON-NLS-1$
      event.addMetric("xtest.llm.completion.tokens.count", usage.getCompletionTokens()); //$NON-NLS-1$
      event.addMetric("xtest.llm.prompt.tokens.count", usage.getPromptTokens()); //$NON-NLS-1$
    }
    UTelemetry.reportEvent(event, _context);
  }

  public void setTelemetryEnabled(boolean bTelemetryEnabled) {
    _bTelemetryEnabled = bTelemetryEnabled;
  }
}
