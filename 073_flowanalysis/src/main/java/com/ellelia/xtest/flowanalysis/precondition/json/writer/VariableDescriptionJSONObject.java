/*
 * Holds one variable description whose signature, kind, name and type are all required strings,
 * and writes them back in the order name, sig, kind, type.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

public class VariableDescriptionJSONObject extends BaseJSONObject implements Comparable< VariableDescriptionJSONObject >
{

  private final String _sig;
  private final String _kind;
  private final String _name;
  private final String _type;

  public VariableDescriptionJSONObject( JSONObject jsonObject )
  {
    super( jsonObject );
    // Each getString throws if its key is missing or is not a string.
    _sig = jsonObject.getString( "sig" );
    _kind = jsonObject.getString( "kind" );
    _name = jsonObject.getString( "name" );
    _type = jsonObject.getString( "type" );
  }

  @Override
  protected String[] getExpectedKeys()
  {
    return new String[]{ "sig", "kind", "name", "type" };
  }

  @Override
  protected void writeObject( String indent, Writer writer )
    throws IOException
  {
    writer.write( indent + UPreconditionJSONWriter.createStringField( "name", _name ) + ",\n" );
    writer.write( indent + UPreconditionJSONWriter.createStringField( "sig", _sig ) + ",\n" );
    writer.write( indent + UPreconditionJSONWriter.createStringField( "kind", _kind ) + ",\n" );
    writer.write( indent + UPreconditionJSONWriter.createStringField( "type", _type ) );
  }

  @Override
  public int compareTo( VariableDescriptionJSONObject o )
  {
    // Orders by name only, so descriptions that share a name keep their input order under the
    // stable sort in ResultJSONObject.
    return _name.compareTo( o._name );
  }

}
