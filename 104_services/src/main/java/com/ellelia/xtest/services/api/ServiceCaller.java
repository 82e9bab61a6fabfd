package com.ellelia.xtest.services.api;

import java.lang.reflect.Method;

/**
 * 
 * This class contains the name of the caller class. Caller class name could be used by a service to
 * check whether caller is authorized to obtain service. For example service could check whether
 * caller has a proper signature.
 * 
 */
public final class ServiceCaller {

  /**
   * Gets ServiceCaller object with caller class info.
   * 
   * @param callerContext Class or instance of the caller.
   * @return ServiceCaller object with caller class info.
   */
  public static ServiceCaller get( Object callerContext ) {

    // A Class argument is used as is, and any other object gives its runtime class. A null
    // argument throws NullPointerException from getClass().
    if( callerContext instanceof Class<?> ) {
      return new ServiceCaller( (Class<?>)callerContext );
    }
    else {
      return new ServiceCaller( callerContext.getClass() );
    }
  }

  /**
   * Gets ServiceCaller object with caller class info.
   * 
   * @return ServiceCaller object with caller class info.
   */
  public static ServiceCaller get() {

    // Through the helper manager, index 0 is the helper, 1 is getCallerClass(int), 2 is this
    // method and 3 is its direct caller. Depth 4 is therefore the class one frame further out, so
    // calling get() through an extra frame shifts the result.
    return new ServiceCaller( getCallerClass( 4 ) );
  }

  /**
   * Gets caller class.
   * 
   * @return caller class.
   */
  public Class<?> getCallerClass() {

    return _callerContext;
  }

  /**
   * Gets the class at the given depth of the call stack.
   * 
   * @return caller class, or null if it cannot be determined.
   */
  public static Class<?> getCallerClass( int callStackDepth ) {

    // _manager is null when its construction failed in the static block. Reflection is then used
    // instead.
    if( _manager != null ) {
      return _manager.getCallerClass( callStackDepth );
    }
    else {
      try {
        return getCallerClassReflection( callStackDepth );
      } catch( Exception exc ) {
        Logger.getLogger().error( "Cannot get class context.", exc );
      }
      // On failure, ServiceCaller ends up holding a null class.
      return null;
    }
  }

  /**
   * Gets caller class with reflections.
   * 
   * @return caller class.
   */
  public static Class<?> getCallerClassReflection( int callStackDepth ) throws Exception {

    SecurityManager manager;
    manager = System.getSecurityManager();
    if( manager == null ) {
      // This instance only serves as a target for getClassContext and is not installed as the
      // system manager.
      manager = new SecurityManager();
    }

    java.lang.reflect.Method method = manager.getClass().getDeclaredMethod( "getClassContext" );
    // getClassContext is protected, so reflective access needs setAccessible.
    method.setAccessible( true );
    Class[] classContext = (Class[])method.invoke( manager );

    // A depth beyond the stack yields null rather than an exception.
    if( classContext != null && callStackDepth < classContext.length ) {
      return classContext[callStackDepth];
    }
    else {
      return null;
    }
  }

  static {
    ServiceCallerSecurityManager manager = null;
    try {
      // The SecurityManager constructor can throw when an installed manager denies creating
      // another one.
      manager = new ServiceCallerSecurityManager();
    } catch( Exception exc ) {
      Logger.getLogger().debug( "Cannot create ServiceCallerSecurityManager" );
    }
    _manager = manager;
  }

  private Class<?> _callerContext = null;

  private static ServiceCallerSecurityManager _manager;

  private static final class ServiceCallerSecurityManager extends SecurityManager {

    /**
     * Gets the caller class at the given call stack depth.
     * 
     * @return the caller
     */
    public Class<?> getCallerClass( int callStackDepth ) {

      try {
        Class<?>[] classContext = getClassContext();
        if( classContext != null && callStackDepth < classContext.length ) {
          return classContext[callStackDepth];
        }
      } catch( Throwable ignored ) {
        // Method could not be accessible.
      }

      Logger.getLogger().warn( "Cannot get class context." );
      return null;
    }
  }

  private ServiceCaller( Class<?> callerContext ) {

    _callerContext = callerContext;
  }

}
