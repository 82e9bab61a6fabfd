package com.ellelia.xtest.common.collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A HashSet which maintains insertion order by storing elements in a list.
 */
@SuppressWarnings("unchecked")
public class OrderedHashSet implements Set {
  /**
   * Actual list holding data, sorting the order of entries.
   */
  private final List _list = new LinkedList();

  /**
   * Used to enable fast checking for containment.
   */
  private final Set _hsElements = new HashSet();

  /**
   * @see java.util.Set#add(java.lang.Object)
   */
  public boolean add(Object o) {
    // The hash set decides membership, so duplicates never reach the list.
    if (_hsElements.contains(o)) {
      return false;
    } else {
      _list.add(o);
      _hsElements.add(o);
      return true;
    }
  }

  /**
   * @see java.util.Set#addAll(java.util.Collection)
   */
  public boolean addAll(Collection c) {
    boolean bChanged = false;

    // Null input is only logged and makes no change.
    if (c == null) {
      Logger.getLogger().warnTrace("Got null collection to add!");
      return bChanged;
    }

    Iterator it = c.iterator();

    if (it == null) {
      Logger.getLogger().warnTrace("Input collection.iterator() returned null!");
      return bChanged;
    }

    while (it.hasNext()) {
      bChanged |= this.add(it.next());
    }

    return bChanged;
  }

  /**
   * @see java.util.Set#clear()
   */
  public void clear() {
    _hsElements.clear();
    _list.clear();
  }

  /**
   * @see java.util.Set#contains(java.lang.Object)
   */
  public boolean contains(Object o) {
    return _hsElements.contains(o);
  }

  /**
   * @see java.util.Set#containsAll(java.util.Collection)
   */
  public boolean containsAll(Collection c) {
    return _hsElements.containsAll(c);
  }

  /**
   * @see java.util.Set#isEmpty()
   */
  public boolean isEmpty() {
    return _hsElements.isEmpty();
  }

  /**
   * @see java.util.Set#iterator()
   */
  public Iterator iterator() {
    return new IteratorWrapper(_list.iterator());
  }

  /**
   * @see java.util.Set#remove(java.lang.Object)
   */
  public boolean remove(Object o) {
    boolean bResult = _hsElements.remove(o);
    if (bResult) {
      // The list removes via equals in linear time, so removal costs O(n).
      _list.remove(o);
    }
    return bResult;
  }

  /**
   * @see java.util.Set#removeAll(java.util.Collection)
   */
  public boolean removeAll(Collection c) {
    boolean bResult = _hsElements.removeAll(c);
    if (bResult) {
      // The list is updated only when the hash set changed, keeping both views in step.
      _list.removeAll(c);
    }
    return bResult;
  }

  /**
   * @see java.util.Set#retainAll(java.util.Collection)
   */
  public boolean retainAll(Collection c) {
    boolean bResult = _hsElements.retainAll(c);
    if (bResult) {
      _list.retainAll(c);
    }
    return bResult;
  }

  /**
   * @see java.util.Set#size()
   */
  public int size() {
    return _hsElements.size();
  }

  /**
   * @see java.util.Set#toArray()
   */
  public Object[] toArray() {
    return _list.toArray();
  }

  /**
   * @see java.util.Set#toArray(java.lang.Object[])
   */
  public Object[] toArray(Object[] a) {
    return _list.toArray(a);
  }

  /**
   * Wraps an existing iterator; removal through it is not supported and only logs a warning.
   */
  private static class IteratorWrapper implements java.util.Iterator {
    private Iterator _iterator = null;

    IteratorWrapper(Iterator iterator) {
      _iterator = iterator;
    }

    public boolean hasNext() {
      return _iterator.hasNext();
    }

    public Object next() {
      return _iterator.next();
    }

    public void remove() {
      // Removal is ignored apart from a log line, so the list and hash set never diverge through
      // an iterator.
      Logger.getLogger().warnTrace("Method \"Iterator.remove()\" not implemented for OrderedHashSet!");
    }
  }
}
