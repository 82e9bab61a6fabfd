package com.ellelia.xtest.flowanalysis.cfg.compact;

/**
 * Compact CFG representation of throw statement
 */
public interface ICompactThrowStatement extends ICompactControlFlowElement {

  /**
   * Type id of the value thrown by this statement.
   */
  public String getThrownTypeId();

  /**
   * Id of the compact exception block that encloses this throw.
   */
  public int getContainingBlockId();
}
