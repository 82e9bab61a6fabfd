package com.ellelia.xtest.flowanalysis.cfg.validator;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Checks one control flow element of a graph; validators answer independently and report a fixed
 * or last-computed error message.
 */
public interface IGraphElementValidator {
  /**
   * @param cfg parent control flow graph
   * @return true if element passes check
   */
  public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg);

  /**
   * @return error associated with this validator
   */
  public String getErrorMessage();

}
