package com.ellelia.xtest.configuration.internal.rules.params.legacy;

import java.util.Map;

public interface IElementInfo extends Cloneable {

  /**
   * Shared zero-length array for callers that need an empty result.
   */
  IElementInfo[] EMPTY = {};

  String CUSTOM_ID_PREFIX = "custom_";

  /*
   * Returns unique element ID. May return null.
   */
  String getId();
  
  void setId(String sId);

  /*
   * @return Map containing all properties except of element activity marker.
   */
  Map getAllProperties();

  PropertyInfo getProperty( String sPropertyName );

  void setProperty( String sPropertyName, String sValue );

  void removeProperty( String propertyName );

  boolean isActive();

  Object clone();
}
