package com.ellelia.xtest.flowanalysis.cfg.utils;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;

/**
 * Static entry point for dropping all interned values held by the flow analysis engine.
 */
public final class UGlobalCaches {

  private UGlobalCaches() {
    // Utility class
  }

  /**
   * Clears all caches in the flow analysis engine.
   * <br/>
   * This method can be called at the end of the analysis to release cached objects.
   */
  public static void clear() {
    // Interned objects cached before this call are not the ones created after it, so identity
    // comparisons across the call may fail.
    GlobalVariable.clearCache();
    StringConstant.clearCache();
    IntegerConstant.clearCache();
    BooleanConstant.clearCache();
    DecimalConstant.clearCache();
    ThisReference.clearCache();
    UCfgIdentifier.clearCache();
  }

}
