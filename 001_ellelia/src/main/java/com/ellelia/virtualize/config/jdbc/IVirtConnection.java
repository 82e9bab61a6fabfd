/*
 * A JDBC Connection that also accepts a creator producing Connection objects.
 */
package com.ellelia.virtualize.config.jdbc;

import java.sql.Connection;

public interface IVirtConnection extends Connection{

	public abstract void setResourceCreator(IJDBCResourceCreator<Connection> creator);
	
}
