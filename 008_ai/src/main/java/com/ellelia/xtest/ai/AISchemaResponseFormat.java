package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAISchemaResponseFormat;
import com.ellelia.xtest.common.json.JSONObject;

/**
 * Structured output: the response must be JSON following the given schema.
 */
public class AISchemaResponseFormat implements IAISchemaResponseFormat {

  private String _sName;
  private boolean _bStrict;
  private JSONObject _schema;

  /**
   * The schema object is kept by reference, so changes made to it after construction are seen by
   * every later getSchema call.
   */
  public AISchemaResponseFormat( String name, boolean strict, JSONObject schema ) {
    _sName = name;
    _bStrict = strict;
    _schema = schema;
  }

  @Override
  public String getType() {
    return IAIConstants.RESPONSE_FORMAT_TYPE_JSON_SCHEMA;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public boolean getStrict() {
    return _bStrict;
  }

  /**
   * The request builder casts the schema back to a JSONObject.
   */
  @Override
  public Object getSchema() {
    return _schema;
  }

}
