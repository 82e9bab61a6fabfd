/*
 * Makes a cfg builder reuse an existing block tree instead of creating new outermost blocks. The
 * method scope gets the given block itself, and the type scope gets the block that contains it.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.building.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.building.IExceptionBlockSourceRangeProvider;

public final class SerializedCfgBuilderFactory extends CfgBuilderFactory {

  private final ChangeableBlock _parentOutmostBlock;

  public SerializedCfgBuilderFactory( ChangeableBlock parentOutmostBlock ) {
    _parentOutmostBlock = parentOutmostBlock;
  }

  @Override
  protected ChangeableBlock createMethodScopeOutmostBlock( VariableVisibilityScope outmostScope,
                                                           IExceptionBlockSourceRangeProvider sourceRangeProvider ) {
    // The reused block's exception block, if there is one, is pointed at the range provider of the
    // current build, so its source ranges follow this build; the cast expects the builder's
    // concrete exception block class.
    IExceptionBlock outmostExceptionBlock = _parentOutmostBlock.getExceptionBlock();
    if( outmostExceptionBlock != null ) {
      ( (ExceptionBlock)outmostExceptionBlock ).setSourceRangeProvider( sourceRangeProvider );
    }
    return _parentOutmostBlock;
  }

  @Override
  protected ChangeableBlock createTypeScopeOutmostBlock() {
    return _parentOutmostBlock.getContainingBlock();
  }

}
