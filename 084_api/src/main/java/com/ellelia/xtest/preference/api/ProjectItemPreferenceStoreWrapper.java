/*
 * Adds the project-item store methods to the forwarding wrapper by checking, on each call, whether
 * the wrapped store implements IProjectItemPreferenceStore and delegating to it when it does. When
 * it does not, the methods behave differently: isSharedStore answers false and
 * setResourceRefreshOnStore does nothing, while getStoreFileName and isResourceRefreshOnStore
 * throw UnsupportedOperationException.
 */
package com.ellelia.xtest.preference.api;

public class ProjectItemPreferenceStoreWrapper extends ParasoftPreferenceStoreWrapper implements IProjectItemPreferenceStore {

    public ProjectItemPreferenceStoreWrapper( IParasoftPreferenceStore ps ) {
        super( ps );
    }

    public boolean isSharedStore() {
        if( getWrappedStore() instanceof IProjectItemPreferenceStore ) {
            return ((IProjectItemPreferenceStore)getWrappedStore()).isSharedStore();
        } else {
            return false;
        }
    }

    /**
     * A plain wrapped store drops the flag, and isResourceRefreshOnStore then throws rather than
     * reporting it.
     */
    public void setResourceRefreshOnStore( boolean bRefereshOnStore ) {
        if( getWrappedStore() instanceof IProjectItemPreferenceStore ) {
            ((IProjectItemPreferenceStore)getWrappedStore()).setResourceRefreshOnStore( bRefereshOnStore );
        }
    }

    public String getStoreFileName() {
        if( getWrappedStore() instanceof IProjectItemPreferenceStore ) {
            return ((IProjectItemPreferenceStore)getWrappedStore()).getStoreFileName();
        } else {
            throw new UnsupportedOperationException( "Operation is not supported" );
        }
    }
    
    public boolean isResourceRefreshOnStore() {
        if( getWrappedStore() instanceof IProjectItemPreferenceStore ) {
            return ((IProjectItemPreferenceStore)getWrappedStore()).isResourceRefreshOnStore();
        } else {
            throw new UnsupportedOperationException( "Operation is not supported" );
        }
    }
    
}
