package com.ellelia.xtest.language.api.models;

/**
 * A constraint on a value (for example on the value a method returns when it fails).
 */
public interface ILValueConstraint {

  ILValueConstraintType getType();

  /**
   * The kind of a constraint (a relation, a conjunction, ...).
   */
  interface ILValueConstraintType {

    /**
     * Returns the kind meaning the opposite.
     */
    ILValueConstraintType negate();
  }
}
