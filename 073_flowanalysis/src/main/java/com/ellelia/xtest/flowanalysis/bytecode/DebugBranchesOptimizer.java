/*
 * Finds a block made of a single boolean-constant assignment that lies between a conditional
 * branch and a later test of the same variable. It marks that assignment with the IF_CONTROL flag.
 * When the constant is true, it inverts the predecessor's branch. optimizeBlock overrides the
 * base-class hook, and isBranchConvergence follows empty single-exit blocks forward to the test.
 * invertBranchCondition is inherited.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.Definition;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

public class DebugBranchesOptimizer extends BranchesOptimizer {

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BranchesOptimizer#optimizeBlock(BasicBlockInfo)
   */
  @Override
  protected void optimizeBlock( BasicBlockInfo aBlock )
  {
    // A block with no recorded end is left unchanged.
    if( aBlock.getBasicBlockEnd() == null ) {
      return;
    }
    BasicBlockInfo[] successors = aBlock.getSuccessors();
    BasicBlockInfo[] predecessors = aBlock.getPredecessors();

    // Only a block with exactly one entry and one exit qualifies. Any other shape skips the whole
    // check and leaves the method without a change.
    if( successors.length == 1 && predecessors.length == 1 ) {
      BasicBlockInfo successor = successors[0];
      BasicBlockInfo predecessor = predecessors[0];
      ControlFlowElement blockLeader = aBlock.getBody().getLeader();
      if( !(blockLeader instanceof Definition) ) {
        return;
      }
      Definition definition = (Definition)blockLeader;
      ISimpleExpression controlValue = definition.getDefinedVariable();
      // All four must hold: the leader is the only element, it assigns a boolean constant, the
      // single predecessor ends in a conditional branch, and the successor chain reaches a test of
      // the same variable. Example: predecessor "if (a)", block "t = true", successor "if (t)".
      if( definition.getNextFlowElement() == null &&
        definition.getDefiningExpression() instanceof BooleanConstant &&
        predecessor.getBasicBlockEnd() instanceof ConditionalBranching &&
        isBranchConvergence( successor, controlValue ) ) {
        // The IF_CONTROL flag marks the definition.
        UCfeFlags.setFlag( definition,
          UCfeFlags.IF_CONTROL,
          true );
        BooleanConstant booleanConstant =
          (BooleanConstant)definition.getDefiningExpression();
        // A false constant leaves the predecessor's branch as it is.
        if( booleanConstant.isTrue() ) {
          invertBranchCondition( predecessor );
        }
      }
      return;
    }
  }

  /**
   * Moves forward only through blocks that are empty or no-op. It returns true at the first such
   * block ending in a conditional branch whose control value equals aControlValue. A non-empty
   * block, a test of another value, or a block without exactly one successor gives false.
   */
  private boolean isBranchConvergence( BasicBlockInfo aConvergenceBlock,
                                       ISimpleExpression aControlValue )
  {
    if( aConvergenceBlock.isEmptyOrNoOp() ) {
      BasicBlockEnd successorBlockEnd = aConvergenceBlock.getBasicBlockEnd();
      if( successorBlockEnd instanceof ConditionalBranching ) {
        return aControlValue.equals( ((ConditionalBranching)successorBlockEnd)
          .getControlValue() );
      }
      BasicBlockInfo[] successors = successorBlockEnd.getSuccessors();
      if( successors.length == 1 ) {
        return isBranchConvergence( successors[0], aControlValue );
      }
    }
    return false;
  }
}
