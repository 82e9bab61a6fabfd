/*
 * Sorts a mixed list of trace elements into three typed lists by passing this visitor to each
 * element during construction. All sorting happens in the constructor, so the getters return
 * complete lists as soon as the object exists. Within each list, elements keep their input order.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.visitor;

import com.ellelia.xtest.flowanalysis.precondition.trace.element.AllocationTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.ArrayIndexesTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.ITraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.MethodCallArgumentTraceElement;

import java.util.ArrayList;
import java.util.List;

public class TraceElementCollector implements ITraceElementVisitor {

	private List<ArrayIndexesTraceElement> _arrayAccesses = new ArrayList<>();
	private List<MethodCallArgumentTraceElement> _methodCalls = new ArrayList<>();
	private List<AllocationTraceElement> _allocationTraceElements = new ArrayList<>();
	
	public TraceElementCollector(List<ITraceElement<?>> elements) {
		for (ITraceElement<?> element : elements) {
			// The element's accept method decides which visit callback receives it, so the
			// collector itself needs no type checks.
			element.accept(this);
		}
	}
	
	/**
	 * Returns the field itself rather than a copy, so a caller's changes to the list show up in
	 * later calls.
	 */
	public List<ArrayIndexesTraceElement> getArrayAccesses() {
		return _arrayAccesses;
	}
	
	public List<MethodCallArgumentTraceElement> getMethodCalls() {
		return _methodCalls;
	}
	
	public List<AllocationTraceElement> getAllocationTraceElements() {
		return _allocationTraceElements;
	}

	@Override
	public void visitArrayIndexesTraceElement(ArrayIndexesTraceElement element) {
		_arrayAccesses.add(element);
	}

	@Override
	public void visitMethodCallTraceElement(MethodCallArgumentTraceElement argument) {
		_methodCalls.add(argument);
	}

	@Override
	public void visitAllocationTraceElement(AllocationTraceElement argument) {
		_allocationTraceElements.add(argument);
	}
}
