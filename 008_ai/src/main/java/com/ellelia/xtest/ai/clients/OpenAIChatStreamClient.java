package com.ellelia.xtest.ai.clients;

import com.ellelia.xtest.ai.AIStreamResult;
import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.ai.handlers.OpenAIHandlerFactory;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIStreamResult;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.httpclient.AbstractXtestAsyncResponseConsumer;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.XRestStreamClient;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Map;

/**
 * OpenAI Chat Completions API client.
 * This client is used for streaming responses from OpenAI.
 */
public class OpenAIChatStreamClient extends XRestStreamClient {
  private final IParasoftServiceContext _context;
  private final IOpenAIClientConfiguration _config;

  public OpenAIChatStreamClient(IOpenAIClientConfiguration config, IParasoftServiceContext context) {
    super(config.getEndpoint());
    _config = config;
    _context = context;
  }

  /**
   * Obtain the streamed Chat Completion response by POSTing the json payload to the endpoint.
   *
   * @param request request parameters
   * @return result of the streaming operation
   */
  public IAIStreamResult getStreamedChat(IAIChatParameters request) throws AIException {
    return getStreamedChat(request, _config.getModel());
  }

  /**
   * Obtain the streamed Chat Completion response by POSTing the json payload to the endpoint.
   * This method allows to specify different LLM model than default one.
   *
   * @param request request parameters
   * @param model LLM model to use
   * @return result of the streaming operation
   */
  public IAIStreamResult getStreamedChat(IAIChatParameters request, String model)
      throws AIException {
    // The request body is built now, but nothing is sent until the returned result runs its
    // runnable.
    URI uri = getApiURI();
    // Unlike the non-streaming client, a null request raises an exception instead of returning
    // null.
    if (request == null) {
      Logger.getLogger().warnTrace("Null request received for OpenAIChatClient.");
      throw AIUtil.getUnableToConnectException(null);
    }
    AIStreamResult streamResult = new AIStreamResult(_context, _config);
    // Response chunks are delivered to streamResult through this consumer as they arrive.
    OpenAIResponseConsumer consumer = new OpenAIResponseConsumer(streamResult, _config);
    streamResult.setRunnable(getRunnable(uri, OpenAIHandlerFactory.createBuilder(_config)
        .buildChatRequest(request, model, true).toString(),
        ContentTypes.APPLICATION_JSON, _config.getHeaders(), consumer));
    return streamResult;
  }



  /**
   * The returned runnable blocks its caller until the streaming POST completes or fails.
   */
  protected IRunnableWithProgress getRunnable(final URI endpointUri, final String sPayload,
      final ContentTypes contentType, Map<String, String> headers,
      AbstractXtestAsyncResponseConsumer consumer) {
    return new IRunnableWithProgress() {
      @Override
      public void run(IProgressMonitor monitor)
          throws InvocationTargetException, InterruptedException {

        final ICallable<Boolean> callable = new ICallable<>() {
          @Override
          public Boolean call() throws Exception {
            try {
              postPayloadStream(endpointUri, sPayload, contentType, headers, consumer, monitor);
            } catch (IOException e) {
              // Wraps the checked IOException so it comes back from the async result as a
              // RuntimeException and is rethrown below.
              throw new RuntimeException(e);
            }
            return true;
          }
        };
        final AsyncCallHandler<Boolean> handler = new AsyncCallHandler<>(callable,
            AsyncParams.defaultAsynch());
        final AsyncBoolResult result = new AsyncBoolResult(handler.invoke());

        // Polls in 100 ms steps instead of waiting once.
        while (!result.isCompleted()) {
          result.waitForCompletion(100);
        }

        Throwable thx = result.getThrowable();
        // Only RuntimeExceptions are rethrown; any other Throwable from the call is not
        // propagated.
        if (thx instanceof RuntimeException) {
          throw (RuntimeException) thx;
        }
      }
    };
  }
}
