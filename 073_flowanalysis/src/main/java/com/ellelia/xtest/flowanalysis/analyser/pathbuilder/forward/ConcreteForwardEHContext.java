package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

/**
 * Concrete EH contexts, with one-way reference to the previous context.
 */
public abstract class ConcreteForwardEHContext extends ForwardEHContext
{
  /**
   * Links form a stack ending at UnknownForwardEHContext, which is its own predecessor.
   */
  private final ForwardEHContext _previousContext;


  protected ConcreteForwardEHContext( ForwardEHContext previousContext )
  {
    _previousContext = previousContext;
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#getPreviousContext()
   */
  @Override
  public final ForwardEHContext getPreviousContext()
  {
    return _previousContext;
  }
}
