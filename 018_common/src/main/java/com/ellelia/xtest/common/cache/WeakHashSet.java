package com.ellelia.xtest.common.cache;

import com.ellelia.xtest.common.math.NumberUtil;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hash set with weak values. Values are removed automatically by GC.
 * @category helpers
 */
public class WeakHashSet<K> extends AbstractSet<K>
{
  private final transient Map<K,Object> _map;
  /**
   * Shared marker value; remove compares against it to report whether the key was present.
   */
  private static final Object PRESENT = new Object();
  
  private static final int INITIAL_CAPACITY = 16;
	private static final float LOAD_FACTOR    = 0.75f;

	/**
	 * Constructs a new, empty set with a default initial capacity and load factor,
	 * which is <tt>0.75</tt>.
	 */
	public WeakHashSet()
	{
		_map = new WeakHashMap<K,Object>();
	}
	
	/**
	 * Constructs a new set containing the elements in the specified
	 * collection.  The <tt>WeakHashMap</tt> is created with default load factor
	 * (0.75) and an initial capacity sufficient to contain the elements in
	 * the specified collection.
	 *
	 * @param c the collection whose elements are to be placed into this set
	 * @throws NullPointerException if the specified collection is null
	 */
	public WeakHashSet( Collection<K> c )
	{
		// Sizes the map so adding c needs no rehash: for 30 elements, 30/0.75+1 = 41, and never
		// below 16.
		final float fVal = (float)c.size() / LOAD_FACTOR + 1;
		_map = new WeakHashMap<K,Object>( Math.max( NumberUtil.trunc( fVal ), INITIAL_CAPACITY ) );
    addAll( c );
	}
	
	/**
	 * Constructs a new, empty set.
	 *
	 * @param initialCapacity the initial capacity of the hash map
	 * @param loadFactor      the load factor of the hash map
	 * @throws IllegalArgumentException if the initial capacity is less
	 *                                  than zero, or if the load factor is nonpositive
	 */
	public WeakHashSet( int initialCapacity, float loadFactor )
	{
		_map = new WeakHashMap<K,Object>( initialCapacity, loadFactor );
	}
	
	/**
	 * Constructs a new, empty set with the specified initial capacity and
	 * default load factor, which is <tt>0.75</tt>.
	 *
	 * @param initialCapacity the initial capacity of the hash table
	 * @throws IllegalArgumentException if the initial capacity is less
	 *                                  than zero
	 */
	public WeakHashSet( int initialCapacity )
	{
		_map = new WeakHashMap<K,Object>( initialCapacity );
	}
	
  @Override
  public Iterator<K> iterator()
  {
    // Iterating keySet skips collected elements; size may therefore drop between calls without any
    // remove.
    return _map.keySet().iterator();
  }

  @Override
  public int size()
  {
    return _map.size();
  }

  @Override
  public boolean isEmpty()
  {
    return _map.isEmpty();
  }

  @Override
  public boolean contains( Object o )
  {
    return _map.containsKey( o );
  }

  /**
   * Adds specified value to set
   * @param o Value to be added to set.
   * @return True if value did't exist before; otherwise false.
   */
  @Override
  public boolean add( K o )
  {
    // WeakHashMap holds the key weakly, so an element can vanish from the set once nothing else
    // refers to it, even between add and contains.
    if ( _map.put( o, PRESENT )==null ) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean remove( Object o )
  {
    if ( _map.remove( o )==PRESENT ) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void clear()
  {
    _map.clear();
  }
}
