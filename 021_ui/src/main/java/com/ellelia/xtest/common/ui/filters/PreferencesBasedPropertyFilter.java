package com.ellelia.xtest.common.ui.filters;

import com.ellelia.xtest.common.filters.AbstractPropertyFilter;
import com.ellelia.xtest.common.filters.FilterableProperty;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Property filter whose filtered out properties are taken from the preference store
 */
public abstract class PreferencesBasedPropertyFilter extends AbstractPropertyFilter
{
  protected PreferencesBasedPropertyFilter( IParasoftPreferenceStore store,
                                            FilterableProperty[] aProperties,
                                            String sPropertyFilterKey,
                                            boolean bFilterAlwaysEnabled )
  {
    // The preferences object must exist before internalSetFilteredOut runs, because that method
    // reads from it.
    super( aProperties );
    _sPropertyFilterKey = sPropertyFilterKey;
    // Passes this filter before the constructor finishes, so the preferences object sees a partly
    // built subclass.
    _preferences = new PropertyFilterPreferences( store, this, bFilterAlwaysEnabled );
    internalSetFilteredOut( aProperties );
  }

  public String getPropertyFilterKey()
  {
    return _sPropertyFilterKey;
  }

  /**
   * Returns the preferences representing the filter
   */
  public PropertyFilterPreferences getPreferences()
  {
    return _preferences;
  }

  /**
   * Set the "filtered out" flag to all properties using values from the preference store
   */
  public void setFilteredOut()
  {
    // Rereads the preference store for every property, for example after the stored values change.
    internalSetFilteredOut( getAllProperties() );
  }

  // PRIVATE: -----------------------------------------------------------------

  private void internalSetFilteredOut( FilterableProperty[] aProperties )
  {
    setFilteredOut( _preferences.getFilteredOutProperties( aProperties ) );
  }

  private final String _sPropertyFilterKey;
  /** The preferences representing the filter */
  private final PropertyFilterPreferences _preferences;
}
