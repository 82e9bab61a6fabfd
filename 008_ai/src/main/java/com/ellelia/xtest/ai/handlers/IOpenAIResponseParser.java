/*
 * Contract for turning raw response text into chat responses, embedding responses, model id lists
 * and streamed chunks. Only embedding and chunk parsing declare checked exceptions, for mismatched
 * vector sizes and for chunks that cannot be parsed.
 */
package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.ai.AIChatResponse;
import com.ellelia.xtest.ai.AIChunk;
import com.ellelia.xtest.ai.AIEmbeddingResponse;
import com.ellelia.xtest.common.api.ai.AIChunkParseException;
import com.ellelia.xtest.common.api.ai.AIEmbeddingDimensionsException;

import java.util.List;

public interface IOpenAIResponseParser {

  AIChatResponse parseChatResponse( String content );

  AIEmbeddingResponse parseEmbeddingResponse( String content ) throws AIEmbeddingDimensionsException ;

  List<String> parseModelsResponse( String content );

  AIChunk parseChunk( String content ) throws AIChunkParseException;

}
