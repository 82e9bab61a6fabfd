/*
 * Builds blocking and streaming chat clients from LLM preferences. Both kinds go through
 * createChatCompletionsConfig, which throws an AIException for disabled or unconfigured
 * preferences and otherwise picks an Azure, other-LLM or default OpenAI configuration. The client
 * is then built around that configuration and the service context.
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

public class OpenAIChatClientFactory {

  public static OpenAIChatClient createChatClient(IParasoftServiceContext context)
      throws AIException {
    // Without explicit preferences, they are read from the context through LlmPreferences.get.
    return createChatClient(context, LlmPreferences.get(context));
  }

  public static OpenAIChatClient createChatClient(IParasoftServiceContext context,
      ILlmPreferences pref) throws AIException {
    IOpenAIClientConfiguration config = createChatCompletionsConfig(pref);
    Logger.getLogger().debug("Creating OpenAIChatClient for endpoint: " //$NON-NLS-1$
        + config.getEndpoint().toString());
    return new OpenAIChatClient(config, context);
  }

  public static OpenAIChatStreamClient createChatStreamClient(IParasoftServiceContext context)
      throws AIException {
    return createChatStreamClient(context, LlmPreferences.get(context));
  }

  public static OpenAIChatStreamClient createChatStreamClient(IParasoftServiceContext context,
      ILlmPreferences pref) throws AIException {
    IOpenAIClientConfiguration config = createChatCompletionsConfig(pref);
    // Uses a supplier, so the message string is built only when debug logging needs it.
    Logger.getLogger()
        .debug(() -> "Creating OpenAIChatStreamClient for endpoint: " //$NON-NLS-1$
            + config.getEndpoint().toString());
    return new OpenAIChatStreamClient(config, context);
  }

  private static IOpenAIClientConfiguration createChatCompletionsConfig(ILlmPreferences pref)
      throws AIException {
    if (!pref.isEnabled()) {
      throw AIUtil.getDisabledAIException();
    }
    // The same false flag goes to the exception as to the check, so the error describes the chat
    // setup that failed; the embeddings factory passes true.
    if (!pref.isConfigured(false)) {
      throw AIUtil.getMisconfiguredAIException(pref, false);
    }
    IOpenAIClientConfiguration config = null;
    // Azure is tested before other; any remaining provider falls back to the OpenAI configuration.
    if (AIUtil.isAzure(pref)) {
      config = AzureOpenAIClientConfiguration.createChatCompletionsConfig(pref);
    } else if (AIUtil.isOther(pref)) {
      config = OtherLlmClientConfiguration.createChatCompletionsConfig(pref);
    } else {
      config = OpenAIClientConfiguration.createChatCompletionsConfig(pref);
    }
    return config;
  }
}
