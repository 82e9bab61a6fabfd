/*
 * Holds one group of trace elements, keeping the element that opened it as the representative that
 * selectors match against.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.selector;

import java.util.ArrayList;
import java.util.List;

public class TraceElementContainer<T> {

   private List<T> _elements = new ArrayList<>();

   private final T _first;

   /**
    * The opening element is both the representative and the first entry of the list.
    */
   public TraceElementContainer(T t) {
      _first = t;
      _elements.add(t);
   }

   public T getFirst() {
      return _first;
   }

   public List<T> getElements() {
      return _elements;
   }

   public void put(T t) {
      _elements.add(t);
   }
}
