package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIEmbeddingParameters;

import java.util.List;

/**
 * Basic implementation of {@link IAIEmbeddingParameters IAIEmbeddingParameters} interface.
 */
public class AIEmbeddingParameters implements IAIEmbeddingParameters {

  private List<String> _inputs;

  /**
   * Stored as given, neither copied nor checked, so a null or empty list passes through unchanged.
   */
  public AIEmbeddingParameters( List<String> inputs ) {
    _inputs = inputs;
  }

  @Override
  public List<String> getInputs() {
    return _inputs;
  }

}
