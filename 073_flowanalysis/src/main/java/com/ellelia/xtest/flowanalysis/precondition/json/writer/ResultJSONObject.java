/*
 * Models one analysis result for an entry point method: its file, method, optional target object
 * type, method kinds, lines to cover, variable descriptions and paths. The constructor parses and
 * sorts each list, and passes the entry point file to every path so its line groups can rank that
 * file first. writeObject then writes the fields in a fixed order, nesting the variable and path
 * objects through the shared array writer. Results sort by file, then by first line to cover, then
 * by method.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultJSONObject extends BaseJSONObject implements Comparable< ResultJSONObject >
{

  private final String _entryPointMethod;
  private final String _entryPointFile;
  private final String _sTargetObjectType;
  private final String _sMethodKinds;
  private final List< Integer > _linesToCover;
  private final List< VariableDescriptionJSONObject > _variables;
  private final List< PathJSONObject > _paths;

  public ResultJSONObject( JSONObject jsonObject )
  {
    super( jsonObject );
    _entryPointMethod = jsonObject.getString( "entryPointMethod" );
    _entryPointFile = jsonObject.getString( "entryPointFile" );
    // Read through a helper because this key may be absent; null then means the field is skipped
    // on output.
    _sTargetObjectType = readTargetObjectType( jsonObject );
    _sMethodKinds = jsonObject.getString( "methodKinds" );
    _linesToCover = createLinesToCover( jsonObject.getJSONArray( "linesToCover" ) );
    _variables = createVariableDesc( jsonObject.getJSONArray( "variableDesc" ) );
    // Must run after _entryPointFile is set, since each path is built with that value.
    _paths = createPath( jsonObject.getJSONArray( "paths" ) );
  }

  private List< Integer > createLinesToCover( JSONArray jsonArray )
  {
    List< Integer > result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( jsonArray.getInt( i ) );
    }
    // Sorted ascending so that index 0 holds the smallest line, which compareTo reads.
    Collections.sort( result );
    return result;
  }

  private List< VariableDescriptionJSONObject > createVariableDesc( JSONArray jsonArray )
  {
    List< VariableDescriptionJSONObject > result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( new VariableDescriptionJSONObject( jsonArray.getJSONObject( i ) ) );
    }
    Collections.sort( result );
    return result;
  }

  private List< PathJSONObject > createPath( JSONArray jsonArray )
  {
    List< PathJSONObject > result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( new PathJSONObject( jsonArray.getJSONObject( i ), _entryPointFile ) );
    }
    Collections.sort( result );
    return result;
  }

  @Override
  protected String[] getExpectedKeys()
  {
    return new String[]{ "entryPointMethod", "entryPointFile", "targetObjectType", "linesToCover", "methodKinds", "variableDesc", "paths"};
  }

  @Override
  protected void writeObject( String indent, Writer writer )
    throws IOException
  {
    final String nextIndent = indent + "    ";

    writer.write( indent + UPreconditionJSONWriter.createStringField( "entryPointFile", _entryPointFile ) + ",\n" );
    writer.write( indent + UPreconditionJSONWriter.createStringField( "entryPointMethod", _entryPointMethod ) + ",\n" );
    // The value is null only when the input lacked the key, so an absent key stays absent in the
    // output rather than being written as null.
    if( _sTargetObjectType != null ) {
      writer.write( indent + UPreconditionJSONWriter.createStringField( "targetObjectType", _sTargetObjectType ) + ",\n" );
    }
    writer.write( indent + UPreconditionJSONWriter.createStringField( "methodKinds", _sMethodKinds ) + ",\n" );
    writer.write( indent + UPreconditionJSONWriter.createIntArrayInLineField( "linesToCover", _linesToCover ) + ",\n" );
    writer.write( indent );
    UPreconditionJSONWriter.writeArrayInNewLineField( "variableDesc", _variables, nextIndent, writer );
    writer.write( ",\n" );
    writer.write( indent );
    // paths closes the object without a trailing comma; the base class appends any leftover keys
    // after it.
    UPreconditionJSONWriter.writeArrayInNewLineField( "paths", _paths, nextIndent, writer );
  }

  @Override
  public int compareTo( ResultJSONObject o )
  {
    int result = _entryPointFile.compareTo( o._entryPointFile );
    if( result != 0 ) {
      return result;
    }

    int thisMinLineToCover = _linesToCover.size() == 0 ? -1 : _linesToCover.get( 0 );
    int otherMinLineToCover = o._linesToCover.size() == 0  ? -1 : o._linesToCover.get( 0 );
    result = thisMinLineToCover - otherMinLineToCover;

    if( result != 0 ) {
      return result;
    }

    // When file and first line are both tied, the method name decides.
    return _entryPointMethod.compareTo( o._entryPointMethod );
  }

  private static final String readTargetObjectType( JSONObject jsonObject )
  {
    String sTargetObjectType = null;
    if( jsonObject.has( "targetObjectType" ) ) {
      sTargetObjectType = jsonObject.getString( "targetObjectType" );
    }
    return sTargetObjectType;
  }

}
