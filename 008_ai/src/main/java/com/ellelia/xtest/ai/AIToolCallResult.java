/*
 * Holds one tool call's position index, id, type and function-call result, and exposes them
 * read-only through the IAIToolCallResult getters.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;

public class AIToolCallResult implements IAIToolCallResult {
  /**
   * Boxed so that it can stay null when the three-argument constructor is used.
   */
  private Integer _index;
  private String _sId;
  private String _sType;
  private IAIFunctionCallResult _functionCallResult;

  /**
   * Leaves the index null; use the other constructor when the call's position must be kept.
   */
  public AIToolCallResult(String id, String type, IAIFunctionCallResult functionCallResult) {
    _sId = id;
    _sType = type;
    _functionCallResult = functionCallResult;
  }

  public AIToolCallResult(Integer index, String id, String type,
      IAIFunctionCallResult functionCallResult) {
    _index = index;
    _sId = id;
    _sType = type;
    _functionCallResult = functionCallResult;
  }

  @Override
  public Integer getIndex() {
    return _index;
  }

  @Override
  public String getId() {
    return _sId;
  }

  @Override
  public String getType() {
    return _sType;
  }

  @Override
  public IAIFunctionCallResult getFunctionCallResult() {
    return _functionCallResult;
  }
}
