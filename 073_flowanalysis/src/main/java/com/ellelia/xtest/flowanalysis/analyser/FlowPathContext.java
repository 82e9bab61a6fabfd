package com.ellelia.xtest.flowanalysis.analyser;

/**
 * Block level flow analysis context - empty analysis history
 *
 */
public final class FlowPathContext extends AbstractFlowPathContext {

  private FlowPathContext() {}
  
  /**
   * {@inheritDoc}
   * @see com.ellelia.xtest.flowanalysis.analyser.AbstractFlowPathContext#getPreviousContext()
   */
  public AbstractFlowPathContext getPreviousContext() {
    return this;
  }

  /**
   * Shared singleton. It acts as its own previous context, so a chain of previous contexts ends
   * here rather than at null.
   */
  public static final FlowPathContext INSTANCE = new FlowPathContext();
}
