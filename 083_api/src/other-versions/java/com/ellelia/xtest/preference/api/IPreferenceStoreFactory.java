package com.ellelia.xtest.preference.api;

/**
 * Simple factory to access preference stores.
 */
public interface IPreferenceStoreFactory {

  
  /**
   * @param location 
   * Any meaningful unique representation of a preference store.
   * @return preference store identified by provided location. 
   */
  public IParasoftPreferenceStore getPreferenceStore( String location );

  /**
   * Returns a non persistent preference store.
   */
  public IParasoftPreferenceStore getTempPreferenceStore();

  /**
   * @return clean preference store.
   */
  public IParasoftPreferenceStore getCleanPreferenceStore();
}
