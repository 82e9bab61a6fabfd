package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Implementation of <code>ICatchBlock</code> interface.
 */
public final class CatchBlock extends TrySubordinateBlock implements ICatchBlock {
  private static final long serialVersionUID = 1L;

  private final IModelGeneralType[] _aCaughtTypes;
  private final CatchBlockParameterScope _parameterScope;
  private final boolean _bCatchAll;

  /**
   * Creates new catch block.
   * 
   * @param aCaughtTypes - exception types caught by the catch block
   * @param parameterScope - catch parameter declaration
   * @param tryBlock - raw try block start of this catch block
   * @param sourceRange - source range of whole try-catch-finally statement
   * @param containingBlock - changeable block containing this element
   */
  public CatchBlock( IModelGeneralType[] aCaughtTypes,
                     CatchBlockParameterScope parameterScope,
                     ITryBlock tryBlock,
                     IExceptionBlockSourceRangeProvider sourceRange,
                     ChangeableBlock containingBlock,
                     boolean bCatchAll ) {
    super( tryBlock, sourceRange, containingBlock );
    _aCaughtTypes = aCaughtTypes;
    _parameterScope = parameterScope;
    // The catch-all flag is given separately from aCaughtTypes and is not checked against it.
    _bCatchAll = bCatchAll;
  }

  @Override
  public IModelGeneralType[] getCaughtTypes() {
    return _aCaughtTypes;
  }

  public CatchBlockParameterScope getParameterScope() {
    return _parameterScope;
  }

  @Override
  public boolean isCatchAll() {
    return _bCatchAll;
  }
}
