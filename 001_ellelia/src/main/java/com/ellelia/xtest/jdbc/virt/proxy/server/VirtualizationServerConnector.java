/*
 * Static facade that forwards result-set submits and lookups to one shared IServerConnector. The
 * connector starts as a VirtualizeServerConnector and can be replaced through setServerConnector.
 */
package com.ellelia.xtest.jdbc.virt.proxy.server;

import com.ellelia.virtualize.config.proxy.ResultSetData;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.JDBCProxyDriverManagerConst;

public class VirtualizationServerConnector implements JDBCProxyDriverManagerConst {

    /**
     * Shared by every caller; a replacement applies to every later submit and lookup.
     */
    private static IServerConnector serverConnector = new VirtualizeServerConnector();

    /**
     * Private so the class is used only through its static methods.
     */
    private VirtualizationServerConnector() {
        super();
    }

    public static void setServerConnector( IServerConnector connector ) {
        VirtualizationServerConnector.serverConnector = connector;
    }

    public static boolean submitResultSetData( ResultSetData resultSetData ) {
        return serverConnector.submitResultSetData( resultSetData );
    }

    public static ResultSetData getResultSetData( SQLQuery sqlQuery ) {
        return serverConnector.getResultSetData( sqlQuery );
    }
}
