/*
 * Records a function the model asked to call: its name, and its arguments already parsed into JSON
 * or null when the parser skipped them.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.json.JSONObject;

/**
 * Basic implementation of {@link IAIFunctionCallResult IAIFunctionCallResult} interface.
 */
public class AIFunctionCallResult implements IAIFunctionCallResult {

  private String _sName;
  private JSONObject _arguments;

  public AIFunctionCallResult( String name, JSONObject arguments ) {
    _sName = name;
    _arguments = arguments;
  }

  @Override
  public String getName() {
    return _sName;
  }

  /**
   * Returned as Object, so callers cast it to JSONObject and must handle null.
   */
  @Override
  public Object getArguments() {
    return _arguments;
  }

}
