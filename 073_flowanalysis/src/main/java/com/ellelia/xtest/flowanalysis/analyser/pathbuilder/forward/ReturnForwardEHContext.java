/*
 * Breaking EH context that stays on top of the chain while a return passes through finally blocks,
 * and is removed only on leaving the method.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;

/**
 * Marker context for return's.
 */
public class ReturnForwardEHContext extends ConcreteForwardEHContext
{
  public ReturnForwardEHContext( ForwardEHContext previousContext )
  {
    super( previousContext );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#isBreakingFlow()
   */
  @Override
  public Boolean isBreakingFlow()
  {
    return Boolean.TRUE;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#enterFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext enterFinally( @SuppressWarnings("unused") IFinallyBlock newBlock )
  {
    // Entering a finally keeps the return pending, so the same instance comes back and no layer is
    // added.
    return this;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext exitFinally( @SuppressWarnings("unused") IFinallyBlock exitedBlock )
  {
    // Exiting a finally also leaves the pending return as it is.
    return this;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitMethod()
   */
  @Override
  public ForwardEHContext exitMethod()
  {
    // Leaving the method completes the return and exposes the context beneath this one.
    return getPreviousContext();
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#overridesJumpFlow()
   */
  @Override
  boolean overridesJumpFlow()
  {
    // When this context lies directly beneath a JumpForwardEHContext, exiting the jump's finally
    // returns this context, so the pending return takes over from the jump.
    return true;
  }
}
