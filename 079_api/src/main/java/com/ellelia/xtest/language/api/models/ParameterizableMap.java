package com.ellelia.xtest.language.api.models;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a rule, by name. An absent boolean reads as false, an absent number as 0 and an
 * absent list as an empty list.
 */
public class ParameterizableMap implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<String, Object> _values = new HashMap<String, Object>();

  public ParameterizableMap() {
  }

  /**
   * Replaces the values of this map with those of the other map.
   */
  public void copyFrom( ParameterizableMap other ) {
    _values.clear();
    // Values are shared, not copied: a list stored in both maps is the same instance.
    _values.putAll( other._values );
  }

  /**
   * Returns the values by name.
   */
  public Map<String, Object> getMap() {
    // The live map: writes to it change this object directly.
    return _values;
  }

  public Boolean getBooleanValue( String sKey ) {
    Object value = _values.get( sKey );
    if( value instanceof Boolean ) {
      return (Boolean)value;
    }
    // Text is read case-insensitively, so "TRUE" gives true. Any other text, such as "yes", gives
    // false.
    return Boolean.valueOf( value != null && Boolean.parseBoolean( value.toString() ) );
  }

  public void setBooleanValue( String sKey, boolean bValue ) {
    _values.put( sKey, Boolean.valueOf( bValue ) );
  }

  public String getStringValue( String sKey ) {
    Object value = _values.get( sKey );
    return value == null ? null : value.toString();
  }

  public void setStringValue( String sKey, String sValue ) {
    _values.put( sKey, sValue );
  }

  public Integer getIntegerValue( String sKey ) {
    Object value = _values.get( sKey );
    if( value instanceof Number ) {
      // Other numbers are narrowed: a Long 5000000000 gives 705032704, and a Double 2.9 gives 2.
      return Integer.valueOf( ((Number)value).intValue() );
    }
    // The text is trimmed, so " 42 " gives 42. Non-numeric text throws NumberFormatException.
    return Integer.valueOf( value == null ? 0 : Integer.parseInt( value.toString().trim() ) );
  }

  public void setIntegerValue( String sKey, int iValue ) {
    _values.put( sKey, Integer.valueOf( iValue ) );
  }

  public Long getLongValue( String sKey ) {
    Object value = _values.get( sKey );
    if( value instanceof Number ) {
      return Long.valueOf( ((Number)value).longValue() );
    }
    // Trimmed as for integers. Non-numeric text throws NumberFormatException.
    return Long.valueOf( value == null ? 0 : Long.parseLong( value.toString().trim() ) );
  }

  public void setLongValue( String sKey, long lValue ) {
    _values.put( sKey, Long.valueOf( lValue ) );
  }

  public Double getDoubleValue( String sKey ) {
    Object value = _values.get( sKey );
    if( value instanceof Number ) {
      return Double.valueOf( ((Number)value).doubleValue() );
    }
    return Double.valueOf( value == null ? 0 : Double.parseDouble( value.toString().trim() ) );
  }

  public void setDoubleValue( String sKey, double dValue ) {
    _values.put( sKey, Double.valueOf( dValue ) );
  }

  /**
   * Returns the list of table entries of the parameter.
   */
  @SuppressWarnings( "unchecked" )
  public List<IElementInfo> getListValue( String sKey ) {
    Object value = _values.get( sKey );
    // Any value that is not a list gives an empty, unmodifiable list. The list's elements are not
    // checked.
    return value instanceof List ? (List<IElementInfo>)value : Collections.<IElementInfo>emptyList();
  }

  public void setListValue( String sKey, List<IElementInfo> elements ) {
    // The list is stored as given, so later changes to it show here.
    _values.put( sKey, elements );
  }

  @Override
  public String toString() {
    return _values.toString();
  }
}
