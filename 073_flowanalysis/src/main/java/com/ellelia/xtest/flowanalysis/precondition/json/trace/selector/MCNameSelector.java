/*
 * Groups method-call trace elements by call signature alone.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.selector;

import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.MethodCallArgumentTraceElement;

/**MethodCallArgument selector.<br>
 * Matches if only method call signatures are matched*/
public class MCNameSelector extends BaseTraceElementSelector<MethodCallArgumentTraceElement> {

   @Override
   protected boolean match(MethodCallArgumentTraceElement element1, MethodCallArgumentTraceElement element2) {
      MethodCallArgument arg1 = element1.getArgument();
      MethodCallArgument arg2 = element2.getArgument();
      // Parents are not consulted, so equal signatures on different target objects share one
      // container.
      return arg1.getSignature().equals(arg2.getSignature());
   }

}
