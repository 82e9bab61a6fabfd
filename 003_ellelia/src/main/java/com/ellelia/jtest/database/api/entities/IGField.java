package com.ellelia.jtest.database.api.entities;

/**
 * A field or enum constant of the globals database.
 */
public interface IGField extends IGItem {

  /**
   * Field usages refer to fields by qualified id, not by this name.
   */
  String getName();

  IGType getType();
}
