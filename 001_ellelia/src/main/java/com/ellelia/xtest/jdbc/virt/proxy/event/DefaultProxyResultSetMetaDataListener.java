/*
 * Plugs ResultSetMetaData calls into ProxyListenerAdapter by overriding generateJDBCEvent so that
 * each call handed to it becomes a JDBCResultSetMetaDataEvent.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.jdbc.JDBCEvent;
import com.ellelia.virtualize.config.jdbc.JDBCProxyLogger;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;
import java.util.Collection;

public class DefaultProxyResultSetMetaDataListener extends ProxyListenerAdapter {

	public DefaultProxyResultSetMetaDataListener( Collection<JDBCProxyLogger> logger ) {
		super( logger );
	}

	@Override
	JDBCEvent generateJDBCEvent( Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		// The message is left null, and the target, method, arguments and query pass through as
		// given.
		return new JDBCResultSetMetaDataEvent( null, obj, method, args, sqlQuery );
	}

}
