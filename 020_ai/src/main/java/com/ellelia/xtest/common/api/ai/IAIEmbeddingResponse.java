package com.ellelia.xtest.common.api.ai;

import java.util.List;

/**
 * Response of an embeddings request.
 */
public interface IAIEmbeddingResponse {

  /** @return the embeddings, in the order of the inputs */
  public List<float[]> getEmbeddings();

  /**
   * Tokens counted for the request, over all its inputs.
   */
  public IAIUsage getUsage();
}
