package com.ellelia.xtest.cpp.flowanalyzer.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties shared by the listeners while one model unit of the IL dump is parsed, and the reader
 * of the dump.
 */
public class ParseContext {

  /**
   * Keys are free-form. A missing key reads as null, the same as a key set to null.
   */
  private final Map<String, Object> _properties = new HashMap<String, Object>();
  private final ILDataReader _reader;

  public ParseContext() {
    // Without a reader, getReader returns null.
    this( null );
  }

  public ParseContext( ILDataReader reader ) {
    _reader = reader;
  }

  /**
   * Returns the reader of the IL dump being parsed, null when the context parses no dump.
   */
  public ILDataReader getReader() {
    return _reader;
  }

  public void setProperty( String sName, Object value ) {
    _properties.put( sName, value );
  }

  public Object getProperty( String sName ) {
    return _properties.get( sName );
  }

  public void removeProperty( String sName ) {
    _properties.remove( sName );
  }
}
