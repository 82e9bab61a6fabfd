/*
 * A loggable JDBC event that also inherits every constant in JDBCEventConst.
 */
package com.ellelia.virtualize.config.jdbc;

public interface JDBCEvent extends JDBCEventConst {
	
	public String getInvocationKey();
}
