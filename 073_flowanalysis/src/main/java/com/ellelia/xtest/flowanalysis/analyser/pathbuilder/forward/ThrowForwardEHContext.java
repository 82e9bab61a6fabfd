package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.util.ExceptionsUtil;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Context keeping info on thrown exception and which <code>finally</code> block it started
 * exception handling from.
 */
public final class ThrowForwardEHContext extends ConcreteForwardEHContext
{
  /**
   * May be null, in which case getTopmostUnhandledException skips this level.
   */
  private final IModelGeneralType _thrownType;
  /**
   * The finally where handling started; null means none is known.
   */
  private final IFinallyBlock _finally;

  public ThrowForwardEHContext( ForwardEHContext previousContext, IModelGeneralType thrownType )
  {
    this( previousContext, thrownType, null );
  }

  public ThrowForwardEHContext( ForwardEHContext previousContext,
                                IModelGeneralType thrownType,
                                IFinallyBlock finallyBlock )
  {
    super( previousContext );
    _thrownType = thrownType;
    _finally = finallyBlock;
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

  /**
   * Returns the type of the currently thrown type.
   */
  @Override
  public IModelGeneralType getCurrentThrownType()
  {
    return _thrownType;
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#enterFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext enterFinally( IFinallyBlock newBlock )
  {
    // The finally is recorded so a later exit can be matched against it.
    return new ThrowForwardEHContext( getPreviousContext(), _thrownType, newBlock );
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitFinally(com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock)
   */
  @Override
  public ForwardEHContext exitFinally( IFinallyBlock exitedBlock )
  {
    ForwardEHContext previousContext = getPreviousContext();
    // A matching throw below means this finally was the one the throw entered, so both levels
    // collapse into one throw.
    if( previousContext instanceof ThrowForwardEHContext
        && ((ThrowForwardEHContext)previousContext).corresponds( exitedBlock ) ) {
      // flow can continue from the next try block due to thrown exception
      return new ThrowForwardEHContext( previousContext.getPreviousContext(), _thrownType );
    }
    // else this is exiting through (unknown) finally
    // (it's warned that the thrown exception 'escapes', so no change)
    return (_finally == null) ? this : new ThrowForwardEHContext( previousContext, _thrownType );
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitMethod()
   */
  @Override
  public ForwardEHContext exitMethod()
  {
    // finally exited by exit from method => throw outside
    return new ThrowForwardEHContext( getPreviousContext().getPreviousContext(), _thrownType );
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#exitTryBlock(com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock)
   */
  @Override
  public NextElement exitTryBlock( ITryBlock tryBlock )
  {
    ICatchBlock catchBlock = ExceptionsUtil.getCatchingBlock( _thrownType, tryBlock );
    // A catch matching the thrown type ends this throw; no match leaves the element unchanged.
    return (catchBlock == null) ? null
                               : new NextElement( catchBlock.getLeader(), getPreviousContext() );
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext#overridesJumpFlow()
   */
  @Override
  boolean overridesJumpFlow()
  {
    return true;
  }

  private boolean corresponds( IFinallyBlock finallyBlock )
  {
    // An unrecorded finally matches any block.
    return (_finally == null) || (_finally == finallyBlock);
  }
}
