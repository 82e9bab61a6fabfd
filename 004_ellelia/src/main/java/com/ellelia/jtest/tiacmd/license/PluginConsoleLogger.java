/*
 * Routes license-service console output to SLF4J and prefixes each message with "Jtest: ". HIGH
 * and NORMAL go to info, LOW and any other severity go to debug, and a null severity counts as
 * NORMAL. write behaves the same as writeln, and clear, done and separators do nothing.
 */
package com.ellelia.jtest.tiacmd.license;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginConsoleLogger implements IConsole {
  private static final Logger _LOGGER = LoggerFactory.getLogger(PluginConsoleLogger.class);

  @Override
  public void write(String sMessage, MessageSeverity messageSeverity) {
    writeln(sMessage, messageSeverity);
  }

  @Override
  public void writeln(String sMessage, MessageSeverity messageSeverity) {
    sMessage = "Jtest: " + sMessage;
    // The null check must come before the switch, which would throw NullPointerException on a null
    // enum.
    messageSeverity = messageSeverity == null ? MessageSeverity.NORMAL : messageSeverity;
    switch (messageSeverity) {
      case HIGH:
      case NORMAL:
        _LOGGER.info(sMessage);
        break;
      case LOW:
        _LOGGER.debug(sMessage);
        break;
      default:
        _LOGGER.debug(sMessage);
    }
  }

  @Override
  public void writeln(String sMessage) {
    writeln(sMessage, MessageSeverity.NORMAL);
  }

  @Override
  public void clear() {
    // empty
  }

  @Override
  public void done() {
    // empty
  }

  @Override
  public void separator(MessageSeverity messageSeverity) {
    // empty
  }

  @Override
  public void separator() {
    separator(MessageSeverity.NORMAL);
  }
}
