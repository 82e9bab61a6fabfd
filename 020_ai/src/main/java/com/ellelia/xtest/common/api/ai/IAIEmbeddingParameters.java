package com.ellelia.xtest.common.api.ai;

import java.util.List;

/**
 * Parameters of an embeddings request.
 */
public interface IAIEmbeddingParameters {

  /** @return texts to compute the embeddings of */
  public List<String> getInputs();
}
