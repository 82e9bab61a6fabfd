package com.ellelia.xtest.testassist.api.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Visitor that records matches against a set of qualified annotation names, stopping at the first
 * match unless earlyTerminate is false.
 */
public class FirstAnnotationFinder implements IAnnotatableVisitor{
  /* The list of annotations to find. */
  
  public final List<String> _qnames;
  
  /* Should we terminate after we find one annotation */
  
  public final boolean _earlyTerminate;

  /**
   * The element on which the found annotation was defined.
   */
  public IAnnotatableModelElement _element = null;  
  
  /**
   * The set of unique annotations found so far
   */
  
  public final Set<IModelAnnotation> _collectedAnnotations = new HashSet<>();

  /* The qualified names of the annotations found so far. */
  private final Set<String> _foundQNames = new HashSet<>();

  /**
   * The found annotation.
   */
  public IModelAnnotation _annotation = null;

  /**
   * Creates a new annotation finder for the given annotation type name.
   * 
   * @param qnames the list of qualified names to search for.
   */
  public FirstAnnotationFinder( String... qnames ) {
    // Defaults to stopping at the first match.
    this( true, qnames );
  }
  
  /**
   * Creates a new annotation finder
   * 
   * @param earlyTerminate should we stop after the first annotation is found
   * @param qnames the list of qualified names to search for.
   */
  public FirstAnnotationFinder( boolean earlyTerminate, String... qnames ) {
    _qnames = Arrays.asList( qnames );   
    _earlyTerminate = earlyTerminate;
  }

  @Override
  public boolean visit( IAnnotatableModelElement element, IModelAnnotation annotation ) throws ModelException {    
    String qname = annotation.getQName();
    if( _qnames.contains( qname ) ) {
      _element = element;
      _annotation = annotation;
      // The set deduplicates only by annotation equality; foundAll() goes by the names instead.
      _collectedAnnotations.add(annotation);
      _foundQNames.add(qname);
      // When not terminating early, _element and _annotation are overwritten, so they hold the
      // last match.
      return _earlyTerminate;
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
  
  /**
   * Returns true if all of the requested qnames were found
   */
   
  public boolean foundAll() {
    // Compares names, not counts, so several annotations with one qname do not stand in for a
    // missing one.
    if (_foundQNames.containsAll(_qnames)) {
      return true;
    } else {
      return false;
    }
  }
}
