/*
 * Holds the choices of one streamed chunk as given.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIChunk;
import com.ellelia.xtest.common.api.ai.IAIChunkChoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of {@link IAIChunk IAIChunk} interface.
 */
public class AIChunk implements IAIChunk {

  /**
   * The constructor replaces the empty list, so a null argument makes getChoices return null.
   */
  private List<IAIChunkChoice> _choices = new ArrayList<>();

  public AIChunk( List<IAIChunkChoice> choices ) {
    _choices = choices;
  }

  @Override
  public List<IAIChunkChoice> getChoices() {
    return _choices;
  }
}
