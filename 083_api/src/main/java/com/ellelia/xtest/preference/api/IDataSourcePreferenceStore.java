package com.ellelia.xtest.preference.api;

/**
* {@code IDataSourcePreferenceStore} is interface for preference stores backed by a data source.
*/
public interface IDataSourcePreferenceStore extends IParasoftPreferenceStore {
  
  /**
   * Releases whatever the data source holds; the store is not meant to be used after this call.
   */
  void dispose();
  
  /**
   * Store preference as source data object.
   * @param data 
   * @throws PreferenceException 
   */
  void store( Object data ) throws PreferenceException;
}
