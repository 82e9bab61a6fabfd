/*
 * Caches one initialized attacher service per factory and rebuilds it only when the given context
 * differs from the last one. The static lock serializes lookups across all factory instances.
 */
package com.ellelia.jtest.controller.internal.osgi;

import com.google.common.base.Objects;
import com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class AnalyzerAttacherServiceFactory
implements
IAnalyzerAttacherService.Factory
{
    private IAnalyzerAttacherService _INSTANCE = null;
    private static final Object _LOCK = new Object();
    /**
     * Per factory object, like the service it belongs to.
     */
    private IParasoftServiceContext _latestContext = null;

    // Reuses the service as long as the context does not change
    @Override
    public IAnalyzerAttacherService getService( IParasoftServiceContext context )
    {
        synchronized( _LOCK ) {
            // Objects.equal treats two nulls as equal, so a first call with a null context returns
            // the still-null instance.
            if( Objects.equal( _latestContext, context ) )
                return _INSTANCE;
            // A throwing cast or init leaves both fields unchanged.
            _INSTANCE = new AnalyzerAttacherServiceImpl( (IJtestApplicationContext)context ).init();
            _latestContext = context;
            return _INSTANCE;
        }
    }
}
