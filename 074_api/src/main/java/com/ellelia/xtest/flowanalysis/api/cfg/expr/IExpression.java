package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.IIdentifiable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;

/**
 * Interface for objects that are part of CFG nodes. An Expression works on values provided
 * by its operands.
 */
public interface IExpression extends IIdentifiable {

  /**
   * Returns all expression's SimpleExpression child elements - which constitute expression's data.
   * @return all expression's SimpleExpression child elements - which constitute expression's data.
   */
  ISimpleExpression[] getValues();

  /**
   * Used by the CFG visitor
   * @param visitor the visitor to accept
   */
  void accept( IExpressionVisitor visitor );

  /**
   * Writes this expression's fields in the order its reading constructor reads them back.
   */
  void processExpression( ICfgProcessor writer );
}
