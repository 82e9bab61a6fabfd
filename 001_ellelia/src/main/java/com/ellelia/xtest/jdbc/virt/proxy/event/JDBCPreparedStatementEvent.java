/*
 * Event for a PreparedStatement call, which hands the fixed label "PreparedStatement" and the call
 * details to JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCPreparedStatementEvent extends JDBCEventAdapter {

	public JDBCPreparedStatementEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "PreparedStatement", msg, obj, method, args, sqlQuery );
	}

}
