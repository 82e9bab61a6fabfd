package com.ellelia.xtest.flowanalysis.cfg.compact;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Final field value in compact CFG.
 */
public interface ICompactFinalField {

  /**
   * Key naming the final field within its compact CFG.
   */
  public String getId();

  public String getTypeId();

  public Value getValue();

}
