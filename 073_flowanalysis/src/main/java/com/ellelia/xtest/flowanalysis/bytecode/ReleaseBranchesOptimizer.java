/*
 * Works on a block reached by two or more predecessors that all end in conditional branches. The
 * predecessor whose next block is the convergence block is left alone. Each other predecessor
 * whose branch target is the convergence block gets its condition inverted.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

/**
 * Inverts conditional branches with the source pointing to a nested if
 * statement.
 */
public class ReleaseBranchesOptimizer extends BranchesOptimizer {

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BranchesOptimizer#optimizeBlock(BasicBlockInfo)
   */
  @Override
  protected void optimizeBlock( BasicBlockInfo aConvergenceBlock )
  {
    BasicBlockInfo[] predecessors = aConvergenceBlock.getPredecessors();
    if( predecessors.length < 2 ) {
      return;
    }
    // A single predecessor with another kind of end stops the method. This check also keeps the
    // later ConditionalBranching casts valid.
    for( int i = 0; i < predecessors.length; i++ ) {
      BasicBlockInfo predecessor = predecessors[i];
      if( !(predecessor.getBasicBlockEnd() instanceof ConditionalBranching) ) {
        return;
      }
    }
    BasicBlockInfo mostNestedPredecessor =
      findInnermostPredecessor( aConvergenceBlock );
    // Without a predecessor that falls through to the block, nothing is inverted.
    if( mostNestedPredecessor == null ) {
      return;
    }
    for( int i = 0; i < predecessors.length; i++ ) {
      BasicBlockInfo predecessor = predecessors[i];
      if( predecessor.equals( mostNestedPredecessor ) ) {
        continue;
      }
      ConditionalBranching basicBlockEnd =
        (ConditionalBranching)predecessor.getBasicBlockEnd();
      // Example: P1 jumps to C and P2 falls through to C; P1 is inverted and P2 is kept.
      if( basicBlockEnd.getTargetBlock().equals( aConvergenceBlock ) ) {
        invertBranchCondition( predecessor );
      }
    }
    return;
  }

  /**
   * Returns the first predecessor, matched by equals, whose next block is the convergence block,
   * or null if none.
   */
  BasicBlockInfo findInnermostPredecessor( BasicBlockInfo aConvergenceBlock )
  {
    BasicBlockInfo[] predecessors = aConvergenceBlock.getPredecessors();
    for( int i = 0; i < predecessors.length; i++ ) {
      BasicBlockInfo predecessor = predecessors[i];
      if( aConvergenceBlock.equals( predecessor.getNextBlock() ) ) {
        return predecessor;
      }

    }
    return null;
  }
}
