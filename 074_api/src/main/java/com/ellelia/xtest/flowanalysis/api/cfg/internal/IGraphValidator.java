/*
 * Package-private check of a whole method graph, with an error message.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;

interface IGraphValidator {
  
  public boolean isValid(IMethodCfg cfg);    
  
  public String getErrorMessage();    

}
