package com.ellelia.xtest.testassist.api.model;

/**
 * Represents a field, a method, or nested type of a unit.
 */
public interface IModelMember extends IModelElement {

  /**
   * Gets the parent (enclosing) unit of this element.
   *
   * @return the parent type or <code>null</code>.
   */
  IModelUnit getParentUnit();

  /**
   * Retrieves the value of the int that encodes the modifiers and access level
   * for this member. The int can be inspected with the appropriate {@link
   * java.lang.reflect.Modifier} methods.
   */
  int getFlags() throws ModelException;

}
