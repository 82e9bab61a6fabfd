package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for the metrics reporter service.
 */
public class MetricsReporterServiceFactory extends AbstractSafeServiceFactory<IResultReporterService, IParasoftServiceContext> implements IResultReporterService.Factory{

    /**
     * Creates MetricsReporterService instance.
     */
    @Override
    protected IResultReporterService createService( IParasoftServiceContext context ){
        // Called by the base factory with the service context. Each call builds a new service
        // instance.
        return new MetricsReporterService( context );
    }
}
