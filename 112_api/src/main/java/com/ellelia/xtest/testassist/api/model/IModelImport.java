package com.ellelia.xtest.testassist.api.model;

/**
 * Represents an import defined in a Java source file.
 */
public interface IModelImport extends IModelElement {

  /**
   * Returns <code>true</code> if the name of this import ends with a
   * wildcard (for example, <code>org.example.*</code>).
   *
   * @return <code>true</code> if this is an import-on-demand declaration or
   *         <code>false</code> otherwise.
   */
  boolean isOnDemand();

  /**
   * Returns <code>true</code> if this import defines either a static type
   * member import (for example, <code>import static
   * org.example.SomeClass.MEMBER_A</code>) or import-static-on-demand (for
   * example, <code>import static org.example.SomeClass.*</code>).
   *
   * @return <code>true</code> if this is a static type member import
   *         declaration; <code>false</code> otherwise.
   * @throws ModelException
   */
  boolean isStatic() throws ModelException;

}
