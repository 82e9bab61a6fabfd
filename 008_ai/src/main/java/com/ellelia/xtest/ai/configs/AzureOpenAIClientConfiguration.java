/*
 * Configuration for the Azure OpenAI service. The endpoint is built from a resource name, a
 * deployment id and an operation path, and the headers carry only the API key. No model name is
 * kept, so getModel returns null, and the deployment id is part of the URI instead.
 */
package com.ellelia.xtest.ai.configs;

import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;

import java.net.URI;
import java.util.Map;

public class AzureOpenAIClientConfiguration implements IOpenAIClientConfiguration {

  private Map<String, String> _headers;
  private URI _endpointUri;

  /**
   * Both values are built once here, and a failure while building the endpoint surfaces as the
   * AIException from this constructor.
   */
  public AzureOpenAIClientConfiguration( String endpointPath, String resourceName, String deploymentId, String apiKey )
      throws AIException {
    _endpointUri = AIUtil.buildAzureEndpoint( resourceName, deploymentId, endpointPath );
    _headers = AIUtil.createAzureOpenAIAuthenticationHeaders( apiKey );
  }

  @Override
  public String getProvider() {
    return "azure.openai"; //$NON-NLS-1$
  }

  @Override
  public URI getEndpoint() {
    return _endpointUri;
  }

  @Override
  public String getModel() {
    return null;
  }

  @Override
  public Map<String, String> getHeaders() {
    return _headers;
  }

  /**
   * Chat and embeddings use separate deployment ids under the same resource name and key, so the
   * two configurations differ only in their URI.
   */
  public static AzureOpenAIClientConfiguration createChatCompletionsConfig( ILlmPreferences pref )
      throws AIException {
    return new AzureOpenAIClientConfiguration( "/chat/completions", pref.getAzureResourceName(), //$NON-NLS-1$
        pref.getAzureDeploymentId(), pref.getAzureApiKey() );
  }

  public static AzureOpenAIClientConfiguration createEmbeddingsConfig( ILlmPreferences pref ) throws AIException {
    return new AzureOpenAIClientConfiguration( "/embeddings", pref.getAzureResourceName(), //$NON-NLS-1$
        pref.getAzureEmbeddingDeploymentId(), pref.getAzureApiKey() );
  }

  /**
   * Equality rests on the endpoint and headers alone; the API key counts only through the headers
   * built from it.
   */
  @Override
  public int hashCode() {
    return _headers.hashCode() + (_endpointUri != null ? _endpointUri.hashCode() : 0);
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null ) {
      return false;
    }
    if( this == obj ) {
      return true;
    }
    if( !(obj instanceof AzureOpenAIClientConfiguration) ) {
      return false;
    }
    AzureOpenAIClientConfiguration confObj = (AzureOpenAIClientConfiguration)obj;
    if( (_endpointUri != null ? _endpointUri.equals( confObj._endpointUri ) : confObj._endpointUri == null)
        && (_headers != null ? _headers.equals( confObj._headers ) : confObj._headers == null) ) {
      return true;
    }
    return false;
  }
}
