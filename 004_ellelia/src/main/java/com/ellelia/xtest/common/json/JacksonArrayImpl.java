package com.ellelia.xtest.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Iterator;

abstract class JacksonArrayImpl
{
  /**
   * Only valid because JSONArray is the sole expected subclass; any other subclass fails with
   * ClassCastException at construction.
   */
  private final JSONArray _self = (JSONArray)this;

  private ArrayNode _jacksonImpl = null;

  /**
   * Creates an empty array. 
   */
  public JacksonArrayImpl()
  {
    _jacksonImpl = JSON.getObjectMapper().createArrayNode();
  }

  /**
   * Creates array from a given string.
   * @param source String containing an JSON
   * @throws  JSONException if the parsing fails
   */
  public JacksonArrayImpl( String source ) throws JSONException
  {
    try {
      // Input whose top level is not an array, such as an object, fails the cast and is reported
      // as a JSONException.
      _jacksonImpl = (ArrayNode)JSON.getObjectMapper().readTree( source );
    } catch( JsonProcessingException | ClassCastException e ) {
      throw new JSONException( e );
    }
  }
  
  /**
   * Creates array from a given collection.
   */
  public JacksonArrayImpl( Collection<String> collection )
  {
    _jacksonImpl = JSON.getObjectMapper().createArrayNode();
    // A null collection gives an empty array instead of an error.
    if(collection == null){
      return;
    }
    
    Iterator<String> iter = collection.iterator();
    while( iter.hasNext() ) {
      put( iter.next() );
    }
  }


  /**
   * Returns the value of a value under given index as an integer.
   * 
   * @throws  JSONException when value is not a number.
   */
  public int getInt(int index ) throws JSONException
  {
    JsonNode jackson = getJackson( index );
    if( jackson.isInt() ) {
      return jackson.intValue();
    }
    if( jackson.isNumber() && !jackson.canConvertToInt() ) {
      throw new JSONException( "Not a value of type Integer in: " + jackson );
    }
    
    // Non-int values are converted from text; the maximum and minimum bounds are passed to the
    // shared conversion helper.
    return JacksonObjectImpl.valueFromText( 
      defaultEntry -> jackson.asInt( defaultEntry.intValue() ), Integer.MAX_VALUE, Integer.MIN_VALUE, jackson );
  }

  /**
   * Returns the value of a value under given index as a long.
   * 
   * @throws JSONException when value is not a number.
   */
  public long getLong( int index ) throws JSONException
  {
    JsonNode jackson = getJackson( index );
    if( jackson.isLong() ) {
      return jackson.longValue();
    }
    
    return JacksonObjectImpl.valueFromText( 
      defaultEntry -> jackson.asLong( defaultEntry.longValue() ), Long.MAX_VALUE, Long.MIN_VALUE, jackson );

  }

  /**
   * Returns the value of a value under given index as a double.
   * @throws  JSONException when value is not a number.
   */
  public double getDouble( int index ) throws JSONException
  {
    JsonNode jackson = getJackson( index );
    if( jackson.isFloatingPointNumber() ) {
      return jackson.doubleValue();
    }

    return JacksonObjectImpl.valueFromText( 
      defaultEntry -> jackson.asDouble( defaultEntry.doubleValue() ), Double.MAX_VALUE, Double.MIN_VALUE, jackson );

  }

  /**
   * Returns the value of a value under given index as a boolean.
   * @throws  JSONException when value is not a boolean.
   */
  public boolean getBoolean( int index ) throws JSONException
  {
    JsonNode jackson = getJackson( index );
    if( jackson.isBoolean() ) {
      return jackson.booleanValue();
    }
    
    return JacksonObjectImpl.booleanFromText( jackson );
  }

  /**
   * Returns the value of a value under given index as a string.
   * @throws  JSONException when value is not a string-like (text).
   */
  public String getString( int index ) throws JSONException
  {
    JsonNode jackson = getJackson( index );
    if( jackson.isTextual() ) {
      return jackson.textValue();
    }
    
    throw new JSONException( "Not a string-like value: " + jackson );
  }

  /**
   * Returns the value of a value under given index as a JSONObject.
   * @throws  JSONException when value is not an instance of JSONObject.
   */
  public JSONObject getJSONObject( int index ) throws JSONException
  {
    JsonNode value = getJackson( index );
    if( !( value instanceof ObjectNode ) ) {
      throw new JSONException( "Element \"" + index + "\" is not an object." );
    }

    return JacksonObjectImpl.internalCreateObject( (ObjectNode)value );
  }

  /**
   * Returns the value of a value under given index as a JSONArray.
   * @throws  JSONException when value is not an instance of JSONArray.
   */
  public JSONArray getJSONArray( int index ) throws JSONException
  {
    JsonNode value = getJackson( index );
    if( !( value instanceof ArrayNode ) ) {
      throw new JSONException( "Element \"" + index + "\" is not an array." );
    }

    return JacksonArrayImpl.internalCreateArray( (ArrayNode)value );
  }

  /**
   * Returns the value of a value under given index as a Integer. If value is not a number of if not exists then default
   * value is returned.
   */
  public Integer optInteger( int index, Integer defaultValue )
  {
    // Any failure, including a wrong index, a null value or a type mismatch, falls back to
    // defaultValue.
    try {
      return getInt( index );
    } catch( Exception exc ) {
    }
    return defaultValue;
  }

  /**
   * Returns the value of a value under given index as a Long. If value is not a number of if not exists then default
   * value is returned.
   */
  public Long optLong( int index, Long defaultValue )
  {
    try {
      return getLong( index );
    } catch( Exception exc ) {
    }
    return defaultValue;
  }

  /**
   * Returns the value of a value under given index as a Double. If value is not a number of if not exists then default
   * value is returned.
   */
  public Double optDouble( int index, Double defaultValue )
  {
    try {
      return getDouble( index );
    } catch( Exception exc ) {
    }
    return defaultValue;
  }

  /**
   * Returns the value of a value under given index as a Boolean. If value is not a boolean of if not exists then default
   * value is returned.
   */
  public Boolean optBoolean( int index, Boolean defaultValue )
  {
    try {
      return getBoolean( index );
    } catch( Exception exc ) {
    }
    return defaultValue;
  }

  /**
   * Returns optional value of a property as String. If property is not found or it cannot be converted to String then
   * defaultValue is returned.
   */
  public String optString( int index, String defaultValue )
  {
    // ArrayNode.get returns null for an index out of range, so no exception is thrown here.
    JsonNode jackson = _jacksonImpl.get( index );
    return JacksonObjectImpl.computeOptString( defaultValue, jackson );
  }

  /**
   * Returns optional value of a property as String. If property is not found or it cannot be converted to String then
   * an empty string ("") is returned.
   */
  public String optString( int index )
  {
    return optString( index, "" );
  }

  /**
   * Returns optional value of a property as instance of JSONObject. If property is not found or is not JSON object then
   * null is returned.
   */
  public JSONObject optJSONObject( int index )
  {
    JsonNode value = _jacksonImpl.get( index );
    // An out-of-range index or a non-object element gives null instead of an exception.
    return (value instanceof ObjectNode) ? JacksonObjectImpl.internalCreateObject( (ObjectNode)value ) : null;
  }

  /**
   * Returns optional value of a property as instance of JSONArray. If property is not found or is not JSON array then
   * null is returned.
   */
  public JSONArray optJSONArray( int index )
  {
    JsonNode value = _jacksonImpl.get( index );
    return (value instanceof ArrayNode) ? JacksonArrayImpl.internalCreateArray( (ArrayNode)value ) : null;
  }

  /**
   * Appends the value to the end of the array.
   */
  
  public JSONArray put( int value ) {
    _jacksonImpl.add( value );
    return _self;
  }
  
  /**
   * Appends the value to the end of the array.
   */
  public JSONArray put( long value ) {
    _jacksonImpl.add( value );
    return _self;
  }

  /**
   * Appends the value to the end of the array.
   */
  public JSONArray put( double value ) {
    _jacksonImpl.add( value );
    return _self;
  }

  /**
   * Appends the value to the end of the array.
   */
  public JSONArray put( boolean value ) {
    _jacksonImpl.add( value );
    return _self;
  }

  /**
   * Appends the value to the end of the array.
   */
  public JSONArray put( String value ) {
    _jacksonImpl.add( value );
    return _self;
  }

  /**
   * Appends the value to the end of the array.
   */
  public JSONArray put( JSONObject value ) {
    // A null argument adds a JSON null element, so the array length still grows by one.
    _jacksonImpl.add( value != null ? value.getImpl() : null );
    return _self;
  }

  /**
   * Appends the value to the end of the array.
   */
  public JSONArray put( JSONArray value ) {
    _jacksonImpl.add( value != null? value.getImpl() : null );
    return _self;
  }

  /**
   * Returns an array length.
   */
  public int length() {
    return _jacksonImpl.size();
  }

  /**
   * Checks if two arrays are similar (equivalent). It means both have equal number of values and all of values are the same.
   */
  public boolean similar(JSONArray actual ) {
    // Compares the underlying trees deeply, so element order matters; a null argument throws
    // NullPointerException.
    return _jacksonImpl.equals( actual.getImpl() );
  }
 
  /**
   * Returns JSONArray converted to formatted JSON with indentation
   */
  public String toString( int indent ) {
    // The indent argument is ignored; the output always uses the library's default pretty printer.
    return _jacksonImpl.toPrettyString();
  }

  /**
   * Returns non-formatted JSON string.
   */
  @Override
  public String toString() {
    return _jacksonImpl.toString();
  }  
  
  private JsonNode getJackson( int index ) throws JSONException {
    // Checked first so that a bad index is reported as "Wrong index." rather than as a missing
    // value.
    if( index < 0 || index >= length() ) {
      throw new JSONException( "Wrong index." );
    }
    JsonNode value = _jacksonImpl.get( index );
    if( value == null ) {
      throw new JSONException( "Value not found" );
    }
    return value;
  }
  
  ArrayNode getImpl() {
    return _jacksonImpl;
  }
  
  static JSONArray internalCreateArray( ArrayNode arrayNode )
  {
    // Uses the no-argument constructor, then replaces its empty node; the returned array shares
    // arrayNode, so changes to either one show in both.
    JacksonArrayImpl jsonArray = new JSONArray();
    jsonArray._jacksonImpl = arrayNode;
    return (JSONArray)jsonArray;
  }
}
