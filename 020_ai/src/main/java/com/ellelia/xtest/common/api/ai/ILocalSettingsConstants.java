package com.ellelia.xtest.common.api.ai;

/**
 * Local settings keys of the AI provider.
 */
public interface ILocalSettingsConstants {

  String OPENAI_PROVIDER = "openai.provider"; //$NON-NLS-1$

  String OPENAI_API_KEY = "openai.api.key"; //$NON-NLS-1$

  String OPENAI_ORGANIZATION_ID = "openai.organization.id"; //$NON-NLS-1$

  String OPENAI_MODEL = "openai.model"; //$NON-NLS-1$

  String OPENAI_EMBEDDING_MODEL = "openai.embedding.model"; //$NON-NLS-1$

  String AZURE_OPENAI_RESOURCE_NAME = "azure.openai.resource.name"; //$NON-NLS-1$

  String AZURE_OPENAI_DEPLOYMENT_ID = "azure.openai.deployment.id"; //$NON-NLS-1$

  String AZURE_OPENAI_EMBEDDING_DEPLOYMENT_ID = "azure.openai.embedding.deployment.id"; //$NON-NLS-1$

  String AZURE_OPENAI_API_KEY = "azure.openai.api.key"; //$NON-NLS-1$
}
