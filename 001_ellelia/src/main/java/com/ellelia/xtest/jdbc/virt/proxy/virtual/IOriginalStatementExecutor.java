package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Executes a SQL statement through the original JDBC driver.
 *
 */
public interface IOriginalStatementExecutor
{
    /**
     * Executes the provided SQL query using the driver creator provided.
     * 
     * @param sql the SQL to execute
     * @param driverCreator a provider for a Statement
     *
     * @return ResultSet result of the query
     * 
     * @throws SQLException
     */
    public ResultSet           execute( SQLQuery sql, 
                                        IJDBCResourceCreator<? extends Statement> driverCreator )
    throws SQLException;
}
