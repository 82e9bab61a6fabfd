/*
 * Base for read-only elements with at most one successor used: the copying constructor passes the
 * subclass's accessed values and the source's unwrapped additional accessed values to the
 * superclass.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;

/**
 * Internal base class for all read-only Simple CFE implementations.
 */
abstract class ROSimpleFlowElement extends ROControlFlowElement implements ISimpleFlowElement {

  private static final long serialVersionUID = -87403757034232288L;
  
  ROSimpleFlowElement(){}

  ROSimpleFlowElement( ISimpleFlowElement source, ISimpleExpression[] aAccessedValues ) {
    super( source, aAccessedValues, VariableWrapper.unwrapAll( source.getAdditionalAccessedValues() ) );
  }
  
  /**
   * {@inheritDoc}
   */
  public final IControlFlowElement getNextFlowElement() {
    // Takes the first possible successor, or null if there is none; for successors [A, B] it
    // returns A, and for an empty array it returns null.
    IControlFlowElement[] asNextCfes = getPossibleNextFlowElements();
    return asNextCfes.length == 0 ? null : asNextCfes[ 0 ];
  }
}
