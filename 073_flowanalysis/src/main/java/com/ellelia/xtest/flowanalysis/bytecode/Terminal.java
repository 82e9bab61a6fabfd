package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;

/**
 * Block end with no successors, such as a return or throw.
 */
public final class Terminal extends BasicBlockEnd {

  public Terminal( BasicBlockInfo aNextBlock )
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
    return BasicBlockInfo.EMPTY;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BasicBlockEnd#appendSuccesors(IRWCfg)
   */
  @Override
  public void appendSuccesors( IRWCfg aParentGraph )
  {
    //no action because this is last block in chain
  }

}
