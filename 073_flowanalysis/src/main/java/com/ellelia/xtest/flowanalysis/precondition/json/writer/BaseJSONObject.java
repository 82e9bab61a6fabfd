package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Base for wrappers that print a parsed JSON object in a fixed field order with fixed indentation,
 * so output is stable between runs. Subclasses write their known keys; any other keys follow,
 * sorted.
 */
public abstract class BaseJSONObject
{

  /**
   * JSONObject to adaptation
   */
  private JSONObject _jsonObject;

  public BaseJSONObject( JSONObject jsonObject )
  {
    _jsonObject = jsonObject;
  }

  /**
   * Writes raw java properties. This methods should be implements by inherits classes.
   *
   * @param indent
   *          indent before each line
   * @param writer
   *          writer to output result
   * @throws IOException
   */
  protected abstract void writeObject( String indent, Writer writer )
    throws IOException;

  /**
   * List of JSON String field which should be handled
   *
   * @return should return empty list if implementation not handle string key field
   */
  protected abstract String[] getExpectedKeys();

  /**
   * Writes java object to JSON object.
   *
   * @param indent
   *          indent before each line
   * @param writer
   *          writer to output result
   * @throws IOException
   */
  public final void write( String indent, Writer writer )
    throws IOException
  {
    final String nextIndent = indent + "    ";
    writer.write( indent + "{\n" );
    writeObject( nextIndent, writer );
    // Unknown keys go after the known fields, so nothing in the input is dropped even when a
    // subclass does not handle it.
    writeLeftKeys( indent, writer );
    writer.write( "\n" + indent + "}" );
  }

  /**
   * Each extra key is written with its value in JSON form, so nested objects and numbers keep
   * their type. A comma separates each of these lines from the field before it.
   */
  private void writeLeftKeys( String indent, Writer writer )
    throws IOException
  {
    List< String > keys = new ArrayList<>();
    Iterator< String > it = _jsonObject.keys();
    while( it.hasNext() ) {
      keys.add( it.next() );
    }
    for( String expectedKey : getExpectedKeys() ) {
      keys.remove( expectedKey );
    }
    // With no extra keys nothing is written, so the closing brace follows the last known field
    // directly.
    if( keys.size() == 0 ) {
      return;
    }
    // Sorting makes the order of extra keys independent of the input's key order.
    Collections.sort( keys );
    for( String sKey : keys ) {
      writer.write( ",\n" + indent + JSONObject.quote( sKey ) + ":" + JSONObject.valueToString( _jsonObject.get( sKey ) ) );
    }
  }
}
