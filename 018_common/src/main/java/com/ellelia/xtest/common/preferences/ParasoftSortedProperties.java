package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.preference.api.ParasoftProperty;
import com.ellelia.xtest.preference.api.ParasoftStorableProperties;

import java.util.Iterator;
import java.util.Map;

/**
 * Parasoft storable properties which produce sorted properties on request.
 *
 */
public abstract class ParasoftSortedProperties extends ParasoftStorableProperties {

  /**
   * Constructor for ParasoftSortedProperties.
   */
  protected ParasoftSortedProperties() {
    super();
  }

  /**
   * Constructor for ParasoftSortedProperties.
   * @param defaults The default values to use in this store.
   */
  protected ParasoftSortedProperties( ParasoftSortedProperties defaults ) {
    super( defaults );
  }

  /**
   * Return sorted properties of this store.
   * @return The properties of this store as sorted properties.
   */
  protected SortedProperties toProperties() {
    // IKVM compatibility mode is off here.
    return toProperties( false );
  }

  /**
   * Returns properties of this store.
   *
   * @param bIKVMCompatibilityMode if <code>true</code> returned properties are created
   * in IKVM compatibility mode.
   *
   * @return The properties of this store as SortedProperties.
   */
  protected SortedProperties toProperties( boolean bIKVMCompatibilityMode ) {
    // The result is a new object holding string copies, so editing it never changes this store.
    SortedProperties sortedProps = new SortedProperties( bIKVMCompatibilityMode );
    String key = null;
    ParasoftProperty value = null;
    for( Iterator<Map.Entry<String, Object>> iter = entrySet().iterator(); iter.hasNext();) {
      Map.Entry<String, Object> entry = iter.next();
      key = entry.getKey();
      // Every stored value must be a ParasoftProperty; any other type fails here with
      // ClassCastException.
      value = (ParasoftProperty)entry.getValue();
      // Entries with a null key or value are left out instead of being copied.
      if( value != null && key != null ) {
        sortedProps.setProperty( key, value.toString() );
      }
    }
    return sortedProps;
  }
}
