/*
 * Read-only return statement that keeps the returned expression as the first and only main
 * accessed value of its control flow base, not in a field of its own. The constructor unwraps the
 * source's returned value and additional accessed values before passing them up. getReturnedValue
 * reads index 0 back, so a return without a value is stored as an empty array and comes back as
 * null.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

public final class ROReturnStatement extends ROControlFlowElement implements IReturnStatement {

  private static final long serialVersionUID = 1L;

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IReadOnlyCfgElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
   */
  @Override
  public void accept( ICfgElementVisitor aVisitor ) {
    aVisitor.visit( this );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#accept(com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor)
   */
  @Override
  public void accept( IPathElementVisitor aVisitor ) {
    aVisitor.visit( this );
  }

  /**
   * Default constructor used for serialization mechanism.
   */
  public ROReturnStatement() {
  }

  /**
   * Links source IReadOnlyCfgElement to this return statement. Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  public ROReturnStatement( IReturnStatement aSource ) {
    // A null returned value becomes USimpleExpression.EMPTY instead of a one-element array holding
    // null, which is what lets getReturnedValue tell a bare return apart.
    super(
        aSource,
        (aSource.getReturnedValue() == null)
            ? USimpleExpression.EMPTY
            : new ISimpleExpression[] { VariableWrapper.unwrap( aSource.getReturnedValue() ) },
        VariableWrapper.unwrapAll( aSource.getAdditionalAccessedValues() ) );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IReadOnlyReturnStatement#getReturnedValue()
   */
  @Override
  public ISimpleExpression getReturnedValue() {
    ISimpleExpression[] accessedValues = getAccessedValues();
    // Relies on the constructor layout: length 0 means a return without a value, and otherwise
    // slot 0 holds the returned expression.
    return accessedValues.length == 0
        ? null
        : accessedValues[0];
  }

  @Override
  public int getId() {
    // Offsets the base id by 2, so a base id of 5 gives 7.
    return 2 + super.getId();
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
}
