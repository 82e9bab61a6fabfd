package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Immutable state of exception handling during forward flow; transitions return a new or the same
 * context instead of mutating.
 */
public abstract class ForwardEHContext
{
  /**
   * Transitions
   */
  public abstract ForwardEHContext enterFinally( IFinallyBlock newBlock );

  public abstract ForwardEHContext exitFinally( IFinallyBlock exitedBlock );

  /**
   * @return null if the action doesn't cause to move to different path element
   */
  public NextElement passEHBlock( IExceptionBlock exitedBlock, IControlFlowElement lastPathElement )
  {
    // Default: passing the block does not redirect the flow.
    return null;
  }

  /**
   * @return null if the action doesn't cause to move to different path element
   */
  public NextElement exitTryBlock( ITryBlock exitedBlock )
  {
    return null;
  }

  public abstract ForwardEHContext exitMethod();

  /**
   * Tests
   */
  public abstract Boolean isBreakingFlow();

  /**
   * Type of exception thrown current context or unknown (<code>null</code>).
   */
  public IModelGeneralType getCurrentThrownType()
  {
    // Null here means no thrown exception is tracked at this level.
    return null;
  }

  /**
   * Internal stuff
   */
  public abstract ForwardEHContext getPreviousContext();

  /**
   * True in return and throw contexts, whose breaking flow takes precedence over a pending jump
   * when leaving a finally.
   */
  boolean overridesJumpFlow()
  {
    return false;
  }
}
