/*
 * Holds one shared logger, registered under the StructureAgent class, for use within the agents
 * package.
 */
package com.ellelia.jtest.globals.analyzer.agents;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger {
  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(StructureAgent.class);

  /**
   * Prevent instantiation
   */
  private Logger() {
  }

  /**
   * @return ParasoftLogger
   */
  public static ParasoftLogger getLogger() {
    return _LOGGER;
  }

}
