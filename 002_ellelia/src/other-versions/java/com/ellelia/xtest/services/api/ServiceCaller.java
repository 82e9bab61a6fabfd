package com.ellelia.xtest.services.api;

/**
 * Contextual information about the caller of a service. Usually a service caller is a class implementing a service call, i.e.
 * a class that uses {@link ServiceUtil#getService(Class)} or similar methods to get a service.
 */
public final class ServiceCaller {

  /**
   * This single shared instance is used only to read the call stack.
   */
  private static final ServiceCallerSecurityManager SECURITY_MANAGER = new ServiceCallerSecurityManager();

  /**
   * The class context of the service caller.
   */
  private Class<?> _callerContext = null;

  private ServiceCaller(Class<?> callerContext) {
    super();

    _callerContext = callerContext;
  }

  /**
   * Creates a new service caller context instance for the specified class context.
   * 
   * @param callerContext the class or instance representing or implementing the caller context
   * @return the new service caller context
   */
  public static ServiceCaller get(Object callerContext) {
    // A Class argument is used as it is, and any other object contributes its runtime class. A
    // null argument throws NullPointerException.
    if (callerContext instanceof Class) {
      return new ServiceCaller((Class<?>) callerContext);
    }
    else {
      return new ServiceCaller(callerContext.getClass());
    }
  }

  /**
   * Creates a new service caller context instance for the calling class context, i.e. the class from where
   * {@link ServiceCaller#get()} was called.
   * 
   * @return the new service caller context
   */
  public static ServiceCaller get() {
    // In the class context, index 0 is ServiceCallerSecurityManager, 1 is ServiceCaller, 2 is the
    // class calling get(), and 3 is that class's caller. From ServiceUtil this yields the class
    // that called ServiceUtil. Adding a wrapper method shifts the depth.
    return new ServiceCaller(SECURITY_MANAGER.getCallerClass(3));
  }

  /**
   * The caller context class for this service caller.
   * 
   * @return the caller context class of this service caller, may be <code>null</code>
   */
  public Class<?> getCallerClass() {
    return _callerContext;
  }

  //
  // Inner classes
  //

  private static final class ServiceCallerSecurityManager extends SecurityManager {

    /**
     * Returns null and logs a warning when the stack is shorter than callStackDepth or
     * getClassContext throws.
     */
    public Class<?> getCallerClass(int callStackDepth) {
      try {
        Class<?>[] classContext = getClassContext();
        if ((classContext != null) && (callStackDepth < classContext.length)) {
          return classContext[callStackDepth];
        }
      }
      catch (Throwable t) {}

      Logger.getLogger().warn("Cannot get class context."); //$NON-NLS-1$

      return null;
    }
  }

}
