/*
 * Contract for mapping original flow-analysis objects to shared replacements: single elements,
 * element arrays, expression arrays, variable scopes, exception blocks and source locations.
 * UOptimizedCfg drives it while building a read-only graph.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.storage;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;

public interface IFAElementsStorage {
  IControlFlowElement getCFE( IControlFlowElement element );

  /**
   * Used by UOptimizedCfg on terminal arrays and casts the result back to the input's array type.
   */
  IControlFlowElement[] getElements( IControlFlowElement[] elements );

  ISimpleExpression[] getSimpleExpressions( ISimpleExpression[] expressions );

  VariableVisibilityScope getOptimizedScope( VariableVisibilityScope scope );

  IExceptionBlock getExceptionBlock( IExceptionBlock block );

  SourceLocation compact( SourceLocation location );
}
