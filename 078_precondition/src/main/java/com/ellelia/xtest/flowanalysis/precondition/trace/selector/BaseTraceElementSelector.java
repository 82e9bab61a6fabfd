/*
 * Splits a list into containers using a match rule that each subclass supplies. Elements are
 * placed first-fit in input order, and the container list is kept on the instance.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.selector;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTraceElementSelector<T> implements ITraceElementSelector<T> {
	
	private List<TraceElementContainer<T>> _result = new ArrayList<>();

	@Override
	public List<TraceElementContainer<T>> group(List<T> elements) {
		for (T element : elements) {
			TraceElementContainer<T> container = findContainer(element);
			if(container == null) {
				container = new TraceElementContainer<T>(element);
				_result.add(container);
			} else {
				container.put(element);
			}
		}
		
		return _result;
	}
	
	
	private TraceElementContainer<T> findContainer(T t) {
		for (TraceElementContainer<T> container : _result) {
			// Each element is compared only with a container's first element, so a group is judged
			// by its founder and never by its later members.
			if(match(t, container.getFirst())) {
				return container;
			}
		}
		
		return null;
	}


	protected abstract boolean match(T first, T second);
}
