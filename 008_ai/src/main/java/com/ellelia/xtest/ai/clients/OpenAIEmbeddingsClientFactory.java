/*
 * Builds embeddings clients, or just their configuration, from LLM preferences.
 * createEmbeddingsConfig rejects disabled or unconfigured preferences with an AIException, then
 * chooses an Azure, other-LLM or default OpenAI embeddings configuration, which the client wraps
 * together with the service context.
 */
package com.ellelia.xtest.ai.clients;

import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.ai.configs.AzureOpenAIClientConfiguration;
import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.ai.configs.OpenAIClientConfiguration;
import com.ellelia.xtest.ai.configs.OtherLlmClientConfiguration;
import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.ai.LlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class OpenAIEmbeddingsClientFactory {

  public static OpenAIEmbeddingsClient createEmbeddingsClient(IParasoftServiceContext context)
      throws AIException {
    return createEmbeddingsClient(context, LlmPreferences.get(context));
  }

  public static OpenAIEmbeddingsClient createEmbeddingsClient(IParasoftServiceContext context,
      ILlmPreferences pref) throws AIException {
    IOpenAIClientConfiguration config = createEmbeddingsConfig(pref);
    Logger.getLogger().debug("Creating OpenAIEmbeddingsClient for endpoint: " //$NON-NLS-1$
        + config.getEndpoint().toString());
    return new OpenAIEmbeddingsClient(config, context);
  }

  private static IOpenAIClientConfiguration createEmbeddingsConfig(ILlmPreferences pref)
      throws AIException {
    if (!pref.isEnabled()) {
      throw AIUtil.getDisabledAIException();
    }
    // Passing true checks the embeddings setup, unlike the chat factory's false, and the same flag
    // shapes the error.
    if (!pref.isConfigured(true)) {
      throw AIUtil.getMisconfiguredAIException(pref, true);
    }
    IOpenAIClientConfiguration config = null;
    // Azure is tested before other; anything else gets the OpenAI configuration.
    if (AIUtil.isAzure(pref)) {
      config = AzureOpenAIClientConfiguration.createEmbeddingsConfig(pref);
    } else if (AIUtil.isOther(pref)) {
      config = OtherLlmClientConfiguration.createEmbeddingsConfig(pref);
    } else {
      config = OpenAIClientConfiguration.createEmbeddingsConfig(pref);
    }
    return config;
  }

  /**
   * Gives callers the configuration without a client, after the same enabled and configured
   * checks.
   */
  public static IOpenAIClientConfiguration createEmbeddingsConfig(IParasoftServiceContext context)
      throws AIException {
    return createEmbeddingsConfig(LlmPreferences.get(context));
  }
}
