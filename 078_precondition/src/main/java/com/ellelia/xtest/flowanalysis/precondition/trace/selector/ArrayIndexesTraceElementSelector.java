/*
 * Groups array-index trace elements by the array they access: two elements match when the parents
 * of their array-access arguments are equal.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.selector;

import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.ArrayIndexesTraceElement;

public class ArrayIndexesTraceElementSelector extends BaseTraceElementSelector<ArrayIndexesTraceElement> {

	@Override
	protected boolean match(ArrayIndexesTraceElement first, ArrayIndexesTraceElement second) {
		ArrayElementAccessArgumentNew firstArrayAccess = first.getArgument();
		ArrayElementAccessArgumentNew secondArrayAccess = second.getArgument();
		
		VariableDescriptionArgument firstArray = firstArrayAccess.getParent();
		VariableDescriptionArgument secondArray = secondArrayAccess.getParent();
		
		// Only the parent's equals decides the match and the index values play no part, so
		// accesses to the same array at different indexes share one group.
		return firstArray.equals(secondArray);
	}
}
