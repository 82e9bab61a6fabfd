package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIEmbeddingResponse;
import com.ellelia.xtest.common.api.ai.IAIUsage;

import java.util.List;

/**
 * Basic implementation of {@link IAIEmbeddingResponse IAIEmbeddingResponse} interface.
 */
public class AIEmbeddingResponse implements IAIEmbeddingResponse {

  /**
   * The list and each float array are returned as stored, so a write by one caller changes the
   * vector for every reader.
   */
  private List<float[]> _embeddings;
  private IAIUsage _usage;

  /**
   * The parser always passes a list here, possibly empty. Usage is null when the response has
   * none.
   */
  public AIEmbeddingResponse( List<float[]> embeddings, IAIUsage usage ) {
    _embeddings = embeddings;
    _usage = usage;
  }

  @Override
  public List<float[]> getEmbeddings() {
    return _embeddings;
  }

  @Override
  public IAIUsage getUsage() {
    return _usage;
  }
}
