/*
 * Groups method-call trace elements by their signature string alone, so calls with equal
 * signatures share a group whatever their parent argument is.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.selector;

import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.MethodCallArgumentTraceElement;

public class MCNameSelector extends BaseTraceElementSelector<MethodCallArgumentTraceElement> {

	@Override
	protected boolean match(MethodCallArgumentTraceElement first, MethodCallArgumentTraceElement second) {
		MethodCallArgument firstArg = first.getArgument();
		MethodCallArgument secondArg = second.getArgument();
			
		return firstArg.getSignature().equals(secondArg.getSignature());
	}
}
