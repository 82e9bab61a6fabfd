/*
 * Lists the model names a configured LLM provider offers. createModelsClient turns the stored
 * preferences into a models-endpoint configuration. getModels then sends a GET with that
 * configuration's headers and hands the body to the provider's parser from OpenAIHandlerFactory.
 * Azure preferences are refused before any client exists.
 */
package com.ellelia.xtest.ai.clients;

import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.ai.configs.OpenAIClientConfiguration;
import com.ellelia.xtest.ai.configs.OtherLlmClientConfiguration;
import com.ellelia.xtest.ai.handlers.OpenAIHandlerFactory;
import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.ai.LlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;
import java.util.List;

public class OpenAIModelsClient extends XRestClient {

  private IOpenAIClientConfiguration _config;

  public OpenAIModelsClient( IOpenAIClientConfiguration config ) {
    super( config.getEndpoint(), null );
    _config = config;
  }

  public static OpenAIModelsClient createModelsClient( IParasoftServiceContext context ) throws AIException {
    ILlmPreferences pref = LlmPreferences.get( context );
    IOpenAIClientConfiguration config = createModelsConfig( pref );
    Logger.getLogger().debug( "Creating OpenAIModelsClient for endpoint: " + config.getEndpoint().toString() );
    return new OpenAIModelsClient( config );
  }

  public List<String> getModels() throws AIException {
    try {
      URI uri = getEndpointURI();
      String responseContent = getString( uri, XRestClient.TimeoutCategory.NORMAL, _config.getHeaders() );
      List<String> models = OpenAIHandlerFactory.createParser( _config ).parseModelsResponse( responseContent );
      Logger.getLogger().debug( "List of available OpenAI models: " + models.toString() );
      return models;
    } catch( Throwable e ) {
      throw AIUtil.createDetailedException( _config, e );
    }
  }

  private static IOpenAIClientConfiguration createModelsConfig( ILlmPreferences pref ) throws AIException {
    // Azure has no models endpoint here and fails with an AIException. An "other" provider uses
    // its own base URI and key, and every other case falls back to the fixed OpenAI base URL.
    if( AIUtil.isAzure( pref ) ) {
      throw new AIException( Messages.UNSUPPORTED_MODELS_ENDPOINT );
    } else if( AIUtil.isOther( pref ) ) {
      return OtherLlmClientConfiguration.createModelsConfig( pref );
    } else {
      return OpenAIClientConfiguration.createModelsConfig( pref );
    }
  }

}
