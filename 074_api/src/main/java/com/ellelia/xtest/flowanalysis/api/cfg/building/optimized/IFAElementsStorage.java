package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;

/**
 * Turns building-time flow elements into their stored form, sharing instances where possible.
 */
public interface IFAElementsStorage {

  /**
   * Creates an elements storage specific representation of a given control flow element. It may
   * be equal to or different than the given control flow element.
   * 
   * @param element object to retain in flow analysis storage
   * 
   * @return object in flow analysis storage representation
   */
  IControlFlowElement getCFE( IControlFlowElement element );

  /**
   * Creates specific elements in elements storage, for an array of storage elements.
   * 
   * @param elements elements to store
   * 
   * @return storage specific representation of given array
   */
  IControlFlowElement[] getElements( IControlFlowElement[] elements );

  /**
   * Creates specific elements in elements storage, for an array of simple expressions.
   * 
   * @param expressions simple expressions to store
   * 
   * @return storage specific representation of given array
   */
  ISimpleExpression[] getSimpleExpressions( ISimpleExpression[] expressions );

  /**
   * Creates specific control flow scope for given object.
   * 
   * @param scope scope to store
   * 
   * @return scope in storage specific representation
   */
  VariableVisibilityScope getOptimizedScope( VariableVisibilityScope scope ); 
  
  /**
   * Creates specific exception block.
   * 
   * @param block block to store
   * 
   * @return block in storage specific representation
   */
  IExceptionBlock getExceptionBlock( IExceptionBlock block );

  /**
   * Creates specific source location from original location.
   * 
   * @param location original location
   * 
   * @return source location in storage specific representation
   */
  SourceLocation compact( SourceLocation location );
}
