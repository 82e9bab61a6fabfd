/*
 * Supplies the weight each element adds to a path's total distance.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;

public interface ICfeScales {
  
  int getWeight(IControlFlowElement cfe);

}
