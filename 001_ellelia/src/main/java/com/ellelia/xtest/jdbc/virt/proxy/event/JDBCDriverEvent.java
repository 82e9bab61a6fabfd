/*
 * Event for a Driver call, which hands the fixed label "Driver" and the call details to
 * JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCDriverEvent extends JDBCEventAdapter {

	public JDBCDriverEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "Driver", msg, obj, method, args, sqlQuery );
	}

}
