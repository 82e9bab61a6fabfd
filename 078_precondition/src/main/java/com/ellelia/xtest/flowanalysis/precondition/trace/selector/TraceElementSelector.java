/*
 * Static entry points that group each of the three trace element kinds. Each call builds a new
 * selector, so every grouping starts from an empty result. For method calls, a global property
 * picks the selector: grouping by signature and target object when the property is set, and by
 * signature alone otherwise.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.selector;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.AllocationTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.ArrayIndexesTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.MethodCallArgumentTraceElement;

import java.util.List;

public class TraceElementSelector {

	public static List<TraceElementContainer<MethodCallArgumentTraceElement>> groupMethodCallTraceElements(List<MethodCallArgumentTraceElement> elements) {
		ITraceElementSelector<MethodCallArgumentTraceElement> selector = provideSelector();
		
		return selector.group(elements);
	}
	
	/**
	 * Array accesses and allocations each have one fixed selector, and no property affects how
	 * they are grouped.
	 */
	public static List<TraceElementContainer<ArrayIndexesTraceElement>> groupArrayIndexesTraceElement(List<ArrayIndexesTraceElement> elements) {
		ITraceElementSelector<ArrayIndexesTraceElement> selector = new ArrayIndexesTraceElementSelector();
		
		return selector.group(elements);
	}
	
	public static List<TraceElementContainer<AllocationTraceElement>> groupAllocationTraceElement(List<AllocationTraceElement> elements) {
		ITraceElementSelector<AllocationTraceElement> selector = new AllocationsTraceElementSelector();
		
		return selector.group(elements);
	}
	
	private static ITraceElementSelector<MethodCallArgumentTraceElement> provideSelector() {
		// The property is read on every call, so a changed setting takes effect at the next
		// grouping.
		if(FAGlobalProperties.INSTANCE.shouldUTAMethodCounterConsiderTargetObject()) {
			return new MCNameAndTargetObjectSelector();
		} else {
			return new MCNameSelector();
		}
	}
}
