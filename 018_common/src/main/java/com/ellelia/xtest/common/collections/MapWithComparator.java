package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map implementation that doesn't use built-in comparison methods i.e. 
 * <code>Objects.equals</code> and <code>Object.hashCode</code> methods, 
 * but depends on instance of <code>IObjectComparator</code> to resolve 
 * and store map items.
 * <p>
 * After cloning it allows for random key access to clones of original entries.
 * 
 * @param <K> Type of keys
 * @param <V> Type of values
 */
public class MapWithComparator< K, V > 
                                extends AbstractMap< K, V >
                                implements IDeepCloneable, Serializable {

  /** Creates a hash map comparing keys with given comparator */
  public static < K, V > MapWithComparator< K, V > createHashMap( int capacity, 
                                                                  IObjectComparator< K > comparator ) {
    // Keys are wrapped together with the comparator, so the backing map hashes and compares
    // through it.
    return new MapWithComparator< K, V >( new HashMap< KeyWrapper< K >, V >( capacity ), comparator );
  }
  
  /** Creates a linked hash map comparing keys with given comparator */
  public static < K, V > MapWithComparator< K, V > createLinkedHashMap( int capacity, 
                                                                  IObjectComparator< K > comparator ) {
    return new MapWithComparator< K, V >( new LinkedHashMap< KeyWrapper< K >, V >( capacity ), comparator );
  }

  /** Creates a linked hash map comparing keys with given comparator */
  public static <K, V> MapWithComparator<K, V> createLinkedHashMap( IObjectComparator< K > comparator ) {
    return new MapWithComparator<K, V>( new LinkedHashMap<KeyWrapper<K>, V>(), comparator );
  }

  /**
   * @param decoratedMap Map which is decorated by item access methods from this class
   */
  MapWithComparator( HashMap< KeyWrapper< K >, V > decoratedMap, IObjectComparator< K > comparator ) {
    _decoratedMap = decoratedMap;
    _comparator = comparator;
  }
  
  public void clear() {
    _decoratedMap.clear();
  }
  
  public boolean containsKey( Object keyObject ) {
    @SuppressWarnings("unchecked")
    K key = (K)keyObject;
    // A new wrapper is built for each lookup; equality comes from the comparator, not from the
    // wrapper instance.
    return _decoratedMap.containsKey( createWrapperForKey( key ) );
  }

  /**
   * @see java.util.AbstractMap#containsValue(java.lang.Object)
   */
  public boolean containsValue( Object value ) {
    // Values are compared with their own equals, not with the comparator.
    return _decoratedMap.containsValue( value );
  }

  /**
   * @see java.util.AbstractMap#entrySet()
   */
  public java.util.Set< Map.Entry< K, V > > entrySet() {
    // A fresh view each call; it reads and writes this map directly.
    return new EntrySet();
  }
  
  /** Returns <code>null</code> or value of the key equal to <code>keyObject</code> according to comparator */
  @SuppressWarnings("unchecked")
  public V get(Object keyObject) {
    K key = (K)keyObject;
    return _decoratedMap.get( createWrapperForKey( key ) );
  }
  
  /** True if key are not present */
  public boolean isEmpty() {
    return _decoratedMap.isEmpty();
  }
  
  /** Puts new key */
  public V put( K key, V value ) {
    return _decoratedMap.put( createWrapperForKey( key ), value );
  }

  /** Returns previously value or <code>null</code> */
  @SuppressWarnings("unchecked")
  public V remove( Object keyObject ) {
    K key = (K)keyObject;
    return _decoratedMap.remove( createWrapperForKey( key ) );
  }
  
  /** Size */
  public int size()
  {
    return _decoratedMap.size();
  }

  /**
   * @see java.util.AbstractMap#values()
   */
  public Collection< V > values() {
    return _decoratedMap.values();
  }
  
  /** Creates a deep clone sharing the comparator */
  @SuppressWarnings("unchecked")
  final public MapWithComparator< K, V > deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The copy gets the same kind of map as the original so that, for example, linked order is
    // kept.
    HashMap< KeyWrapper< K >, V > decoratedMapClone = UCollection.createSimilar( _decoratedMap );
    MapWithComparator< K, V > result = new MapWithComparator< K, V >( decoratedMapClone, _comparator );
    // Registered before the entries are copied, so an entry that refers back to this map resolves
    // to the new clone instead of recursing.
    clones.put( this, result );
    // Keys here are key wrappers, which are not deep cloneable, so they are shared with the clone
    // while values are deep cloned.
    UDeepCloning.copyValues( clones,  _decoratedMap, decoratedMapClone );
    return result;
  }

  // ------------------------------------------------------------------------
  
  /** 
   * Elastic set of entries related with this map hiding <code>KeyWrapper</code>, keys with methods related with comparator.
   */
  private final class EntrySet extends AbstractSet< Map.Entry< K, V > > {
    
    /** Puts new key */
    public boolean add( java.util.Map.Entry< K, V > entry ) {
      // A null previous value and a missing key both count as newly added.
      if ( MapWithComparator.this.put( entry.getKey(), entry.getValue() ) == null ) {
        return true;
      }
      else {
        return false;
      }
    }
    
    /** Removes all values */
    public void clear() {
      _decoratedMap.clear();
    }
    
    public boolean contains( Object entry ) {
      // Entry lookup is not supported on this view.
      throw new UnsupportedOperationException();
    }
    
    public boolean isEmpty() {
      return _decoratedMap.isEmpty();
    }
    
    public Iterator< Map.Entry< K, V > > iterator() {
      final Iterator< Map.Entry< KeyWrapper< K >, V > > mapEntriesIterator = _decoratedMap.entrySet().iterator(); 
      return new Iterator< Map.Entry< K, V > >() {
        public boolean hasNext() {
          return mapEntriesIterator.hasNext();
        }
        public Map.Entry< K, V > next() {
          final Map.Entry< KeyWrapper< K >, V > next = mapEntriesIterator.next();
          return new Map.Entry< K, V >() {
            @SuppressWarnings("unchecked")
            public K getKey() {
              // Unwraps the key so callers never see the wrapper.
              KeyWrapper< K > wrapper = next.getKey();
              return wrapper.getWrappedObject();
            }
            public V getValue() {
              return next.getValue();
            }
            public V setValue( V value ) {
              // Writes through to the backing map.
              return next.setValue( value );
            }
          };
        }
        public void remove() {
          mapEntriesIterator.remove();
        }
      };
    }
    
    /** Removes key */
    @SuppressWarnings("unchecked")
    public boolean remove( Object entry ) {
      java.util.Map.Entry< K, V > e = (Map.Entry< K, V > )entry;
      K key = e.getKey();
      // A key that held a null value reports false even though it was removed.
      if ( MapWithComparator.this.remove( key ) != null ) {
        return true;
      }
      else {
        return false;
      }
    }
    
    /** Size */
    public int size() {
      return _decoratedMap.size();
    }
    
  }
  
  // PRIVATE METHODS
  
  /**
   * Creates wrapper for key associated with comparator. 
   */
  private KeyWrapper< K > createWrapperForKey( K key ) {
    return new KeyWrapper< K >( key, _comparator );
  }
  
  private static final long serialVersionUID = 3227170713785384762L;

  // PRIVATE DATA
  
  private final HashMap< KeyWrapper< K >, V > _decoratedMap;
  private final IObjectComparator< K > _comparator;
}
