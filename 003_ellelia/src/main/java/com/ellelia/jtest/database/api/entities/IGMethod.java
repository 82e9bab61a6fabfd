package com.ellelia.jtest.database.api.entities;

/**
 * A method of the globals database.
 */
public interface IGMethod extends IGItem {

  String getName();

  /** @return the erased parameter list signature */
  String getParameters();

  /** @return the fully qualified signature */
  String getSignature();

  /**
   * All modifier flags are packed into one int.
   */
  int getModifiers();

  /**
   * Constructors are stored as methods and marked by this flag.
   */
  boolean isConstructor();

  boolean isGenericMethod();

  IGType getType();
}
