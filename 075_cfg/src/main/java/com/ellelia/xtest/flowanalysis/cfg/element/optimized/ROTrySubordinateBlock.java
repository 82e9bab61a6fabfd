package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ITrySubordinateBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

/**
 * Base class for elements that occur inside try-block.
 */
abstract class ROTrySubordinateBlock extends ROExceptionBlock implements ITrySubordinateBlock {

  /**
   * Base for blocks tied to a try block, keeping a reference to the optimized try block that owns
   * them.
   */
  private static final long serialVersionUID = -8470414144133747132L;

  /**
   * Corresponding try-block.
   */
  private ITryBlock _tryBlock = null;

  /**
   * Default constructor used for serialization mechanism.
   */
  ROTrySubordinateBlock() {
  }

  /**
   * Links source {@link ITrySubordinateBlock} to this block.
   * 
   * @param aByteCache storage used to look up the optimized try-block
   * @param aSrc The try-subordinate block to be copied
   */
  ROTrySubordinateBlock( FAElementsStorage aByteCache, ITrySubordinateBlock aSrc ) {
    super( aByteCache, aSrc );
    // The owner is looked up in the storage, so the reference points to the optimized try block
    // and not to the source one.
    _tryBlock = (ITryBlock)aByteCache.getExceptionBlock( aSrc.getTryBlock() );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ITrySubordinateBlock#getTryBlock()
   */
  @Override
  public final ITryBlock getTryBlock() {
    return _tryBlock;
  }

  @Override
  public void processCfg( ICfgProcessor aWriter ) {
    super.processCfg( aWriter );
    // The try block is written under the "try" key after the superclass data.
    aWriter.processBlock( _tryBlock, _TRY_BLOCK );
  }

  @Override
  public void readCfg( ICfgReadProcessor aReader ) {
    super.readCfg( aReader );
    // The cast assumes the block stored under "try" is a try block.
    _tryBlock = (ITryBlock)aReader.readBlock( _TRY_BLOCK );
  }

  private static final String _TRY_BLOCK = "try";
}
