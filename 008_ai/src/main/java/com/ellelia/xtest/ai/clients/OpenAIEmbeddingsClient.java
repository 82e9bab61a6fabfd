package com.ellelia.xtest.ai.clients;

import com.ellelia.xtest.ai.AIEmbeddingResponse;
import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.ai.handlers.OpenAIHandlerFactory;
import com.ellelia.xtest.common.ai.LlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIEmbeddingParameters;
import com.ellelia.xtest.common.api.ai.IAIUsage;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * OpenAI Embeddings API client.
 * Returns non-streamed, synchronous responses.
 */
public class OpenAIEmbeddingsClient extends XRestClient {

  private final IParasoftServiceContext _context;
  private final IOpenAIClientConfiguration _config;
  private boolean _bTelemetryEnabled = true;

  /**
   * The superclass gets a null second argument; headers come from the configuration on each
   * request.
   */
  public OpenAIEmbeddingsClient(IOpenAIClientConfiguration config, IParasoftServiceContext context) {
    super(config.getEndpoint(), null);
    _config = config;
    _context = context;
  }

  /**
   * Obtain the embeddings response by POSTing the json payload to the endpoint.
   *
   * @param request request parameters
   * @return LLM embedding response
   */
  public AIEmbeddingResponse getEmbeddings(IAIEmbeddingParameters request) throws AIException {
    return getEmbeddings(request, _config.getModel(), true);
  }

  /**
   * Obtain the embeddings response by POSTing the json payload to the endpoint.
   * @param request request parameters
   * @param useLongTimeoutTime whether to use a long timeout time for the server to process the
   *                           request
   *
   * @return LLM embedding response
   */
  public AIEmbeddingResponse getEmbeddings(IAIEmbeddingParameters request,
      boolean useLongTimeoutTime) throws AIException {
    return getEmbeddings(request, _config.getModel(), useLongTimeoutTime);
  }

  /**
   * Obtain the embeddings response by POSTing the json payload to the endpoint.
   * @param request request parameters
   * @param model model to be used for the request
   * @param useLongTimeoutTime whether to use a long timeout time for the server to process the
   *                           request
   *
   * @return LLM embedding response
   * @throws AIException
   */
  public AIEmbeddingResponse getEmbeddings(IAIEmbeddingParameters request, String model,
      boolean useLongTimeoutTime) throws AIException {
    // A null request returns null without sending anything and without a telemetry event.
    if (request == null) {
      Logger.getLogger().error("Null request received for OpenAIEmbedingsClient.");
      return null;
    }
    AIEmbeddingResponse response = null;
    try {
      URI uri = getEndpointURI();
      ResponseContent rc = postPayload(uri,
          OpenAIHandlerFactory.createBuilder(_config).buildEmbeddingRequest(request, model)
          .toString(),
          ContentTypes.APPLICATION_JSON, _config.getHeaders(),
          useLongTimeoutTime ? TimeoutCategory.LONG : TimeoutCategory.NORMAL);
      String responseStr;
      // Without a charset in Content-Type the body is decoded as UTF-8 instead of relying on the
      // client default.
      if (rc.getContentTypeCharset() == null) {
        responseStr = new String(rc.asBytes(), StandardCharsets.UTF_8);
      } else {
        responseStr = rc.asString();
      }

      response = OpenAIHandlerFactory.createParser(_config).parseEmbeddingResponse(responseStr);
      return response;
    } catch (Throwable e) {
      // Passes true to build an exception for embeddings rather than chat; every failure reaches
      // the caller as an AIException.
      AIException exception = AIUtil.createDetailedException(_config, true, e);
      throw exception;
    } finally {
      // Runs on success and failure alike, so failed calls are also reported.
      if (_bTelemetryEnabled) {
        reportGetEmeddingsCalledTelemetryEvent(response);
      }
    }
  }

  /**
   * A null response or missing usage sets the error metric to 1.
   */
  protected void reportGetEmeddingsCalledTelemetryEvent(AIEmbeddingResponse response) {
    final TelemetryEvent event = new TelemetryEvent("xtest.llm.embeddings.data"); //$NON-NLS-1$
    event.addProperty("xtest.llm.provider", //$NON-NLS-1$
        LlmPreferences.get(_context).getProvider());
    // Reports the configured model even when a different model was passed to getEmbeddings.
    event.addProperty("xtest.llm.embeddings.model", _config.getModel()); //$NON-NLS-1$
    IAIUsage usage = response != null ? response.getUsage() : null;
    event.addMetric("xtest.llm.embeddings.error", usage == null ? 1 : 0); //$NON-NLS-1$
    if (usage != null) {
      event.addMetric("xtest.llm.total.tokens.count", usage.getTotalTokens()); //$NON-NLS-1$
      event.addMetric("xtest.llm.prompt.tokens.count", usage.getPromptTokens()); //$NON-NLS-1$
    }
    // Dimensions come from the first vector only, and are reported only when at least one
    // embedding exists.
    List<float[]> embeddings = response != null ? response.getEmbeddings() : null;
    if (embeddings != null) {
      event.addMetric("xtest.llm.embeddings.count", embeddings.size()); //$NON-NLS-1$
      if (!embeddings.isEmpty()) {
        event.addMetric("xtest.llm.embeddings.dimensions", embeddings.get(0).length); //$NON-NLS-1$
      }
    }
    UTelemetry.reportEvent(event, _context);
  }

  public void setTelemetryEnabled(boolean bTelemetryEnabled) {
    _bTelemetryEnabled = bTelemetryEnabled;
  }
}
