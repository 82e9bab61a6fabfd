package com.ellelia.jtest.database.api.entities;

/**
 * A parent - child relation of two types.
 */
public interface IGInheritance extends IGItem {

  /**
   * Each inheritance appears in the child's parents and in the parent's children.
   */
  IGType getParent();

  IGType getChild();
}
