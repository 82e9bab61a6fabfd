/*
 * Default parser for complete OpenAI-style chat and embedding responses, built on the helpers of
 * AbstractOpenAIResponseParser. Chat parsing maps each entry of choices through
 * buildAIChoiceObject, and embedding parsing hands the vectors to getEmbeddings. Both read usage
 * through buildAIUsageObject when the usage key exists.
 */
package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.ai.AIChatResponse;
import com.ellelia.xtest.ai.AIEmbeddingResponse;
import com.ellelia.xtest.common.api.ai.AIEmbeddingDimensionsException;
import com.ellelia.xtest.common.api.ai.IAIChoice;
import com.ellelia.xtest.common.api.ai.IAIUsage;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DefaultOpenAIResponseParser extends AbstractOpenAIResponseParser {

  /**
   * A missing choices array yields an empty list rather than an error, and a missing usage block
   * leaves usage null, so callers must handle both cases.
   */
  @Override
  public AIChatResponse parseChatResponse( String content ) {
    Logger.getLogger().debug( "Started parsing AI chat response..." );
    JSONObject root = new JSONObject( content );

    List<IAIChoice> choices = new ArrayList<>();
    // AI response object should always have a choices array.
    if( root.has( "choices" ) ) {
      JSONArray choicesArray = root.getJSONArray( "choices" );
      for( int i = 0; i < choicesArray.length(); i++ ) {
        // Each choice should have one message, its type, and the reason that choice finished generating.
        JSONObject choiceObj = choicesArray.getJSONObject( i );
        choices.add( buildAIChoiceObject( choiceObj ) );
      }
    }
    // AI response object should always have usage.
    IAIUsage usage = null;
    if( root.has( "usage" ) ) {
      usage = buildAIUsageObject( root.getJSONObject( "usage" ) );
    }

    Logger.getLogger().debug( "Parsed AI chat response." );

    return new AIChatResponse( choices, usage );
  }

  /**
   * Dimension mismatches from getEmbeddings propagate as AIEmbeddingDimensionsException; unlike
   * the chat path, nothing is logged once parsing finishes.
   */
  @Override
  public AIEmbeddingResponse parseEmbeddingResponse( String content ) throws AIEmbeddingDimensionsException {
    Logger.getLogger().debug( "Started parsing AI embedding response..." );
    JSONObject root = new JSONObject( content );
    List<float[]> embeddings = getEmbeddings( root );

    IAIUsage usage = null;
    if( root.has( "usage" ) ) {
      usage = buildAIUsageObject( root.getJSONObject( "usage" ) );
    }
    return new AIEmbeddingResponse( embeddings, usage );
  }

}
