/*
 * Keeps a set of objects in insertion order by pairing a HashSet, used for membership and size,
 * with a LinkedList, used for iteration and arrays. The mutators update both together so that the
 * list holds the set's elements, each once.
 */
package com.ellelia.xtest.common.collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Defines a Set which remembers the order in which elements are added.
 */
public class OrderedHashSet
  implements Set
{
  /**
   * @see java.util.Set#add(Object)
   */
  public boolean add( Object o )
  {
    // Checking the set first keeps duplicates out of the list; a repeated add leaves the element
    // at its first position.
    if( _hsElements.contains( o ) ) {
      return false;
    }
    _list.add( o );
    _hsElements.add( o );
    return true;
  }

  /**
   * @see java.util.Set#addAll(Collection)
   */
  public boolean addAll( Collection c )
  {
    boolean bChanged = false;
    // A null collection, or one whose iterator is null, only logs a warning and returns false.
    if( c != null ) {
      Iterator it = c.iterator();
      if( it != null ) {
        while( it.hasNext() ) {
          Object o = it.next();
          bChanged |= add( o );
        }
      }
      else {
        Logger.getLogger().warnTrace( "Input collection.iterator() returned null!" );
      }
    }
    else {
      Logger.getLogger().warnTrace( "Got null collection to add!" );
    }

    return bChanged;
  }

  /**
   * @see java.util.Set#clear()
   */
  public void clear()
  {
    _hsElements.clear();
    _list.clear();
  }

  /**
   * @see java.util.Set#contains(Object)
   */
  public boolean contains( Object o )
  {
    return _hsElements.contains( o );
  }

  /**
   * @see java.util.Set#containsAll(Collection)
   */
  public boolean containsAll( Collection c )
  {
    return _hsElements.containsAll( c );
  }

  /**
   * @see java.util.Set#isEmpty()
   */
  public boolean isEmpty()
  {
    return _hsElements.isEmpty();
  }

  /**
   * @see java.util.Set#iterator()
   */
  public Iterator iterator()
  {
    // Iteration follows the list, giving insertion order; the wrapper keeps callers from removing
    // from the list alone, which would leave the two collections out of step.
    return new IteratorWrapper( _list.iterator() );
  }

  /**
   * @see java.util.Set#remove(Object)
   */
  public boolean remove( Object o )
  {
    boolean bResult = _hsElements.remove( o );
    if( bResult ) {
      // The list removal scans linearly, unlike the hash lookup before it.
      _list.remove( o );
    }
    return bResult;
  }

  /**
   * @see java.util.Set#removeAll(Collection)
   */
  public boolean removeAll( Collection c )
  {
    // The list is only touched when the set changed, since both hold the same elements.
    boolean bResult = _hsElements.removeAll( c );
    if( bResult ) {
      _list.removeAll( c );
    }
    return bResult;
  }

  /**
   * @see java.util.Set#retainAll(Collection)
   */
  public boolean retainAll( Collection c )
  {
    boolean bResult = _hsElements.retainAll( c );
    if( bResult ) {
      _list.retainAll( c );
    }
    return bResult;
  }

  /**
   * @see java.util.Set#size()
   */
  public int size()
  {
    return _hsElements.size();
  }

  /**
   * @see java.util.Set#toArray()
   */
  public Object[] toArray()
  {
    // Arrays are taken from the list so they follow insertion order.
    return _list.toArray();
  }

  /**
   * @see java.util.Set#toArray(Object[])
   */
  public Object[] toArray( Object[] a )
  {
    return _list.toArray( a );
  }

  private static class IteratorWrapper
    implements Iterator
  {
    /**
     * Constructor.
     * 
     * @param iterator The iterator to wrap.
     */
    IteratorWrapper( Iterator iterator )
    {
      _iterator = iterator;
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      return _iterator.hasNext();
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
      return _iterator.next();
    }

    /**
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
      // Removal through the iterator is not supported; only a warning is logged.
      Logger.getLogger().warnTrace( "Method \"Iterator.remove()\" not implemented for OrderedHashSet!" ); //$NON-NLS-1$
    }

    private Iterator _iterator = null;
  }

  /**
   * Both fields start empty and are never replaced; the list is the only record of order.
   */
  private final List _list = new LinkedList();
  private final Set _hsElements = new HashSet();
}
