package com.ellelia.xtest.testassist.api.model;

/**
 * Most basic type of an element representing a logical component in the
 * source. An element may exist in or outside of a Java project.
 */
public interface IModelElement {

  /**
   * Name of the element as it appears on the element's  identifier itself.
   *
   * @return the element name.
   */
  String getName() throws ModelException;

  /**
   * Qualified name of the element.
   *
   * @return the element's qualified name.
   */
  String getQName() throws ModelException;

}
