/*
 * Common view of a client configuration: provider id, endpoint, model name and request headers.
 */
package com.ellelia.xtest.ai.configs;

import java.net.URI;
import java.util.Map;

public interface IOpenAIClientConfiguration {

  public String getProvider();

  public URI getEndpoint();

  public String getModel();

  public Map<String, String> getHeaders();
}
