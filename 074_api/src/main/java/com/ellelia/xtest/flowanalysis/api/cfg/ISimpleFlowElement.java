package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Element with a single successor.
 */
public interface ISimpleFlowElement extends IPossibleTerminal {

  /**
   * Returns the next control flow element in the execution sequence
   *
   * @return a control flow element (not null)
   */
  IControlFlowElement getNextFlowElement();
}
