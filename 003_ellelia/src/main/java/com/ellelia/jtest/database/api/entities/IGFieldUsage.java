package com.ellelia.jtest.database.api.entities;

/**
 * A usage of a field.
 */
public interface IGFieldUsage extends IGItem {

  /** @return the qualified id of the used field */
  String getFieldQId();
}
