/*
 * Read-only return statement whose returned value, if there is one, is the only primary accessed
 * value. The source's additional accessed values are passed to the superclass separately, and both
 * are unwrapped from VariableWrapper during copying.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * See {@link IReturnStatement}.
 */
public final class ROReturnStatement extends ROControlFlowElement implements IReturnStatement {
  private static final long serialVersionUID = 1L;

  /**
   * Required for deserialization.
   */
  public ROReturnStatement() {}

  /**
   * Copy constructor.
   */
  ROReturnStatement( IReturnStatement source ) {
    // A return without a value gets an empty array, so getReturnedValue later sees length 0 and
    // yields null.
    super( source,
          source.getReturnedValue() == null
              ? USimpleExpression.EMPTY
              : new ISimpleExpression[] {
            VariableWrapper.unwrap( source.getReturnedValue() ) },
          VariableWrapper.unwrapAll( source.getAdditionalAccessedValues() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ISimpleExpression getReturnedValue() {
    ISimpleExpression[] accessedValues = getAccessedValues();
    // Index 0 holds the returned value because the copy constructor places it there alone.
    return accessedValues.length == 0 ? null : accessedValues[ 0 ];
  }

  @Override
  public int getId() {
    // Offsets the superclass id by 2, so a return statement's id differs from what the superclass
    // alone would compute for the same values.
    return 2 + super.getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
}
