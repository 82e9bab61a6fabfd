package com.ellelia.xtest.flowanalysis.common;

import java.util.Iterator;

/**
 * Holder for iterator helpers; it has no state of its own.
 */
public class IterableUtil {

  /**
   * Adapter iterator. Designed to be used in for-each statement in case this statement is used with different type
   * than compiler will accept.
   *
   * Example:
   *<code>
   *  public static final void removeAll(List<IFlEntity> interfacesToMerge, Collection<IFlEntity> toBeRemoved) {
   *    for (IFlEntity interfaceToMerge : interfacesToMerge) {
   *      Iterator<IFlEntity> it = new IteratorAdapter<IFlEntity, IMntEntity>(toBeRemoved.iterator());
   *      while (it.hasNext()) {
   *        IMntEntity intf = (IMntEntity)it.next();
   *        if (interfaceToMerge.getCanonicalName().equals(intf.getCanonicalName())) {
   *          it.remove();
   *        }
   *      }
   *    }
   *  }
   *</code>
   */
  public static class IteratorAdapter<T, V extends T> implements Iterator<T> {

    /**
     * All three operations delegate here, so removal support and concurrent-modification behaviour
     * are those of this iterator.
     */
    private final Iterator<V> _origIterator;
    
    public IteratorAdapter(Iterator<V> origIterator) {
      _origIterator = origIterator;
    }

    @Override
    public boolean hasNext() {
      return _origIterator.hasNext();
    }

    @Override
    public T next() {
      // No cast is needed because V extends T, which is what makes the adapter type-safe.
      return _origIterator.next();
    }

    @Override
    public void remove() {
      _origIterator.remove();
    }
  }
}
