/*
 * Method info with no data: empty CFG and identifier arrays, null parameter-reassignment flags and
 * Integer.MAX_VALUE complexity; the two shared anonymous instances below differ only in isRegular.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;

public abstract class EmptyMethodInfo implements IMethodInfo
{
  private static final long serialVersionUID = 9028708135179983658L;

  @Override
  public IMethodCfg[] getCfgs()
  {
    return IMethodCfg.EMPTY;
  }

  @Override
  public ICfgIdentifier[] getCfgIdentifiers()
  {
    return ICfgIdentifier.EMPTY;
  }
  
  @Override
  public boolean[] getParametersReassigningInformation()
  {
    // Null rather than an empty array, so callers must check for null before indexing into it.
    return null;
  }

  @Override
  public int getComplexity()
  {
    // Integer.MAX_VALUE means a check such as complexity > limit holds for every smaller limit.
    return Integer.MAX_VALUE;
  }
  
  /**
   * EMPTY reports isRegular as true; EXCEPTION, used for a method whose analysis failed with an
   * exception, reports false.
   */
  public static final IMethodInfo EMPTY = new EmptyMethodInfo()
  {
    private static final long serialVersionUID = -5877645023768221851L;

    @Override
    public boolean isRegular()
    {
      return true;
    }
  };
  
  public static final IMethodInfo EXCEPTION = new EmptyMethodInfo()
  {
    private static final long serialVersionUID = -4491840975461358997L;

    @Override
    public boolean isRegular()
    {
      return false;
    }
  };
  
}
