package com.ellelia.xtest.flowanalysis.common.cache;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pool of immutable objects implemented as a Map<K,V> with both key and value being the same object.
 * Entries whose keys are no longer referenced elsewhere can be released by the garbage collector.
 */
public class ObjectPool<E> {

   private final Map<E, WeakReference<E>> _map;

   public ObjectPool() {
      // Keys are weak and each value only weakly refers to the key itself,
      // so an entry's value does not keep its own key reachable.
      _map = Collections.synchronizedMap(new WeakHashMap<E, WeakReference<E>>());
   }

   /**
    * Tries to find an object if it is already present in pool and returns it.
    * If it is not present then is becomes added to the pool and it is returned.
    * Thread safety is guaranteed by synchronized decorator of Map<K,V> and semantic
    * are similar to String.intern method used by the String pool in the VM.
    */
   public E get(final E o) {
      // Null is never stored; it is passed straight back.
      if (null == o) {
         return null;
      }

      // Get and put are separate synchronized calls, so two threads adding equal objects at once
      // may both receive their own argument instead of one shared instance.
      final WeakReference<E> ref = _map.get(o);
      E result = ref == null ? null : ref.get();
      if (result == null) {
         _map.put(o, new WeakReference<E>(o));
         result = o;
      }
      return result;
   }

   /**
    * Clears all entries.
    */
   public void enforceClean() {
      _map.clear();
   }

}
