/*
 * Models a return as a terminal statement holding an optional returned value, exposes that value's
 * parts as the accessed values, and reports no thrown types.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Implementation of {@link IReturnStatement}.
 */
public class ReturnStatement extends ControlFlowTerminalStatement implements IReturnStatement {

  private static final long serialVersionUID = 1L;

  /**
   * Value returned from this return statement.
   */
  private ISimpleExpression _returnedValue = null;

  /**
   * Constructs instance with location in code and returned value provided as arguments.
   */
  protected ReturnStatement( final SourceLocation elementLocation,
                             final ISimpleExpression returnedValue,
                             final ChangeableBlock containingBlock ) {
    // The value may be null, as for a return without an expression; getAccessedValues handles that
    // case.
    super( elementLocation, containingBlock );
    _returnedValue = returnedValue;
  }

  @Override
  public void accept( final ICfgElementVisitor visitor ) {
    // Selects the visitor's return-statement overload; the path-visitor variant below does the
    // same.
    visitor.visit( this );
  }

  @Override
  public void accept( final IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public final ISimpleExpression getReturnedValue() {
    return _returnedValue;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    // A null value gives the shared empty array; otherwise the expression's own getValues result
    // is returned as it is.
    return _returnedValue == null ? USimpleExpression.EMPTY : _returnedValue.getValues();
  }

  /**
   * Replacing the value after construction also changes what getAccessedValues reports.
   */
  public final void setReturnedValue( final ISimpleExpression returnedValue ) {
    _returnedValue = returnedValue;
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Always an empty array, whatever the returned value.
    return IModelGeneralType.EMPTY;
  }

}
