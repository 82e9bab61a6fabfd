package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents control flow element that is directly executed without any
 * conditions. At some point such element may terminate the path execution
 * or throw an exception.
 */
public interface IPossibleTerminal extends IControlFlowElement
{
  /**
   * An empty array of possible terminals
   */
  public static final IPossibleTerminal[] EMPTY = new IPossibleTerminal[ 0 ];
}
