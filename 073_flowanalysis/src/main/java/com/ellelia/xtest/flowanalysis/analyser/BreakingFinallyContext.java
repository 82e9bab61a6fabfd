/*
 * Finally-block context that also records the element control should reach, taking it into account
 * in equality and hashing.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;

public class BreakingFinallyContext extends FinallyContext {
  private final IControlFlowElement _target;

  public BreakingFinallyContext( IControlFlowElement aTarget, AbstractFlowPathContext aPreviousContext,
      IFinallyBlock aFinallyBlock )
  {
    super( aPreviousContext, aFinallyBlock );
    _target = aTarget;
  }

  public final IControlFlowElement getTargetElement() {
    return _target;
  }

  @Override
  public boolean equals( Object aOther ) {
    // Target equality is checked only after the base comparison succeeds, so the cast is reached
    // only when the base equals returns true.
    return super.equals( aOther ) && _target.equals( ((BreakingFinallyContext)aOther)._target );
  }
  
  @Override
  public int hashCode() {
    // XOR-combines the target hash with the base hash, so contexts that differ only in target
    // usually hash differently.
    return  _target.hashCode() ^ super.hashCode();
  }

}
