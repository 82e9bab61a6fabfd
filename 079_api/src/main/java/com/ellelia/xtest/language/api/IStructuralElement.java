package com.ellelia.xtest.language.api;

/**
 * An element nested in another element.
 */
public interface IStructuralElement extends IModelElement {

  /**
   * Returns the element enclosing this one, or null for a top level element.
   */
  IModelElement getParent();
}
