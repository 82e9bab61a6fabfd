/*
 * Callback that performs one action on a given basic block.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

public interface IExceptionBlockFinalizer {

  void apply(BasicBlockInfo aBlock);
}
