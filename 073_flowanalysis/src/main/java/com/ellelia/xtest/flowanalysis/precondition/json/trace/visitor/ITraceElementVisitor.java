/*
 * Visitor with one callback per trace-element kind (array index accesses, method calls and
 * allocations), letting one pass sort a mixed list by kind without type checks.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.visitor;

import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.AllocationTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.ArrayIndexesTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.MethodCallArgumentTraceElement;

public interface ITraceElementVisitor {

   void visitArrayIndexesTraceElement(ArrayIndexesTraceElement arrayIndexesTraceElement);

   void visitMethodCallTraceElement(MethodCallArgumentTraceElement mcArgTraceElement);

   void visitAllocationTraceElement(AllocationTraceElement allocationTraceElement);

}
