package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Control flow element representing semantics of if statement.
 */
public interface IIfStatement extends IConditional {
  /**
   * Returns reference to control flow element representing entry part (then part)
   * of if statement.
   * @return reference to then part of if statement
   */
  public IControlFlowElement getThenFlowElement();
  
  /**
   * Returns reference to control flow element representing else part of if statement.
   * @return reference to else part of if statement
   */
  public IControlFlowElement getElseFlowElement();

}
