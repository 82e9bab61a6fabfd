package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIChunkDelta;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;

import java.util.List;

/**
 * Basic implementation of {@link IAIChunkDelta IAIChunkDelta} interface.
 */
public class AIChunkDelta implements IAIChunkDelta {

  private String _sContent;
  private String _sRole;
  private List<IAIToolCallResult> _toolCalls;
  private String _sRefusal;

  /**
   * Role stays null here. In every constructor any field may be null, because the parser fills
   * each only when present.
   */
  public AIChunkDelta( String content ) {
    this( null, content );
  }

  public AIChunkDelta( String role, String content ) {
    this( role, content, null, null );
  }

  /**
   * Streamed tool calls are partial fragments, merged by their index by the stream listener.
   */
  public AIChunkDelta( String role, String content, List<IAIToolCallResult> toolCalls, String refusal ) {
    _sRole = role;
    _sContent = content;
    _toolCalls = toolCalls;
    _sRefusal = refusal;
  }

  @Override
  public String getRole() {
    return _sRole;
  }

  @Override
  public String getContent() {
    return _sContent;
  }

  @Override
  public List<IAIToolCallResult> getToolCalls() {
    return _toolCalls;
  }

  @Override
  public String getRefusal() {
    return _sRefusal;
  }

}
