package com.ellelia.xtest.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Constructs a simple multi-map from <em>key</em> objects to <em>Set</em> objects
 * conforming to the <code>java.util.Map</code> interface. For convenience, this class
 * provides methods to {@link #remapValues(Object, Object) remap keys} and several methods for
 * operating on the <em>Set</em> objects.
 */
@SuppressWarnings("serial")
public class MultiMap<K,V> implements Map<K,Set<V>>, Serializable {

  /** related to Serializable interface */
  private static final long serialVersionUID = 4886149101651876430L;

  /**
   * Container for storing elements.
   */
  private final Map<K,Set<V>> _container;

  private static final int _DEFAULT_INITIAL_CAPACITY = 16;

  /**
   * Constructor.
   */
  public MultiMap() {
    this( _DEFAULT_INITIAL_CAPACITY );
  }

  /**
   * Constructor.
   * @param initialCapacity the expected number of keys
   */
  public MultiMap(int initialCapacity) {
    // createMap is called from the constructor, so a subclass override runs before the subclass's
    // own fields are set.
    _container = createMap(initialCapacity);
  }

  /**
   * Constructor.
   * @param map hosting map
   */
  public MultiMap(Map<K,Set<V>> map) {
    // The given map is used directly and is not copied.
    _container = map;
  }

  /**
   * Clears all keys and values.
   */
  @Override
  public final void clear() {
    _container.clear();
  }

  /**
   * Returns true if this map contains a mapping for the specified key.
   * @param key the key
   * @return boolean true if contains
   */
  @Override
  public final boolean containsKey(Object key) {
    return _container.containsKey( key );
  }

  /**
   * Returns true if this map contains no keys.
   * @return boolean true if empty
   */
  @Override
  public final boolean isEmpty() {
    return _container.isEmpty();
  }

  /**
   * Returns the <em>Set</em> to which the specified key is mapped, or <code>null</code> if there is
   * no mapping for the key.
   * @param key the key
   * @return {@link Set} - the <em>Set</em> to which the specified key is mapped
   */
  @Override
  public final Set<V> get(Object key) {
    return _container.get( key );
  }

  /**
   * Returns the <em>Set</em> to which the specified key is mapped, or creates such a set if the
   * key or set was not previously in the map. If the key is originally not present, it is added.
   * @param key the key
   * @return {@link Set} - the <em>Set</em> to which the specified key is mapped
   */
  public final Set<V> retrieve(K key) {
    Set<V> values = get(key);
    if (values == null) {
      values = createSet();
      // Keys are added with an empty set that stays if nothing is added later.
      _container.put(key, values);
    }
    return values;
  }

  /**
   * Retrieves the set for <code>key</code> and adds (if the set does not already contain it)
   * <code>value</code> into it. If the set does not exist for <code>key</code>, the set will
   * be created.
   * <p>
   * Note, a side effect of this method is that a key/value pair will exist in the map even if
   * the result of this operation was false - the key will be associated with an empty set.
   *
   * @param key     the key that identifies the set mapped to the value
   * @param value   the object to be placed into the set
   * @return        false if the set already contains the value, true otherwise.
   */
  public boolean add(K key, V value) {
    return retrieve(key).add(value);
  }

  /**
   * A mixture of the {@link #add(Object, Object)} and {@link Set#addAll(Collection)} methods.
   * @param key the key identifying the set to add objects to
   * @param collection the collection of items to add
   * @return true if this map changed
   */
  public final boolean addAll(K key, Collection<V> collection) {
    return retrieve(key).addAll(collection);
  }

  /**
   * Retrieves all the {@link Set}s for each key in the given {@link MultiMap map}
   * inside this object and adds (if the set does not already contain it)
   * each value from the input into this object's set at a corresponding
   * key.
   * @param multiMap another multimap
   * @return true if this map changed
   */
  public final boolean addAll(MultiMap<K,V> multiMap) {
    boolean result = false;
    for (Map.Entry<K, Set<V>> entry: multiMap.entrySet()) {
      boolean bModified = addAll(entry.getKey(), entry.getValue());
      // Non-short-circuit OR, so every key is still merged after one change.
      result |= bModified;
    }
    return result;
  }

  /**
   * Removes the mapping for this key from this map if present.
   * @param key the key
   * @return {@link Set<V>} set previously associated with the key
   */
  @Override
  public final Set<V> remove(Object key) {
    return _container.remove( key );
  }

  /**
   * Removes a given value (V) from a specified key's <em>Set</em>,
   * if it exists.
   * @param key the key
   * @param value the value to remove
   * @return boolean
   */
  public final boolean remove(Object key, Object value) {
    boolean result = false;
    Set<V> values = get(key);
    if( values != null ) {
      result = values.remove( value );
      if( values.isEmpty() ) {
        // Only remove(key, value) drops keys whose sets became empty; retrieve and add can still
        // leave empty sets.
        _container.remove( key );  // avoid keys with empty sets
      }
    }
    return result;
  }

  /**
   * Remove the set associated with the given oldKey, and associate a new mapping
   * between that set and newKey. The set for newKey will be created and existing
   * keys that equal newKey will have their sets merged with oldKey.
   * @param oldKey the old key
   * @param newKey the new key
   * @return The old set for the given oldKey
   */
  public final Set<V> remapValues(K oldKey, K newKey) {
    Set<V> values = remove(oldKey);
    
    // values will be null if the key didn't exist before
    if(values != null) {
      Set<V> newValues = get(newKey);
      if( newValues != null ){
        // When newKey already has values, old values join its set, but the returned set is the old
        // one, not the merged one.
        newValues.addAll(values);
      } else {
        _container.put(newKey, values);
      }
    }
    
    return values;
  }
  
  /**
   * Returns the number of keys in this map.
   * @return number of keys
   */
  @Override
  public final int size() {
    return _container.size();
  }

  /**
   * Returns the number of values in the {@link Set} for a given key.
   * @param key the key to look up in the map
   */
  public int size(K key) {
    final Set<V> listing = get(key);
    if (listing == null) {
      return 0;
    } else {
      return listing.size();
    }
  }

  /**
   * Returns a Set view of the keys contained in this map.
   * @return {@link Set} - key <em>Set</em>
   */
  @Override
  public final Set<K> keySet() {
    return _container.keySet();
  }

  /**
   * Returns a Collection of the sets in this map.
   * @return {@link Collection} - value <em>Collection</em>
   */
  @Override
  public final Collection<Set<V>> values() {
    return _container.values();
  }

  /**
   * Returns a Set view of the mappings contained in this map.
   * @return {@link Set} - mapping <em>Set</em>
   */
  @Override
  public final Set<java.util.Map.Entry<K,Set<V>>> entrySet() {
    return _container.entrySet();
  }

  /**
   * Returns true if the other object is of the same class and its internal container
   * equals this one's.
   * @param other <code>MultiMap</code> for comparison
   * @return <code>true</code> if this <code>MultiMap</code> <i>equals</i> the
   *         <code>other MultiMap</code>
   */
  @Override
  public boolean equals(Object other ) {
    // getClass, not instanceof, so a MultiMap never equals a MultiMap4 with the same contents.
    if( other == null || getClass() != other.getClass() || !_container.equals(((MultiMap<?,?>) other)._container)) {
      return false;
    }
    return true;
  }

  /**
   * Returns this <code>MultiMap</code>'s hashcode.
   * @return <code>MultiMaps</code>'s hashcode
   */
  @Override
  public int hashCode() {
    return _container.hashCode();
  }

  /**
   * Returns a string representation of this <code>MultiMap</code>.
   * @return <code>MultiMaps</code> as a <code>String</code>
   */
  @Override
  public String toString() {
    return _container.toString();
  }

  /**
   * Associates the specified set with the specified key in this map (optional operation).
   * @param key key with which the specified set is to be associated
   * @param values set to be associated with the specified key
   * @return previous value associated with specified key, or null if there was no mapping
   *         for key. A null return can also indicate that the map previously associated
   *         null with the specified key, if the implementation supports null sets.
   */
  @Override
  public final Set<V> put(K key, Set<V> values) {
    return _container.put( key, values );
  }

  /**
   * Unsupported. A MultiMap class is a collection of key -> set pairs, where the sets
   * store one or more values per key.
   */
  public boolean containsValue(Object value) {
    // Values are sets, so looking for one value across all keys is not offered.
    throw new UnsupportedOperationException();
  }

  /**
   * Copies all of the mappings from the specified map to this map (optional operation).
   * @param t <em>Map</em> to copy from
   */
  @Override
  public void putAll(Map<? extends K,? extends Set<V>> t) {
    for (Entry<? extends K, ? extends Set<V>> entry: t.entrySet()) {
      // Sets are stored as given, not copied, and replace any existing set for the key.
      put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Creates and returns the Set object used for values of a newly added key.
   */
  public Set<V> createSet() {
    return new HashSet<V>();
  }

  /**
   * Creates and returns a Set object sized to host the given number of elements.
   */
  public <E> Set<E> createSetForHostingNElements(int elementsCount) {
    // The type parameter is unrelated to V, so the result may host any element type.
    return UCollection.<E>createHashSet(elementsCount);
  }

  /**
   * Creates and returns internal map
   * @param initialCapacity initial capacity of map - for performance purposes
   */
  protected Map<K, Set<V>> createMap(int initialCapacity) {
    return new HashMap<K, Set<V>> (initialCapacity);
  }

  /**
   * @param n hint to map to host that many key-value entries
   * @return a map for hosting at least n entries
   */
  public static MultiMap createMapForHostingNElements(int n) {
    // n is turned into a capacity so about n keys fit without rehashing.
    return new MultiMap(UCollection.getInitialMapCapacityForHoldingNElements(n));
  }
}
