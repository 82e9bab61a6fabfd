/*
 * Gives the workspace provider interface the running application's workspace and listener
 * registration by delegating to UUIApplication. The listener proxy is fetched from the application
 * on the first add or remove call and reused afterwards.
 */
package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.common.ui.resource.ResourceListenerProxy;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.IWorkspaceListener;
import com.ellelia.xtest.resource.api.IWorkspaceProvider;

public class WorkspaceProvider implements IWorkspaceProvider {

  /**
   * Null until the first add or remove call, then the application's proxy that all registrations
   * go through.
   */
  private ResourceListenerProxy _baseListener = null;
  
  ////////////////////////////////////////////////////////////////////////////  

  @Override
  public IWorkspace getWorkspace() {
    return UUIApplication.get().getWorkspace();
  }

  ////////////////////////////////////////////////////////////////////////////  

  @Override
  public void addWorkspaceListener(IWorkspaceListener listener) {
    // Add and remove both do this check, so either may be called first.
    if (_baseListener == null) {
      initListener();
    }
    _baseListener.addWorkspaceListener(listener);
  }

  ////////////////////////////////////////////////////////////////////////////  

  @Override
  public void removeWorkspaceListener(IWorkspaceListener listener) {
    if (_baseListener == null) {
      initListener();
    }
    _baseListener.removeWorkspaceListener(listener);
  }

  ////////////////////////////////////////////////////////////////////////////  

  private synchronized void initListener() {
    // Checked again under the lock so a caller that waited keeps the proxy already fetched.
    if (_baseListener == null) {
      _baseListener = UUIApplication.get().getListener();
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////  

}
