package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;

/**
 * This interface represents a visitor of expression values.
 */
public interface IExpressionValueVisitor {

  /**
   * Visits non-constant value represented with a region.
   *
   * @param r the visited region
   */
  void visit( Region r );


  /**
   * Visits constant value.
   *
   * @param c the visited constant
   */
  void visit( Constant c );

}
