package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.services.api.IServiceRef;

import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * OSGi implementation of <code>IServiceRef</code>.
 *
 * @param <T>
 *          service public interface.
 */
public class OSGiServiceRef<T> implements IServiceRef<T> {

  /**
   * Creates instance of the service reference.
   * 
   * @param context
   *          OSGi bundle context.
   * @param serviceRef
   *          non-null reference to the service from OSGi context.
   * @param properties
   *          service properties.
   */
  public OSGiServiceRef( final BundleContext context,
                         final ServiceReference serviceRef,
                         final Properties properties ) {
    _serviceRef = serviceRef;
    _context = context;
    _properties = properties;
  }

  public String getProperty( String sKey ) {
    return _properties.getProperty( sKey );
  }

  public Properties getProperties() {
    return _properties;
  }

  @SuppressWarnings( "unchecked" )
  public T getService() {
    // Each call takes a fresh service use count from the framework and is never released here; the
    // listener, if set, sees every acquisition.
    T service = (T)_context.getService( _serviceRef );
    if( _servicesListener != null ) {
      _servicesListener.serviceCreated( _serviceRef, service );
    }
    return service;
  }

  @Override
  public String toString(){
    // Guards printing only; the other methods assume a non-null reference.
    if( _serviceRef == null ){
      return "Empty service reference";
    }
    
    return _serviceRef.toString();
  }
  
  
  void setServicesListener( final ServicesListener listener ) {
    _servicesListener = listener;
  }
  
  private final ServiceReference _serviceRef;
  private final BundleContext _context;
  private final Properties _properties;
  private ServicesListener _servicesListener = null;
}
