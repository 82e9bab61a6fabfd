/*
 * OpenAI configuration with a fixed base URL, where the factories pick the operation path and the
 * model from preferences.
 */
package com.ellelia.xtest.ai.configs;

import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;

public class OpenAIClientConfiguration extends AbstractOpenAIClientConfiguration {

  public OpenAIClientConfiguration( String endpointPath, String apiKey, String organization, String model )
      throws AIException {
    super( endpointPath, "https://api.openai.com/v1", apiKey, organization, model ); //$NON-NLS-1$
  }

  @Override
  public String getProvider() {
    return "openai"; //$NON-NLS-1$
  }

  /**
   * Chat and embeddings share the key and organization but take different models from preferences:
   * getModel for chat and getEmbeddingModel for embeddings.
   */
  public static OpenAIClientConfiguration createChatCompletionsConfig( ILlmPreferences pref ) throws AIException {
    return new OpenAIClientConfiguration( "/chat/completions", pref.getApiKey(), //$NON-NLS-1$
        pref.getOrganization(), pref.getModel() );
  }

  public static OpenAIClientConfiguration createEmbeddingsConfig( ILlmPreferences pref ) throws AIException {
    return new OpenAIClientConfiguration( "/embeddings", pref.getApiKey(), //$NON-NLS-1$
        pref.getOrganization(), pref.getEmbeddingModel() );
  }

  /**
   * Listing models needs no model, so null is passed and getModel returns null for this
   * configuration.
   */
  public static OpenAIClientConfiguration createModelsConfig( ILlmPreferences pref ) throws AIException {
    return new OpenAIClientConfiguration( "/models", pref.getApiKey(), //$NON-NLS-1$
        pref.getOrganization(), null );
  }

}
