/*
 * Shared base for configurations that talk to an OpenAI-style API. The endpoint URI and
 * authentication headers are computed once in the constructor from a base URL, path, key and
 * organization, and stay fixed afterwards. Subclasses supply the provider name and the base URL.
 */
package com.ellelia.xtest.ai.configs;

import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.text.UString;

import java.net.URI;
import java.util.Map;

public abstract class AbstractOpenAIClientConfiguration implements IOpenAIClientConfiguration {

  private Map<String, String> _headers = null;
  private String _apiKey = null;
  private String _organization = null;
  private String _model = null;
  private URI _endpointUri;

  protected AbstractOpenAIClientConfiguration( String endpointPath, String baseUrl, String apiKey, String organization,
      String model ) throws AIException {
    // buildEndpoint and createHeaders run before the fields below are set and before any subclass
    // constructor body, so overrides must work from their arguments, not from getters or subclass
    // fields.
    _endpointUri = buildEndpoint( baseUrl, endpointPath );
    _headers = createHeaders( apiKey, organization );

    _apiKey = apiKey;
    _organization = organization;
    _model = model;
  }

  protected URI buildEndpoint( String baseURL, String endpointPath ) throws AIException {
    return AIUtil.buildOpenAIEndpoint( baseURL, endpointPath );
  }

  protected Map<String, String> createHeaders( String apiKey, String organization ) {
    return AIUtil.createOpenAIAuthenticationHeaders( apiKey, organization );
  }

  @Override
  public Map<String, String> getHeaders() {
    return _headers;
  }

  @Override
  public URI getEndpoint() {
    return _endpointUri;
  }

  @Override
  public String getModel() {
    return _model;
  }

  protected String getApiKey() {
    return _apiKey;
  }

  protected String getOrganization() {
    return _organization;
  }

  /**
   * Headers are left out of hashCode and equals, because they are derived from the key and
   * organization, which are compared directly.
   */
  @Override
  public int hashCode() {
    return (_apiKey != null ? _apiKey.hashCode() : 0) + (_organization != null ? _organization.hashCode() : 0)
        + (_model != null ? _model.hashCode() : 0) + (_endpointUri != null ? _endpointUri.hashCode() : 0);
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null ) {
      return false;
    }
    if( this == obj ) {
      return true;
    }
    // The instanceof test is against this base class, so instances of two different subclasses
    // with equal key, organization, model and endpoint are equal.
    if( !(obj instanceof AbstractOpenAIClientConfiguration) ) {
      return false;
    }
    AbstractOpenAIClientConfiguration confObj = (AbstractOpenAIClientConfiguration)obj;
    if( UString.equals( _apiKey, confObj._apiKey ) && UString.equals( _organization, confObj._organization )
        && UString.equals( _model, confObj._model )
        && (_endpointUri != null ? _endpointUri.equals( confObj._endpointUri ) : confObj._endpointUri == null) ) {
      return true;
    }
    return false;
  }
}
