/*
 * Read-only try block that links to its catch blocks and its optional finally block. The copying
 * constructor maps each source block to the storage's counterpart through getExceptionBlock.
 * processCfg writes the finally block under "finally" and the catch array under "catches" after
 * the superclass data, and readCfg reads both back by the same keys.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICatchBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ITryBlock;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * A read-only implementation of the Try Block (external part of the non-CFE element of the CFG).
 * 
 * @see ITryBlock
 */
public class ROTryBlock extends ROExceptionBlock implements ITryBlock {
  
  private static final long serialVersionUID = 8521992487742452896L;
  
  /**
   * Null only on a default-constructed instance before readCfg runs.
   */
  private ICatchBlock[] _aCatchBlocks = null;
  private IFinallyBlock _finallyBlock = null;

  private static final String _FINALLY = "finally"; //$NON-NLS-1$
  private static final String _CATCHES = "catches"; //$NON-NLS-1$
  
  public ROTryBlock(){}

  ROTryBlock( FAElementsStorage storage, ITryBlock source ) {
    super( storage, source );
    
    ICatchBlock[] aCatchBlocks = source.getCatchBlocks();
    // An empty source list maps to the shared ICatchBlock.EMPTY constant instead of a new
    // zero-length array.
    if( aCatchBlocks.length == 0 ) {
      _aCatchBlocks = ICatchBlock.EMPTY;
    }
    else {
      _aCatchBlocks = new ICatchBlock[ aCatchBlocks.length ];
      for( int i = 0; i < aCatchBlocks.length; ++i ) {
        // The cast expects the storage to return a catch block for each source catch block.
        _aCatchBlocks[ i ] = ( ICatchBlock )storage.getExceptionBlock( aCatchBlocks[ i ] );
      }
    }
    
    IFinallyBlock finallyBlock = source.getFinallyBlock();
    // With no finally block the field stays null, and processCfg passes null under the "finally"
    // key.
    if( finallyBlock != null ) {
      _finallyBlock = ( IFinallyBlock )storage.getExceptionBlock( finallyBlock );
    }
  }

  /**
   * {@inheritDoc}
   */
  public final IFinallyBlock getFinallyBlock() {
    return _finallyBlock;
  }

  /**
   * {@inheritDoc}
   */
  public final ICatchBlock[] getCatchBlocks() {
    return _aCatchBlocks;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void processCfg( ICfgProcessor processor ) {
    super.processCfg( processor );
    
    processor.processBlock( _finallyBlock, _FINALLY );
    processor.processBlockArray( _aCatchBlocks, _CATCHES );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void readCfg( ICfgReadProcessor reader ) { 
    super.readCfg( reader );
    
    _aCatchBlocks = reader.readBlockArray( _CATCHES, ICatchBlock.class );
    _finallyBlock  = ( IFinallyBlock )reader.readBlock( _FINALLY );
  }
}
