/*
 * Creates a TelemetryReporter for each requested service context and disposes the reporters it
 * holds after shutdown. shutdown itself does nothing, so disposal happens only in postShutdown.
 */
package com.ellelia.xtest.common.telemetry;

import com.ellelia.xtest.common.api.telemetry.ITelemetryReporter;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

public class TelemetryReporterFactory 
extends AbstractCachedServiceFactory<ITelemetryReporter, IParasoftServiceContext> 
implements ITelemetryReporter.Factory, IParasoftServiceWithShutdown {

  @Override
  protected ITelemetryReporter createService( IParasoftServiceContext context ) {
    return new TelemetryReporter( context );
  }

  @Override
  public void shutdown() {
    // nothing to do at this moment
  }

  /**
   * Disposes only the services that implement the dispose interface; TelemetryReporter does, and
   * its dispose pauses briefly if it created a client.
   */
  @Override
  public void postShutdown() {
    for( ITelemetryReporter service : getServices() ) {
      if( service instanceof IParasoftServiceWithDispose ) {
        ((IParasoftServiceWithDispose)service).dispose();
      }
    }
  }

  
}
