/*
 * Event for a ResultSetMetaData call, which hands the fixed label "ResultSetMetaData" and the call
 * details to JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCResultSetMetaDataEvent extends JDBCEventAdapter {

	public JDBCResultSetMetaDataEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "ResultSetMetaData", msg, obj, method, args, sqlQuery );
	}

}
