package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;

/**
 * A control flow element at the end of a basic block
 */
public abstract class BasicBlockEnd {

  /**
   * Block that control reaches after this one in the block chain; walks over the chain stop when
   * this is null.
   */
  private final BasicBlockInfo _nextBlock;

  // \cond internal
  protected BasicBlockEnd( BasicBlockInfo nextBlock ) {
    _nextBlock = nextBlock;
  }

  public final BasicBlockInfo getNextBlock() {
    return _nextBlock;
  }

  public abstract BasicBlockInfo[] getSuccessors();

  /**
   * Wires this end's successors into parentGraph; runs after every block's body is finalized.
   */
  public abstract void appendSuccesors( IRWCfg parentGraph );
  // \endcond

  public void finalizeBuilding( IRWCfg basicBlockGraph ) {
    // default implementation does nothing
  }
}
