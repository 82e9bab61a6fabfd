/*
 * Holds a tool type and its function definition for the IAITool getters.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIFunction;
import com.ellelia.xtest.common.api.ai.IAITool;

public class AITool implements IAITool {
  private String _type;
  private IAIFunction _function;

  /**
   * Defaults the type to the function tool type, so only the function has to be given.
   */
  public AITool(IAIFunction function) {
    _type = IAIConstants.TOOL_TYPE_FUNCTION;
    _function = function;
  }

  /**
   * Create a tool instance.
   * 
   * @param type Tool type.
   * @param function Function definition.
   */
  public AITool(String type, IAIFunction function) {
    _type = type;
    _function = function;
  }

  @Override
  public String getType() {
    return _type;
  }

  @Override
  public IAIFunction getFunction() {
    return _function;
  }
}
