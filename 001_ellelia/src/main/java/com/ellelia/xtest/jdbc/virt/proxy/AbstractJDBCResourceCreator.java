/*
 * Lazily creates a JDBC resource on the first call to get and caches it for later calls. A failed
 * creation leaves the cache empty, so the next call retries. Every failure is logged through the
 * provider's debug method and surfaces as an SQLException.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;

import java.sql.SQLException;

public abstract class AbstractJDBCResourceCreator<T> implements IJDBCResourceCreator<T>{

  /**
   * Stays null until createResource succeeds.
   */
  protected T _resource;

  /* (non-Javadoc)
   * @see com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator#get(com.ellelia.virtualize.config.jdbc.IConfigurationProvider)
   */
  @Override
  public T get(IConfigurationProvider provider) throws SQLException {
    if (_resource == null) {
      try {
        _resource = createResource();
      } catch (SQLException ex) {
        provider.debug("Error creating resource.", ex);
        throw ex;
      } catch (Throwable ex) {
        provider.debug("Error creating resource.", ex);
        // A non-SQL failure is wrapped, with its class and message in the text and the original
        // kept as the cause.
        final SQLException e = new SQLException("[" + ex.getClass().getName() + " " + ex.getMessage() + "]");
        e.initCause(ex);
        throw e;
      }      
    }
    return _resource;
  }

  /**
   * Creates the resource; called on the first request only, the result is cached
   */
  protected abstract T createResource() throws Throwable;
}
