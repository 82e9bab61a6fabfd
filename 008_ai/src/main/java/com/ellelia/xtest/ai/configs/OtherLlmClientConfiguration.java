/*
 * Configuration for an OpenAI-compatible server at a base URI given in preferences, with its own
 * key and model settings and no organization.
 */
package com.ellelia.xtest.ai.configs;

import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;

public class OtherLlmClientConfiguration extends AbstractOpenAIClientConfiguration {

  public OtherLlmClientConfiguration( String endpointPath, String baseUrl, String apiKey, String model )
      throws AIException {
    // Organization is always passed as null, so createHeaders receives only the key.
    super( endpointPath, removeEndingSlash( baseUrl ), apiKey, null, model );
  }

  @Override
  public String getProvider() {
    return "other.llm"; //$NON-NLS-1$
  }

  public static OtherLlmClientConfiguration createChatCompletionsConfig( ILlmPreferences pref ) throws AIException {
    return new OtherLlmClientConfiguration( "/chat/completions", pref.getOtherBaseUri(), //$NON-NLS-1$
        pref.getOtherApiKey(), pref.getOtherModel() );
  }

  public static OtherLlmClientConfiguration createEmbeddingsConfig( ILlmPreferences pref ) throws AIException {
    return new OtherLlmClientConfiguration( "/embeddings", pref.getOtherBaseUri(), //$NON-NLS-1$
        pref.getOtherApiKey(), pref.getOtherEmbeddingModel() );
  }

  public static OtherLlmClientConfiguration createModelsConfig( ILlmPreferences pref ) throws AIException {
    return new OtherLlmClientConfiguration( "/models", pref.getOtherBaseUri(), //$NON-NLS-1$
        pref.getOtherApiKey(), null );
  }

  // Internal methods

  private static String removeEndingSlash( String string ) {
    // Removes one trailing slash so the base joins with paths that begin with a slash: a base
    // ending in "/v1/" becomes one ending in "/v1". Only a single slash is removed, and null
    // passes through unchanged.
    if( string != null && string.endsWith( "/" ) ) { //$NON-NLS-1$
      return string.substring( 0, string.length() - 1 );
    }
    return string;
  }
}
