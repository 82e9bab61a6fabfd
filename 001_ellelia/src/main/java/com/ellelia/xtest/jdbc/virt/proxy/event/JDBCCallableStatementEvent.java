/*
 * Event for a CallableStatement call, which hands the fixed label "CallableStatement" and the call
 * details to JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCCallableStatementEvent extends JDBCEventAdapter {

	public JDBCCallableStatementEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "CallableStatement", msg, obj, method, args, sqlQuery );
	}

}
