package com.ellelia.xtest.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map which holds a <K,V> pair for each key and multiple values.
 */
public class MultiMap<K, V>
  implements Map<K, Set<V>>, Serializable
{

  public MultiMap()
  {
    this( _DEFAULT_INITIAL_CAPACITY );
  }

  public MultiMap( int initialCapacity )
  {
    // Container type and capacity are chosen by createMap, which subclasses may override.
    _container = createMap( initialCapacity );
  }

  /**
   * Constructor of MultiMap supplied with map implementation possibly different from {@link HashMap}.
   * 
   * @param map Map supplied with different implementation.
   */
  public MultiMap( Map<K, Set<V>> map )
  {
    // The supplied map is used as given, so any sets already in it keep their existing type.
    _container = map;
  }

  /**
   * {@inheritDoc}
   */
  public final void clear()
  {
    _container.clear();
  }

  /**
   * {@inheritDoc}
   */
  public final boolean containsKey( Object key )
  {
    return _container.containsKey( key );
  }

  /**
   * {@inheritDoc}
   */
  public final boolean isEmpty()
  {
    return _container.isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  public final Set<V> get( Object key )
  {
    return _container.get( key );
  }

  /**
   * Returns the value set for the given key, creating and storing an empty one when
   * there is none.
   */
  public final Set<V> retrieve( K key )
  {
    // The empty set is stored on first use, so callers can add to the returned set in place.
    Set<V> values = get( key );
    if( values == null ) {
      values = createSet();
      _container.put( key, values );
    }

    return values;
  }

  public boolean add( K key, V value )
  {
    return retrieve( key ).add( value );
  }

  /**
   * Adds all elements of the collection to the value set of the given key.
   * 
   * @see #size(Object)
   */
  public final boolean addAll( K key, Collection<V> collection )
  {
    return retrieve( key ).addAll( collection );
  }

  /**
   * Adds all values of the given multi map under their respective keys.
   */
  @SuppressWarnings( "unchecked" )
  public final boolean addAll( MultiMap<K, V> multiMap )
  {
    boolean result = false;
    for( Map.Entry<K, Set<V>> entry : multiMap.entrySet() ) {
      boolean bModified = addAll( entry.getKey(), entry.getValue() );
      result |= bModified;
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public final Set<V> remove( Object key )
  {
    return _container.remove( key );
  }

  /**
   * {@inheritDoc}
   */
  public final boolean remove( Object key,
                               Object value )
  {
    boolean result = false;
    Set<V> values = get( key );
    if( values != null ) {
      // Removing the last value also removes the key, so no key ever keeps an empty set;
      // BidirectionalMapN1 relies on this to drop values with no keys.
      result = values.remove( value );
      if( values.isEmpty() ) {
        _container.remove( key );
      }
    }

    return result;
  }

  /**
   * Moves the values of <code>oldKey</code> to <code>newKey</code>, merging them with
   * the values already present there.
   */
  public final Set<V> remapValues( K oldKey,
                                   K newKey )
  {
    Set<V> values = remove( oldKey );
    if( values != null ) {
      // When newKey already has values, the moved ones are merged into its set; otherwise the old
      // set is put under newKey as it is.
      Set<V> newValues = get( newKey );
      if( newValues != null ) {
        newValues.addAll( values );
      }
      else {
        _container.put( newKey, values );
      }
    }

    // Returns the set moved from oldKey, which is not the merged set at newKey; null if oldKey had
    // no values.
    return values;
  }

  /**
   * {@inheritDoc}
   */
  public final int size()
  {
    return _container.size();
  }

  /**
   * Returns size of value set for given key.
   *
   * @see #addAll(Object, Collection)
   */
  public int size( K key )
  {
    Set<V> values = get( key );
    if( values == null ) {
      return 0;
    }
    else {
      return values.size();
    }
  }

  /**
   * {@inheritDoc}
   */
  public final Set<K> keySet()
  {
    return _container.keySet();
  }

  /**
   * {@inheritDoc}
   */
  public final Collection<Set<V>> values()
  {
    return _container.values();
  }

  /**
   * {@inheritDoc}
   */
  public final Set<Map.Entry<K,Set<V>>> entrySet()
  {
    return _container.entrySet();
  }

  /**
   * Compares multi map keys and values.
   * <p>
   * For values compare operation <code>equals</code> is used.
   * <p>
   * When equal value not found it returns false.
   * 
   * @param other
   *          <code>null</code> or {@link MultiMap}
   * 
   * @see #get(Object)
   * @return true - When the same keys have the same values
   */
  @Override
  public boolean equals( Object other )
  {
    // Only the exact same class can be equal, so a subclass never equals a plain MultiMap with the
    // same contents.
    if( other != null && getClass() == other.getClass() ) {
      if( _container.equals( ( (MultiMap<?, ?>)other )._container ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return _container.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return _container.toString();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Preferred to use {@link #retrieve(Object)} method due to its safe memory usage.
   */
  public final Set<V> put( K key,
                           Set<V> values )
  {
    // The caller's set is stored as given and is not created through createSet.
    return _container.put( key, values );
  }

  /**
   * {@inheritDoc}
   */
  public boolean containsValue( Object value )
  {
    // Finding a value would mean searching every value set, so it is not supported.
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Preferred to use {@link #addAll(Object, Collection)} method instead due to not
   * safe memory usage.
   */
  public void putAll( Map<? extends K, ? extends Set<V>> map )
  {
    for( Map.Entry<? extends K, ? extends Set<V>> entry : map.entrySet() ) {
      put( entry.getKey(), entry.getValue() );
    }
  }

  /**
   * Creates {@link Set} for this {@link MultiMap}.
   * <p>
   * Overwrite to change set type.
   */
  public Set<V> createSet()
  {
    return new HashSet<V>();
  }

  /**
   * Creates {@link Set} for this {@link MultiMap} with size enough to host given
   * number of elements.
   */
  public <E> Set<E> createSetForHostingNElements( int elementsCount )
  {
    return UCollection.createHashSet( elementsCount );
  }

  /**
   * Creates {@link Map} for this {@link MultiMap} class. <code>initialCapacity</code>
   * parameter holding initial capacity number of map.
   * <p>
   * Overwrite to change container map type.
   */
  protected Map<K, Set<V>> createMap( int initialCapacity )
  {
    return new HashMap<K, Set<V>>( initialCapacity );
  }

  /**
   * Creates {@link MultiMap} ready to host <code>elementsCount</code> number of
   * elements.
   * <p>
   * <b>This method is only for hosting large amount of data.</b>
   * 
   * @param elementsCount
   *          the number of elements to host
   * @return new instance of Multimap
   */
  public static MultiMap createMapForHostingNElements( int elementsCount )
  {
    // The element count is first turned into a map capacity, so the container does not need to
    // grow while filling up to that count.
    return new MultiMap( UCollection.getInitialMapCapacityForHoldingNElements( elementsCount ) );
  }

  private final Map<K, Set<V>> _container;

  private static final int _DEFAULT_INITIAL_CAPACITY = 16;

  private static final long serialVersionUID = 4886149101651876430L;
}
