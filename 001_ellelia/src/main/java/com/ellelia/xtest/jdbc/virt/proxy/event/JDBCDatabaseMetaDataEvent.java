/*
 * Event for a DatabaseMetaData call, which hands the label "DatabaseMetaData" and the call details
 * to JDBCEventAdapter.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

public class JDBCDatabaseMetaDataEvent extends JDBCEventAdapter {

	public JDBCDatabaseMetaDataEvent( String msg, Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		super( "DatabaseMetaData", msg, obj, method, args, sqlQuery );
	}

}
