/*
 * Wraps another services provider, times lookups with ServicesProfiler, and checks every service
 * object handed out. Each reference from the wrapped provider is wrapped so that its getService
 * result passes through verify, which counts instances, collects diagnostics and rejects any
 * ITrustedService that fails analysis. When a context is present, factory services registered
 * under a derived factory class name are also looked up, each producing a service for that
 * context. Those factory class names go into one static set shared by all instances, and dispose
 * later walks that set to release cached services for this context.
 */
package com.ellelia.xtest.services.internal;

import com.ellelia.xtest.services.api.AbstractServicesProvider;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.ICachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;
import com.ellelia.xtest.services.api.IServiceRef;
import com.ellelia.xtest.services.api.IServicesProvider;
import com.ellelia.xtest.services.api.ITrustedService;
import com.ellelia.xtest.services.api.ServiceCaller;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class InternalServicesProvider extends AbstractServicesProvider {

  /**
   * The context may be null. A null context turns off factory lookups and makes dispose do
   * nothing.
   */
  public InternalServicesProvider(IServicesProvider provider, IParasoftServiceContext context) {
    _provider = provider;
    _context  = context;
  }

  @Override
  public Object getService(ServiceCaller callerContext, String sServiceClassName) {
    // A fresh meter is created for each call. Stopping it in finally records the elapsed time even
    // when the lookup throws.
    ServicesProfiler.PerformanceMeter meter =  ServicesProfiler.getMeter(sServiceClassName, "getService"); //$NON-NLS-1$
    meter.start();
    try {
      return super.getService(callerContext, sServiceClassName);
    } finally {
      meter.stop();
    }
  }

  /**
   * Same timing wrapper as getService, keyed on the requested class name with a "getServices"
   * label.
   */
  public <T> List<T> getServices(ServiceCaller callerContext, Class<T> serviceClazz, String sFilter) {
    ServicesProfiler.PerformanceMeter meter = ServicesProfiler.getMeter(serviceClazz.getName(), "getServices"); //$NON-NLS-1$
    meter.start();
    try {
      return super.getServices(callerContext, serviceClazz, sFilter);
    } finally {
      meter.stop();
    }
  }

  public <T> List<IServiceRef<T>> getServiceReferences(ServiceCaller callerContext, Class<T> serviceClazz, String sFilter) {
    ServicesProfiler.PerformanceMeter meter = ServicesProfiler.getMeter(serviceClazz.getName(), "getServiceRefs"); //$NON-NLS-1$
    meter.start();
    try {
      return super.getServiceReferences(callerContext, serviceClazz, sFilter);
    } finally {
      meter.stop();
    }
  }

  /**
   * Merges the direct references and, when a context exists, the references to factories, then
   * returns them in the comparator's order.
   */
  public List<IServiceRef<Object>> getServiceReferences(ServiceCaller callerContext,
                                                        final String sServiceClassName,
                                                        final String sFilter) {
    List<IServiceRef<Object>> result = new ArrayList<IServiceRef<Object>>();
    // Each direct reference is wrapped, so its service object goes through verify before a caller
    // sees it.
    List<IServiceRef<Object>> serviceRefs = _provider.getServiceReferences(callerContext, sServiceClassName, sFilter);
    for(IServiceRef<Object> ref: serviceRefs) {
      result.add(new InternalServiceRef(ref, sServiceClassName, _context));
    }

    // A factory can only build a service for a context, so without one no factory references are
    // added.
    if(_context != null) {
      // add references to factories if applicable
      final String sFactoryClass = getFactoryClassName(sServiceClassName);
      
      // The set is static and shared across all provider instances and threads, hence the lock.
      // Being a HashSet, repeated lookups of the same class record it once.
      synchronized (_factoryClassNames) {
        _factoryClassNames.add(sFactoryClass);
      }
      
      List<IServiceRef<Object>> factoryRefs = _provider.getServiceReferences(callerContext, sFactoryClass, sFilter);
      for(IServiceRef<Object> ref: factoryRefs) {
        result.add(new InternalFactoryServiceRef(ref, sServiceClassName, _context));
      }
    }
    // Sorting uses the inherited PRIORITY_COMPARATOR, so the final order does not depend on
    // whether a reference was direct or came from a factory.
    Collections.sort(result, PRIORITY_COMPARATOR);
    return result;
  }

  /**
   * Re-queries every recorded factory class with no filter and asks each cached factory to drop
   * the service it holds for this provider's context. The set is static, so names recorded by
   * other instances are visited too. The lock is held while calling out to the provider and
   * factories.
   */
  public void dispose(ServiceCaller callerContext) {
    if(_context == null) {
      return;
    }
    synchronized (_factoryClassNames) {
      for(final String sFactoryClassName: _factoryClassNames) {
        List<IServiceRef<Object>> factoryRefs = _provider.getServiceReferences(callerContext, sFactoryClassName, null);
        for(IServiceRef<Object> factoryRef: factoryRefs) {
          // asFactory returns null for non-factories after logging, and null fails the instanceof
          // test, so such references are skipped.
          IParasoftServiceFactory<IParasoftService, IParasoftServiceContext> factory = asFactory(factoryRef.getService());
          if(factory instanceof ICachedServiceFactory) {
            ((ICachedServiceFactory) factory).disposeService(_context);
          }
        }
      }
    }
  }
  
  public File getBundleLocation(Class<?> bundleClass) {
    return _provider.getBundleLocation(bundleClass);
  }

  public IBundleInfo getBundleInfo(Class<?> bundleClass) {
    return _provider.getBundleInfo(bundleClass);
  }

  /**
   * Generic type arguments cannot be checked at run time, so only the raw interface is tested and
   * the cast is unchecked. Any other object is logged and yields null.
   */
  private static IParasoftServiceFactory<IParasoftService, IParasoftServiceContext> asFactory(Object factoryObj) {
    if(factoryObj instanceof IParasoftServiceFactory<?,?>) {
      return (IParasoftServiceFactory<IParasoftService, IParasoftServiceContext>) factoryObj;
    }
    Logger.getLogger().errorTrace("Expected IParasoftServiceFactory. Got: " + factoryObj); //$NON-NLS-1$
    return null;
  }

  /**
   * Services verification for counter, diagnostics and security.
   */
  private Object verify(final String sServiceClassName, Object serviceObj) {
    // A missing service always yields null, but an error is logged only when the license service
    // is the one missing.
    if (serviceObj == null) {
      if (ILicenseService.class.getName().equals(sServiceClassName)) {
        Logger.getLogger().error("LicenseService is not available!"); //$NON-NLS-1$
      }
      return null;
    }
    // The count is -1 when counting is off or fails, so diagnostics run only while counting works.
    // The count stays 1 while the same single instance keeps being returned, so collection repeats
    // on each such request.
    final int count = ServicesCounter.countInstance(serviceObj);
    if (count == 1 && _context != null) { // first request
      ServiceDiagnosticCollector.collect(serviceObj, _context);
    }
    // A trusted service that fails ServiceInfo.analyze is withheld, and the caller gets null as if
    // the service were unavailable.
    if (serviceObj instanceof ITrustedService) {
      if (!ServiceInfo.analyze((ITrustedService)serviceObj)) {
        return null;
      }
    }
    return serviceObj;
  }


  /**
   * This is an inner class rather than a static one so that it can call the enclosing provider's
   * verify. Properties are forwarded unchanged from the wrapped reference.
   */
  private class InternalServiceRef implements IServiceRef<Object> {
    private InternalServiceRef(IServiceRef<Object> serviceRef, String sServiceClassName,
                               IParasoftServiceContext contextRef) {
      _serviceRef = serviceRef;
      _sServiceClassName = sServiceClassName;
      _contextRef = contextRef;
    }

    public Object getService() {
      final Object serviceObj = _serviceRef.getService();
      return verify(_sServiceClassName, serviceObj);
    }

    public String getProperty(String sKey) {
      return _serviceRef.getProperty(sKey);
    }

    public Properties getProperties() {
      return _serviceRef.getProperties();
    }

    protected final String _sServiceClassName;
    protected final IServiceRef<Object> _serviceRef;
    protected final IParasoftServiceContext _contextRef;
  }

  /**
   * Here the wrapped reference points to a factory. The service is created from it for the stored
   * context and then verified under the requested service class name, not the factory's.
   */
  private class InternalFactoryServiceRef extends InternalServiceRef {
    private InternalFactoryServiceRef(IServiceRef<Object> factoryRef,
                                      String sServiceClassName,
                                      IParasoftServiceContext context) {
      super(factoryRef, sServiceClassName, context);
    }

    public Object getService() {
      Object serviceObj = null;
      IParasoftServiceFactory<IParasoftService, IParasoftServiceContext> factory = asFactory(_serviceRef.getService());
      if(factory != null) {
        serviceObj = factory.getService(_contextRef);
        serviceObj = verify(_sServiceClassName, serviceObj);
      }
      return serviceObj;
    }

  }

  /**
   * _provider receives every lookup. _context selects factory-built services and is the one
   * released on dispose.
   */
  private final IServicesProvider _provider;
  private final IParasoftServiceContext _context;
  private static final Set<String> _factoryClassNames = new HashSet<String>();
}
