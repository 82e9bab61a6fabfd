/*
 * Base for precondition argument nodes: evaluation is routed to ArgumentEvaluator, printing uses
 * getPresentation, and contains searches the tree by equals through getRelatedLArguments, so
 * subclasses must define equals and hashCode.
 */
package com.ellelia.xtest.flowanalysis.precondition;

public abstract class AbstractBaseArgument implements IArgument {

  @Override
  public final IArgument evaluate( final ArgumentEvaluator evaluator ) throws PreconditionException {
    IArgument result = evaluator.evaluate( this );
    return result;
  }

  @Override
  public String toString() {
    return getPresentation();
  }

  @Override
  public boolean contains( final IArgument argument ) {
    // Matches by equals, so a structurally equal node counts as found; recursion stops at nodes
    // with no related arguments.
    if( argument.equals( this ) ) {
      return true;
    }
    for( IArgument relatedArgument : getRelatedLArguments() ) {
      if( relatedArgument.contains( argument ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  abstract public int hashCode();

  @Override
  abstract public boolean equals( Object obj );

}
