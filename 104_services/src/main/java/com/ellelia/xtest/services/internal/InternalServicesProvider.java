/*
 * Wraps another services provider, timing service lookups and filtering each service object it
 * hands out. The class-based lookups and getService are timed through ServicesProfiler and passed
 * to the inherited implementation, while the name-based getServiceReferences queries the wrapped
 * provider. When a context is present, that lookup also asks for factory registrations under the
 * derived factory class name and records that name in a static set. Every returned reference
 * routes its object through verify, which counts instances, collects diagnostics and can drop a
 * trusted service whose signature check fails. dispose later walks the recorded factory names and
 * releases cached services for this context.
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

  private final IServicesProvider _provider;
  private final IParasoftServiceContext _context;
  /**
   * Static, so it is shared by every instance and dispose sees names recorded by any of them; all
   * access synchronizes on the set itself.
   */
  private static final Set<String> _factoryClassNames = new HashSet<>();

  public InternalServicesProvider( IServicesProvider provider, IParasoftServiceContext context ) {
    _provider = provider;
    _context = context;
  }

  @Override
  public Object getService( ServiceCaller callerContext, String sServiceClassName ) {
    // The meter key is the method plus the simple class name, e.g. "getService(ILicenseService)";
    // stopping in finally records the elapsed time even when the lookup throws.
    final ServicesProfiler.PerformanceMeter meter = ServicesProfiler.getMeter( sServiceClassName, "getService" );
    meter.start();
    try {
      return super.getService( callerContext, sServiceClassName );
    }
    finally {
      meter.stop();
    }
  }

  @Override
  public <T> List<T> getServices( ServiceCaller callerContext, Class<T> serviceClazz, String sFilter ) {
    final ServicesProfiler.PerformanceMeter meter = ServicesProfiler.getMeter( serviceClazz.getName(), "getServices" );
    meter.start();
    try {
      return super.getServices( callerContext, serviceClazz, sFilter );
    }
    finally {
      meter.stop();
    }
  }

  @Override
  public <T> List<IServiceRef<T>> getServiceReferences( ServiceCaller callerContext, Class<T> serviceClazz,
      String sFilter ) {
    final ServicesProfiler.PerformanceMeter meter = ServicesProfiler.getMeter( serviceClazz.getName(), "getServiceRefs" );
    meter.start();
    try {
      return super.getServiceReferences( callerContext, serviceClazz, sFilter );
    }
    finally {
      meter.stop();
    }
  }

  @Override
  public List<IServiceRef<Object>> getServiceReferences( ServiceCaller callerContext, String sServiceClassName,
      String sFilter ) {
    // Direct registrations are wrapped so their getService result also passes through verify.
    final List<IServiceRef<Object>> result = new ArrayList<>();
    final List<IServiceRef<Object>> serviceRefs = _provider.getServiceReferences( callerContext, sServiceClassName,
        sFilter );

    for( final IServiceRef<Object> ref : serviceRefs ) {
      result.add( new InternalServiceRef( ref, sServiceClassName, _context ) );
    }

    // Without a context no factory can be asked for a service, so only direct registrations are
    // returned.
    if( _context != null ) {
      final String sFactoryClass = getFactoryClassName( sServiceClassName );
      // The name is recorded before the lookup, so dispose revisits it even when no factory is
      // registered for it yet.
      synchronized( _factoryClassNames ) {
        _factoryClassNames.add( sFactoryClass );
      }
      final List<IServiceRef<Object>> factoryRefs = _provider.getServiceReferences( callerContext, sFactoryClass,
          sFilter );
      for( final IServiceRef<Object> ref : factoryRefs ) {
        result.add( new InternalFactoryServiceRef( ref, sServiceClassName, _context ) );
      }
    }
    // Direct and factory references end up in one list ordered by the inherited
    // PRIORITY_COMPARATOR.
    Collections.sort( result, PRIORITY_COMPARATOR );
    return result;
  }

  @Override
  public void dispose( ServiceCaller callerContext ) {
    // Without a context there is nothing to pass to disposeService, so nothing is released.
    if( _context == null ) {
      return;
    }
    // Copying under the lock lets the provider lookups below run without holding it, so concurrent
    // reference lookups are not blocked meanwhile.
    final Set<String> classNames = new HashSet<>();
    synchronized( _factoryClassNames ) {
      classNames.addAll( _factoryClassNames );
    }
    for( final String sFactoryClassName : classNames ) {
      final List<IServiceRef<Object>> factoryRefs = _provider.getServiceReferences( callerContext, sFactoryClassName,
          null );
      for( final IServiceRef<Object> factoryRef : factoryRefs ) {
        final IParasoftServiceFactory<IParasoftService, IParasoftServiceContext> factory = asFactory(
            factoryRef.getService() );
        // asFactory logs and returns null for a non-factory object, and instanceof is false for
        // null, so such registrations are skipped.
        if( factory instanceof ICachedServiceFactory ) {
          ((ICachedServiceFactory)factory).disposeService( _context );
        }
      }
    }
  }

  @Override
  public File getBundleLocation( Class<?> bundleClass ) {
    return _provider.getBundleLocation( bundleClass );
  }

  @Override
  public IBundleInfo getBundleInfo( Class<?> bundleClass ) {
    return _provider.getBundleInfo( bundleClass );
  }

  @SuppressWarnings("unchecked")
  private static IParasoftServiceFactory<IParasoftService, IParasoftServiceContext> asFactory( Object factoryObj ) {
    if( factoryObj instanceof IParasoftServiceFactory ) {
      return (IParasoftServiceFactory<IParasoftService, IParasoftServiceContext>)factoryObj;
    }
    Logger.getLogger().errorTrace( "Expected IParasoftServiceFactory. Got: " + factoryObj );
    return null;
  }

  /**
   * Passes properties through unchanged and routes the service object through verify.
   */
  private class InternalServiceRef implements IServiceRef<Object> {

    protected final String _sServiceClassName;
    protected final IServiceRef<Object> _serviceRef;
    protected final IParasoftServiceContext _contextRef;

    private InternalServiceRef( IServiceRef<Object> serviceRef, String sServiceClassName,
        IParasoftServiceContext contextRef ) {
      _serviceRef = serviceRef;
      _sServiceClassName = sServiceClassName;
      _contextRef = contextRef;
    }

    @Override
    public Object getService() {
      final Object serviceObj = _serviceRef.getService();
      return verify( _sServiceClassName, serviceObj );
    }

    @Override
    public String getProperty( String sKey ) {
      return _serviceRef.getProperty( sKey );
    }

    @Override
    public Properties getProperties() {
      return _serviceRef.getProperties();
    }
  }

  /**
   * Here the wrapped reference points at a factory, so getService asks it for the service for the
   * captured context and verifies that object; a non-factory registration yields null.
   */
  private class InternalFactoryServiceRef extends InternalServiceRef {

    private InternalFactoryServiceRef( IServiceRef<Object> factoryRef, String sServiceClassName,
        IParasoftServiceContext context ) {
      super( factoryRef, sServiceClassName, context );
    }

    @Override
    public Object getService() {
      Object serviceObj = null;
      final IParasoftServiceFactory<IParasoftService, IParasoftServiceContext> factory = asFactory(
          _serviceRef.getService() );
      if( factory != null ) {
        serviceObj = factory.getService( _contextRef );
        serviceObj = verify( _sServiceClassName, serviceObj );
      }
      return serviceObj;
    }
  }

  /**
   * Returns null for a missing service, or for an ITrustedService that ServiceInfo.analyze rejects
   * (its result is cached per implementation class); otherwise returns the object unchanged.
   */
  private Object verify( String sServiceClassName, Object serviceObj ) {
    if( serviceObj == null ) {
      if( ILicenseService.class.getName().equals( sServiceClassName ) ) {
        Logger.getLogger().error( "LicenseService is not available!" );
      }
      return null;
    }

    // countInstance returns -1 when diagnostics are off or counting fails, so diagnostics are
    // collected only for the first distinct instance of its key since the last
    // ServicesCounter.log.
    final int count = ServicesCounter.countInstance( serviceObj );

    if( count == 1 && _context != null ) {
      ServiceDiagnosticCollector.collect( serviceObj, _context );
    }

    if( serviceObj instanceof ITrustedService ) {
      if( !ServiceInfo.analyze( (ITrustedService)serviceObj ) ) {
        return null;
      }
    }
    return serviceObj;
  }
}
