package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;

/**
 * Context of a path inside a finally block: remembers the finally block and the context the path
 * returns to when the block ends.
 */
public abstract class FinallyContext extends AbstractFlowPathContext {

  private final AbstractFlowPathContext _previousContext;
  private final IFinallyBlock _finallyBlock;

  protected FinallyContext( AbstractFlowPathContext previousContext, IFinallyBlock finallyBlock ) {
    _previousContext = previousContext;
    _finallyBlock = finallyBlock;
  }

  @Override
  public AbstractFlowPathContext getPreviousContext() {
    return _previousContext;
  }

  public final IFinallyBlock getFinallyBlock() {
    return _finallyBlock;
  }

  /**
   * Contexts of the same class with the same finally block and previous context are equal.
   */
  @Override
  public boolean equals( Object other ) {
    // Exact classes are compared, not instanceof, so contexts of different subclasses are never
    // equal and equals stays symmetric.
    if( other == null || other.getClass() != getClass() ) {
      return false;
    }
    FinallyContext context = (FinallyContext)other;
    // The finally block must not be null. A null previous context equals only another null.
    return _finallyBlock.equals( context._finallyBlock )
           && ( _previousContext == null ? context._previousContext == null
                                         : _previousContext.equals( context._previousContext ) );
  }

  @Override
  public int hashCode() {
    // This uses the same fields as equals, so equal contexts hash equally. Example: block hash 7
    // with a null previous context gives 7*31 + 0 = 217.
    return _finallyBlock.hashCode() * 31 + ( _previousContext == null ? 0 : _previousContext.hashCode() );
  }
}
