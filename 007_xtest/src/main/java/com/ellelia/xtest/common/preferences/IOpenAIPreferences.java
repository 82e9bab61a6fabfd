package com.ellelia.xtest.common.preferences;

/**
 * Represents a preference store for storing Parasoft OpenAI Preferences.
 */
public interface IOpenAIPreferences extends IPreferences
{

  /**
   * OpenAI preferences ID.
   */
  String PREFERENCES_ID = "openai.preferences.id";

  /**
   * Returns the selected provider; "azure.openai" switches the checks in isEnabled and
   * isConfigured.
   */
  String getProvider();

  String getApiKey();

  String getOrganization();

  String getModel();

  String getAzureResourceName();

  String getAzureDeploymentId();

  String getAzureApiKey();

  boolean isEnabled();

  /**
   * Stricter than isEnabled for plain OpenAI, which also needs a model.
   */
  boolean isConfigured();
}
