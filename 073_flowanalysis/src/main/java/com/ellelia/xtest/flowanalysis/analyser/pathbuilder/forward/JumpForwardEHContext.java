package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;

/**
 * Propagates the flow from the provided jump instruction, until the bounding block has been reached.
 */
public final class JumpForwardEHContext extends ConcreteForwardEHContext
{
  /**
   * The jump whose target the flow continues at once the bounding block is passed.
   */
  private final IJumpInFlow _jump;
  private final IExceptionBlock _boundingBlock;


  public JumpForwardEHContext( ForwardEHContext previousContext,
                               IJumpInFlow jump,
                               IExceptionBlock boundingBlock )
  {
    super( previousContext );
    _jump = jump;
    _boundingBlock = boundingBlock;
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitMethod()
   */
  @Override
  public ForwardEHContext exitMethod()
  {
    return getPreviousContext();
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#enterFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext enterFinally( IFinallyBlock newBlock )
  {
    return this; // no change
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext exitFinally( IFinallyBlock exitedBlock )
  {
    ForwardEHContext previousContext = getPreviousContext();
    // A return or throw nested above the jump wins, so the jump is dropped.
    if( previousContext.overridesJumpFlow() ) {
      // flow broken by a return or throw
      return previousContext;
    }

    // else test whether the flow can set off from finally or whether this will be [supposed to be] the final exit from the try blocks
    IExceptionBlock block = exitedBlock;
    // Walks outward from the exited finally; the bounding block must be one of its containing
    // blocks or the walk reaches null and throws.
    while( block != _boundingBlock ) {
      block = block.getContainingBlock();

      if( block instanceof IFinallyBlock ) {
        // flow can set off from the nearest finally
        return new JumpForwardEHContext( previousContext.getPreviousContext(),
                                         _jump,
                                         _boundingBlock );
      }
    }
    // no more finally blocks left for the bounding block
    // => remove this instance from the context stack (it will just brake the flow)
    return previousContext.getPreviousContext();
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#isBreakingFlow()
   */
  @Override
  public Boolean isBreakingFlow()
  {
    return Boolean.TRUE;
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#passEHBlock(com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock,
   * com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement)
   */
  @Override
  public NextElement passEHBlock( IExceptionBlock exitedBlock,
                                  @SuppressWarnings("unused") IControlFlowElement lastPathElement )
  {
    // Blocks inside the bounding block are passed without changing the element.
    if( exitedBlock != _boundingBlock ) {
      return null;
    }
    // else step out and continue flow by the jump
    ForwardEHContext context = getPreviousContext();
    IControlFlowElement nextCfe = _jump.getNextFlowElement();
    if( nextCfe != null ) {
      // If the jump target starts a try with a finally, a normal finally context is pushed.
      context = NormalForwardEHContext.possiblyEnterFinallyNormally( nextCfe, context );
    }
    return new NextElement( nextCfe, context );
  }
}
