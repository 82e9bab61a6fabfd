package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * A flow element in the control flow graph with only one next CFE that
 * has no specific branching receipt. Examples may be: x=y+z; doSomethingElse();
 */
public interface ISimpleFlowElement extends IPossibleTerminal
{
  /**
   * Returns the one and only next flow element for this element independent on
   * any conditions or exception state. Note that regardless of that statement
   * this element can skip to catch or finally block due to exceptional
   * circumstances (external interruptions). If there is no next element, null
   * is returned.
   *
   * @see #getContainingBlock()
   */
  public IControlFlowElement getNextFlowElement();
}
