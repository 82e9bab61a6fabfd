package com.ellelia.xtest.testassist.api.model;

/**
 * Capability interface to be layered on top of other model element interfaces (such
 * as units, methods and fields) to indicate that they are also able to support
 * annotations.
 */
public interface IAnnotatableModelElement {
  
  /**
   * Returns a collection of all the annotations that have been defined on this
   * model element, or an empty collection if no annotations exist.
   *
   * @return the list of all annotations defined on this model element or an
   *         empty collection.
   */
  IModelAnnotation[] getAnnotations() throws ModelException;

}
