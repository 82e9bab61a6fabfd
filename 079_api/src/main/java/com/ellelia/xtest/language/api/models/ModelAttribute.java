package com.ellelia.xtest.language.api.models;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One attribute of a method element in a model file: the name of the XML element and its XML
 * attributes (the properties). For example {@code <non-null/>} or
 * {@code <resource semantics="open" API="FILE"/>}.
 */
public class ModelAttribute {

  private final String _sAttributeName;
  private final Map<String, String> _properties;

  public ModelAttribute( String sAttributeName, Map<String, String> properties ) {
    _sAttributeName = sAttributeName;
    // Copying into a LinkedHashMap keeps the XML attribute order and means later changes to the
    // caller's map do not show here.
    _properties = new LinkedHashMap<String, String>( properties );
  }

  public String getAttributeName() {
    return _sAttributeName;
  }

  /**
   * Returns the property value, or null when the attribute does not have the property.
   */
  public String getProperty( String sName ) {
    return _properties.get( sName );
  }

  /**
   * Returns all properties (unmodifiable).
   */
  public Map<String, String> getProperties() {
    return Collections.unmodifiableMap( _properties );
  }

  @Override
  public String toString() {
    // For example {@code resource{semantics=open, API=FILE}}.
    return _sAttributeName + _properties;
  }
}
