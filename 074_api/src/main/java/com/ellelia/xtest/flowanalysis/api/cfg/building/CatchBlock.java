package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.ICatchBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ITryBlock;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Catch block of an exception block.
 */
public final class CatchBlock
  extends TrySubordinateBlock
  implements ICatchBlock
{
  private static final long serialVersionUID = 1;




  private final IModelGeneralType[] _aCaughtTypes;
  private final CatchBlockParameterScope _parameterScope;
  private final boolean _bCatchAll;





  /**
   * Constructs object with given parameters.
   *
   * @param aCaughtTypes Types which this block is able to catch.
   * @param scope Object representing exception variable.
   * @param tryBlock TryBlock object which is associated with this catch block.
   * @param sourceRange Object representing the source range of executed catch block.
   * @param containingBlock Cfg scope containing this catch block.
   * @param bCatchAll if catch block catches all types
   */
  public CatchBlock (final IModelGeneralType[] aCaughtTypes,
                     final CatchBlockParameterScope scope,
                     final ITryBlock tryBlock,
                     final IExceptionBlockSourceRangeProvider sourceRange,
                     final ChangeableBlock containingBlock,
                     final boolean bCatchAll)
  {
    // The try block, source range and containing block are handled by the shared subordinate
    // block.
    super(tryBlock, sourceRange, containingBlock);
    // The caught types are stored as given, not copied; the catch-all flag is kept apart from
    // them.
    _aCaughtTypes = aCaughtTypes;
    _parameterScope = scope;
    _bCatchAll = bCatchAll;
  }





  @Override
  public IModelGeneralType[] getCaughtTypes()
  {
    return _aCaughtTypes;
  }

  /**
   * Returns scope which holds caught exception variable.
   *
   * @return Scope of catch block.
   */
  public CatchBlockParameterScope getParameterScope()
  {
    return _parameterScope;
  }

  @Override
  public boolean isCatchAll()
  {
    return _bCatchAll;
  }

}
