package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIStreamResult;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.XRestStreamClient;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Map;

import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;

public class OpenAIChatStreamClient extends XRestStreamClient {

  private final IParasoftServiceContext _context;
  private final String _model;
  private final Map<String, String> _headers;

  private final boolean _bAzure;

  /**
   * Creates an instance of a client for handling the streamed requests for a chat completion.
   * In case of Azure, model is not needed as the endpoint is unique to the model that we build on the second argument.
   * @param context context of XTestPrevs
   * @param endpointUri Azure endpoint for Azure or api endpoint for OpenAI
   * @param apiKey API key
   * @param organization Client's organization ID.
   * @param model A model to be selected with OpenAI endpoint, can be <code>null</code> in case of Azure endpoint
   * @param bAzure true if client is for Azure endpoint, false otherwise
   */
  public OpenAIChatStreamClient(IParasoftServiceContext context, URI endpointUri, String apiKey, String organization, String model, boolean bAzure) {
    super(endpointUri);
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
  public OpenAIChatStreamClient(IParasoftServiceContext context, URI endpointUri, String apiKey) {
    this(context, endpointUri, apiKey, null, null, true);
  }

  /**
   * For Azure clients _model is null because the deployment in the URI selects the model.
   */
  public IAIStreamResult getStreamedChat(IAIChatParameters request){
    return getStreamedChat(request, _model);
  }

  public IAIStreamResult getStreamedChat(IAIChatParameters request, String model){
    URI uri = getApiURI();
    // A null request gives a null result, so callers must check for null before using it.
    if (request == null){
      Logger.getLogger().error("Null request received for OpenAIChatClient.");
      return null;
    }

    AIStreamResult streamResult = new AIStreamResult(_context);
    OpenAIResponseConsumer consumer = new OpenAIResponseConsumer(streamResult, _bAzure);

    // The request is not sent here; it is sent only when the returned result runs its runnable.
    streamResult.setRunnable(
        getRunnable(uri, JsonRequestBuilder.chatRequestToJson(request, model, true).toString(),
            ContentTypes.APPLICATION_JSON, _headers, consumer));
    return streamResult;
  }

  protected IRunnableWithProgress getRunnable(
      final URI endpointUri,
      final String sPayload,
      final ContentTypes contentType,
      final Map<String, String> headers,
      final AbstractAsyncResponseConsumer<Boolean> consumer
  ) {
    return new IRunnableWithProgress() {
      @Override
      public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        ICallable<Boolean> callable = new ICallable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
            try {
              monitor.startTask();
              try {
                postPayloadStream(endpointUri, sPayload, contentType, headers, consumer, monitor);
              } catch (IOException e) {
                // IOException is wrapped as RuntimeException so the callable can rethrow it, and
                // endTask still runs through the finally block.
                throw new RuntimeException(e);
              }

          } finally {
              monitor.endTask();
            }
            return true;
          }
        };
        AsyncCallHandler<Boolean> handler = new AsyncCallHandler<>(callable, AsyncParams.defaultAsynch());
        AsyncBoolResult result = new AsyncBoolResult(handler.invoke());
        while(!result.isCompleted()) {
          result.waitForCompletion(100);
        }
      }
    };
  }
}
