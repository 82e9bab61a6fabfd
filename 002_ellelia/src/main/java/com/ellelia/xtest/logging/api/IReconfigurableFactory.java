package com.ellelia.xtest.logging.api;

import java.io.File;

/**
 * Handler factory whose configuration can be switched between verbose and non-verbose logging.
 */
public interface IReconfigurableFactory extends ILoggerHandlerFactory
{
  /** @return <code>true</code> when verbose logging is enabled */
  boolean isEnabled();

  /**
   * Switches between verbose and non-verbose logging.
   * @param bEnabled <code>true</code> for verbose logging
   * @param bForce <code>true</code> to reconfigure even if the mode does not change
   */
  void setEnabled( boolean bEnabled, boolean bForce );

  /** @return <code>true</code> when the configuration was given by the user (system properties) */
  boolean isCustomConfigured();

  /** @return the log files written by this factory */
  File[] getFiles();

  /** @return the directory of the log files or <code>null</code> if not known */
  File getLogDir();
}
