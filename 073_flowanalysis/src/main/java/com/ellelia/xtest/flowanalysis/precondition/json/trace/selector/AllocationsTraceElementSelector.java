/*
 * Groups allocation trace elements so that allocations whose arguments carry equal signature
 * strings share one container.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.selector;

import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.AllocationTraceElement;

public class AllocationsTraceElementSelector extends BaseTraceElementSelector<AllocationTraceElement> {

   @Override
   protected boolean match(AllocationTraceElement a1, AllocationTraceElement a2) {
      String sSigA1 = a1.getArgument().getSignature();
      String sSigA2 = a2.getArgument().getSignature();
      // a1 is the element being placed and a2 is the first element of an existing container.
      return sSigA1.equals(sSigA2);
   }

}
