/*
 * Contract for splitting a list of trace elements into groups of elements that a selector
 * considers matching.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.selector;

import java.util.List;

public interface ITraceElementSelector<T> {

   List<TraceElementContainer<T>> group(List<T> traceElements);

}
