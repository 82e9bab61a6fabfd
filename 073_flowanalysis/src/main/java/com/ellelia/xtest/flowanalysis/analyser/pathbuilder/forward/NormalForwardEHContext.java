/*
 * Non-breaking EH context that is pushed on top of the previous context when a finally block is
 * entered normally, and popped again on leaving that block or the method.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.utils.UExceptionBlock;

public final class NormalForwardEHContext extends ConcreteForwardEHContext
{
  public NormalForwardEHContext( ForwardEHContext previousContext )
  {
    super( previousContext );
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#isBreakingFlow()
   */
  @Override
  public Boolean isBreakingFlow()
  {
    // FALSE marks normally continuing flow, unlike the TRUE returned by the return, throw and jump
    // contexts and the null of the unknown context.
    return Boolean.FALSE;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitMethod()
   */
  @Override
  public ForwardEHContext exitMethod()
  {
    // Leaving the method removes only this one layer.
    return getPreviousContext();
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#enterFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext enterFinally( @SuppressWarnings("unused") IFinallyBlock newBlock )
  {
    // Each entered finally adds one layer: entering two nested finally blocks from context C gives
    // Normal(Normal(C)), and each exitFinally peels one layer back off.
    return new NormalForwardEHContext( this );
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext exitFinally( @SuppressWarnings("unused") IFinallyBlock exitedBlock )
  {
    return getPreviousContext();
  }


  /**
   * Also called from JumpForwardEHContext.passEHBlock once a jump leaves its bounding block, so
   * the jump's landing element gets the same treatment as ordinary entry.
   */
  @SuppressWarnings("deprecation")
  public static ForwardEHContext possiblyEnterFinallyNormally( IControlFlowElement nextElement,
                                                               ForwardEHContext context )
  {
    // enter finally normally if, and only if, entering the 'try' part of the block
    IFinallyBlock finallyBlock = UExceptionBlock.getFinallyBlockForLeader( nextElement );
    // Only an element that UExceptionBlock reports as the leader of a finally block causes a push;
    // for any other element the given context comes back unchanged.
    if( finallyBlock != null ) {
      context = new NormalForwardEHContext( context );
    }
    return context;
  }
}
