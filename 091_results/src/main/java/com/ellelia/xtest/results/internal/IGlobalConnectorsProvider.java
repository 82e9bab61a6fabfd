package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.results.xapi.connector.IGlobalConnector;

/**
 * Looks up a single connector by its ID; callers get the base IGlobalConnector type back.
 */
public interface IGlobalConnectorsProvider {

  /**
   * Returns the connector with the specified ID.
   */
  IGlobalConnector getConnector(String connectorId);

}
