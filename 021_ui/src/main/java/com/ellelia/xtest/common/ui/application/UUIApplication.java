package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.resource.api.IWorkspaceProvider;
import com.ellelia.xtest.services.api.ServiceUtil;

/**
 * Access to the user interface application that hosts this library.
 */
public final class UUIApplication {

  /**
   * @return the user interface application registered by the host
   * @throws IllegalStateException if no application is registered
   */
  public static IUIApplication get() {
    IUIApplication application = ServiceUtil.getService( IUIApplication.class );
    // This fails at once instead of returning null, so callers can chain calls such as
    // get().getLocalStorageDir().
    if( application == null ) {
      throw new IllegalStateException( "Cannot get IUIApplication" );
    }
    return application;
  }

  /**
   * @return the workspace provider service
   */
  public static IWorkspaceProvider getWorkspaceProvider() {
    return ServiceUtil.getService( IWorkspaceProvider.class );
  }

  private UUIApplication() {
  }
}
