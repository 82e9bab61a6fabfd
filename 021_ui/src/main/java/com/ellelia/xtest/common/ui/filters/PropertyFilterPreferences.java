package com.ellelia.xtest.common.ui.filters;

import com.ellelia.xtest.common.filters.FilterableProperty;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of a property filter: whether the filter is enabled and, for every property,
 * whether it is filtered out. Keys are prefixed with the key of the filter, so that several
 * filters share one store.
 */
public class PropertyFilterPreferences {

  /** Key (below the filter's key) of the enabled state of the filter. */
  public static final String FILTER_ENABLED_KEY = "filter.property.enabled"; //$NON-NLS-1$

  private final IParasoftPreferenceStore _store;

  private final PreferencesBasedPropertyFilter _filter;

  private final boolean _bFilterAlwaysEnabled;

  /**
   * The flag is fixed for the object's life; when it is true the stored enabled state is never
   * read.
   */
  public PropertyFilterPreferences( IParasoftPreferenceStore store, PreferencesBasedPropertyFilter filter,
                                    boolean bFilterAlwaysEnabled ) {
    _store = store;
    _filter = filter;
    _bFilterAlwaysEnabled = bFilterAlwaysEnabled;
  }

  /**
   * @return the key of the property in the store: the filter's key, a dot and the property's key
   */
  public static String getPropertyKey( String sFilterKey, String sKey ) {
    // For example, filter key "results" and key "severity" give "results.severity"; the enabled
    // state is stored under "results.filter.property.enabled".
    return sFilterKey + '.' + sKey;
  }

  public IParasoftPreferenceStore getStore() {
    return _store;
  }

  /**
   * @return <code>true</code> if the filter cannot be switched off
   */
  public boolean isFilterAlwaysEnabled() {
    return _bFilterAlwaysEnabled;
  }

  /**
   * @return <code>true</code> if the filter is switched on
   */
  public boolean isFilterEnabled() {
    return _bFilterAlwaysEnabled || _store.getBoolean( getPropertyKey( _filter.getPropertyFilterKey(), FILTER_ENABLED_KEY ) );
  }

  /**
   * @return the properties the store marks as filtered out (checked), none if the filter is off;
   *         a property without stored value takes its default value
   */
  public FilterableProperty[] getFilteredOutProperties( FilterableProperty[] aProperties ) {
    List<FilterableProperty> result = new ArrayList<FilterableProperty>();
    if( isFilterEnabled() ) {
      for( FilterableProperty property : aProperties ) {
        String sKey = getPropertyKey( _filter.getPropertyFilterKey(), property.getKey() );
        // A stored value wins over the default, so a stored false overrides a default of "true".
        boolean bFilteredOut = _store.contains( sKey ) ? _store.getBoolean( sKey )
                                                       : Boolean.parseBoolean( property.getDefaultValue() );
        if( bFilteredOut ) {
          result.add( property );
        }
      }
    }
    // The result keeps the order of the given properties and is an empty array when the filter is
    // off.
    return result.toArray( new FilterableProperty[result.size()] );
  }
}
