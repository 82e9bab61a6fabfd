/*
 * Pairs a constant variable's id with its Constant value.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;

public interface ICompactConstantVariable {
  
  String getId();
  
  Constant getValue();

}
