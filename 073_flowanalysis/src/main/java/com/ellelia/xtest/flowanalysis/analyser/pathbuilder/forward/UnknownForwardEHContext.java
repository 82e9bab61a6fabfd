/*
 * Singleton standing for unknown exception-handling state; ForwardPathBuildingContext uses it as
 * the bottom of a fresh context chain. Its navigation methods return the instance itself, so
 * popping past the bottom stays here. Loops such as UForwardEHContext.getTopmostUnhandledException
 * stop when they reach INSTANCE by identity.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;

public final class UnknownForwardEHContext extends ForwardEHContext
{
  /**
   * Private, so INSTANCE is the only object of this class and identity comparison suffices.
   */
  private UnknownForwardEHContext()
  {}

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#isBreakingFlow()
   */
  @Override
  public Boolean isBreakingFlow()
  {
    // Returns null, neither TRUE nor FALSE, because whether flow is breaking is not known in this
    // state.
    return null;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#enterFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext enterFinally( @SuppressWarnings("unused") IFinallyBlock finallyBlock )
  {
    // A finally entered from the unknown state gets a normal layer on top, just as
    // NormalForwardEHContext.enterFinally does.
    return new NormalForwardEHContext( this );
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext exitFinally( @SuppressWarnings("unused") IFinallyBlock exitedBlock )
  {
    // purely crazy situation: 'breaks' in finally handles something
    return this;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitMethod()
   */
  @Override
  public ForwardEHContext exitMethod()
  {
    // Leaving a method at the bottom of the chain changes nothing.
    return this;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#getPreviousContext()
   */
  @Override
  public ForwardEHContext getPreviousContext()
  {
    // Returning itself rather than null lets chain walks that keep calling getPreviousContext stop
    // on the bottom instead of failing.
    return this;
  }

  public static final ForwardEHContext INSTANCE = new UnknownForwardEHContext();
}
