/*
 * Contract for splitting a list of trace elements into groups of matching elements.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.selector;

import java.util.List;

public interface ITraceElementSelector<T> {

	List<TraceElementContainer<T>> group(List<T> elements);
}
