/*
 * Treats a variable visibility scope as a try block with one built-in finally block and no catch
 * blocks, so leaving a scope is modelled like leaving a try.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICatchBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;

public final class ScopeBlock extends TryBlock implements IScopeBlock {

  private static final long serialVersionUID = 1L;

  private VariableVisibilityScope _scope;

  public ScopeBlock( final IExceptionBlockSourceRangeProvider sourceRange,
                     final ChangeableBlock containingBlock,
                     final VariableVisibilityScope scope ) {
    super( sourceRange, containingBlock );
    _scope = scope;
    // Calls the base setter directly because this class's own setFinallyBlock ignores its
    // argument; this is the only place the finally block is set.
    super.setFinallyBlock( new FinallyBlock( this, sourceRange, containingBlock ) );
  }

  /**
   * Ignored, so the finally block made in the constructor cannot be replaced.
   */
  @Override
  public void setFinallyBlock( final IFinallyBlock finallyBlock ) {
    /* do nothing */
  }

  /**
   * Ignored: a scope never records catch blocks.
   */
  @Override
  public void addException( final ICatchBlock catchBlock ) {
    /* do nothing */
  }

  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }

}
