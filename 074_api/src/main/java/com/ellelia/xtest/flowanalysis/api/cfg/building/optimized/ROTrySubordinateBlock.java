/*
 * Base for read-only catch and finally blocks that keeps a link to the owning try block. The link
 * is resolved through the storage in the copying constructor. processCfg writes it under "try"
 * after the superclass data, and readCfg reads it back under the same key.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ITryBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ITrySubordinateBlock;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * Internal base class for all read-only subordinate blocks of the Try block (Catch and Finally).
 * 
 * @see ITrySubordinateBlock
 */
abstract class ROTrySubordinateBlock extends ROExceptionBlock implements ITrySubordinateBlock {

  private static final long serialVersionUID = -8470414144133747132L;
  
  private ITryBlock _tryBlock = null;
  
  private static final String _TRY_BLOCK = "try"; //$NON-NLS-1$
  
  ROTrySubordinateBlock(){}
  
  ROTrySubordinateBlock( FAElementsStorage storage, ITrySubordinateBlock source ) {
    super( storage, source );
    
    // Resolved through the storage instead of keeping the source try block, so the link stays
    // within the read-only graph; the cast expects a try block back.
    _tryBlock = ( ITryBlock )storage.getExceptionBlock( source.getTryBlock() );
  }

  /**
   * {@inheritDoc}
   */
  public final ITryBlock getTryBlock() {
    return _tryBlock;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void processCfg( ICfgProcessor processor ) {
    super.processCfg( processor );
    
    processor.processBlock( _tryBlock, _TRY_BLOCK );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void readCfg( ICfgReadProcessor reader ) {
    super.readCfg( reader );
    
    _tryBlock = ( ITryBlock )reader.readBlock( _TRY_BLOCK );
  }
}
