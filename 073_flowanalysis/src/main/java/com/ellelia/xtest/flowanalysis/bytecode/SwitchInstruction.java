/*
 * Block end for a switch. Its successor array holds the case targets in order, followed by the
 * default block. appendSuccesors builds each target's graph, sets the default flow and registers
 * case flows that do not lead straight to the default. finalizeBuilding appends the switch
 * statement itself to the parent graph.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;

public class SwitchInstruction extends BasicBlockEnd {

  private final SwitchStatement _switchStatement;
  private final IntegerConstant[] _aCaseValues;
  private final BasicBlockInfo[] _aSuccessors;

  public SwitchInstruction( SwitchStatement aSwitchStatement,
                            IntegerConstant[] aCaseValues,
                            BasicBlockInfo[] aTargetBlocks,
                            BasicBlockInfo aDefaultBlock,
                            BasicBlockInfo aNextBlock )
  {
    super( aNextBlock );
    _switchStatement = aSwitchStatement;
    _aCaseValues = aCaseValues;
    // Example: three targets give length 4, with the default at index 3. appendSuccesors later
    // finds the default at the case-value count, so the case values and target blocks are expected
    // to be equal in number.
    _aSuccessors = new BasicBlockInfo[aTargetBlocks.length + 1];
    System.arraycopy( aTargetBlocks, 0, _aSuccessors, 0, aTargetBlocks.length );
    _aSuccessors[aTargetBlocks.length] = aDefaultBlock;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BasicBlockEnd#getSuccessors()
   */
  @Override
  public final BasicBlockInfo[] getSuccessors()
  {
    // Returns the internal array itself, not a copy.
    return _aSuccessors;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BasicBlockEnd#appendSuccesors(IRWCfg)
   */
  @Override
  public void appendSuccesors( IRWCfg aParentGraph )
  {
    // The default is built first so that each case leader can be compared with it.
    ControlFlowElement defaultElementStart =
      _aSuccessors[_aCaseValues.length].appendSuccessors().getLeader();
    _switchStatement.setDefaultFlowElement( defaultElementStart, false );

    for( int i = 0; i < _aCaseValues.length; i++ ) {
      ControlFlowElement caseElementStart =
        _aSuccessors[i].appendSuccessors().getLeader();
      // A case is skipped when its leader is the default leader, or when the default starts with a
      // jump and the case leader is that jump's next element. Such values are left to reach the
      // default.
      if( !caseElementStart.equals( defaultElementStart ) &&
        !((defaultElementStart instanceof IJumpInFlow) && caseElementStart.equals( ((IJumpInFlow)defaultElementStart).getNextFlowElement() )) ) {
        _switchStatement.addCaseFlowElement( _aCaseValues[i],
          caseElementStart,
          null );
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.flowanalysis.bytecode.BasicBlockEnd#finalizeBuilding(IRWCfg)
   */
  @Override
  public void finalizeBuilding( IRWCfg aParentGraph )
  {
    // Only the switch statement is appended here; the successor graphs are linked through its
    // default and case elements.
    aParentGraph.append( _switchStatement );
  }
}
