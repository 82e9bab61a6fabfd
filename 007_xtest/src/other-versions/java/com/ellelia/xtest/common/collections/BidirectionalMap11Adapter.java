/*
 * Keeps a one-to-one pairing between keys and values over two caller-supplied maps: a forward
 * key-to-value map and a reverse value-to-key map. Every change updates both maps, so getKey can
 * answer the reverse lookup. Both maps are held as given, so changes made to them outside this
 * class bypass the pairing.
 */
package com.ellelia.xtest.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class BidirectionalMap11Adapter<K,V> implements IBidirectionalMap11<K,V>, Serializable
{
  private static final long serialVersionUID = 7926719472462782113L;
  
  private final Map<K,V> _keyMap;
  private final Map<V,K> _valueMap;

  public BidirectionalMap11Adapter( Map<K,V> keyMap, Map<V,K> valueMap )
  {
    _keyMap = keyMap;
    _valueMap = valueMap;
  }

  public K getKey( Object value )
  {
    return _valueMap.get( value );
  }

  public void remapKey( V oldValue, V newValue )
  {
    // Compares by reference, so an equal but distinct newValue still goes through the removal and
    // the re-put.
    if( oldValue != newValue )
    {
      K key = _valueMap.remove( oldValue );
      if( key != null )
      {
        _keyMap.put( key, newValue );
        _valueMap.put( newValue, key );
      }
    }
  }
  
  public void clear()
  {
    _keyMap.clear();
    _valueMap.clear();
  }

  public boolean containsKey( Object key )
  {
    return _keyMap.containsKey( key );
  }

  public boolean containsValue( Object value )
  {
    return _valueMap.containsKey( value );
  }

  public Set<Map.Entry<K,V>> entrySet()
  {
    return _keyMap.entrySet();
  }

  public V get( Object key )
  {
    return _keyMap.get( key );
  }

  public boolean isEmpty()
  {
    return _keyMap.isEmpty();
  }

  public Set<K> keySet()
  {
    return _keyMap.keySet();
  }

  public V put( K key, V value )
  {
    V oldValue = _keyMap.put( key, value );
    if( oldValue != null )
      _valueMap.remove( oldValue );
    // If another key already held this value, that key is dropped; for example, from {a=1},
    // put(b,1) leaves {b=1}.
    K oldKey = _valueMap.put( value, key );
    if( oldKey != null && !oldKey.equals( key ) )
      _keyMap.remove( oldKey );
    return oldValue;
  }

  public void putAll( Map<? extends K,? extends V> t )
  {
    for( Map.Entry<? extends K,? extends V> entry : t.entrySet() )
    {
      put( entry.getKey(), entry.getValue() );
    }
  }

  public V remove( Object key )
  {
    V value = _keyMap.remove( key );
    if( value != null )
      _valueMap.remove( value );
    return value;
  }

  public int size()
  {
    return _keyMap.size();
  }

  public Collection<V> values()
  {
    // Values come from the reverse map's key set rather than the forward map.
    return _valueMap.keySet();
  }
}
