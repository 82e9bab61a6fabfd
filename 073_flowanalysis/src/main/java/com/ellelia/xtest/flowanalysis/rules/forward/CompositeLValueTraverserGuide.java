/*
 * Combines several LValueTraverser guides, asking to visit only the parent lvalues of the
 * right-hand side as soon as any one guide asks for it.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;

/**
 * Composite of guides for <code>LValueTraverser</code>.
 * @see LValueTraverser
 */
final class CompositeLValueTraverserGuide extends IncorrectUsageRuleEnforcer.AbstractLValueTraverserGuide {

  private final LValueTraverser.ILValueTraverserGuide[] _aGuides;
  
  CompositeLValueTraverserGuide( LValueTraverser.ILValueTraverserGuide[] aGuides ) {
    _aGuides = aGuides;
  }
  
  /**
   * Checks the guides in array order and returns at the first true; an empty array gives false.
   */
  public boolean shouldVisitOnlyRhsParentLValues( IPathElement element ) {
    for( int i = 0; i < _aGuides.length; ++i ){
      if( _aGuides[i].shouldVisitOnlyRhsParentLValues( element ) ) {
        return true;
      }
    }
    return false;
  }

}
