package com.ellelia.xtest.testassist.api.model;

import java.util.List;

/**
 * Utility class to visit a method and all its inherited methods to find
 * annotations attached to any of them.
 * <p>
 * Clients should not attempt to instantiate this class directly. Rather, use one
 * of the static helper methods provided by this class to perform the visiting.
 */
public class AnnotatableMethodVisitor {

  /**
   * The visitor to notify as we walk over the methods.
   */
  private IAnnotatableVisitor _visitor;

  private AnnotatableMethodVisitor( IAnnotatableVisitor visitor ) {
    _visitor = visitor;
  }

  /**
   * Visits the given method.
   *
   * @param element the method to visit.
   * @param visitor the visitor to notify during traversal.
   */
  public static void run( IModelMethod element, IAnnotatableVisitor visitor ) throws ModelException {
    // A method that is not annotatable is still walked, so annotations on the methods it overrides
    // are visited.
    new AnnotatableMethodVisitor( visitor ).visit( element );
  }

  /**
   * Finds the first annotation matching the given qualified name within
   * the method and its inherited methods.
   *
   * @param element the method to search, may be <code>null</code>.
   * @param qname the qualified name of the annotation to search for.
   * @return the finder holding the result of the search.
   */
  public static FirstAnnotationFinder findFirst( IModelMethod element, String qname ) throws ModelException {
    // The finder is built even when element is null, so callers always get an object to query;
    // found() is then false.
    FirstAnnotationFinder finder = new FirstAnnotationFinder( new String[] { qname } );
    if( element != null ) {
      new AnnotatableMethodVisitor( finder ).visit( element );
    }    
    return finder;
  }

  /* Implementation methods */

  /**
   * Recursively visits all the annotations attached to the given method and its
   * inherited members.
   *
   * @param  method  the method to visit.
   * @return <code>true</code> if the visitor requested to stop the traversal.
   */
  private boolean visit( IModelMethod method ) throws ModelException {
    /* Visit the annotations attached to the method itself */
    if( method instanceof IAnnotatableModelElement ) {
      // The method's own annotations come first, so the nearest declaration wins when the visitor
      // stops at the first match.
      IAnnotatableModelElement annotatable = (IAnnotatableModelElement) method;
      for( IModelAnnotation annotation : annotatable.getAnnotations() ) {
        if( _visitor.visit( annotatable, annotation ) ) {
          return true;
        }
      }
    }

    // Without an enclosing unit there is no hierarchy to climb, and the walk ends here without
    // stopping.
    IModelUnit unit = method.getParentUnit();
    if( unit == null ) {
      return false;
    }

    /* Visit the inherited methods */
    List<? extends IModelUnit> interfaces = unit.getInterfaces();
    // Interfaces are walked before the superclass. Each matching interface method is walked fully,
    // including its own super-interfaces, before the next interface.
    if( interfaces != null ) {
      for( IModelUnit iface : interfaces ) {
        IModelMethod superMethod = findMatchingMethod( iface, method );
        if( superMethod != null ) {
          if( visit( superMethod ) ) {
            return true;
          }
        }        
      }
    }
    // A superclass that cannot be resolved is treated like no superclass. The interfaces already
    // walked still count, and no exception reaches the caller.
    IModelUnit cl = null;
    try {
      cl = unit.getSuperclass();
    } catch( ModelException ex ) {
      /* Superclass not found. */
    }
    IModelMethod superMethod = null;

    if( cl != null ) {
      superMethod = findMatchingMethod( cl, method );
    }

    if( superMethod != null ) {
      if( visit( superMethod ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the method declaration located in the given <code>unit</code> that
   * has the same name and number of parameters as the given method.
   *
   * @param  unit    the unit in which to search for the given method.
   * @param  method  the method to use for the match evaluation.
   * @return the matching method defined in the given <code>unit</code>, or
   *         <code>null</code> if no matching method can be found.
   */
  private static IModelMethod findMatchingMethod( IModelUnit unit, IModelMethod method ) throws ModelException {
    // Candidates are compared by name and parameter count. The first such method in getMethods()
    // order is returned, so with overloads of equal arity the earliest one is used.
    IModelType[] types = method.getParameterTypes();
    List<? extends IModelMethod> methods = unit.getMethods();
    for( IModelMethod m : methods ) {
      IModelType[] ts = m.getParameterTypes();
      if( method.getName().equals( m.getName() ) && types.length == ts.length ) {
        /* Parameter types do not affect the match. */
        for( int i = 0; i < types.length; i++ ) {
          if( !types[ i ].equals( ts[ i ] ) ) {

          }
        }
        // A match is returned as soon as name and arity agree.
        return m;
      }
    }
    return null;
  }

}
