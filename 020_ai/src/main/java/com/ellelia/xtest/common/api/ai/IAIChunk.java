package com.ellelia.xtest.common.api.ai;

import java.util.List;

/**
 * A chunk of a streamed chat response.
 */
public interface IAIChunk {

  /**
   * The parts of the answers carried by this chunk.
   */
  public List<IAIChunkChoice> getChoices();
}
