package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents an if statement and its associated 'then' and 'else' control flow
 * branches.
 */
public interface IIfStatement extends IConditional
{
  /**
   * Returns the control flow element to be executed when the condition is met.
   */
  public IControlFlowElement getThenFlowElement();

  /**
   * Returns the control flow element to be executed when the condition is not
   * met.
   */
  public IControlFlowElement getElseFlowElement();
}
