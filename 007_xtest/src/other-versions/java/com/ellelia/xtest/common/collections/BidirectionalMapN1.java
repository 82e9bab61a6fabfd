package com.ellelia.xtest.common.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link IBidirectionalMapN1} implementation extended by possibility of standard
 * {@link Map} operations.
 * 
 * @see IBidirectionalMapN1
 */
public final class BidirectionalMapN1<K, V> implements IBidirectionalMapN1<K, V>, Map<K, V>
{
  private static final long serialVersionUID = 6799871316422356066L;

  /**
   * Forward index holding exactly one value per key; every key here also appears in the value set
   * of that value in the reverse index.
   */
  private final Map<K, V> _keysValueMap;
  /**
   * Reverse index from each value to the keys mapped to it; a value whose last key is removed
   * disappears from it.
   */
  private final MultiMap<V, K> _valueKeysMap;

  /**
   * Creates map with empty data structures.
   */
  public BidirectionalMapN1()
  {
    _valueKeysMap = new MultiMap<V, K>();
    _keysValueMap = new HashMap<K, V>();
  }

  /**
   * Creates wrapped map.
   * <p>
   * It does not prepare hosting for elements. Call
   * {@link #createMapForHostingNElements_4(int)} to create instance for large amount
   * of data.
   * 
   * @param keysValueMap
   *          {@link Map} keys->value
   * @param valueKeysMap
   *          {@link MultiMap} value->keys
   */
  public BidirectionalMapN1( Map<K, V> keysValueMap, MultiMap<V, K> valueKeysMap )
  {
    // Both maps are used as given, so they must already agree with each other for the
    // bidirectional lookups to stay consistent.
    _keysValueMap = keysValueMap;
    _valueKeysMap = valueKeysMap;
  }

  /**
   * @param initialCapacity
   *          The initial capacity of both map.
   * @see HashMap#HashMap(int)
   */
  public BidirectionalMapN1( int initialCapacity )
  {
    _keysValueMap = new HashMap<K, V>( initialCapacity );
    _valueKeysMap = new MultiMap<V, K>( initialCapacity );
  }

  /**
   * {@inheritDoc}
   */
  public Set<K> getKeys( V value )
  {
    // The returned set is a read-only view of the live key set, so it reflects later puts and
    // removals of this value.
    Set<K> keys = _valueKeysMap.get( value );
    if( keys == null ) {
      return Collections.emptySet();
    }
    else {
      return Collections.unmodifiableSet( keys );
    }
  }

  /**
   * {@inheritDoc}
   */
  public V remove( Object key )
  {
    // A key mapped to null leaves nothing to unlink in the reverse index, so only non-null values
    // are removed there.
    V value = _keysValueMap.remove( key );
    if( value != null ) {
      _valueKeysMap.remove( value, key );
    }

    return value;
  }

  /**
   * {@inheritDoc}
   */
  public V put( K key, V value )
  {
    // The forward map is updated first so its return value tells which reverse entry, if any, has
    // to be unlinked.
    V previousValue = _keysValueMap.put( key, value );
    if( previousValue != null ) {
      // Re-putting the same pair returns early; the key is already in the value's key set and
      // nothing in the reverse index changes.
      if( previousValue.equals( value ) ) {
        return previousValue;
      }
      // Unlink the key from its old value before linking it to the new one, so a key never sits in
      // two value sets.
      _valueKeysMap.remove( previousValue, key );
    }
    _valueKeysMap.add( value, key );
    return previousValue;
  }

  /**
   * {@inheritDoc}
   */
  public Set<K> remapKeys( V oldValue, V newValue )
  {
    // Remapping a value onto itself would move nothing, so it reports no keys instead of touching
    // the maps.
    if( oldValue.equals( newValue ) ) {
      return Collections.emptySet();
    }
    // The reverse index merges the key sets first; afterwards every moved key is pointed at the
    // new value in the forward map.
    Set<K> keys = _valueKeysMap.remapValues( oldValue, newValue );
    if( keys == null ) {
      return Collections.emptySet();
    }
    for( K key : keys ) {
      // Example: with a->1, b->1, c->2, remapping 1 to 2 leaves a, b and c all mapped to 2 and
      // returns {a, b}.
      _keysValueMap.put( key, newValue );
    }

    return keys;
  }

  /**
   * {@inheritDoc}
   */
  public Set<K> removeKeys( V value )
  {
    // The whole key set is detached from the reverse index and then each of its keys is dropped
    // from the forward map.
    Set<K> keys = _valueKeysMap.remove( value );
    if( keys == null ) {
      return Collections.emptySet();
    }
    for( K key : keys ) {
      _keysValueMap.remove( key );
    }
    return keys;
  }

  /**
   * {@inheritDoc}
   */
  public void clear()
  {
    _keysValueMap.clear();
    _valueKeysMap.clear();
  }

  /**
   * {@inheritDoc}
   */
  public boolean containsValue( Object value )
  {
    // Answered from the reverse index, so this is a hash lookup instead of a scan over all values.
    return _valueKeysMap.containsKey( value );
  }

  /**
   * {@inheritDoc}
   */
  public boolean containsKey( Object key )
  {
    return _keysValueMap.containsKey( key );
  }

  /**
   * {@inheritDoc}
   * <p>
   * The Set returned by this method is an unmodifiable view of the key to value
   * entries.
   */
  public Set<Entry<K, V>> entrySet()
  {
    // Read-only so entries cannot be changed or removed without also updating the reverse index.
    return Collections.unmodifiableSet( _keysValueMap.entrySet() );
  }

  /**
   * {@inheritDoc}
   */
  public V get( Object key )
  {
    return _keysValueMap.get( key );
  }

  /**
   * {@inheritDoc}
   */
  public boolean isEmpty()
  {
    return _keysValueMap.isEmpty();
  }

  /**
   * {@inheritDoc}
   * <p>
   * The Set returned by this method is an unmodifiable view of the keys.
   */
  public Set<K> keySet()
  {
    return Collections.unmodifiableSet( _keysValueMap.keySet() );
  }

  /**
   * {@inheritDoc}
   */
  public void putAll( Map<? extends K, ? extends V> t )
  {
    for( Map.Entry<? extends K, ? extends V> entry : t.entrySet() ) {
      // Each entry goes through put so the reverse index is kept in step.
      put( entry.getKey(), entry.getValue() );
    }
  }

  /**
   * {@inheritDoc}
   */
  public int size()
  {
    return _keysValueMap.size();
  }

  /**
   * {@inheritDoc}
   * <p>
   * The Collection returned by this method is an unmodifiable view of the values.
   */
  public Collection<V> values()
  {
    return Collections.unmodifiableCollection( _keysValueMap.values() );
  }

  /**
   * Creates new instance of {@link BidirectionalMapN1} ready to host
   * <code>numberOfElementsToHost</code> number of elements. It uses
   * {@link MultiMap4} implementation for constructing value to keys map.
   * <p>
   * <b>This method is only for hosting large amount of data.</b>
   * 
   * @param numberOfElementsToHost
   * @return new instance of bidirectional map
   * @see BidirectionalMapN1
   * @see MultiMap4
   */
  public static <K, V> BidirectionalMapN1<K, V> createMapForHostingNElements_4(
      int numberOfElementsToHost )
  {
    // The numberOfElementsToHost value is used as the capacity of the forward HashMap; the
    // value-to-keys map gets no size hint.
    return new BidirectionalMapN1<K, V>( new HashMap<K, V>( numberOfElementsToHost ),
        new MultiMap4<V, K>() );
  }

  /**
   * Creates new instance of {@link BidirectionalMapN1} ready to host
   * <code>numberOfElementsToHost</code> number of elements. It uses
   * {@link LinkedMultiMap4} implementation for constructing value to keys map and
   * {@link LinkedHashMap} implementation for constructing keys to value map.
   * <p>
   * <b>This method is only for hosting large amount of data.</b>
   * 
   * @param numberOfElementsToHost
   * @return new instance of bidirectional map
   * @see BidirectionalMapN1
   * @see MultiMap4
   */
  public static <K, V> BidirectionalMapN1<K, V> createLinkedMapForHostingNElements_4(
      int numberOfElementsToHost )
  {
    return new BidirectionalMapN1<K, V>( new LinkedHashMap<K, V>(
        numberOfElementsToHost ), new LinkedMultiMap4<V, K>() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return _keysValueMap.toString();
  }
}
