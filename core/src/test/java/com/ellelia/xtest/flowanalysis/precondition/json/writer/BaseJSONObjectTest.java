package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Writes a variable description that carries keys beyond the known fields and reads it back.
 */
public class BaseJSONObjectTest {

  @Test
  public void extraKeysAreWrittenAsValidJson() throws Exception {
    // "rank" and "note" are beyond the known variable fields; they must come out as valid JSON
    // with their values and types kept.
    JSONObject input = new JSONObject( "{\"name\":\"p\",\"sig\":\"int*\",\"kind\":\"Parameter\",\"type\":\"int*\","
                                       + "\"rank\":2,\"note\":\"first\"}" );
    StringWriter writer = new StringWriter();
    new VariableDescriptionJSONObject( input ).write( "", writer );

    JSONObject written = new JSONObject( writer.toString() );
    assertEquals( "p", written.getString( "name" ) );
    // rank must stay the number 2, not turn into the string "2".
    assertEquals( 2, written.get( "rank" ) );
    assertEquals( "first", written.getString( "note" ) );
  }
}
