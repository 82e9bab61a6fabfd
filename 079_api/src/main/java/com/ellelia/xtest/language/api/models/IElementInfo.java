package com.ellelia.xtest.language.api.models;

import java.util.Map;

/**
 * An entry of a table of the settings (a method, a type, an API, ...): its properties by name.
 */
public interface IElementInfo extends Cloneable {

  /**
   * Zero length, so the shared array cannot be changed.
   */
  IElementInfo[] EMPTY = {};

  /**
   * Returns the id of the entry, or null.
   */
  String getId();

  void setId( String sId );

  /**
   * Returns all properties except the activity marker (unmodifiable).
   */
  Map<String, PropertyInfo> getAllProperties();

  /**
   * Returns the property; an absent property is {@link PropertyInfo#NULL_PROPERTY}.
   */
  PropertyInfo getProperty( String sPropertyName );

  void setProperty( String sPropertyName, String sValue );

  void removeProperty( String sPropertyName );

  boolean isActive();

  /**
   * Redeclared public so callers can clone through the interface; Object.clone is protected.
   */
  Object clone();
}
