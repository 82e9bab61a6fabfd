package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

/**
 * Visitor for both {@code ISimpleLValue} and {@code Region}.
 */
public interface ISimpleLValueRegionVisitor {

  /**
   * Visits the given {@code ISimpleLValue} and {@code Region}.
   */
  void visit( ISimpleLValue slv, Region r );
}
