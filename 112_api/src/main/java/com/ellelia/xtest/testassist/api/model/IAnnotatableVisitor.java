package com.ellelia.xtest.testassist.api.model;

/**
 * Interface for classes that wish to be notified about annotations within the hierarchy
 * visited by {@link AnnotatableUnitVisitor}.
 */
public interface IAnnotatableVisitor {

  /**
   * Visits the given annotation.
   *
   * @param element the annotatable element on which the annotation was defined.
   * @param annotation the annotation to visit.
   * @return <code>true</code> to signal that traversal should stop,
   *         <code>false</code> otherwise.
   */
  boolean visit( IAnnotatableModelElement element, IModelAnnotation annotation ) throws ModelException;

}
