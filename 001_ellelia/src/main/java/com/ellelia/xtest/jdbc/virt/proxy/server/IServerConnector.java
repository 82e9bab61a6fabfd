/*
 * Backend contract for submitting result-set data and for looking up result-set data for an SQL
 * query.
 */
package com.ellelia.xtest.jdbc.virt.proxy.server;

import com.ellelia.virtualize.config.proxy.ResultSetData;
import com.ellelia.virtualize.config.proxy.SQLQuery;

public interface IServerConnector {

    boolean submitResultSetData( ResultSetData resultSetData );

    ResultSetData getResultSetData( SQLQuery sqlQuery );

}
