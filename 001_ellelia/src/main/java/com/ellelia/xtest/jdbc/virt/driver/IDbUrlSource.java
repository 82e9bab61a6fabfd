/*
 * Exposes a connection URL and its parts (prefix, host, port, database), which DriverUrlUtil reads
 * to build a display URL.
 */
package com.ellelia.xtest.jdbc.virt.driver;

import java.sql.SQLException;

public interface IDbUrlSource {
	String getJDBC();
	String getURL() throws SQLException;
	String getUrl() throws SQLException;
	String getServerName();
	int getPortNumber();
	String getDatabaseName();
	String getOriginalUrl();
	void setURL(String url);
}
