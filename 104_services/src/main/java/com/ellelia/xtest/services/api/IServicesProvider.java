package com.ellelia.xtest.services.api;

import java.io.File;
import java.util.List;

/**
 * 
 * An interface which gives access to the available service implementations.
 * 
 */
@SuppressWarnings("javadoc")
public interface IServicesProvider {

  /**
   * Obtain a service implementation.
   */
  <T> T getService( ServiceCaller callerContext, Class<T> serviceClazz );

  /**
   * Looks up a service by fully qualified class name. The Class overloads in
   * AbstractServicesProvider delegate to this form.
   */
  Object getService( ServiceCaller callerContext, String sServiceName );

  <T> List<T> getServices( ServiceCaller callerContext, Class<T> serviceClazz, String sFilter );

  /**
   * Callers pass a null sFilter when they want no filtering.
   */
  List<IServiceRef<Object>> getServiceReferences( ServiceCaller callerContext, String sServiceName, String sFilter );

  <T> List<IServiceRef<T>> getServiceReferences( ServiceCaller callerContext, Class<T> serviceClazz, String sFilter );

  void dispose( ServiceCaller callerContext );

  /**
   * Finds location of given bundle.
   */
  File getBundleLocation( Class<?> bundleClass );

  /**
   * Gets information about given bundle.
   */
  IBundleInfo getBundleInfo( Class<?> bundleClass );

}
