/*
 * Wraps an OSGi ServiceReference together with the BundleContext used to resolve it and a
 * properties snapshot, exposing them through IServiceRef. getService resolves the object from the
 * context on each call. When a listener is set, it also passes the reference and the object to it,
 * so services that need shutdown signals can be tracked.
 */
package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.services.api.IServiceRef;

import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of {@link IServiceRef} for OSGi environment.
 * 
 */
public class OSGiServiceRef<T> implements IServiceRef<T> {

  private final ServiceReference _serviceRef;

  private final BundleContext _context;

  private final Properties _properties;

  private ServicesListener _servicesListener = null;

  public OSGiServiceRef( BundleContext context,
                         ServiceReference serviceRef,
                         Properties properties ) {
    _serviceRef = serviceRef;
    _context = context;
    _properties = properties;
  }

  @Override
  public String getProperty( String sKey ) {
    // Reads the snapshot supplied by the creator, not the live reference, so later property
    // changes on the service are not seen.
    return _properties.getProperty( sKey );
  }

  @Override
  public Properties getProperties() {
    return _properties;
  }

  @Override
  public T getService() {
    // Each call goes through context.getService. The cast is unchecked, so a wrong T only shows up
    // at the caller's use site.
    @SuppressWarnings( "unchecked" )
    T service = (T)_context.getService( _serviceRef );
    // Without a listener, the created services are not tracked for shutdown.
    if( _servicesListener != null ) {
      _servicesListener.serviceCreated( _serviceRef, service );
    }

    return service;
  }

  @Override
  public String toString() {
    if( _serviceRef == null ) {
      return "Empty service reference";
    } else {
      return _serviceRef.toString();
    }
  }

  void setServicesListener( ServicesListener listener ) {
    _servicesListener = listener;
  }
}
