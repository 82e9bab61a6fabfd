/*
 * Provides MLearningReporterService instances through the reporter-service factory interface, each
 * built with the context passed to createService.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Reporter service factory.
 */
public class MLearningReporterServiceFactory extends
    AbstractSafeServiceFactory<IResultReporterService, IParasoftServiceContext> implements IResultReporterService.Factory {

  @Override
  protected IResultReporterService createService( IParasoftServiceContext context ) {
    // A new instance per call, so each keeps its own writer and session data.
    return new MLearningReporterService( context );
  }

}
