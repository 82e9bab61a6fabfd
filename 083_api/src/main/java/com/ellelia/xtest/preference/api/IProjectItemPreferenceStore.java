package com.ellelia.xtest.preference.api;

/**
 * A preference store kept for a single project item; it may be shared and may refresh its resource
 * after each store.
 */
public interface IProjectItemPreferenceStore extends IParasoftPreferenceStore
{
  /**
   * Returns true when this store's file is shared rather than private to one user.
   */
  public boolean isSharedStore() ;
  
  /**
   * @param bRefereshOnStore
   */
  public void setResourceRefreshOnStore( boolean bRefereshOnStore ) ; 
  
  /**
   * @return Returns true if the underlying resource shall be refreshed after each store.
   */
  public boolean isResourceRefreshOnStore();

  /**
   * @return store file name
   */
  public String getStoreFileName() ;
  
}
