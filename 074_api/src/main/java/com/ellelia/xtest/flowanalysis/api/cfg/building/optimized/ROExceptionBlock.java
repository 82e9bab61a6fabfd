/*
 * Abstract base for read-only exception blocks that adds a reference to the enclosing exception
 * block on top of the ROCfg graph. The copy constructor maps the source's containing block to its
 * counterpart through the shared FAElementsStorage, so nested blocks point at optimized instances,
 * and a null containing block stays null. Iteration uses the forward exception-block iterator. The
 * block reference is dumped and read under the "block" key after the superclass data.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.ForwardExceptionBlockIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

abstract class ROExceptionBlock extends ROCfg implements IExceptionBlock {

  private static final long serialVersionUID = 7931942734009453424L;

  private IExceptionBlock _containingBlock = null;

  private static final String _BLOCK = "block";

  /**
   * Needed for deserialization.
   */
  ROExceptionBlock() {}

  ROExceptionBlock( FAElementsStorage storage, IExceptionBlock source ) {
    super( storage, source );
    IExceptionBlock containingBlock = source.getContainingBlock();
    if( containingBlock != null ) {
      _containingBlock = storage.getExceptionBlock( containingBlock );
    }
  }

  @Override
  public final IExceptionBlock getContainingBlock() {
    return _containingBlock;
  }

  @Override
  public FlowGraphIterator iterator() {
    return ForwardExceptionBlockIterator.iterator( this );
  }

  @Override
  public void processCfg( ICfgProcessor processor ) {
    super.processCfg( processor );
    processor.processBlock( _containingBlock, _BLOCK );
  }

  @Override
  public void readCfg( ICfgReadProcessor reader ) {
    super.readCfg( reader );
    _containingBlock = reader.readBlock( _BLOCK );
  }
}
