/*
 * Stores a set of ints as the keys of an IntPrimitiveMap, each mapped to one shared placeholder
 * object, so membership, iteration and array export all use the map's keys.
 */
package com.ellelia.xtest.common.collections.intc;

/**
 * Implementation of {@link IntSetInterface} using {@link IntPrimitiveMap}.
 */
public class IntPrimitiveSet extends AbstractIntCollection implements IntSetInterface
{
  private static final Object        DUMMY_OBJECT = new Object();
  private final IntPrimitiveMap _backingMap;

  public IntPrimitiveSet()
  {
    _backingMap = new IntPrimitiveMap();
  }

  public IntPrimitiveSet( final int initialCapacity )
  {
    _backingMap = new IntPrimitiveMap( initialCapacity );
  }

  @Override
  public boolean add( final int i )
  {
    // Every stored value is the non-null placeholder, so a non-null lookup means the int is
    // already present and the set is left unchanged.
    final Object object = _backingMap.get( i );
    if( object != null ) {
      return false;
    }
    _backingMap.put( i, DUMMY_OBJECT );
    return true;
  }

  @Override
  public void clear()
  {
    _backingMap.clear();
  }

  @Override
  public boolean contains( final int i )
  {
    return _backingMap.containsKey( i );
  }

  public IntIterator iterator()
  {
    return _backingMap.keySet().iterator();
  }

  @Override
  public boolean remove( final int i )
  {
    // The map returns the old placeholder when the key existed and null otherwise, which becomes
    // the boolean result.
    return (_backingMap.remove( i ) != null);
  }

  public int size()
  {
    return _backingMap.size();
  }

  @Override
  public int[] toArray()
  {
    return _backingMap.keySet().toArray();
  }

  @Override
  public int[] toArray( final int[] a )
  {
    return _backingMap.keySet().toArray( a );
  }
}
