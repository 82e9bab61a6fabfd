package com.ellelia.xtest.jdbc.virt.proxy.polling;

/**
 * Factory for creating the version-specific JDBC Controller REST API clients
 */
public class JdbcControllerRestApiClientFactory implements IJdbcControllerRestApiClientFactory {

    /* (non-Javadoc)
     * @see com.ellelia.xtest.jdbc.virt.proxy.polling.IJdbcControllerRestApiClientFactory#getConfigClient() {@inheritDoc}
     */
    @Override
    public IJdbcControllerRestApiClient getConfigClient() {
        // A new client is built on each call, and no state is shared between calls.
        return new JdbcControllerConfigRestApiClient();
    }

    /* (non-Javadoc)
     * @see com.ellelia.xtest.jdbc.virt.proxy.polling.IJdbcControllerRestApiClientFactory#getSoavirtClient() {@inheritDoc}
     */
    @Override
    public IJdbcControllerRestApiClient getSoavirtClient() {
        return new JdbcControllerSoavirtRestApiClient();
    }

}
