/*
 * A condition given as bare text. It is written as a quoted JSON string at the given indent,
 * without braces, and its text is the value used in hashing.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

public class StringJSON implements IBaseCondition {

  private final String _sCondition;

  public StringJSON( String sCondition )
  {
    _sCondition = sCondition;
  }

  @Override
  public String getConditionValue()
  {
    return _sCondition;
  }

  @Override
  public void writeCondition( String indent, Writer writer )
    throws IOException
  {
    writer.write( indent );
    writer.write( JSONObject.quote( _sCondition ) );
  }

}
