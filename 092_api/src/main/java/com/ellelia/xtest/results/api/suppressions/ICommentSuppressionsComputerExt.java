package com.ellelia.xtest.results.api.suppressions;

/**
 * Computer of source code in-File (comment) suppressions.
 */
public interface ICommentSuppressionsComputerExt extends ICommentSuppressionsComputer {

  /**
   * Decide whether violation can be suppressed on current line
   * 
   * @param line current line
   * @return true if suppression is possible, false otherwise
   */
  public boolean canSuppressLine(String line);

}
