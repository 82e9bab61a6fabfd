package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;

/**
 * An equivalent of a scope defining source language block before it can be analyzed during the CFG
 * building.
 *
 */
public final class ScopeBlock extends TryBlock implements IScopeBlock {

  private static final long serialVersionUID = 1L;

  private VariableVisibilityScope _scope = null;

  /**
   * Creates an instance.
   * 
   * @see TryBlock#TryBlock
   */
  public ScopeBlock( final IExceptionBlockSourceRangeProvider sourceRange, final ChangeableBlock containingBlock,
                     final VariableVisibilityScope scope ) {
    super( sourceRange, containingBlock );
    _scope = scope;
    // The finally block is created once here through the superclass setter, because the overridden
    // setter below ignores its argument.
    super.setFinallyBlock( new FinallyBlock( this, sourceRange, containingBlock ) );
  }

  /**
   * Not supported, this implementation uses the {@code finally} block created on construction as
   * scope block's {@code finally} block.
   * 
   * @see TryBlock#setFinallyBlock(IFinallyBlock)
   */
  @Override
  public void setFinallyBlock( IFinallyBlock finallyBlock ) {}

  /**
   * Not supported, this class represents a degenerate case where there is no {@code try} or
   * {@code catch}.
   */
  @Override
  public void addException( ICatchBlock catchBlock ) {}

  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }
}
