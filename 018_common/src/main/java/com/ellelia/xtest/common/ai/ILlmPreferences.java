/*
 * Declares read access to LLM settings: which provider is chosen, the credentials and model names
 * for OpenAI, Azure OpenAI and one other endpoint, an enabled flag, and checks of whether the
 * chosen provider's chat or embedding settings are complete.
 */
package com.ellelia.xtest.common.ai;

import com.ellelia.xtest.common.preferences.IPreferences;

public interface ILlmPreferences extends IPreferences
{
  public static final String PREFERENCES_ID = "llm.preferences.id";

  public String getProvider();

  public String getApiKey();

  public String getOrganization();

  public String getModel();

  public String getEmbeddingModel();

  public String getAzureResourceName();

  public String getAzureDeploymentId();

  public String getAzureEmbeddingDeploymentId();

  public String getAzureApiKey();
  
  public String getOtherBaseUri();
  
  public String getOtherApiKey();

  public String getOtherModel();

  public String getOtherEmbeddingModel();

  public boolean isEnabled();

  public boolean isConfigured();

  public boolean isConfigured(boolean isEmbeddingModel);

}
