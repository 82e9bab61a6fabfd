package com.ellelia.xtest.flowanalysis.api.path;

/**
 * Applies a visitor to single path elements, calling its pre- and post-visit methods around the
 * element visit.
 */
public class OneElementChecker {

  /**
   * The visitor is fixed at construction; visit assumes it is non-null.
   */
  private IPathElementVisitor _visitor = null;

  /**
   * Instantiates a new one flow element checker.
   * 
   * @param visitor element visitor
   */
  public OneElementChecker( IPathElementVisitor visitor ) {
    _visitor = visitor;
  }

  protected IPathElementVisitor getVisitor() {
    return _visitor;
  }

  /**
   * Proceeds visitors behavior for for processed flow element.
   * 
   * @param element element to be visited.
   */
  public void visit( IPathElement element ) {
    // accept and postVisit run only when preVisit returns true, so postVisit is skipped for
    // rejected elements.
    if( _visitor.preVisit( element ) ) {
      element.accept( _visitor );
      _visitor.postVisit( element );
    }
  }

}
