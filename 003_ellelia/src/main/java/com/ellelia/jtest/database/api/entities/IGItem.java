package com.ellelia.jtest.database.api.entities;

/**
 * An item stored in the globals database.
 */
public interface IGItem {

  /** @return the database id */
  Long getId();
}
