package com.ellelia.xtest.flowanalysis.bytecode;

/**
 * Control flow element at the end of a basic block which has a target and a next block
 */
public abstract class Branching extends BasicBlockEnd {

  private BasicBlockInfo _targetBlock = null;

  /**
   * targetBlock is the taken branch; nextBlock is the block that follows when the branch is not
   * taken.
   */
  protected Branching( BasicBlockInfo targetBlock, BasicBlockInfo nextBlock ) {
    super( nextBlock );
    _targetBlock = targetBlock;
  }

  public final BasicBlockInfo getTargetBlock() {
    return _targetBlock;
  }

}
