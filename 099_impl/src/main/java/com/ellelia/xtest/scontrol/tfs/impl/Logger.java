/*
 * Package-wide debug logger for SDK wrapper calls, gated by a static verbose flag that the factory
 * sets.
 */
package com.ellelia.xtest.scontrol.tfs.impl;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final public class Logger {

  static ParasoftLogger getLogger() {
    return LOGGER;
  }

  static void log(String message, String[] args, Object result) {
    if (!_bSControlVerboseLogEnabled) {
      return;
    }
    // Example: log("X.m", {"a", null}, 5) gives "TFS SDK: X.m(a, null, ): 5"; a null result drops
    // the ": " part.
    StringBuilder sb = new StringBuilder("TFS SDK: ");
    sb.append(message).append('(');
    if (args != null) {
      for (String arg : args) {
        if (arg != null) {
          sb.append(arg).append(", ");
        } else {
          sb.append("null, ");
        }
      }
    }
    sb.append(')');
    if (result != null) {
      sb.append(": ");
      sb.append(result);
    }
    LOGGER.debug(sb.toString());
  }

  static void log(String message, String... args) {
    // Passes a null result, so only the call and its arguments are logged.
    log(message, args, null);
  }

  static void setSControlVerboseLogEnabled(boolean bValue) {
    _bSControlVerboseLogEnabled = bValue;
  }

  private Logger() {
  }

  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger(Logger.class);

  private static boolean _bSControlVerboseLogEnabled = false;

}
