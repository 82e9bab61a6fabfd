package com.ellelia.xtest.common.application;

import com.ellelia.xtest.services.api.ServiceUtil;

public final class UApplication
{
  /**
   * Returns the product application instance.
   *
   * @return application instance
   */
  public static IApplication get() {
    // Throws rather than returning null, so callers never need a null check.
    IApplication application = ServiceUtil.getService(IApplication.class);
    if (application == null) {
      throw new IllegalStateException("Cannot get IApplication");
    }
    return application;
  }

  /**
   * @return if the application is running in command-line mode, i.e. without the GUI.
   */
  public static boolean isCommandLineMode() {
    IApplication app = ServiceUtil.getService(IApplication.class);
    // No registered application is treated as command-line mode instead of failing.
    if (app == null) {
      return true;
    }
    return app.isCommandLineMode();
  }

  private UApplication() {
  }
}
