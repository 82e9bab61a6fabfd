/*
 * Read-only try block that, beside its base exception-block data, refers to its catch blocks and
 * an optional finally block. The constructor maps each of the source's blocks to the exception
 * block the storage keeps for it, so these references stay within the storage's blocks. processCfg
 * and readCfg pass the finally block under "finally" and the catch array under "catches" after the
 * base data.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

public class ROTryBlock extends ROExceptionBlock implements ITryBlock {

  private static final long serialVersionUID = 8521992487742452896L;

  /**
   * Array of catch-blocks.
   */
  private ICatchBlock[] _aCatchBlocks = null;

  /**
   * "Finally" block.
   */
  private IFinallyBlock _finallyBlock = null;

  /**
   * Default constructor used for serialization mechanism.
   */
  public ROTryBlock() {
  }

  /**
   * Links source {@link ITryBlock} to this "try-block". Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  public ROTryBlock( FAElementsStorage aByteCache, ITryBlock aSource ) {
    super( aByteCache, aSource );
    ICatchBlock[] aCatchBlocks = aSource.getCatchBlocks();
    // A source without catch blocks shares the ICatchBlock.EMPTY array instead of allocating a new
    // zero-length one.
    if( 0 == aCatchBlocks.length ) {
      _aCatchBlocks = ICatchBlock.EMPTY;
    } else {
      _aCatchBlocks = new ICatchBlock[aCatchBlocks.length];
      for( int i = 0; i < aCatchBlocks.length; i++ ) {
        // The cast requires the storage to return a catch block for each catch-block source; the
        // resulting array keeps the source's order.
        _aCatchBlocks[i] = (ICatchBlock)aByteCache.getExceptionBlock( aCatchBlocks[i] );
      }
    }
    IFinallyBlock aFinallyBlock = aSource.getFinallyBlock();
    // Without a finally block the field stays null.
    if( aFinallyBlock != null ) {
      _finallyBlock = (IFinallyBlock)aByteCache.getExceptionBlock( aFinallyBlock );
    }
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock#getFinallyBlock()
   */
  @Override
  public final IFinallyBlock getFinallyBlock() {
    return _finallyBlock;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock#getCatchBlocks()
   */
  @Override
  public final ICatchBlock[] getCatchBlocks() {
    return _aCatchBlocks;
  }

  private static final String _FINALLY = "finally";
  private static final String _CATCHES = "catches";

  @Override
  public void processCfg( ICfgProcessor aWriter ) {
    super.processCfg( aWriter );
    aWriter.processBlock( _finallyBlock, _FINALLY );
    aWriter.processBlockArray( _aCatchBlocks, _CATCHES );
  }

  @Override
  public void readCfg( ICfgReadProcessor aReader ) {
    super.readCfg( aReader );
    // The keys match those passed in processCfg, and each result of readBlock is cast, so the
    // block read under "finally" must be a finally block.
    _aCatchBlocks = aReader.readBlockArray( _CATCHES, ICatchBlock.class );
    _finallyBlock = (IFinallyBlock)aReader.readBlock( _FINALLY );
  }

}
