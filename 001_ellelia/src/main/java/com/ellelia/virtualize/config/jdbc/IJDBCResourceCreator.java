/*
 * Contract for building a JDBC resource from a configuration provider and later closing it.
 */
package com.ellelia.virtualize.config.jdbc;

import java.sql.SQLException;

public interface IJDBCResourceCreator<T> {

	public abstract T get(IConfigurationProvider provider) throws SQLException;

	public void close() throws SQLException;

}
