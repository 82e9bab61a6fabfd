/*
 * Builds chat clients and streaming chat clients from the OpenAI preferences of a service context.
 * The provider setting decides between an Azure endpoint and the OpenAI endpoint. The one-argument
 * methods first read the preferences and throw DISABLED_OPENAI when the feature is off. The
 * two-argument methods skip that check. Azure clients get an endpoint built from the resource name
 * and deployment id and use only the Azure key. OpenAI clients also get the organization and the
 * model.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.preferences.IOpenAIPreferences;
import com.ellelia.xtest.common.preferences.OpenAIPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;

public class OpenAIChatClientFactory {

  public static OpenAIChatClient createChatClient(IParasoftServiceContext context) throws AIException {
    IOpenAIPreferences pref = OpenAIPreferences.get(context);
    if(!pref.isEnabled()){
      throw new AIException(Messages.DISABLED_OPENAI);
    }
    return createChatClient(context, pref);
  }

  /**
   * Uses the given preferences as they are, without the enabled check. A null, empty or blank
   * model on the OpenAI path throws the configuration exception before any endpoint is built.
   */
  public static OpenAIChatClient createChatClient(IParasoftServiceContext context, IOpenAIPreferences pref) throws AIException {
    if(isAzure(pref)) {
      URI endpointUri = OpenAIUtil.buildAzureEndpoint(pref.getAzureResourceName(), pref.getAzureDeploymentId(), "/chat/completions");
      Logger.getLogger().debug(() -> "Creating OpenAIChatClient for endpoint: " + endpointUri);
      return new OpenAIChatClient(context, endpointUri, pref.getAzureApiKey());
    }

    String model = pref.getModel();
    if (UString.isEmptyTrimmed(model)) {
      throw OpenAIUtil.getAIConfigException(false, null);
    }

    URI endpointUri = OpenAIUtil.buildOpenAIEndpoint("/chat/completions");
    Logger.getLogger().debug(() -> "Creating OpenAIChatClient for organization: " + pref.getOrganization() +
        " and model: " + pref.getModel());
    return new OpenAIChatClient(context, endpointUri, pref.getApiKey(), pref.getOrganization(), model, false);
  }

  public static OpenAIChatStreamClient createChatStreamClient(IParasoftServiceContext context) throws AIException {
    IOpenAIPreferences pref = OpenAIPreferences.get(context);
    if(!pref.isEnabled()){
      throw new AIException(Messages.DISABLED_OPENAI);
    }
    return createChatStreamClient(context, pref);
  }

  /**
   * Unlike createChatClient, the OpenAI path here does not check the model, so a blank or null
   * model is passed through to the stream client.
   */
  public static OpenAIChatStreamClient createChatStreamClient(IParasoftServiceContext context, IOpenAIPreferences pref) throws AIException {
    if(isAzure(pref)) {
      URI endpointUri = OpenAIUtil.buildAzureEndpoint(pref.getAzureResourceName(), pref.getAzureDeploymentId(), "/chat/completions");
      Logger.getLogger().debug(() -> "Creating OpenAIChatClient for endpoint: " + endpointUri);
      return new OpenAIChatStreamClient(context, endpointUri, pref.getAzureApiKey());
    }

    URI endpointUri = OpenAIUtil.buildOpenAIEndpoint("/chat/completions");
    Logger.getLogger().debug(() -> "Creating OpenAIChatClient for organization: " + pref.getOrganization() +
        " and model: " + pref.getModel());
    return new OpenAIChatStreamClient(context, endpointUri, pref.getApiKey(), pref.getOrganization(), pref.getModel(), false);
  }

  /**
   * The provider must equal "azure.openai" exactly. Any other value, including null, selects the
   * OpenAI path, and calling equals on the literal keeps a null provider from throwing.
   */
  public static boolean isAzure(IOpenAIPreferences pref) {
    return "azure.openai".equals(pref.getProvider());
  }
}
