package com.ellelia.jtest.database.api.entities;

/**
 * A compilation unit (source file) of the globals database.
 */
public interface IGCompilation extends IGItem {

  /**
   * The owning project; removing the project removes this compilation.
   */
  IGProject getProject();
}
