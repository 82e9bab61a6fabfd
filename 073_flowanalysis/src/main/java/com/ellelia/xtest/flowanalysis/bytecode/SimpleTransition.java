/*
 * Block end with a single successor, the next block. When successors are appended, that block's
 * graph, built by its own appendSuccessors, is added to the parent graph.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;

public final class SimpleTransition extends BasicBlockEnd {

  public SimpleTransition( BasicBlockInfo aNextBlock )
  {
    super( aNextBlock );
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BasicBlockEnd#getSuccessors()
   */
  @Override
  public BasicBlockInfo[] getSuccessors()
  {
    // A new one-element array is built on each call.
    return new BasicBlockInfo[] {
      getNextBlock()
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
    aParentGraph.append( getNextBlock().appendSuccessors() );
  }
}
