package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.IAIChunkDelta;

/**
 * Basic implementation of {@link IAIChunkDelta IAIChunkDelta} interface.
 */
public class AIChunkDelta implements IAIChunkDelta {

  private String _sContent;
  private String _sRole;

  /**
   * Role stays null here. In either constructor any field may be null, because the parser fills
   * each only when present.
   */
  public AIChunkDelta( String content ) {
    _sRole = null;
    _sContent = content;
  }

  public AIChunkDelta( String role, String content ) {
    _sRole = role;
    _sContent = content;
  }

  @Override
  public String getRole() {
    return _sRole;
  }

  @Override
  public String getContent() {
    return _sContent;
  }

}
