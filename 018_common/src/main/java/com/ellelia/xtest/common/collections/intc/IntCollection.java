/*
 * Declares a collection contract over primitive int elements, mirroring java.util.Collection with
 * an IntIterator and bulk operations taking other IntCollections.
 */
package com.ellelia.xtest.common.collections.intc;

public interface IntCollection
{
  int size();

  boolean isEmpty();

  boolean contains( int o );

  IntIterator iterator();

  int[] toArray();

  int[] toArray( final int[] a );

  boolean add( int o );

  boolean remove( int o );

  boolean containsAll( IntCollection c );

  boolean addAll( IntCollection c );

  boolean removeAll( IntCollection c );

  boolean retainAll( IntCollection c );

  void clear();

  boolean equals( Object o );

  int hashCode();;
}
