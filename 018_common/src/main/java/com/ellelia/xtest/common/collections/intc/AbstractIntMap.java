package com.ellelia.xtest.common.collections.intc;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Skeleton of an {@link IntMap}: the operations are built on {@link #entrySet()}, as
 * <code>java.util.AbstractMap</code> does for object keys.
 */
public abstract class AbstractIntMap implements IntMap
{
  /** Key view, created on first use by the subclass. */
  transient volatile IntSetInterface _keySet = null;

  /** Values view, created on first use by the subclass. */
  transient volatile Collection      _values = null;

  public abstract Set entrySet();

  public abstract IntSetInterface keySet();

  public abstract Collection values();

  public int size()
  {
    // Every lookup here walks entrySet, so get, containsKey and remove take time linear in the
    // size.
    return entrySet().size();
  }

  public boolean isEmpty()
  {
    return size() == 0;
  }

  public boolean containsKey( final int key )
  {
    return getEntry( key ) != null;
  }

  public boolean containsValue( final Object value )
  {
    for( Iterator it = entrySet().iterator(); it.hasNext(); ) {
      // entrySet must hold only IntMap.Entry objects; with the raw Set any other object fails this
      // cast.
      Object entryValue = ((IntMap.Entry)it.next()).getValue();
      // A null value matches only entries mapped to null.
      if( (value == null) ? (entryValue == null) : value.equals( entryValue ) ) {
        return true;
      }
    }
    return false;
  }

  public Object get( final int key )
  {
    IntMap.Entry entry = getEntry( key );
    return (entry == null) ? null : entry.getValue();
  }

  public Object put( final int key, final Object value )
  {
    // The map is read-only unless a subclass overrides put; putAll depends on it.
    throw new UnsupportedOperationException();
  }

  public void putAll( final IntMap t )
  {
    for( Iterator it = t.entrySet().iterator(); it.hasNext(); ) {
      IntMap.Entry entry = (IntMap.Entry)it.next();
      put( entry.getKey(), entry.getValue() );
    }
  }

  public Object remove( final int key )
  {
    for( Iterator it = entrySet().iterator(); it.hasNext(); ) {
      IntMap.Entry entry = (IntMap.Entry)it.next();
      if( entry.getKey() == key ) {
        Object value = entry.getValue();
        // The removal goes through the entry iterator, which must support remove.
        it.remove();
        return value;
      }
    }
    return null;
  }

  public void clear()
  {
    entrySet().clear();
  }

  @Override
  public boolean equals( final Object o )
  {
    if( o == this ) {
      return true;
    }
    if( !(o instanceof IntMap) ) {
      return false;
    }
    // Equality and hash come from the entry sets, so they agree only if the Entry classes define
    // equals and hashCode consistently.
    return entrySet().equals( ((IntMap)o).entrySet() );
  }

  @Override
  public int hashCode()
  {
    return entrySet().hashCode();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder( "{" );
    for( Iterator it = entrySet().iterator(); it.hasNext(); ) {
      IntMap.Entry entry = (IntMap.Entry)it.next();
      sb.append( entry.getKey() ).append( '=' ).append( entry.getValue() );
      // The separator is added only between entries, so {} stands for an empty map.
      if( it.hasNext() ) {
        sb.append( ", " );
      }
    }
    return sb.append( '}' ).toString();
  }

  private IntMap.Entry getEntry( final int key )
  {
    for( Iterator it = entrySet().iterator(); it.hasNext(); ) {
      IntMap.Entry entry = (IntMap.Entry)it.next();
      if( entry.getKey() == key ) {
        return entry;
      }
    }
    return null;
  }
}
