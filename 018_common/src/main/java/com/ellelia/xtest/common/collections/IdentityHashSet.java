/*
 * Keeps elements as keys of an IdentityHashMap, each mapped to one shared marker object, so
 * membership goes by reference (==) rather than equals and hashCode. Every constructor leads to
 * the two-argument one, which adopts a map and adds the initial elements. Size, iteration and
 * array conversion all read the map's key set.
 */
package com.ellelia.xtest.common.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Backed up by identity hash map this set implements contract based on reference comparison instead of equality.
 *
 * @param <T> Type of stored objects
 */
public class IdentityHashSet< T > extends AbstractSet< T > {

  public IdentityHashSet() {
    this( new IdentityHashMap< T, Object >(), Collections.< T > emptyList() );
  }

  public IdentityHashSet( Collection< ? extends T > elements ) {
    this( new IdentityHashMap< T, Object >(), elements );    
  }
  
  public IdentityHashSet( IdentityHashMap< T, Object > map ) {
    this( map, Collections.< T > emptyList() );
  }
  
  /**
   * The given map is used as is, so later changes made through either the map or this set are seen
   * by both.
   */
  public IdentityHashSet( IdentityHashMap< T, Object > map, Collection< ? extends T > elements ) {
    _map = map;
    addAll( elements );
  }

  public boolean add( T element ) {
    // Every stored value is the non-null marker, so a null result means the reference was absent;
    // an equal but distinct object is added as a separate element.
    if( _map.put( element, _PRESENT ) == null ) {
      return true;
    }
    else {
      return false;
    }
  }
  
  public void clear()
  {
    _map.clear();
  }
  
  public boolean contains( Object element )
  {
    if(_map.get( element ) != null) {
      return true;
    }
    else {
      return false;
    }
  }
  
  public boolean isEmpty()
  {
    return _map.isEmpty();
  }
  
  public Iterator< T > iterator()
  {
    return _map.keySet().iterator();
  }
  
  public boolean remove( Object element )
  {
    if( _map.remove( element ) != null ) {
      return true;
    }
    else {
      return false;
    }    
  }
  
  public int size() {
    return _map.size();
  }
  
  public Object[] toArray() {
    return _map.keySet().toArray(); 
  }
  
  public < S > S[] toArray( S[] array ) {
    return _map.keySet().toArray( array );
  }
  
  // PRIVATE DATA
  
  private final IdentityHashMap< T, Object > _map;
  private static final Object _PRESENT = new Object();

}
