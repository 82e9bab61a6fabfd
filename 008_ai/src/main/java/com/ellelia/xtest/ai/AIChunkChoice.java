/*
 * One choice within a streamed chunk: its index, the partial delta and a finish reason that stays
 * null until that choice ends.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIChunkChoice;
import com.ellelia.xtest.common.api.ai.IAIChunkDelta;

/**
 * Basic implementation of {@link IAIChunkChoice IAIChunkChoice} interface.
 */
public class AIChunkChoice implements IAIChunkChoice {
  /**
   * The index ties each delta to the choice it extends across successive chunks.
   */
  private int _iIndex;
  private IAIChunkDelta _sDelta;
  private String _sFinishReason;

  public AIChunkChoice( int index, IAIChunkDelta delta, String finishReason ) {
    _iIndex = index;
    _sDelta = delta;
    _sFinishReason = finishReason;
  }

  @Override
  public String getFinishReason() {
    return _sFinishReason;
  }

  @Override
  public int getIndex() {
    return _iIndex;
  }

  @Override
  public IAIChunkDelta getDelta() {
    return _sDelta;
  }
}
