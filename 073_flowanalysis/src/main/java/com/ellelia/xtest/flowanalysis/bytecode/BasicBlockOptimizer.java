package com.ellelia.xtest.flowanalysis.bytecode;

/**
 * Base optimizer class. It iterates through existing blocks and feeds a single block to the
 * protected method.
 */
public abstract class BasicBlockOptimizer {

  protected BasicBlockOptimizer() {
  }

  /**
   * Walks through getNextBlock from the leader and stops when a block has no next block.
   */
  public void optimize( BasicBlockInfo leader ) {
    BasicBlockInfo block = leader;
    while( block != null ) {
      optimizeBlock( block );
      block = block.getNextBlock();
    }
  }

  protected abstract void optimizeBlock( BasicBlockInfo block );
}
