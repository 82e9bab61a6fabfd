/*
 * Adapts the OpenAI chat, embeddings, streaming and model-listing clients to the generic
 * IAIService and IDiagnosableService interfaces. Each request builds a fresh client from the
 * stored service context, which is the class's only state. Chat requests funnel through
 * internalGetChatWithRetry and embedding requests through internalGetEmbeddings. The public
 * variants differ only in timeout, attempt count and whether telemetry is on, and the validation
 * methods switch telemetry off and use the short timeout. Diagnostic calls are handed to
 * OpenAIServiceDiagnostics.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.ai.AIChatParameters;
import com.ellelia.xtest.ai.AIChatResponse;
import com.ellelia.xtest.ai.AIEmbeddingParameters;
import com.ellelia.xtest.ai.AIMessage;
import com.ellelia.xtest.ai.IAIConstants;
import com.ellelia.xtest.ai.clients.OpenAIAutoRetry;
import com.ellelia.xtest.ai.clients.OpenAIChatClient;
import com.ellelia.xtest.ai.clients.OpenAIChatClientFactory;
import com.ellelia.xtest.ai.clients.OpenAIEmbeddingsClient;
import com.ellelia.xtest.ai.clients.OpenAIEmbeddingsClientFactory;
import com.ellelia.xtest.ai.clients.OpenAIModelsClient;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIChatResponse;
import com.ellelia.xtest.common.api.ai.IAIEmbeddingParameters;
import com.ellelia.xtest.common.api.ai.IAIEmbeddingResponse;
import com.ellelia.xtest.common.api.ai.IAIService;
import com.ellelia.xtest.common.api.ai.IAIStreamResult;
import com.ellelia.xtest.common.progress.ProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.util.List;
import java.util.Properties;

/*
 * OpenAI implementation of the generic service interface for AI services IAIService.
 */
public class OpenAIService implements IAIService, IDiagnosableService {

  /**
   * Only state of the service; handed to every client factory call, so each request uses whatever
   * the context holds at that moment.
   */
  private final IParasoftServiceContext _context;

  public OpenAIService(IParasoftServiceContext context) {
    _context = context;
  }

  @Override
  public List<String> getModels() throws AIException {
    OpenAIModelsClient client = OpenAIModelsClient.createModelsClient(_context);
    return client.getModels();
  }

  @Override
  public IAIChatResponse getChat(IAIChatParameters params) throws AIException {
    // Single attempt with the long timeout and telemetry on, the same as getChat(params, true).
    return getChatWithRetry(params, 1, null, true);
  }

  @Override
  public IAIChatResponse getChat(IAIChatParameters params, boolean useLongTimeoutTime) throws AIException {
    return getChatWithRetry(params, 1, null, useLongTimeoutTime);
  }
  
  /**
   * Checks if chat parameters are valid - for example if the chat with given parameters can be successfully made.
   * Chat response is ignored.
   * @param params Chat parameters.
   * @return True if validation passed with success, false otherwise.
   * @throws AIException If unable to make chat call with given parameters.
   */
  public boolean validateChatParameters(IAIChatParameters params) throws AIException {
    // Same path as getChat but with telemetry off and the short timeout, so probes stay out of
    // telemetry and fail fast; a client exception propagates, and only a null response yields
    // false.
    IAIChatResponse response = internalGetChatWithRetry(params, 1, null, false, false);
    if (response != null) {
      return true;
    }
    return false;
  }

  public IAIChatResponse getChatWithRetry(IAIChatParameters params,
                                          int numberOfRetries,
                                          ProgressMonitor monitor, 
                                          boolean useLongTimeoutTime) throws AIException {
    return internalGetChatWithRetry(params, numberOfRetries, monitor, useLongTimeoutTime, true);
  }

  private IAIChatResponse internalGetChatWithRetry(IAIChatParameters params,
                                          int numberOfRetries,
                                          ProgressMonitor monitor, 
                                          boolean useLongTimeoutTime, 
                                          boolean telemetryEnabled) throws AIException {
    // A negative count returns null without calling the service; validateChatParameters reads null
    // as a failed check.
    if (numberOfRetries < 0) {
      Logger.getLogger().debugTrace("The number of retries cannot be less than 1.");
      return null;
    }
    // A new client per call, with telemetry set before the request so the flag applies to it.
    OpenAIChatClient client = OpenAIChatClientFactory.createChatClient(_context);
    client.setTelemetryEnabled(telemetryEnabled);
    // With exactly one attempt the client is called directly, so its AIException reaches the
    // caller without passing through the retry wrapper.
    if (numberOfRetries == 1) {
      return client.getChat(params, useLongTimeoutTime);
    }

    try {
      // Any other non-negative count runs through OpenAIAutoRetry, which try-with-resources closes
      // after execute returns or throws. The second lambda is the cancel check: with a null
      // monitor it is always false, so only the retry helper decides when to stop.
      try (OpenAIAutoRetry retry = new OpenAIAutoRetry()){
        AIChatResponse finalResponse = retry.execute(()-> { return client.getChat(params, useLongTimeoutTime);},
                                                     ()-> { return monitor != null && monitor.isCanceled();});
        return finalResponse;
      }
    } catch (AIException aie) {
      throw aie;
    } catch (Throwable thr) {
      throw new AIException(Messages.UNABLE_TO_CONNECT, thr);
    }
  }

  @Override
  public String getVendor() {
    return "OpenAI";
  }

  @Override
  public IAIEmbeddingResponse getEmbeddings(IAIEmbeddingParameters params) throws AIException {
    // Defaults to the long timeout with telemetry on.
    return getEmbeddings(params, true);
  }

  @Override
  public IAIEmbeddingResponse getEmbeddings(IAIEmbeddingParameters params, boolean useLongTimeoutTime) throws AIException {
    return internalGetEmbeddings(params, useLongTimeoutTime, true);
  }

  /**
   * Checks if embedding parameters are valid - the embeddings call with given parameters can be successfully made.
   * The response is ignored.
   */
  @Override
  public boolean validateEmbeddingParameters(IAIEmbeddingParameters params) throws AIException {
    // Telemetry off and the short timeout; failures surface as AIException from the client, and
    // only a null response gives false.
    return internalGetEmbeddings(params, false, false) != null;
  }

  private IAIEmbeddingResponse internalGetEmbeddings(IAIEmbeddingParameters params,
                                                     boolean useLongTimeoutTime,
                                                     boolean telemetryEnabled) throws AIException {
    OpenAIEmbeddingsClient client = OpenAIEmbeddingsClientFactory.createEmbeddingsClient(_context);
    client.setTelemetryEnabled(telemetryEnabled);
    return client.getEmbeddings(params, useLongTimeoutTime);
  }

  /**
   * The model is chosen by the client configuration (LLM preferences); the parameters carry the
   * prompt as one user message.
   */
  @Override
  public IAIChatParameters getChatParameters(String model, String prompt) {
    return new AIChatParameters(new AIMessage(IAIConstants.ROLE_USER, prompt));
  }

  @Override
  public IAIEmbeddingParameters getEmbeddingParameters(List<String> list) {
    return new AIEmbeddingParameters(list);
  }

  @Override
  public IAIStreamResult streamChat(IAIChatParameters params) throws AIException {
    // Streaming gets a separate stream client from the factory and neither retries nor sets
    // telemetry here.
    return OpenAIChatClientFactory.createChatStreamClient(_context).getStreamedChat(params);
  }

  // --------------------------------------------------
  // IDiagnosableService
  // --------------------------------------------------

  @Override
  public Properties getServiceSettings(IParasoftServiceContext context) {
    return OpenAIServiceDiagnostics.getServiceSettings(context);
  }

  @Override
  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    // The verbosity level is not passed on, so every level yields the same text.
    return OpenAIServiceDiagnostics.getDiagnosticInfo(context);
  }
}
