package com.ellelia.xtest.preference.api;

/**
 * Notifies listeners of a collection of property changes to <code>IParasoftPreferenceStore</code>.
 * @see IParasoftPropertyChangeListener
 * @see IParasoftPreferenceStore
 */
public interface IParasoftPropertiesGroupListener {

  /**
   * Fire before one or more property change(s).
   * Throw a PreferenceChangeDisallowedException from within this handler implementation 
   * to annul any following property change events for this store.
   * 
   * @exception PreferenceChangeDisallowedException
   */
  public void beginPropertiesChange() throws PreferenceChangeDisallowedException;

  /**
   * Fire after one or more property change(s).
   */
  public void endPropertiesChange();
  
}
