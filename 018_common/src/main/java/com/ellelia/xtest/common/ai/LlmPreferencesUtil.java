/*
 * Maps a provider string to the matching chat or embedding getter of ILlmPreferences, so callers
 * need not branch on the provider themselves. Only azure.openai and other.llm are recognised; any
 * other value, null included, selects the OpenAI getters.
 */
package com.ellelia.xtest.common.ai;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class LlmPreferencesUtil
{
  /**
   * Store key that the LlmPreferences local-settings provider sets once it has worked out
   * llm.enabled.
   */
  public static String LLM_UPDATED_KEY = "_llm.updated";

  public static ILlmPreferences getLlmPreferences(IParasoftServiceContext context) {
    return LlmPreferences.get(context);
  }

  public static boolean isAzure(ILlmPreferences pref) {
    return isAzure(pref.getProvider());
  }

  public static boolean isOther(ILlmPreferences pref) {
    return isOther(pref.getProvider());
  }
  
  public static boolean isAzure(String provider) {
    return "azure.openai".equals(provider);
  }
  
  public static boolean isOther(String provider) {
    return "other.llm".equals(provider);
  }

  public static boolean isChatModelConfigured(ILlmPreferences pref) {
    // Checks only the chat model for the current provider; unlike isConfigured, it ignores the
    // enabled flag and the API keys.
    return UString.isNonEmptyTrimmed(getChatModel(pref, pref.getProvider()));
  }

  public static String getChatModel(ILlmPreferences pref, String provider) {
    if (isOther(provider)) {
      return pref.getOtherModel();
    } else if (isAzure(provider)) {
      // For Azure, the deployment id stands in as the chat model name.
      return pref.getAzureDeploymentId();
    } else {
      return pref.getModel();
    }
  }

  public static String getEmbeddingsModel(ILlmPreferences pref, String provider) {
    if (isOther(provider)) {
      return pref.getOtherEmbeddingModel();
    } else if (isAzure(provider)) {
      return pref.getAzureEmbeddingDeploymentId();
    } else {
      return pref.getEmbeddingModel();
    }
  }

}
