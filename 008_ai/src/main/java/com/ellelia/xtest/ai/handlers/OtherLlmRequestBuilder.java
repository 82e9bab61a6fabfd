package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIToolChoice;
import com.ellelia.xtest.common.json.JSONObject;

/**
 * Provider builder that sends neither "n" nor "seed".
 */
public class OtherLlmRequestBuilder extends DefaultOpenAIRequestBuilder {

  @Override
  protected void includeAdditionalRequestParameters( IAIChatParameters chatRequest, JSONObject json ) {
    IAIToolChoice toolChoice = chatRequest.getToolChoice();
    if( toolChoice != null ) {
      // Any requested tool choice is sent as "auto" for this provider.
      json.put( "tool_choice", "auto" );
    }
  }

}
