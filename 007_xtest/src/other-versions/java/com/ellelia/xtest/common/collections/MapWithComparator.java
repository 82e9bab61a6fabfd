/*
 * Adapts a HashMap keyed by KeyWrapper objects into a Map keyed by plain K values. Every key
 * passed in is wrapped together with the stored IObjectComparator before it reaches the decorated
 * map, and keys read out through the entry view are unwrapped again. Lookups, inserts and removals
 * each build a fresh wrapper, so key matching depends on how KeyWrapper uses the comparator.
 * Values are stored unchanged, so value queries and the values view go straight to the decorated
 * map.
 */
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
 * {@link Map} implementation that uses given object comparator to compare keys.
 * <p>
 * For equal values from {@link IObjectComparator} the closer behavior is to the
 * {@link IdentityHashMap} implementation than to the {@link HashMap}.
 * 
 * @param <K>
 *          type of keys
 * @param <V>
 *          type of values
 */
public class MapWithComparator<K, V> extends AbstractMap<K, V>
  implements IDeepCloneable, Serializable
{

  /**
   * The map is kept, not copied, so changes made to it elsewhere show through this object.
   */
  MapWithComparator( HashMap<KeyWrapper<K>, V> map,
                     IObjectComparator<K> comparator )
  {
    _decoratedMap = map;
    _comparator = comparator;
  }

  @Override
  public void clear()
  {
    _decoratedMap.clear();
  }

  @Override
  public boolean containsKey( Object key )
  {
    // The cast is unchecked and erased, so a key of another type is not rejected here but is
    // wrapped and looked up like any other.
    return _decoratedMap.containsKey( createWrapperForKey( (K)key ) );
  }

  @Override
  public boolean containsValue( Object value )
  {
    return _decoratedMap.containsValue( value );
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet()
  {
    // A new view is made on each call; it holds no data of its own and reads and writes the
    // decorated map.
    return new EntrySet();
  }

  @Override
  public V get( Object key )
  {
    return _decoratedMap.get( createWrapperForKey( (K)key ) );
  }

  @Override
  public boolean isEmpty()
  {
    return _decoratedMap.isEmpty();
  }

  @Override
  public V put( K key,
                V value )
  {
    return _decoratedMap.put( createWrapperForKey( key ), value );
  }

  @Override
  public V remove( Object key )
  {
    return _decoratedMap.remove( createWrapperForKey( (K)key ) );
  }

  @Override
  public int size()
  {
    return _decoratedMap.size();
  }

  @Override
  public Collection<V> values()
  {
    // Returns the decorated map's own values view, so removals through it change this map.
    return _decoratedMap.values();
  }

  /**
   * @return this object clone which have copied hierarchy.
   */
  @SuppressWarnings({
      "unchecked", "rawtypes"
  } )
  @Override
  public final MapWithComparator<K, V> deepClone( IdentityHashMap clones )
    throws CloneNotSupportedException
  {
    // The result is registered in clones before values are copied, so that copying values which
    // lead back to this map can find the clone already there.
    HashMap<KeyWrapper<K>, V> map = UCollection.createSimilar( _decoratedMap );
    MapWithComparator<K, V> result = new MapWithComparator<K, V>( map, _comparator );
    clones.put( this, result );
    UDeepCloning.copyValues( clones, _decoratedMap, map );
    return result;
  }

  public static <K, V> MapWithComparator<K, V> createHashMap( int initialCapacity,
                                                              IObjectComparator<K> comparator )
  {
    return new MapWithComparator<K, V>(
        new HashMap<KeyWrapper<K>, V>( initialCapacity ),
        comparator );
  }

  /**
   * LinkedHashMap extends HashMap, so it fits the same field while making iteration follow key
   * insertion order.
   */
  public static <K, V> MapWithComparator<K, V> createLinkedHashMap(
                                                                    int initialCapacity,
                                                                    IObjectComparator<K> comparator )
  {
    return new MapWithComparator<K, V>(
        new LinkedHashMap<KeyWrapper<K>, V>( initialCapacity ),
        comparator );
  }

  public static <K, V> MapWithComparator<K, V> createLinkedHashMap(
                                                                    IObjectComparator<K> comparator )
  {
    return new MapWithComparator<K, V>(
        new LinkedHashMap<KeyWrapper<K>, V>(),
        comparator );
  }

  private KeyWrapper<K> createWrapperForKey( K object )
  {
    return new KeyWrapper<K>( object, _comparator );
  }

  private final class EntrySet extends AbstractSet<Map.Entry<K, V>>
  {
    @Override
    public boolean add( Map.Entry<K, V> o )
    {
      // Returns true only when put reported no previous value, so replacing a key that was mapped
      // to null also counts as an addition.
      if( put( o.getKey(), o.getValue() ) == null ) {
        return true;
      }
      return false;
    }

    @Override
    public void clear()
    {
      _decoratedMap.clear();
    }

    @Override
    public boolean contains( Object o )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty()
    {
      return _decoratedMap.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
      // Iterates the decorated entries directly, so order is that of the backing map and remove()
      // here deletes from it.
      final Iterator<Map.Entry<KeyWrapper<K>, V>> mapEntriesIterator = _decoratedMap.entrySet()
          .iterator();
      return new Iterator<Map.Entry<K, V>>()
      {
        @Override
        public boolean hasNext()
        {
          return mapEntriesIterator.hasNext();
        }

        @Override
        public Entry<K, V> next()
        {
          final Map.Entry<KeyWrapper<K>, V> next = mapEntriesIterator.next();
          // Each entry is a view over the backing entry: setValue writes through and getKey
          // unwraps the stored key.
          return new Map.Entry<K, V>() {
            @Override
            public V setValue( V value )
            {
              return next.setValue( value );
            }

            @Override
            public V getValue()
            {
              return next.getValue();
            }

            @Override
            public K getKey()
            {
              return next.getKey().getWrappedObject();
            }
          };
        }

        @Override
        public void remove()
        {
          mapEntriesIterator.remove();
        }
      };
    }

    @Override
    public boolean remove( Object o )
    {
      // Only the entry's key is used and its value is ignored; a key mapped to null is removed but
      // reports false.
      Map.Entry<K, V> e = (Map.Entry<K, V>)o;
      if( MapWithComparator.this.remove( e.getKey() ) != null ) {
        return true;
      }
      return false;
    }

    @Override
    public int size()
    {
      return _decoratedMap.size();
    }
  }

  private static final long serialVersionUID = 1L;

  private final HashMap<KeyWrapper<K>, V> _decoratedMap;
  private final IObjectComparator<K> _comparator;
}
