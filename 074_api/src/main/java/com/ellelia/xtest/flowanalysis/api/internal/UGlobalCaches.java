package com.ellelia.xtest.flowanalysis.api.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.UCfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BooleanConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.DecimalConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.GlobalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IntegerConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.StringConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;

/**
 * Single entry point for clearing every static expression and identifier cache of the flow
 * analysis API.
 */
public final class UGlobalCaches {

   /**
    * Clears global caches in the flow analysis module API. Be careful to call this method, as it
    * will influence all parts of the flow analysis library running in the current JVM, not only
    * the one that called the method.
    */
   public static void clear() {
      // Cached instances created before this call may still be held elsewhere, so afterwards equal
      // values may no longer be the same object.
      GlobalVariable.clearCache();
      StringConstant.clearCache();
      IntegerConstant.clearCache();
      BooleanConstant.clearCache();
      DecimalConstant.clearCache();
      ThisReference.clearCache();
      UCfgIdentifier.clearCache();
   }

   private UGlobalCaches() {
   }
}
