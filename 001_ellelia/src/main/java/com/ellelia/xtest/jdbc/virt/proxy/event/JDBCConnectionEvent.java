/*
 * Event for a Connection call, which hands the fixed label "Connection" and the call details to
 * JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCConnectionEvent extends JDBCEventAdapter {

	public JDBCConnectionEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "Connection", msg, obj, method, args, sqlQuery );
	}

}
