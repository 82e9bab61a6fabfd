package com.ellelia.xtest.common.collections.intc;

/**
 * Skeleton of an {@link IntSetInterface}: sets holding the same ints are equal.
 */
public abstract class AbstractIntSet extends AbstractIntCollection implements IntSetInterface
{
  @Override
  public boolean equals( final Object o )
  {
    if( o == this ) {
      return true;
    }
    if( !(o instanceof IntSetInterface) ) {
      return false;
    }
    IntSetInterface other = (IntSetInterface)o;
    // Equal sizes plus containment in one direction suffice, since a set holds no duplicates.
    return (other.size() == size()) && containsAll( other );
  }

  @Override
  public int hashCode()
  {
    int hash = 0;
    for( IntIterator it = iterator(); it.hasNext(); ) {
      // Summing the elements makes equal sets hash alike whatever their iteration order; int
      // overflow just wraps.
      hash += it.next();
    }
    return hash;
  }
}
