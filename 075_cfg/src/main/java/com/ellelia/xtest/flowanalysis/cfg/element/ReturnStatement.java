/*
 * Marks a return statement, with or without a returned value, as a terminal element of the control
 * flow graph. The returned value can be replaced after construction and determines which values
 * the statement reads.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * An element representing a return statement in the source code. It can optionally return something
 * (also <code>void</code> methods can contain the return statement).
 * 
 *
 */
public class ReturnStatement extends ControlFlowTerminalStatement implements IReturnStatement {

  private static final long serialVersionUID = 1L;
  /**
   * Null stands for a bare return, as in a void method.
   */
  private ISimpleExpression _returnedValue = null;

  public ReturnStatement( SourceLocation elementLocation,
                          final ISimpleExpression returnedValue,
                          ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
    _returnedValue = returnedValue;
  }

  /**
   * @see AbstractVisitableCfgElement#accept(ICfgElementVisitor)
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * @see AbstractVisitablePathElement#accept(IPathElementVisitor)
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public final ISimpleExpression getReturnedValue() {
    return _returnedValue;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    // A bare return reads nothing; otherwise the reads come from the returned expression's own
    // getValues, so the array is whatever that expression reports.
    return _returnedValue == null ? USimpleExpression.EMPTY : _returnedValue.getValues();
  }

  /**
   * Changes what getAccessedValues reports from then on; null turns this into a bare return.
   */
  public final void setReturnedValue( ISimpleExpression returnedValue ) {
    _returnedValue = returnedValue;
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // A return reports no thrown types.
    return IModelGeneralType.EMPTY;
  }
}
