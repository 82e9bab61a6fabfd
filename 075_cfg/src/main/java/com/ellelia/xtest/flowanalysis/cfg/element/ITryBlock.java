package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents a set of variables that are visible only during an exception-less
 * code flow, use {@link IScopeBlock} for CFE-based scopes.
 */
public interface ITryBlock extends IExceptionBlock
{
  /**
   * Returns the top-level finally block associated with this try block or null
   * if there is no finally block defined.
   */
  public IFinallyBlock getFinallyBlock();

  /**
   * Returns an array of catch blocks associated with this try block. The order
   * of catch blocks does not affect processing since types are already sorted.
   * The returned array can be empty.
   */
  public ICatchBlock[] getCatchBlocks();
}
