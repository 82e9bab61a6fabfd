/*
 * Groups method-call trace elements that share both a signature and an equal parent argument, the
 * target of the call.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.selector;

import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.MethodCallArgumentTraceElement;

public class MCNameAndTargetObjectSelector extends BaseTraceElementSelector<MethodCallArgumentTraceElement> {

	@Override
	protected boolean match(MethodCallArgumentTraceElement first, MethodCallArgumentTraceElement second) {
		MethodCallArgument firstArg = first.getArgument();
		MethodCallArgument secondArg = second.getArgument();
		
		String firstSig = firstArg.getSignature();
		String secondSig = secondArg.getSignature();
		
		// The signature is checked first, so parents are compared only for calls whose signatures
		// are equal.
		if (!firstSig.equals(secondSig)) {
			return false;
		}
		
		TypedArgument firstParent = firstArg.getParent();
		TypedArgument secondParent = secondArg.getParent();
		
		// Two null parents count as the same target. If one parent is null and the other is set,
		// the calls never match, even when their signatures are equal.
		if (firstParent == null && secondParent == null) {
			return true;
		} else if (firstParent != null && secondParent != null) {			
			return firstParent.equals(secondParent);
		} else {
			return false;
		}
	}

}
