/*
 * Adds the project-item operations to the delegating wrapper by checking whether the wrapped store
 * itself implements IProjectItemPreferenceStore and forwarding to it when it does. When it does
 * not, isSharedStore reports false and setResourceRefreshOnStore does nothing. getStoreFileName
 * and isResourceRefreshOnStore throw UnsupportedOperationException instead.
 */
package com.ellelia.xtest.preference.api;

/**
 * Wrapper implementing {@link IProjectItemPreferenceStore}, which delegates to the underlying
 * wrapped preference store.
 */
public class ProjectItemPreferenceStoreWrapper extends ParasoftPreferenceStoreWrapper implements IProjectItemPreferenceStore
{
  /**
   * @param wrappedStore
   */
  public ProjectItemPreferenceStoreWrapper(IParasoftPreferenceStore wrappedStore)
  {
    super(wrappedStore);
  }

  public boolean isSharedStore() {
    if (getWrappedStore() instanceof IProjectItemPreferenceStore) {
      return ((IProjectItemPreferenceStore)getWrappedStore()).isSharedStore();
    }
    return false;
  }

  public void setResourceRefreshOnStore(boolean bRefereshOnStore) {
    if (getWrappedStore() instanceof IProjectItemPreferenceStore) {
      ((IProjectItemPreferenceStore)getWrappedStore()).setResourceRefreshOnStore(bRefereshOnStore);
    }
  }

  public String getStoreFileName() {
    if (getWrappedStore() instanceof IProjectItemPreferenceStore) {
      return ((IProjectItemPreferenceStore)getWrappedStore()).getStoreFileName();
    }
    // Callers that wrap a plain store must be ready to handle this exception.
    throw new UnsupportedOperationException("Operation is not supported");
  }

  public boolean isResourceRefreshOnStore() {
    if (getWrappedStore() instanceof IProjectItemPreferenceStore) {
      return ((IProjectItemPreferenceStore)getWrappedStore()).isResourceRefreshOnStore();
    }
    throw new UnsupportedOperationException("Operation is not supported");
  }
}
