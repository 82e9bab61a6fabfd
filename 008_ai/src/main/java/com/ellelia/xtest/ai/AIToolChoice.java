package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIToolChoice;

/**
 * Tool choice naming a function; the one-argument constructor uses the function tool type.
 */
public class AIToolChoice implements IAIToolChoice {
  private String _type;
  private String _name;

  public AIToolChoice(String name) {
    _type = IAIConstants.TOOL_TYPE_FUNCTION;
    _name = name;
  }

  /**
   * Create a tool choice instance.
   * 
   * @param type Tool type.
   * @param name Function name.
   */
  public AIToolChoice(String type, String name) {
    _type = type;
    _name = name;
  }

  @Override
  public String getType() {
    return _type;
  }

  @Override
  public String getName() {
    return _name;
  }
}
