package com.ellelia.xtest.flowanalysis.cfg.compact;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;

/**
 * Constant variable definition with its value.
 */
public interface ICompactConstantVariable {

  /**
   * Key naming the constant variable within its compact CFG.
   */
  public String getId();

  public Constant getValue();
}
