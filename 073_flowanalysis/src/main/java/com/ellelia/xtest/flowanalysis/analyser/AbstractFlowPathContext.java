package com.ellelia.xtest.flowanalysis.analyser;

/** 
 * Context of a flow path; contexts form a stack.
 */
public abstract class AbstractFlowPathContext
{
  /** 
   * Returns previous context. Contexts are a stack implemented by pointing to previous context.
   * @return Previous context or <code>null</code> if this context is the first one.
   */
  abstract public AbstractFlowPathContext getPreviousContext();

  /** Determines whether this occurred context leads to throwing exception. */
  public boolean isLeadingToThrow() {
    // By default a context does not lead to a throw; subclasses that do override this.
    return false;
  }
}
