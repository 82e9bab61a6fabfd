/*
 * Holds one group of matched elements. The founding element is kept apart as the key for later
 * matches and is also the list's first entry.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.selector;

import java.util.ArrayList;
import java.util.List;

public class TraceElementContainer<T> {

	private List<T> _elements= new ArrayList<>();
	
	private final T _first; 
	
	public TraceElementContainer(T first) {
		this._first = first;
		_elements.add(first);
	}

	public T getFirst() {
		return this._first;
	}
	
	public List<T> getElements() {
		return _elements;
	}
	
	public void put(T element) {
		_elements.add(element);
	}
}
