package com.ellelia.xtest.results.violations;

/**
 * An instance of this interface is a descriptor for an element for an Insure result. Examples of
 * such elements are namespaces, classes, fields, or method.
 */

public interface IInsureViolationElementDescriptor extends ILegacyViolationElementDescriptor {

  /**
   * Returns the line number where the element is located.
   */
  public int getLineNumber();

}
