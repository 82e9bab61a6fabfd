/*
 * Package-private holder for a single shared logger.
 */
package com.ellelia.xtest.flowanalysis.rules.backward;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {

  /**
   * No instance of class.
   */
  private Logger() {
  }

  /**
   * The logger is created once, when the class is initialized.
   */
  static public final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
