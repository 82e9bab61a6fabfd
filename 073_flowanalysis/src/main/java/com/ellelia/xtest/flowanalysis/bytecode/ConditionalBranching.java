/*
 * Ends a basic block with an if statement. finalizeBuilding appends that statement to the block's
 * body, and appendSuccesors later builds both successor graphs and points the then and else
 * branches at their leaders. The target block is normally then and the next block else; while
 * inverted they are swapped.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IfStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Conditional branching at the end of a basic block
 */
public class ConditionalBranching extends Branching {

  private final IfStatement _ifStatement;
  private boolean _isInverted = false;

  public ConditionalBranching(
    IfStatement ifStatement,
    BasicBlockInfo targetBlock,
    BasicBlockInfo nextBlock ) {
    super( targetBlock, nextBlock );
    _ifStatement = ifStatement;
  }

  @Override
  public BasicBlockInfo[] getSuccessors() {
    return new BasicBlockInfo[]{
      getTargetBlock(), getNextBlock()
    };
  }

  @Override
  public void appendSuccesors( IRWCfg parentGraph ) {
    // A block that is already being appended returns a temporary graph holding only its leader,
    // which lets loops back to it close.
    IRWCfg thenSubCfg = getTargetBlock().appendSuccessors();
    IRWCfg elseSubCfg = getNextBlock().appendSuccessors();

    if( _isInverted ) {
      _ifStatement.setThenFlowElement( elseSubCfg.getLeader() );
      _ifStatement.setElseFlowElement( thenSubCfg.getLeader() );
    }
    else {
      _ifStatement.setThenFlowElement( thenSubCfg.getLeader() );
      _ifStatement.setElseFlowElement( elseSubCfg.getLeader() );
    }

    // The parent graph takes both branches' terminals, because the flow may end along either path.
    parentGraph.addTerminals( thenSubCfg.getTerminalsCollection() );
    parentGraph.addTerminals( elseSubCfg.getTerminalsCollection() );
  }

  @Override
  public void finalizeBuilding( IRWCfg parentGraph ) {
    parentGraph.append( _ifStatement );
  }

  public ISimpleExpression getControlValue() {
    return _ifStatement.getControlValue();
  }

  public void invert() {
    _isInverted = !_isInverted;
  }

}
