/*
 * DriverManager event built from one data string rather than from a call.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

public class JDBCDriverManagerEvent extends JDBCEventAdapter {

	public JDBCDriverManagerEvent( String data ) {
		super( "DriverManager", data );
	}

}
