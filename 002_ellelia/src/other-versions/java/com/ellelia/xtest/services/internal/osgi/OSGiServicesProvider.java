/*
 * Answers service and bundle lookups against the OSGi framework. Service queries map the caller's
 * class to its bundle through PackageAdmin and query that bundle's context, or the provider's own
 * context when the bundle has none. Each reference is wrapped with a string-valued Properties copy
 * and the current listener, and the list is sorted by PRIORITY_COMPARATOR. Bundle queries use the
 * same PackageAdmin lookup and wrap the bundle in OSGiBundleInfo.
 */
package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.services.api.AbstractServicesProvider;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IServiceRef;
import com.ellelia.xtest.services.api.IServicesProvider;
import com.ellelia.xtest.services.api.ServiceCaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Provider of information from OSGi enviroment.
 */
public class OSGiServicesProvider extends AbstractServicesProvider implements IServicesProvider {

  public OSGiServicesProvider( final BundleContext context ) {
    _context = context;
  }

  public List<IServiceRef<Object>> getServiceReferences( ServiceCaller callerContext,
                                                         String sServiceClassName,
                                                         String sFilter ) {
    // An unresolved caller bundle gives an empty list, not null.
    final BundleContext context = getBundleContext( callerContext );
    if( context == null ) {
      return Collections.emptyList();
    }

    ServiceReference[] aRefs = null;
    try {
      // Invalid filter syntax is logged and treated as no matches.
      aRefs = context.getServiceReferences( sServiceClassName, sFilter );
    } catch( InvalidSyntaxException e ) {
      Logger.getLogger().warn( e );
    }
    
    // The framework returns null when no service matches.
    if( aRefs == null || aRefs.length == 0) {
      return Collections.emptyList();
    }

    List<IServiceRef<Object>> result = new ArrayList<IServiceRef<Object>>( aRefs.length );
    for( ServiceReference ref : aRefs ) {
      Properties props = getProperties( ref );

      final OSGiServiceRef<Object> xtestRef = new OSGiServiceRef<Object>( context, ref, props );
      // Each reference keeps the listener set at this moment; a later setServicesListener call
      // does not reach references already returned.
      xtestRef.setServicesListener( _servicesListener );
      result.add( xtestRef );
    }
    
    // The order is defined entirely by the inherited PRIORITY_COMPARATOR.
    Collections.sort( result, PRIORITY_COMPARATOR );
    return result;
  }

  public void dispose( ServiceCaller callerContext ) {
    //do nothing
  }
  
  void setServicesListener( final ServicesListener servicesListener ) {
    _servicesListener = servicesListener;
  }  

  private static Properties getProperties( ServiceReference ref ) {
    Properties result = new Properties();
    String[] asKeys = ref.getPropertyKeys();
    if( asKeys == null ) {
      return result;
    }
    for( String sKey : asKeys ) {
      // Every value is flattened with toString(), so an array value such as objectClass is stored
      // as the array's default text, not its elements.
      result.setProperty( sKey, ref.getProperty( sKey ).toString() );
    }
    return result;
  }

  private BundleContext getBundleContext( ServiceCaller callerContext ) {
    final Bundle bundle = getBundle( callerContext.getCallerClass() );
    if( null == bundle ) {
      Logger.getLogger().warn( "Cannot find bundle for class: " + callerContext.getCallerClass() );
      return null;
    }

    // A bundle that is not starting, active or stopping has no context. In that case the
    // provider's own context is used instead, and a warning with a trace is logged.
    final BundleContext context = bundle.getBundleContext();
    if( context == null ) {
      Logger.getLogger()
            .warnTrace( "Cannot find context for bundle: " + bundle.getSymbolicName() +
                        ", current bundle state: " +
                        bundle.getState() );
      return _context;
    }
    return context;
  }

  protected Bundle getBundle( Class<?> classFromBundle ) {
    if( null == _context ) {
      return null;
    }

    // PackageAdmin is looked up again on every call. A missing context, registration, service
    // object or class each yields null, which callers treat as "no bundle".
    ServiceReference packageAdminReference = _context.getServiceReference( PackageAdmin.class.getName() );
    if( null == packageAdminReference ) {
      return null;
    }
    PackageAdmin packageAdmin = (PackageAdmin)_context.getService( packageAdminReference );
    if( null == packageAdmin ) {
      return null;
    }

    if( null == classFromBundle ) {
      return null;
    }
    // PackageAdmin returns null for classes not loaded by a bundle class loader.
    return packageAdmin.getBundle( classFromBundle );
  }

  /**
   * Creates new instance of the BundleInfo based on given bundle class.
   * 
   * @param bundleClass
   *          class from the bundle.
   * @return new instance of bundle info or null if no bundle found.
   * 
   * @see #getBundle(Class)
   */
  public IBundleInfo getBundleInfo( final Class<?> bundleClass ) {
    final Bundle bundle = getBundle( bundleClass );
    if( bundle == null ) {
      return null;
    }
    // A new wrapper is created on each call; nothing is cached.
    return new OSGiBundleInfo( bundle );
  }

  public File getBundleLocation( Class<?> bundleClass ) {
    final IBundleInfo bundleInfo = getBundleInfo( bundleClass );
    if( null == bundleInfo ) {
      return null;
    }
    // Returns null when the class has no bundle or when OSGiBundleInfo cannot find a directory
    // that exists.
    return bundleInfo.getLocation();
  }

  private final BundleContext _context;
  private ServicesListener _servicesListener = null;
  
}
