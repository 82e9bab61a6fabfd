/*
 * Presents a Set of plain E values backed by a set of KeyWrapper objects. Every element passed in
 * is wrapped with the stored IObjectComparator before reaching the decorated set, and elements
 * handed out by the iterator or arrays are unwrapped. Bulk operations run element by element
 * through the single-element methods.
 */
package com.ellelia.xtest.common.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * {@link Set} extension class that compares values with given {@link IObjectComparator}
 * 
 * @param <E>
 *          type of stored values
 */
public class SetWithComparator<E>
  implements Set<E>, Serializable
{

  public SetWithComparator( Set<?> set, IObjectComparator<E> comparator )
  {
    // The unchecked cast requires the supplied set to hold only KeyWrapper elements, since toArray
    // and the iterator cast each element back; the set is kept, not copied.
    _decoratedSet = (Set<KeyWrapper<E>>)set;
    _comparator = comparator;
  }

  public boolean add( E o )
  {
    return _decoratedSet.add( createWrapperForKey( o ) );
  }

  public boolean addAll( Collection<? extends E> c )
  {
    boolean result = false;
    for( E name : c ) {
      // True if at least one element was added; an empty collection gives false.
      if( add( name ) ) {
        result = true;
      }
    }
    return result;
  }

  public void clear()
  {
    _decoratedSet.clear();
  }

  public boolean contains( Object o )
  {
    return _decoratedSet.contains( createWrapperForKey( (E)o ) );
  }

  public boolean containsAll( Collection<?> c )
  {
    // Stops at the first missing element; an empty collection gives true.
    for( Object name : c ) {
      if( !contains( name ) ) {
        return false;
      }
    }
    return true;
  }

  public boolean isEmpty()
  {
    return _decoratedSet.isEmpty();
  }

  public Iterator<E> iterator()
  {
    final Iterator<KeyWrapper<E>> decoratedIterator = _decoratedSet.iterator();
    return new Iterator<E>() {
      public boolean hasNext()
      {
        return decoratedIterator.hasNext();
      }

      public E next()
      {
        return decoratedIterator.next().getWrappedObject();
      }

      public void remove()
      {
        // Delegates removal, so removing during iteration deletes the wrapper from the backing
        // set.
        decoratedIterator.remove();
      }
    };
  }

  public boolean remove( Object o )
  {
    return _decoratedSet.remove( createWrapperForKey( (E)o ) );
  }

  public boolean removeAll( Collection<?> c )
  {
    boolean result = false;
    for( Object name : c ) {
      if( remove( name ) ) {
        result = true;
      }
    }
    return result;
  }

  public boolean retainAll( Collection c )
  {
    throw new UnsupportedOperationException();
  }

  public int size()
  {
    return _decoratedSet.size();
  }

  public Object[] toArray()
  {
    Object[] result = _decoratedSet.toArray();
    for( int i = 0; i < result.length; i++ ) {
      // Unwraps in place in the array the backing set returned.
      result[i] = ( (KeyWrapper<E>)result[i] ).getWrappedObject();
    }
    return result;
  }

  public <T> T[] toArray( T[] a )
  {
    Object[] result = toArray();
    // The target array is used when it is large enough; otherwise a new array of the same runtime
    // type is returned, as in the usual Set contract.
    if( result.length > a.length ) {
      return (T[])Arrays.copyOf( result, result.length, a.getClass() );
    }

    System.arraycopy( result, 0, a, 0, result.length );
    if( a.length > result.length ) {
      // For example, three elements copied into a five-slot array fill slots 0 to 2 and set slot 3
      // to null; slot 4 is left as it was.
      a[result.length] = null;
    }
    return a;
  }

  private KeyWrapper<E> createWrapperForKey( E object )
  {
    return new KeyWrapper<E>( object, _comparator );
  }

  private final Set<KeyWrapper<E>> _decoratedSet;
  private final IObjectComparator<E> _comparator;
}
