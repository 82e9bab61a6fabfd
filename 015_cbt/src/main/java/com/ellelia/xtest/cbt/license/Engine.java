package com.ellelia.xtest.cbt.license;

import com.ellelia.xtest.cbt.license.osgi.LicenseClientFactory;

/**
 * A running licensing engine: it hands out the license client factory until it is closed.
 */
public interface Engine extends AutoCloseable {

  /**
   * @return <code>true</code> while the engine runs, <code>false</code> once it is closed
   */
  boolean isRunning();

  /**
   * @return the factory of license clients that the engine offers
   * @throws IllegalStateException if the engine does not run or offers no factory
   */
  LicenseClientFactory getLicenseClientFactory();

  /**
   * Stops the engine.
   *
   * @throws EngineException if the engine fails to stop
   */
  @Override
  void close() throws EngineException;

}
