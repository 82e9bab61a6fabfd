package com.ellelia.xtest.results.xapi.connector;

/**
 * Marker interface for global connectors.
 */
public interface IGlobalConnector {

}
