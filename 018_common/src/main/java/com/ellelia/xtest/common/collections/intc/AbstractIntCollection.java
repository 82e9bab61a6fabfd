package com.ellelia.xtest.common.collections.intc;

import java.util.Arrays;

/**
 * Skeleton of an {@link IntCollection}: every operation is built on {@link #iterator()} and
 * {@link #size()}, as <code>java.util.AbstractCollection</code> does for objects.
 */
public abstract class AbstractIntCollection implements IntCollection
{
  public abstract IntIterator iterator();

  public abstract int size();

  public boolean isEmpty()
  {
    return size() == 0;
  }

  public boolean contains( final int o )
  {
    for( IntIterator it = iterator(); it.hasNext(); ) {
      if( it.next() == o ) {
        return true;
      }
    }
    return false;
  }

  public int[] toArray()
  {
    // The array is sized by size() before iterating, so size() and the iterator must agree or the
    // copy overruns.
    int[] result = new int[size()];
    int i = 0;
    for( IntIterator it = iterator(); it.hasNext(); ) {
      result[i++] = it.next();
    }
    return result;
  }

  public int[] toArray( final int[] a )
  {
    int size = size();
    // A big enough array is filled from index 0 and returned, and the slots after the elements
    // keep their old values.
    int[] result = (a.length >= size) ? a : new int[size];
    int i = 0;
    for( IntIterator it = iterator(); it.hasNext(); ) {
      result[i++] = it.next();
    }
    return result;
  }

  public boolean add( final int o )
  {
    // The collection is read-only unless a subclass overrides this; addAll relies on it.
    throw new UnsupportedOperationException();
  }

  public boolean remove( final int o )
  {
    for( IntIterator it = iterator(); it.hasNext(); ) {
      if( it.next() == o ) {
        // Only the first occurrence is removed, and the iterator must support remove.
        it.remove();
        return true;
      }
    }
    return false;
  }

  public boolean containsAll( final IntCollection c )
  {
    for( IntIterator it = c.iterator(); it.hasNext(); ) {
      if( !contains( it.next() ) ) {
        return false;
      }
    }
    return true;
  }

  public boolean addAll( final IntCollection c )
  {
    boolean bModified = false;
    for( IntIterator it = c.iterator(); it.hasNext(); ) {
      // |= keeps adding every element after the first change.
      bModified |= add( it.next() );
    }
    return bModified;
  }

  public boolean removeAll( final IntCollection c )
  {
    boolean bModified = false;
    for( IntIterator it = iterator(); it.hasNext(); ) {
      // c.contains is called once per element, so the cost is the size times the cost of c's
      // lookup.
      if( c.contains( it.next() ) ) {
        it.remove();
        bModified = true;
      }
    }
    return bModified;
  }

  public boolean retainAll( final IntCollection c )
  {
    boolean bModified = false;
    for( IntIterator it = iterator(); it.hasNext(); ) {
      if( !c.contains( it.next() ) ) {
        it.remove();
        bModified = true;
      }
    }
    return bModified;
  }

  public void clear()
  {
    for( IntIterator it = iterator(); it.hasNext(); ) {
      // next must come before each remove, as the iterator requires.
      it.next();
      it.remove();
    }
  }

  @Override
  public String toString()
  {
    return Arrays.toString( toArray() );
  }
}
