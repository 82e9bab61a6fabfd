package com.ellelia.xtest.preference.api;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Provides methods used for creating and obtaining preference stores.
 */
public interface IPreferenceStoreFactory {
    /**
     * 
     * @return preference store stored in provided URL
     */
    public IParasoftPreferenceStore getPreferenceStore( String url );

    /**
     * @param serviceContext - IParasoftServiceContext implementation instance
     * @return temporary (in memory) preference store
     */
    public IParasoftPreferenceStore getTempPreferenceStore( IParasoftServiceContext serviceContext );

    /**
     * Returns a store with no existing values loaded, unlike getPreferenceStore which reads from a
     * URL.
     */
    public IParasoftPreferenceStore getCleanPreferenceStore();

}
