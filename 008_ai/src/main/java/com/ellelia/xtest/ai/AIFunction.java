/*
 * Describes one function offered to the model: its name, an optional description, and a parameters
 * object that the request builder copies into the request unchanged.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIFunction;
import com.ellelia.xtest.common.json.JSONObject;

/**
 * Basic implementation of {@link IAIFunction IAIFunction} interface.
 */
public class AIFunction implements IAIFunction {

  private String _sName;
  private String _sDescription;
  private JSONObject _parameters;

  /**
   * The two-argument form leaves the description null.
   */
  public AIFunction( String name, JSONObject parameters ) {
    this( name, null, parameters );
  }

  public AIFunction( String name, String description, JSONObject parameters ) {
    _sName = name;
    _sDescription = description;
    _parameters = parameters;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public String getDescription() {
    return _sDescription;
  }

  /**
   * The interface declares this as Object, but the value here is always a JSONObject or null,
   * which the request builder's cast relies on.
   */
  @Override
  public Object getParameters() {
    return _parameters;
  }

}
