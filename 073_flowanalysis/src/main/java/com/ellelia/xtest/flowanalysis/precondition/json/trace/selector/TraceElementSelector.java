/*
 * Static entry points that create a selector for each trace-element kind and return its grouping.
 * A new selector is made on each call, which keeps the results of separate calls apart because
 * selectors retain their containers. Method-call grouping is chosen by a global property, while
 * array and allocation grouping use fixed selectors.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.selector;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.AllocationTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.ArrayIndexesTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.MethodCallArgumentTraceElement;

import java.util.List;

public class TraceElementSelector {

   public static List<TraceElementContainer<MethodCallArgumentTraceElement>> groupMethodCallTraceElements(List<MethodCallArgumentTraceElement> list) {
      ITraceElementSelector<MethodCallArgumentTraceElement> selector = provideSelector();
      return selector.group(list);
   }

   public static List<TraceElementContainer<ArrayIndexesTraceElement>> groupArrayIndexesTraceElement(List<ArrayIndexesTraceElement> list) {
      ITraceElementSelector<ArrayIndexesTraceElement> selector = new ArrayIndexesTraceElementSelector();
      return selector.group(list);
   }

   public static List<TraceElementContainer<AllocationTraceElement>> groupAllocationTraceElement(List<AllocationTraceElement> list) {
      ITraceElementSelector<AllocationTraceElement> selector = new AllocationsTraceElementSelector();
      return selector.group(list);
   }

   private static ITraceElementSelector<MethodCallArgumentTraceElement> provideSelector() {
      // When the property is on, calls with equal signatures but different target objects land in
      // separate groups; otherwise signatures alone decide.
      if (FAGlobalProperties.INSTANCE.shouldUTAMethodCounterConsiderTargetObject()) {
         return new MCNameAndTargetObjectSelector();
      }
      return new MCNameSelector();
   }
}
