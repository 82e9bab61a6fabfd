package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Object describing finally block left in breaking mode.
 */
public class ThrowFinallyContext extends BreakingFinallyContext {

  /** types of exceptions thrown from this breaking finally block */
  private IModelGeneralType[] _aThrownTypes = null;

  /**
   * Constructor.
   * 
   * @param exceptionGenerator The CFG element generating exception that causes this leaving.
   * @param aThrownTypes Types of exceptions thrown from this breaking finally block.
   * @param previousContext Previous context.
   * @param finallyBlock The CFG element representing the finally block.
   */
  public ThrowFinallyContext( IControlFlowElement exceptionGenerator,
                              IModelGeneralType[] aThrownTypes,
                              AbstractFlowPathContext previousContext,
                              IFinallyBlock finallyBlock ) {
    super( exceptionGenerator, previousContext, finallyBlock );
    _aThrownTypes = aThrownTypes;
  }

  /**
   * Returns types of exceptions thrown from this breaking finally block.
   * @return Types of exceptions thrown from this breaking finally block.
   */
  public final IModelGeneralType[] getThrownTypes() {
    // The array itself is returned, not a copy, so callers can change this context's state through
    // it.
    return _aThrownTypes;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.BreakingFinallyContext#isLeadingToThrow()
   */
  @Override
  public boolean isLeadingToThrow() {
    // A throwing finally context always leads to a throw, whatever exception types it holds.
    return true;
  }

  @Override
  public boolean equals( Object obj ) {
    // The cast relies on super.equals returning true only for an object of this class. The thrown
    // types are then compared through UObject.equals.
    return super.equals( obj )
      ? UObject.equals( _aThrownTypes, ((ThrowFinallyContext)obj)._aThrownTypes )
      : false;
  }
}
