package com.ellelia.jtest.database.api.entities;

/**
 * An annotation of a type.
 */
public interface IGAnnotationMarker extends IGItem {

  String getName();

  /**
   * The annotated type; many markers can refer to one type.
   */
  IGType getType();
}
