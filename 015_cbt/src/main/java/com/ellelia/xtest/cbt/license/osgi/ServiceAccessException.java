package com.ellelia.xtest.cbt.license.osgi;

/**
 * Thrown when a service that the license check needs cannot be acquired.
 */
public class ServiceAccessException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param serviceClass the service that was not acquired
   */
  public ServiceAccessException( Class<?> serviceClass ) {
    // A null serviceClass throws NullPointerException here, since its name builds the message.
    super( "Service not available: " + serviceClass.getName() );
  }

}
