/*
 * Event for a ResultSet call, which hands the fixed label "ResultSet" and the call details to
 * JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCResultSetEvent extends JDBCEventAdapter {

	public JDBCResultSetEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "ResultSet", msg, obj, method, args, sqlQuery );
	}

}
