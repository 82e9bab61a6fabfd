/*
 * Top-level wrapper of the whole document. It requires a results array, parses each element into a
 * result, sorts the results, and writes them as its only field of its own; the base class writes
 * any other top-level keys after it. Calling write on this object produces the complete formatted
 * output.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RootJSONObject extends BaseJSONObject {

  private final List< ResultJSONObject > _results;

  public RootJSONObject( JSONObject object )
  {
    super( object );
    _results = createResults( object.getJSONArray( "results" ) );
  }

  private List< ResultJSONObject> createResults( JSONArray jsonArray )
  {
    List<ResultJSONObject> result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( new ResultJSONObject( jsonArray.getJSONObject( i ) ) );
    }
    Collections.sort( result );
    return result;
  }

  @Override
  protected String[] getExpectedKeys() {
    return new String[] {"results"};
  }

  @Override
  protected void writeObject(String indent, Writer writer) throws IOException {
    final String nextIndent = indent + "    ";
    writer.write( indent );
    UPreconditionJSONWriter.writeArrayInNewLineField( "results", _results, nextIndent, writer );
  }

}
