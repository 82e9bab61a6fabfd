package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

/**
 * {@code ISimpleLValue} visitor.
 */
public interface ISimpleLValueVisitor {

  /**
   * Visits the given {@code ISimpleLValue} instance.
   * @param slv simple l value to be visited
   */
  void visitSimpleLValue( ISimpleLValue slv );


}
