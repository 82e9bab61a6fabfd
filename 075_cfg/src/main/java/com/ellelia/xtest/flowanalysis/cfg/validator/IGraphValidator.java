package com.ellelia.xtest.flowanalysis.cfg.validator;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;

/**
 * Graph-level counterpart of the element validator, checking a whole method graph at once.
 */
interface IGraphValidator {
  /**
   * @param cfg control flow graph to check
   * @return true if graph passes check
   */
  public boolean isValid(IMethodCfg cfg);

  /**
   * @return error associated with this validator
   */
  public String getErrorMessage();

}
