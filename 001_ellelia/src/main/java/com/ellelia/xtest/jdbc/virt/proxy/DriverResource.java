package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;

import java.sql.Driver;
import java.sql.SQLException;

/**
 * {@link IJDBCResourceCreator} for the {@link Driver} object passed in.
 */
public class DriverResource implements IJDBCResourceCreator<Driver> {
  private Driver _driver;

  /**
   * @param driver
   */
  public DriverResource(Driver driver) {
    _driver = driver;
  }

  /**
   * The provider is ignored; the same driver instance is always returned.
   */
  public Driver get(IConfigurationProvider provider) throws SQLException {
    return _driver;
  }

  /**
   * This is deliberately a no-op. Closing a connection creator never affects the driver.
   */
  public void close() throws SQLException {
    // Don't close the creator resource! The real driver cannot be closed.
  }

}
