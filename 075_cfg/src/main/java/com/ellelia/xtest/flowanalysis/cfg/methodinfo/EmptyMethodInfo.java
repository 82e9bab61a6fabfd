/*
 * Gives IMethodInfo results for methods with no control flow graphs: no CFGs, no identifiers, null
 * reassignment data and the largest int complexity. The two shared instances differ only in
 * isRegular, which separates a plainly empty result from one whose analysis failed.
 */
package com.ellelia.xtest.flowanalysis.cfg.methodinfo;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

public abstract class EmptyMethodInfo implements IMethodInfo {
  private static final long serialVersionUID = 9028708135179983658L;

  @Override
  public IMethodCfg[] getCfgs() {
    return IMethodCfg.EMPTY;
  }

  @Override
  public ICfgIdentifier[] getCfgIdentifiers() {
    return ICfgIdentifier.EMPTY;
  }

  @Override
  public boolean[] getParametersReassigningInformation() {
    // Null rather than an empty array, so callers must check for null before indexing.
    return null;
  }

  @Override
  public int getComplexity() {
    // Integer.MAX_VALUE compares greater than or equal to any complexity a real method can report.
    return Integer.MAX_VALUE;
  }

  public static final IMethodInfo EMPTY = new EmptyMethodInfo() {
    private static final long serialVersionUID = -5877645023768221851L;

    @Override
    public boolean isRegular() {
      return true;
    }
  };

  /**
   * Behaves like EMPTY, but is not regular: the analysis of its method failed with an exception.
   */
  public static final IMethodInfo EXCEPTION = new EmptyMethodInfo() {
    private static final long serialVersionUID = -4491840975461358997L;

    @Override
    public boolean isRegular() {
      return false;
    }
  };
}
