/*
 * Shared string constants for JDBC event log lines: single-character delimiter tags, tag words and
 * type ids naming JDBC types.
 */
package com.ellelia.virtualize.config.jdbc;

public interface JDBCEventConst {

	public static final String _UNKNOW_LEVEL = "Unknown level";
	
	/**
	 * Each delimiter in this group is one character, for example & to begin a line, ; to finish it
	 * and # between parts.
	 */
	public static final String LOG_LINE_BEGIN_TAG = "&";
	public static final String LOG_LINE_FINISH_TAG = ";";
	public static final String PART_OF_LOG_SEPARATOR = "#";
	
	public static final String METHOD_FINISHED_EVENT = "F";
	public static final String PART_OF_START_LOG_EXCEPTION_SEPARATOR = "$";
	
	public static final String PARAMETER_TAG = "PAR";
	public static final String STACK_TRACE_TAG = "STA";
	
	/**
	 * Separator character used when an invocation key is built from several parts.
	 */
	public static final String METHOD_INVOCATION_KEY_SEPARATOR = "^";

	/**
	 * Each id except Unknown is the simple name of a java.sql or javax.sql type, and the NON-NLS
	 * markers keep tooling from externalizing these strings.
	 */
	public static final String DRIVER_MANAGER_TYPE_ID = "DriverManager";//NON-NLS-1$
	public static final String DRIVER_TYPE_ID = "Driver";//NON-NLS-1$
	public static final String DATABASE_METADATA_TYPE_ID = "DatabaseMetaData";//NON-NLS-1$
	public static final String XACONNECTION_TYPE_ID = "XAConnection";//NON-NLS-1$
	public static final String CONNECTION_TYPE_ID = "Connection";//NON-NLS-1$
	public static final String STATEMENT_TYPE_ID = "Statement";//NON-NLS-1$
	public static final String PREPARED_STATEMENT_TYPE_ID = "PreparedStatement";//NON-NLS-1$
	public static final String CALLABLE_STATEMENT_TYPE_ID = "CallableStatement";//NON-NLS-1$
	public static final String RESULT_SET_TYPE_ID = "ResultSet";//NON-NLS-1$
	public static final String RESULT_SET_METADATA_TYPE_ID = "ResultSetMetaData";//NON-NLS-1$
	public static final String SQL_EXCEPTION_TYPE_ID = "SQLException";//NON-NLS-1$
	public static final String UNKNOWN_TYPE_ID = "Unknown";//NON-NLS-1$
}
