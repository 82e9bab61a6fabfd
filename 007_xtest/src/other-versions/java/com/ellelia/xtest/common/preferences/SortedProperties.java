/*
 * Properties subclass that lists keys in ascending natural order through keys() and keySet(), and
 * in compatibility mode also returns entries sorted by key. Each call sorts a fresh copy, so every
 * listing costs a sort and the returned key set is detached from the map.
 */
package com.ellelia.xtest.common.preferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Preference store properties map. Just a decorator for properties adding alphabetical key sorting
 * when listing keys. Mocked to fit to IKVM java.util.Properties.
 */
public class SortedProperties extends Properties
{
  private final boolean _bIKVMCompatibilityMode; // set to true if sorting entrySet is needed by IKVM/csharp

  public SortedProperties()
  {
    this( false );
  }

  public SortedProperties( boolean bIKVMCompatibilityMode )
  {
    _bIKVMCompatibilityMode = bIKVMCompatibilityMode;
  }

  public SortedProperties( Properties base )
  {
    this();

    // Copies through propertyNames and getProperty, so values inherited from the base's defaults
    // are flattened into this object.
    if( base != null ) {
      for( Enumeration<?> propertyNames = base.propertyNames(); propertyNames.hasMoreElements(); ) {
        String sKey = (String)propertyNames.nextElement();
        setProperty( sKey, base.getProperty( sKey ) );
      }
    }
  }

  @SuppressWarnings( "rawtypes" )
  @Override
  public Enumeration keys()
  {
    List list = Collections.list( super.keys() );
    Collections.sort( list );
    return Collections.enumeration( list );
  }

  @Override
  public Set<Object> keySet()
  {
    // The TreeSet is a copy, so removing from it does not remove properties.
    return new TreeSet<>( super.keySet() );
  }

  @SuppressWarnings( "rawtypes" )
  public Set entrySet()
  {
    // Outside compatibility mode, entries keep hash order and the set stays live.
    if( !_bIKVMCompatibilityMode ) {
      return super.entrySet();
    }
    SortedSet<Map.Entry<Object, Object>> sortedEntrySet = new TreeSet<>( new MapEntryComparator() );
    sortedEntrySet.addAll( super.entrySet() );
    return Collections.unmodifiableSortedSet( sortedEntrySet );
  }

  private static final long serialVersionUID = 8380825350740118782L;

  private static final class MapEntryComparator implements Comparator
  {
    @Override
    public int compare( Object o1, Object o2 )
    {
      final Map.Entry e1 = (Map.Entry)o1;
      final Map.Entry e2 = (Map.Entry)o2;
      // Keys are cast to String, so a non-String key throws ClassCastException while sorting.
      return ((String)e1.getKey()).compareTo( (String)e2.getKey() );
    }
  }
}
