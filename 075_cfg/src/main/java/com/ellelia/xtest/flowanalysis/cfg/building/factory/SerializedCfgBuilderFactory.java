/*
 * Makes the base create method hand out one existing block chain instead of fresh blocks: the
 * method-scope hook returns the stored block and the type-scope hook returns that block's
 * container, so every builder from one factory shares them.
 */
package com.ellelia.xtest.flowanalysis.cfg.building.factory;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.ExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;

/**
 * CFG builder factory that reuses a given <code>ChangeableBlock</code> as the methods' outmost
 * block, and its containing block as the type scope outmost block.
 */
public final class SerializedCfgBuilderFactory extends CfgBuilderFactory {

  private final ChangeableBlock _parentOutmostBlock;

  public SerializedCfgBuilderFactory( ChangeableBlock parentOutmostBlock ) {
    _parentOutmostBlock = parentOutmostBlock;
  }

  @Override
  protected ChangeableBlock createMethodScopeOutmostBlock( VariableVisibilityScope outmostScope,
                                                           IExceptionBlockSourceRangeProvider sourceRangeProvider ) {
    // The cast assumes any exception block found here is an ExceptionBlock; since the block is
    // shared, each create call overwrites the provider and the latest one wins.
    IExceptionBlock exceptionBlock = _parentOutmostBlock.getExceptionBlock();
    if( exceptionBlock != null ) {
      ((ExceptionBlock) exceptionBlock).setSourceRangeProvider( sourceRangeProvider );
    }
    // The outmostScope argument is ignored; the returned block keeps the scope it already had.
    return _parentOutmostBlock;
  }

  @Override
  protected ChangeableBlock createTypeScopeOutmostBlock() {
    return _parentOutmostBlock.getContainingBlock();
  }

}
