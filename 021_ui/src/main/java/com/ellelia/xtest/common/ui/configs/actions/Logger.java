/*
 * Holds one logger shared by this package's classes; the private constructor prevents instances.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  static ParasoftLogger getLogger()
  {
    return _LOGGER;
  }

  /**
   * Private, block creation
   */
  private Logger()
  {
    // empty
  }

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(Logger.class);
}
