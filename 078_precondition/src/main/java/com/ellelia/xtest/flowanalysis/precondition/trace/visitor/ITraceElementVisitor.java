/*
 * Visitor with one callback for each of three trace element kinds: array indexes, method calls and
 * allocations.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.visitor;

import com.ellelia.xtest.flowanalysis.precondition.trace.element.AllocationTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.ArrayIndexesTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.MethodCallArgumentTraceElement;

public interface ITraceElementVisitor {
	
    void visitArrayIndexesTraceElement(ArrayIndexesTraceElement argument);

    void visitMethodCallTraceElement(MethodCallArgumentTraceElement argument);
    
    void visitAllocationTraceElement(AllocationTraceElement argument);
}
