package com.ellelia.jtest.database.api.entities;

import java.util.Set;

/**
 * A type of the globals database.
 */
public interface IGType extends IGItem {

  /** @return the unique identifier of the type */
  String getIdentifier();

  /** @return the kind of the type (class, interface, enum, annotation, anonymous) */
  String getKind();

  String getPackageName();

  String getQualifiedName();

  /**
   * Kept beside getKind, which also names interfaces.
   */
  boolean isInterface();

  IGCompilation getCompilation();

  Set<IGMethod> getMethods();

  /** @return the inheritances where this type is the child */
  Set<IGInheritance> getParents();

  /** @return the inheritances where this type is the parent */
  Set<IGInheritance> getChildren();
}
