/*
 * Properties table that hands out its keys in sorted order: keys() and keySet() return sorted
 * copies, while entrySet() is sorted only when the compatibility flag is set, and deserialization
 * is refused.
 */
package com.ellelia.xtest.common.preferences;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties whose keys are returned in sorted order.
 * Instances of this class cannot be deserialized.
 */
public class SortedProperties
extends Properties
{
  private final boolean _bIKVMCompatibilityMode;
  
  private static final long serialVersionUID = 1L;

  public SortedProperties() {
    this( false );
  }

  public SortedProperties( boolean bIKVMCompatibilityMode ){
    super();
    _bIKVMCompatibilityMode = bIKVMCompatibilityMode;
  }
  
  /**
   * Copies through propertyNames(), so values the base gets from its own defaults are flattened
   * into this table; a null base leaves it empty, and the flag stays false.
   */
  public SortedProperties( final Properties base ) {
    this();
    if( base != null ) {
      for( Enumeration<?> propertyNames = base.propertyNames(); propertyNames.hasMoreElements(); ) {
        String sKey = (String)propertyNames.nextElement();
        setProperty( sKey, base.getProperty( sKey ) );
      }
    }
  }

  @Override
  public Enumeration keys() {
    // Collections.sort needs mutually comparable keys, so a mix of key types throws
    // ClassCastException.
    List list = Collections.list( super.keys() );
    Collections.sort( list );
    return Collections.enumeration( list );
  }

  @Override
  public Set<Object> keySet() {
    // A new TreeSet on each call, so removing from it leaves this table unchanged.
    return new TreeSet<Object>( super.keySet() );
  }

  @Override
  public Set entrySet() {
    // Without the flag, the live, unsorted entry set is returned.
    if( !this._bIKVMCompatibilityMode ){
      return super.entrySet();
    }
    // Entries are copied into a read-only sorted set, so changes made through it are refused.
    final TreeSet sortedEntrySet = new TreeSet( new MapEntryComparator() );
    sortedEntrySet.addAll( super.entrySet() );
    return Collections.unmodifiableSortedSet( sortedEntrySet );
  }

  private final static class MapEntryComparator
  implements Comparator
  {

    MapEntryComparator() {
      /* Just to overwrite default package local access. */
    }

    /**
     * Compares map entries lexicographically by their keys.
     * 
     */
    public int compare( Object o1, Object o2 ) {
      final Map.Entry e1 = (Map.Entry)o1;
      final Map.Entry e2 = (Map.Entry)o2;
      // Keys are cast to String, so a non-String key fails here with ClassCastException.
      return ((String)e1.getKey()).compareTo( (String)e2.getKey() );
    }

  }

  private void readObject( ObjectInputStream in )
  throws IOException
  {
    // Every attempt to deserialize an instance fails here.
    throw new NotSerializableException( getClass().getName() );
  }
}
