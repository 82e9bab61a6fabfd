/*
 * Groups method-call trace elements whose call signatures are equal and whose parent arguments,
 * the target objects, are either both absent or equal.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.selector;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.MethodCallArgumentTraceElement;

/**
 * Matches if both method call signature and target objects are matched
 * */
public class MCNameAndTargetObjectSelector extends BaseTraceElementSelector<MethodCallArgumentTraceElement> {

   @Override
   protected boolean match(MethodCallArgumentTraceElement element1, MethodCallArgumentTraceElement element2) {
      MethodCallArgument arg1 = element1.getArgument();
      MethodCallArgument arg2 = element2.getArgument();
      String sSig1 = arg1.getSignature();
      String sSig2 = arg2.getSignature();
      if (sSig1.equals(sSig2)) {
         TypedArgument p1 = arg1.getParent();
         TypedArgument p2 = arg2.getParent();
         // Two calls without a parent match; if only one has a parent, control falls through to
         // false.
         if (p1 == null && p2 == null) {
            return true;
         } else if (p1 != null && p2 != null) {
            return p1.equals(p2);
         }
      }
      // Reached for differing signatures or for exactly one null parent.
      return false;
   }

}
