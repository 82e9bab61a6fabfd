package com.ellelia.xtest.common;

/**
 * An object that can visit another object.
 */
public interface IVisitor<T> {

  /**
   * Visits a given object.
   */
  void visit(T t);
}
