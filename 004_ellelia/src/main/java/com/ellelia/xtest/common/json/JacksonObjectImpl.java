/*
 * Backs the JSONObject API with a Jackson ObjectNode held in _jacksonImpl, which every getter,
 * setter and query reads or changes in place. The numeric and boolean getters fetch the node
 * through getJackson and return native values directly. Otherwise they fall back to text parsing
 * in valueFromText or booleanFromText, and throw JSONException on failure; optInteger, optLong,
 * optDouble and optBoolean catch that and return a default. The put overloads reject null keys and
 * go through the private put, where a null value removes the key. Nested objects and arrays are
 * wrapped around the same child nodes, so edits through them change this tree.
 */
package com.ellelia.xtest.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Utility class containing a subset of JSONObject methods implemented using Jackson.
 * This class should not be referenced directly. Use {@link JSONObject}.
 */
abstract class JacksonObjectImpl {

  /**
   * Cast at construction, so a subclass that is not a JSONObject fails with ClassCastException
   * when created; the put methods return this reference so calls can be chained.
   */
  private final JSONObject _self = (JSONObject)this;

  /**
   * The backing tree; after construction only internalCreateObject replaces it, swapping in an
   * existing node.
   */
  private ObjectNode _jacksonImpl = null;

  JacksonObjectImpl() {
    // Starts as an empty object, so a new instance has length 0.
    _jacksonImpl = JSON.getObjectMapper().createObjectNode();
  }

  JacksonObjectImpl( String source ) throws JSONException {
    try {
      // readTree parses any JSON value. A root that is an array or a scalar fails this cast, and
      // that ClassCastException is wrapped like a parse error, so only JSON objects are accepted.
      _jacksonImpl = (ObjectNode)JSON.getObjectMapper().readTree( source );
    } catch( JsonProcessingException | ClassCastException e ) {
      throw new JSONException( e );
    }
  }

  public int getInt( String key ) throws JSONException {
    JsonNode jackson = getJackson( key );
    // Native int nodes are returned at once; anything else goes through the range check or text
    // parsing.
    if( jackson.isInt() ) {
      return jackson.intValue();
    }
    // A number outside int range, e.g. 3000000000, is rejected here; an in-range non-int number
    // such as 2.5 falls through to Jackson's asInt conversion.
    if( jackson.isNumber() && !jackson.canConvertToInt() ) {
      throw new JSONException( "Not a value of type Integer in: " + jackson );
    }
    // The text "42" parses to 42, which differs from the first default and is returned; "abc"
    // gives back both defaults, so valueFromText throws.
    return valueFromText( defaultValue -> jackson.asInt( defaultValue.intValue() ),
                          Integer.MAX_VALUE,
                          Integer.MIN_VALUE, // parses to itself on error
                          jackson );
  }

  public long getLong( String key ) throws JSONException {
    JsonNode jackson = getJackson( key );
    // There is no range check as in getInt, so any non-long node, int nodes included, is converted
    // by asLong or parsed from text.
    if( jackson.isLong() ) {
      return jackson.longValue();
    }
    return valueFromText( defaultValue -> jackson.asLong( defaultValue.longValue() ),
                          Long.MAX_VALUE,
                          Long.MIN_VALUE, // parses to itself on error
                          jackson );
  }

  public double getDouble( String key ) throws JSONException {
    JsonNode jackson = getJackson( key );
    // Integer nodes and numeric text are not floating-point and go through asDouble.
    if( jackson.isFloatingPointNumber() ) {
      return jackson.doubleValue();
    }
    return valueFromText( defaultValue -> jackson.asDouble( defaultValue.doubleValue() ),
                          Double.MAX_VALUE,
                          Double.MIN_VALUE, // parses to itself on error
                          jackson );
  }

  public boolean getBoolean( String key ) throws JSONException {
    JsonNode jackson = getJackson( key );
    if( jackson.isBoolean() ) {
      return jackson.booleanValue();
    }
    // A non-boolean node is accepted only if its text is true or false in any case, e.g. the
    // string "TRUE".
    return booleanFromText( jackson );
  }

  public String getString( String key ) throws JSONException {
    JsonNode jackson = getJackson( key );
    // Only textual nodes pass; numbers and booleans throw here, whereas optString returns their
    // text.
    if( jackson.isTextual() ) {
      return jackson.textValue();
    } else {
      throw new JSONException( "Not a string-like value: " + jackson );
    }
  }

  public JSONObject getJSONObject( String key ) throws JSONException {
    final JsonNode value = getJackson( key );
    if( !(value instanceof ObjectNode) ) {
      throw new JSONException( "Property \"" + key + "\" is not an object." );
    }
    // The wrapper shares the child node, so changes made through the returned object appear in
    // this one.
    return internalCreateObject( (ObjectNode)value );
  }

  public JSONArray getJSONArray( String key ) throws JSONException {
    final JsonNode value = getJackson( key );
    if( !(value instanceof ArrayNode) ) {
      throw new JSONException( "Property \"" + key + "\" is not an array." );
    }
    // Like getJSONObject, the returned array shares the child node with this tree.
    return JacksonArrayImpl.internalCreateArray( (ArrayNode)value );
  }

  public void append( String key, String value ) throws JSONException {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    // ObjectNode.get returns a NullNode for an explicit JSON null, so such a key counts as a
    // non-array and throws below.
    Object object = _jacksonImpl.get( key );
    if( object == null ) {
      // A missing key starts a one-element array and later calls add to it, e.g. append("k","a")
      // then append("k","b") gives ["a","b"].
      ArrayNode arrayNode = JSON.getObjectMapper().createArrayNode();
      arrayNode.add( value );
      _jacksonImpl.putIfAbsent( key, arrayNode );
    } else if( object instanceof ArrayNode ) {
      ((ArrayNode)object).add( value );
    } else {
      throw new JSONException( "Property \"" + key + "\" is not an array." );
    }
  }

  public Integer optInteger( String key, Integer defaultValue ) {
    try {
      // Any failure from getInt, such as a null key, a missing key or unparsable text, yields
      // defaultValue.
      return Integer.valueOf( getInt( key ) );
    } catch( Exception exc ) {
      return defaultValue;
    }
  }

  public Long optLong( String key, Long defaultValue ) {
    try {
      return Long.valueOf( getLong( key ) );
    } catch( Exception exc ) {
      return defaultValue;
    }
  }

  public Double optDouble( String key, Double defaultValue ) {
    try {
      return Double.valueOf( getDouble( key ) );
    } catch( Exception exc ) {
      return defaultValue;
    }
  }

  public Boolean optBoolean( String key, Boolean defaultValue ) {
    try {
      // getBoolean reports a missing key or text other than true/false with JSONException, which
      // maps to defaultValue.
      return Boolean.valueOf( getBoolean( key ) );
    } catch( JSONException exc ) {
      return defaultValue;
    }
  }

  public String optString( String key, String defaultValue ) {
    // No key check and no exception: a missing key gives defaultValue, and other values are
    // converted as computeOptString describes.
    final JsonNode jackson = _jacksonImpl.get( key );
    return computeOptString( defaultValue, jackson );
  }

  public String optString( String key ) {
    return optString( key, "" );
  }

  public JSONObject optJSONObject( String key ) {
    final JsonNode value = _jacksonImpl.get( key );
    // Null when the key is missing or holds a non-object; otherwise a wrapper that shares the
    // child node.
    return value instanceof ObjectNode ? internalCreateObject( (ObjectNode)value ) : null;
  }

  public JSONArray optJSONArray( String key ) {
    final JsonNode value = _jacksonImpl.get( key );
    return value instanceof ArrayNode ? JacksonArrayImpl.internalCreateArray( (ArrayNode)value ) : null;
  }

  public JSONObject put( String key, int value ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    // The boxed primitive is never null, so the primitive overloads always reach the setter; the
    // object overloads may remove the key instead.
    put( key, Integer.valueOf( value ), () -> _jacksonImpl.put( key, value ) );
    return _self;
  }

  public JSONObject put( String key, long value ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    put( key, Long.valueOf( value ), () -> _jacksonImpl.put( key, value ) );
    return _self;
  }

  public JSONObject put( String key, double value ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    put( key, Double.valueOf( value ), () -> _jacksonImpl.put( key, value ) );
    return _self;
  }

  public JSONObject put( String key, boolean value ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    put( key, Boolean.valueOf( value ), () -> _jacksonImpl.put( key, value ) );
    return _self;
  }

  public JSONObject put( String key, String value ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    // A null string removes the key rather than storing JSON null; putNull stores the null.
    put( key, value, () -> _jacksonImpl.put( key, value ) );
    return _self;
  }

  public JSONObject put( String key, JSONObject value ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    // Stores the other wrapper's own node, so later edits made through value also change this
    // tree.
    put( key, value, () -> _jacksonImpl.set( key, (value != null ? value.getImpl() : null) ) );
    return _self;
  }

  public JSONObject put( String key, JSONArray value ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    put( key, value, () -> _jacksonImpl.set( key, (value != null ? value.getImpl() : null) ) );
    return _self;
  }

  public JSONObject put( String key, Collection<String> value ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    // Turns the strings into a JSONArray and stores it like any array value.
    return put( key, new JSONArray( value ) );
  }

  /**
   * Runs the given setter for a non-null value, removes the key for a null value.
   */
  private void put( String key, Object value, Runnable impl ) {
    if( value != null ) {
      impl.run();
    } else {
      // For example, put("a", (String) null) on {"a":1} leaves {}, so has("a") becomes false.
      remove( key );
    }
  }

  public JSONObject putNull( String key ) {
    if( key == null ) {
      throw new JSONException( "Null key not allowed" );
    }
    // Unlike put with a null value, this keeps the key with an explicit JSON null, so both has and
    // isNull return true.
    _jacksonImpl.putNull( key );
    return _self;
  }

  public void putOpt( String key, Integer value ) {
    // Does nothing for a null key or value, instead of throwing or removing the key.
    if( key != null && value != null ) {
      put( key, value.intValue() );
    }
  }

  public void putOpt( String key, String value ) {
    if( key != null && value != null ) {
      put( key, value );
    }
  }

  public void remove( String key ) {
    _jacksonImpl.remove( key );
  }

  public boolean has( String key ) {
    return _jacksonImpl.has( key );
  }

  public boolean isNull( String key ) {
    final JsonNode value = _jacksonImpl.get( key );
    // True both for a missing key and for an explicit JSON null.
    return value == null || value.isNull();
  }

  public Iterator<String> keys() {
    return _jacksonImpl.fieldNames();
  }

  public int length() {
    return _jacksonImpl.size();
  }

  public boolean similar( JSONObject actual ) {
    // Compares the two trees with Jackson's deep equality; a null argument throws
    // NullPointerException.
    return _jacksonImpl.equals( actual.getImpl() );
  }

  public String toString( int indentFactor ) {
    // the indentation is fixed by Jackson's pretty printer, indentFactor is ignored
    return _jacksonImpl.toPrettyString();
  }

  @Override
  public String toString() {
    // Compact single-line JSON, unlike the pretty-printed toString(int).
    return _jacksonImpl.toString();
  }

  /**
   * Shared lookup for the typed getters. A null key and a missing key both throw, while an
   * explicit JSON null comes back as a node for the caller to convert or reject.
   */
  private JsonNode getJackson( String key ) throws JSONException {
    if( key == null ) {
      throw new JSONException( "Null key." );
    }
    final JsonNode value = _jacksonImpl.get( key );
    if( value == null ) {
      throw new JSONException( "No value for property " + key );
    }
    return value;
  }

  ObjectNode getImpl() {
    return _jacksonImpl;
  }

  /**
   * Strings pass through unchanged; any other object is wrapped in a Jackson POJO node.
   */
  protected static Object wrapImpl( Object object ) {
    if( object instanceof String ) {
      return object;
    } else {
      return JSON.getObjectMapper()
                 .getNodeFactory()
                 .pojoNode( object );
    }
  }

  /**
   * Optional string value of a node:
   * <ul>
   * <li>If the node is missing, defaultValue is returned.
   * <li>If the value is a string, it is returned as is.
   * <li>If the value is an object or array, its JSON representation is returned.
   * <li>Otherwise the text of the value is returned, or defaultValue if it has none.
   * </ul>
   * For non-standard text formats use {@link #valueFromText(Function, Number, Number, JsonNode)}.
   */
  static String computeOptString( String defaultValue, JsonNode jackson ) {
    if( jackson == null ) {
      return defaultValue;
    } else if( jackson.isTextual() ) {
      return jackson.textValue();
    } else if( jackson.isContainerNode() ) {
      return jackson.toString();
    } else {
      // A number node 12 gives "12" and a boolean true gives "true".
      return jackson.asText( defaultValue );
    }
  }

  /**
   * Parses a numeric value using the given parser. If the value cannot be parsed to the requested
   * type, an exception is thrown.
   */
  static <N extends Number> N valueFromText( Function<N, N> parser, N default1, N default2, JsonNode jackson ) {
    // The parser returns its argument on failure, so a result other than default1 is a successful
    // parse, e.g. "42" gives 42.
    N result = parser.apply( default1 );
    if( !result.equals( default1 ) ) {
      return result;
    }
    // Jackson nodes don't offer a method like asInt(int defaultValue, int expectedValue),
    // so a second default tells a real value equal to default1 from a failed parse
    if( !parser.apply( default2 ).equals( default2 ) ) {
      // Example for int: "2147483647" parses to Integer.MAX_VALUE, equal to default1; the retry
      // with MIN_VALUE again yields MAX_VALUE, so the value is real and returned.
      return result; // from default1
    }
    // Reached only when the text fails under both defaults, e.g. "abc"; the type name comes from
    // default1, such as Integer.
    throw new JSONException( "Not a value of type " + default1.getClass().getSimpleName() + " in: " + jackson );
  }

  /**
   * Accepts only true and false values, case insensitive.
   */
  static boolean booleanFromText( JsonNode jackson ) {
    // asText gives a number's digits, so 1 or 0 is rejected rather than read as a boolean.
    String sBoolean = jackson.asText();
    if( "true".equalsIgnoreCase( sBoolean ) ) {
      return true;
    } else if( "false".equalsIgnoreCase( sBoolean ) ) {
      return false;
    }
    throw new JSONException( "Not a boolean-like value: " + jackson );
  }

  static JSONObject internalCreateObject( ObjectNode value ) {
    // The no-argument constructor builds an empty node that is thrown away at once; the new
    // wrapper then shares value with its source.
    JacksonObjectImpl jsonObject = new JSONObject();
    jsonObject._jacksonImpl = value;
    return (JSONObject)jsonObject;
  }
}
