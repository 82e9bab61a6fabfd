package com.ellelia.xtest.testassist.api.model;

import java.util.List;

/**
 * Visitor that stops at the first annotation whose qualified name is in the given list;
 * _annotation holds it.
 */
public class HasAnyAnnotationFinder implements IAnnotatableVisitor { 
  private final List<String> _qnames;
  
  /**
   * The found annotation.
   */
  public IModelAnnotation _annotation = null;

  /**
   * Creates a new annotation finder for the given annotation type name.
   * 
   * @param qnames the list of qualified names to search for.
   */
  public HasAnyAnnotationFinder( List<String> qnames ) {
    // The list is kept by reference, not copied.
    _qnames = qnames;
  }

  @Override
  public boolean visit( IAnnotatableModelElement element, IModelAnnotation annotation ) throws ModelException {
    if( _qnames.contains(annotation.getQName())) {
      _annotation = annotation;
      return true;
    }
    return false;
  } 

  /**
   * Returns <code>true</code> if the annotation was found.
   */
  public boolean found() {
    if( _annotation != null ) {
      return true;
    }
    return false;    
  }
 }
