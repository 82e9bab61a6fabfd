package com.ellelia.xtest.cpp.flowanalyzer.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties shared by the listeners while one model unit of the IL dump is parsed.
 */
public class ParseContext {

  private final Map<String, Object> _properties = new HashMap<String, Object>();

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
