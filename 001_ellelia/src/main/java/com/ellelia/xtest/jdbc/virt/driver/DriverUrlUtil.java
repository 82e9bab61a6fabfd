/*
 * Hides passwords in JDBC connection URLs and builds a display URL for a data source. maskUrl
 * picks a pattern (Oracle user/password@, a MySQL password query parameter, or a MySQL
 * parenthesised password=) and passes the matching markers to mask. mask replaces the text between
 * those markers with MASK.
 */
package com.ellelia.xtest.jdbc.virt.driver;

import java.sql.SQLException;

public final class DriverUrlUtil {
	public static final String MASK = "*****";

	private DriverUrlUtil() {
	}
	private static final String ORALCE_JDBC   = "jdbc:oracle:";

	private static final String ORALCE_REGX = ".*"+ORALCE_JDBC+".*/.*@.*";

	private static final String MYSQL_JDBC   = "jdbc:mysql://";
	private static final String MYSQL_JDBC_REGX = ".*"+MYSQL_JDBC+".*(\\?password=|&password=).*";

	private static final String MYSQL_IPV6_REGX = ".*"+MYSQL_JDBC+".*\\(password=.*\\).*";

	public static String maskUrl(String url){
		if(url==null){
			return url;
		}else if(url.matches(ORALCE_REGX)){
			return maskOracleUrl(url);
		}else if(url.matches(MYSQL_JDBC_REGX)){
			return maskMsyqlJdbcUrl(url);
		}else if(url.matches(MYSQL_IPV6_REGX)){
			return maskMysqlIPV6Url(url);
		}
		
		return url;
		
	}

	private static String maskMysqlIPV6Url(String url) {
		return mask(url,MYSQL_JDBC,"password=",")");
	}

	private static String maskMsyqlJdbcUrl(String url) {
		return mask(url,MYSQL_JDBC,"password=","&");
	}

	private static String maskOracleUrl(String url){
		return mask(url,ORALCE_JDBC,"/","@");
	}

	private static String mask(String url,String jdbc,String passwordToken,String end){
		int first = url.indexOf(passwordToken,url.indexOf(jdbc));
		int second = url.indexOf(end,first);

		first+=passwordToken.length();
		String head = url.substring(0,first);
		String tail = second>-1 ? url.substring(second):"";
		url = head + MASK + tail;
		return url;
	}



	/**
	 * A SQLException from either getter skips to the rebuilt form, which is not masked.
	 */
	public static String getOriginalUrl(IDbUrlSource dataSource) {
		String url;
		try {
			url = dataSource.getURL();
			if(url==null || url.trim().length() <1){
				//fall back to the other url property
				url = dataSource.getUrl();
			}
			if(url!=null && url.trim().length() > 0){
				return maskUrl(url);
			}
		} catch (SQLException e) {
			//ignore
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append(dataSource.getJDBC())
		.append(dataSource.getServerName()).append(":")
		.append(dataSource.getPortNumber()).append("/")
		.append(dataSource.getDatabaseName());
		return builder.toString();
	}


}
