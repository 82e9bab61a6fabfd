/*
 * Block end for an unconditional jump, whose only successor is the target block. appendSuccesors
 * appends the target's graph to the parent. finalizeBuilding appends the jump element when it is
 * required. If it is not required, it is still appended unless a parent terminal other than NoOp
 * has the same source location.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.JumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.NoOp;

import java.util.Collection;

public final class UnconditionalBranching extends Branching {

  private final JumpInFlow _jumpInFlow;
  private final boolean _jumpInFlowRequired;

  public UnconditionalBranching( JumpInFlow aJumpInFlow,
                                 BasicBlockInfo aTargetBlock,
                                 BasicBlockInfo aNextBlock,
                                 boolean aJumpInFlowRequired )
  {
    super( aTargetBlock, aNextBlock );
    _jumpInFlow = aJumpInFlow;
    _jumpInFlowRequired = aJumpInFlowRequired;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BasicBlockEnd#getSuccessors()
   */
  @Override
  public BasicBlockInfo[] getSuccessors()
  {
    // The stored next block is not reported as a successor.
    return new BasicBlockInfo[] {
      getTargetBlock()
    };
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BasicBlockEnd#appendSuccesors(IRWCfg)
   */
  @Override
  public void appendSuccesors( IRWCfg aParentGraph )
  {
    aParentGraph.append( getTargetBlock().appendSuccessors() );
  }

  @Override
  public void finalizeBuilding( IRWCfg aParentGraph )
  {
    if( shouldAppendJumpInFlow( aParentGraph ) ) {
      aParentGraph.append( _jumpInFlow );
    }
  }

  private boolean shouldAppendJumpInFlow( IRWCfg aParentGraph )
  {
    // If the jump is not required, it is left out when a real terminal already stands at the
    // jump's source location. Example: a return at the same location suppresses it, while a NoOp
    // there does not.
    if( _jumpInFlowRequired ) {
      return true;
    } else {
      Collection<IPossibleTerminal> terminals = aParentGraph.getTerminalsCollection();
      for( IPossibleTerminal terminal : terminals ) {
        if( UObject.equals( terminal.getSourceLocation(),
          _jumpInFlow.getSourceLocation() ) &&
          !(terminal instanceof NoOp) ) {
          return false;
        }
      }
    }
    // No matching terminal, including an empty terminal collection, means the jump is appended.
    return true;
  }
}
