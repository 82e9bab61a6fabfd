/*
 * Groups allocation trace elements so that two elements share a group when their arguments report
 * equal signature strings.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.selector;

import com.ellelia.xtest.flowanalysis.precondition.trace.element.AllocationTraceElement;

public class AllocationsTraceElementSelector extends BaseTraceElementSelector<AllocationTraceElement> {

	@Override
	protected boolean match(AllocationTraceElement first, AllocationTraceElement second) {
		String firstSignature =  first.getArgument().getSignature(); 
		String secondSignature =  second.getArgument().getSignature();

		// Matching uses plain string equality, so signatures that differ in any character end up
		// in separate groups.
		return firstSignature.equals(secondSignature);
	}
}
