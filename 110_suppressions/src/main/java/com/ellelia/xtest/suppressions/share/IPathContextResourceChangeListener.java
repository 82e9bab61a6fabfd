package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;

/**
 * Notifies about changes in the resources set represented by the path contexts.
 * This interface is higher level adapter for the <code>IResourceChangeListener</code>
 * interface. It will notify about add or remove of resources associated with
 * item contexts.
 */
public interface IPathContextResourceChangeListener {

  /**
   * Notifies about the changes in resources set represented by the item contexts.
   *
   * @param oldContexts  old resources represented by the item contexts.
   * @param newContexts  new resources represented by the item contexts
   *
   */
  public void resourcesChanged( IPathContext[] oldContexts, IPathContext[] newContexts );

}
