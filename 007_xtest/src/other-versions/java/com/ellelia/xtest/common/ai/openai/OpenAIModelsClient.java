package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.preferences.IOpenAIPreferences;
import com.ellelia.xtest.common.preferences.OpenAIPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class OpenAIModelsClient extends XRestClient {

  private Map<String, String> _headers;

  /**
   * Creates an instance of a client for handling the requests for a model list.
   * @param endpointUri OpenAI api endpoint URI
   * @param apiKey API key
   * @param organization Client's organization ID.
   */
  public OpenAIModelsClient(URI endpointUri, String apiKey, String organization) {
    super(endpointUri, null);
    _headers = OpenAIUtil.createOpenAIAuthenticationHeaders(apiKey, organization);
  }

  public static OpenAIModelsClient createModelsClient(IParasoftServiceContext context) throws AIException {
    IOpenAIPreferences pref = OpenAIPreferences.get(context);
    URI endpointUri = OpenAIUtil.buildOpenAIEndpoint("/models");
    Logger.getLogger().debug("Creating OpenAIModelsClient for organization: " + pref.getOrganization());
    return new OpenAIModelsClient(endpointUri, pref.getApiKey(), pref.getOrganization());
  }

  /**
   * Gets list of OpenAI models available to the user.
   * @return OpenAI response with list of models
   * @throws AIException Thrown when an error occurred while performing the request.
   */
  public List<String> getModels() throws AIException
  {
    URI uri = getEndpointURI();

    try {
      String responseContent = getString(uri, TimeoutCategory.NORMAL, _headers);
      List<String> models = JsonResponseParser.getModelsFromResponse(responseContent);
      Logger.getLogger().debug("List of available OpenAI models: " + models.toString());
      return models;
    } catch (Throwable e) {
      throw OpenAIUtil.createDetailedException(false, e);
    }
  }
}
