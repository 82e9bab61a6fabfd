package com.ellelia.xtest.testassist.api.model;

import java.util.List;

/**
 * Utility class to visit annotations of a given unit.
 * <p>
 * Clients should not attempt to instantiate this class directly. Rather, use one
 * of the static helper methods provided by this class to perform the visiting.
 * 
 */
public class AnnotatableUnitVisitor {

  /**
   * The visitor to notify as we walk over the units.
   */
  private IAnnotatableVisitor _visitor;

  private AnnotatableUnitVisitor( IAnnotatableVisitor visitor ) {
    _visitor = visitor;
  }

  /**
   * Visits the given unit.
   * 
   * @param element the unit to visit.
   * @param visitor the visitor to notify during traversal.
   */
  public static void run( IModelUnit element, IAnnotatableVisitor visitor ) throws ModelException {
    // The result of the walk is dropped here; the visitor records whatever it needs.
    new AnnotatableUnitVisitor( visitor ).visit( element );
  }

  /**
   * Finds the first annotation matching one of the given qualified names within
   * the unit and its inherited units.
   * 
   * @param qnames the qualified names of the annotations to search for.
   * @return the finder holding the result of the search.
   */
  public static FirstAnnotationFinder findFirst( IModelUnit element, String...qnames ) throws ModelException {
    // With several names this returns the first annotation matching any of them, in walk order.
    // For ("A", "B"), the unit's own "B" comes before an "A" on its interface.
    FirstAnnotationFinder finder = new FirstAnnotationFinder( qnames );
    if( element != null ) {
      new AnnotatableUnitVisitor( finder ).visit( element );
    }    
    return finder;
  }
  
  /**
   * Finds the first annotation matching any of the qualified names.
   *
   * @param qnames qualified names of the annotations to search for.
   * @return the finder holding the first matching annotation
   */
  public static HasAnyAnnotationFinder findAny ( IModelUnit element, List<String> qnames) throws ModelException {
    // The finder keeps a reference to qnames, so changing the list during the walk changes what
    // matches.
    HasAnyAnnotationFinder finder = new HasAnyAnnotationFinder(qnames);
    if( element != null ) {
      new AnnotatableUnitVisitor( finder ).visit( element );
    }    
    return finder;
  }
  
  /**
   * Finds all the annotations matching any of the qualified names (no early termination, visits all annotations)
   * 
   * @param qnames qualified names of the annotations to search for.
   * @return the finder holding the collected annotations
   */
  public static FirstAnnotationFinder findAll ( IModelUnit element, String... qnames) throws ModelException  {
    // Passing false means the finder never asks to stop, so every unit in the hierarchy is walked.
    // _annotation ends up as the last match.
    FirstAnnotationFinder finder = new FirstAnnotationFinder( false, qnames );
    if( element != null ) {
      new AnnotatableUnitVisitor( finder ).visit( element );
    }    
    return finder;
  }
  
  /* Implementation methods */

  /**
   * Recursively visits all the annotations attached to the given unit and its
   * interfaces and superclasses.
   * 
   * @param element the unit to visit.
   * @return <code>true</code> if the visitor requested to stop the traversal.
   */
  private boolean visit( IModelUnit element ) throws ModelException {
    /* Visit the annotations attached to the unit itself */
    if( element instanceof IAnnotatableModelElement ) {
      // The unit's own annotations come before those of any supertype.
      IAnnotatableModelElement annotatable = (IAnnotatableModelElement) element;
      for( IModelAnnotation annotation : annotatable.getAnnotations() ) {
        if( _visitor.visit( annotatable, annotation ) ) {
          return true;
        }
      }
    }
    /* Visit the inherited units */
    List<? extends IModelUnit> interfaces = element.getInterfaces();
    if( interfaces != null ) {
      // Interfaces go depth first, in declaration order, before the superclass chain. An interface
      // reachable by two paths is visited once per path.
      for( IModelUnit iface : interfaces ) {
        if( visit( iface ) ) {
          return true;
        }
      }
    }
    // A superclass that cannot be resolved ends the climb along that branch without raising an
    // error.
    IModelUnit cl = null;
    try {
      cl = element.getSuperclass();
    } catch( ModelException ex ) {
      /* Superclass not found. */
    }
    if( cl != null ) {
      if( visit( cl ) ) {
        return true;
      }
    }
    return false;
  }

}
