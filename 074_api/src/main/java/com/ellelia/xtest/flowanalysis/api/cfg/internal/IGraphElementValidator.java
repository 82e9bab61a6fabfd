/*
 * Checks a single element within its method graph; getErrorMessage gives the text describing a
 * failed check.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;

public interface IGraphElementValidator {
  
  public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg);    
  
  public String getErrorMessage();    

}
