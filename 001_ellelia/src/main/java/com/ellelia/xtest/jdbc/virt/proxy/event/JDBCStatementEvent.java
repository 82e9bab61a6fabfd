/*
 * Event for a Statement call, which hands the fixed label "Statement" and the call details to
 * JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCStatementEvent extends JDBCEventAdapter {

	public JDBCStatementEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "Statement", msg, obj, method, args, sqlQuery );
	}

}
