package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Try block with its finally block and its catch blocks in source order.
 */
public interface ITryBlock extends IExceptionBlock {
  /**
   * Returns the associated finally block if it is defined.
   * @return the associated finally block.
   */
  IFinallyBlock getFinallyBlock();

  /**
   * Returns the associated catch blocks. Catch blocks are ordered as they
   * appear in the source code.
   *
   * @return the associated catch blocks. An empty array means that there are no catch blocks
   */
  ICatchBlock[] getCatchBlocks();
}
