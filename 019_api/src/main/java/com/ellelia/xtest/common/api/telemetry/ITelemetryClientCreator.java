package com.ellelia.xtest.common.api.telemetry;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Service creating the telemetry clients.
 */
public interface ITelemetryClientCreator extends IParasoftService
{
  /** @return <code>true</code> if this creator can create clients */
  boolean isValid();

  /**
   * @param sSessionId id of the session
   * @param sUserId id of the user
   * @param sConnectionString connection string of the telemetry backend
   * @return a new client
   */
  ITelemetryClient create( String sSessionId, String sUserId, String sConnectionString );
}
