/*
 * Wraps one condition object that carries its source location. The constructor reads the condition
 * text, file name and line once, and writeObject writes them back as line, fileName, condition
 * inside the braces the base class emits. getConditionValue returns the condition text, which
 * PathJSONObject hashes when it orders paths.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

public class ConditionJSONObject extends BaseJSONObject implements IBaseCondition
{
  private final String _sCondition;
  private final String _sLocationFile;
  private final int _locationLine;

  public ConditionJSONObject( JSONObject jsonObject )
  {
    super( jsonObject );
    // getString and getInt throw if a key is missing or has the wrong type, so every condition
    // object must hold all three keys.
    _sCondition = jsonObject.getString( "condition" );
    _sLocationFile = jsonObject.getString( "fileName" );
    _locationLine = jsonObject.getInt( "line" );
  }

  @Override
  protected String[] getExpectedKeys()
  {
    return new String[]{ "condition", "fileName", "line" };
  }

  @Override
  public String getConditionValue()
  {
    return _sCondition;
  }

  @Override
  protected void writeObject( String indent, Writer writer )
    throws IOException
  {
    writer.write( indent + UPreconditionJSONWriter.createIntField( "line", _locationLine ) + ",\n" );
    writer.write( indent + UPreconditionJSONWriter.createStringField( "fileName", _sLocationFile ) + ",\n" );
    // The last field has no trailing comma; the base class appends any leftover input keys, each
    // with its own leading comma.
    writer.write( indent + UPreconditionJSONWriter.createStringField( "condition", _sCondition ) );
  }

  @Override
  public void writeCondition( String indent, Writer writer )
    throws IOException
  {
    write( indent, writer );
  }

}
