/*
 * Partitions a list into containers of matching elements in first-seen order. Each element is
 * tested against the first element of every existing container, joins the first one that matches,
 * and otherwise opens a new container; subclasses supply only the match test.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.selector;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTraceElementSelector<T> implements ITraceElementSelector<T> {

   /**
    * Kept across calls: group appends to this list and returns it, so a second call on the same
    * instance also matches against the earlier containers.
    */
   private List<TraceElementContainer<T>> _result = new ArrayList<>();

   protected abstract boolean match(T t1, T t2);

   @Override
   public List<TraceElementContainer<T>> group(List<T> traceElements) {
      TraceElementContainer<T> tec;
      // Example: A1, B, A2 where only A1 and A2 match yields [[A1, A2], [B]]; an empty input
      // returns the current list unchanged.
      for (T element : traceElements) {
         tec = findContainer(element);
         if (tec == null) {
            tec = new TraceElementContainer<>(element);
            _result.add(tec);
         } else {
            tec.put(element);
         }
      }
      return _result;
   }

   private TraceElementContainer<T> findContainer(T tt) {
      for (TraceElementContainer<T> tec : _result) {
         if (match(tt, tec.getFirst())) {
            return tec;
         }
      }
      return null;
   }

}
