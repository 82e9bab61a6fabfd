/*
 * Event for an XAConnection call, which hands the fixed label "XAConnection" and the call details
 * to JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCXAConnectionEvent extends JDBCEventAdapter {

	public JDBCXAConnectionEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "XAConnection", msg, obj, method, args, sqlQuery );
	}

}
