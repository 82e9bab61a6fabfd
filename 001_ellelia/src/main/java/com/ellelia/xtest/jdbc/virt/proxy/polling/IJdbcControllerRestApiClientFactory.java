package com.ellelia.xtest.jdbc.virt.proxy.polling;

/**
 * Factory for creating the version-specific JDBC Controller REST API clients
 */
public interface IJdbcControllerRestApiClientFactory {

    /**
     * Returns a client for interacting with the {@code 'virtualize/config'} REST API on the Virtualization Server.
     * 
     * @return the client for the {@code 'virtualize/config'} REST API on the Virtualization Server
     */
    public IJdbcControllerRestApiClient getConfigClient();

    /**
     * Returns a client for interacting with the {@code 'soavirt'} REST API on the Virtualization Server.
     * 
     * @return the client for the {@code 'soavirt'} REST API on the Virtualization Server
     */
    public IJdbcControllerRestApiClient getSoavirtClient();
}
