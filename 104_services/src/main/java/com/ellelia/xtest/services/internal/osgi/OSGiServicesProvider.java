/*
 * Answers service lookups for a caller by finding the bundle that loaded the caller's class
 * through the PackageAdmin service. It then queries that bundle's context and wraps each reference
 * in an OSGiServiceRef, sorted by PRIORITY_COMPARATOR. Each wrapper gets a string copy of the
 * reference properties and the shared ServicesListener. Bundle info and location are resolved the
 * same way, through getBundle and OSGiBundleInfo.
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
 * Implementation for services provider for OSGi environment.
 * 
 */
public class OSGiServicesProvider extends AbstractServicesProvider implements IServicesProvider {

  /**
   * This bundle's context, used to look up PackageAdmin and as the fallback when the caller's
   * bundle has no context.
   */
  private final BundleContext _context;

  /**
   * Each wrapper captures the value held at the moment it is created, so references handed out
   * before setServicesListener carry no listener.
   */
  private ServicesListener _servicesListener = null;

  public OSGiServicesProvider( BundleContext context ) {
    _context = context;
  }

  @Override
  public List<IServiceRef<Object>> getServiceReferences( ServiceCaller callerContext,
                                                         String sServiceClassName,
                                                         String sFilter ) {
    // Querying through the caller's own context means the lookup sees services the way the
    // caller's bundle does.
    BundleContext context = getBundleContext( callerContext );
    if( context == null ) {
      return Collections.emptyList();
    }

    ServiceReference[] aRefs = null;
    try {
      aRefs = context.getServiceReferences( sServiceClassName, sFilter );
    } catch( InvalidSyntaxException e ) {
      // An invalid filter is logged and treated as no match, so the method returns an empty list
      // instead of throwing.
      Logger.getLogger().warn( e );
    }
    if( aRefs == null || aRefs.length == 0 ) {
      return Collections.emptyList();
    } else {
      List<IServiceRef<Object>> result = new ArrayList<IServiceRef<Object>>( aRefs.length );
      for( ServiceReference ref : aRefs ) {
        Properties props = getProperties( ref );
        OSGiServiceRef<Object> xtestRef = new OSGiServiceRef<Object>( context, ref, props );
        xtestRef.setServicesListener( _servicesListener );
        result.add( xtestRef );
      }

      // The caller receives a mutable list in comparator order. Empty results instead come back as
      // the immutable Collections.emptyList().
      Collections.sort( result, PRIORITY_COMPARATOR );

      return result;
    }
  }

  @Override
  public void dispose( ServiceCaller callerContext ) {}

  void setServicesListener( ServicesListener servicesListener ) {
    _servicesListener = servicesListener;
  }

  private static Properties getProperties( ServiceReference ref ) {
    Properties result = new Properties();

    String[] asKeys = ref.getPropertyKeys();
    if( asKeys == null ) {
      return result;
    }

    for( String sKey : asKeys ) {
      // Every value is stored as its toString, so an Integer 10 becomes "10" and an array becomes
      // its default string form.
      result.setProperty( sKey, ref.getProperty( sKey ).toString() );
    }

    return result;
  }

  private BundleContext getBundleContext( ServiceCaller callerContext ) {
    Bundle bundle = getBundle( callerContext.getCallerClass() );
    if( bundle == null ) {
      Logger.getLogger().warn(
        "Cannot find bundle for class: " + callerContext.getCallerClass() );
      return null;
    }

    BundleContext context = bundle.getBundleContext();
    if( context == null ) {
      Logger.getLogger().warnTrace(
        "Cannot find context for bundle: " + bundle.getSymbolicName()
          + ", current bundle state: " + bundle.getState() );
      // The bundle exists but has no context, which OSGi returns while a bundle is not starting,
      // active or stopping. In that case this bundle's context is used instead, and a trace is
      // logged.
      return _context;
    }

    return context;
  }

  /**
   * Returns null when this provider has no context, PackageAdmin is not registered or unavailable,
   * or the class is null. Otherwise it returns whatever PackageAdmin.getBundle gives, which is
   * null for a class not loaded by a bundle.
   */
  protected Bundle getBundle( Class<?> classFromBundle ) {
    if( _context == null ) {
      return null;
    }

    ServiceReference packageAdminReference = 
      _context.getServiceReference( PackageAdmin.class.getName() );
    if( packageAdminReference == null ) {
      return null;
    }

    PackageAdmin packageAdmin = (PackageAdmin)_context.getService( packageAdminReference );

    if( packageAdmin == null ) {
      return null;
    }

    if( classFromBundle == null ) {
      return null;
    }

    return packageAdmin.getBundle( classFromBundle );
  }

  @Override
  public IBundleInfo getBundleInfo( Class<?> bundleClass ) {
    Bundle bundle = getBundle( bundleClass );
    if( bundle == null ) {
      return null;
    }
    return new OSGiBundleInfo( bundle );
  }

  @Override
  public File getBundleLocation( Class<?> bundleClass ) {
    // A class with no resolvable bundle yields null here rather than an exception.
    IBundleInfo bundleInfo = getBundleInfo( bundleClass );
    if( bundleInfo == null ) {
      return null;
    }
    return bundleInfo.getLocation();
  }
}
