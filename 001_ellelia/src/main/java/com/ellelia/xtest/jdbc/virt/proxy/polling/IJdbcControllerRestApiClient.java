package com.ellelia.xtest.jdbc.virt.proxy.polling;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.io.IOException;

/**
 * Client for interacting with the Virtualization Server JDBC Controller REST API.
 */
public interface IJdbcControllerRestApiClient {

    /**
     * Registers the agent with the Virtualization Server.
     * 
     * @param config
     *            the configuration provider
     * @return the controller response containing the mode to be used
     * @throws IOException
     *             if there are issues communicating with the Virtualization Server
     */
    public JdbcController registerService( IConfigurationProvider config ) throws IOException;

    /**
     * Acknowledges the configuration from the Virtualization Server to update the current JDBC Controller description.
     * 
     * @param config
     *            the configuration provider
     * @return whether or not the acknowledgment was successful
     * @throws IOException
     *             if there are issues communicating with the Virtualization Server
     */
    public boolean acknowledge( IConfigurationProvider config ) throws IOException;
}
