package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.proxy.Assert;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.event.IProxyListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base {@link InvocationHandler} for JDBC proxy.
 * 
 */
public class Delegator implements InvocationHandler {
  /**
   * Internally the {@link Object#hashCode()} method used when creating the proxy for this class.
   * This is a requirement for using java's {@link Proxy}.
   */
  private static Method _hashCodeMethod;
  /**
   * Internally the {@link Object#equals(Object)} method used when creating the proxy for this
   * class. This is a requirement for using java's {@link Proxy}.
   */
  private static Method _equalsMethod;
  /**
   * Internally the {@link Object#toString()} method used when creating the proxy for this class.
   * This is a requirement for using java's {@link Proxy}.
   */
  private static Method _toStringMethod;

  static {
    // These Object methods always exist. The lookup is done once so that invoke can compare Method
    // instances with equals.
    try {
      _hashCodeMethod = Object.class.getMethod("hashCode");
      _equalsMethod = Object.class.getMethod("equals", new Class<?>[] { Object.class });
      _toStringMethod = Object.class.getMethod("toString");
    }
    catch (NoSuchMethodException e) {
      // A checked exception cannot leave a static initializer, so it is rethrown as an Error.
      throw new NoSuchMethodError(e.getMessage());
    }
  }

  protected IConfigurationProvider _provider;

  protected Class<?>[] _interfaces = null;
  protected Vector<IProxyListener> _listeners = null;
  protected IJDBCResourceCreator<?> _creator = null;
  protected SQLQuery _sqlQuery;

  /**
   * @param interfaceClass
   * @param creator
   * @param provider
   */
  public Delegator(Class<?>[] interfaceClass, IJDBCResourceCreator<?> creator, IConfigurationProvider provider) {
    _interfaces = interfaceClass;
    _creator = creator;
    // Vector is synchronized. Capacity 1 fits the single default listener the subclasses add.
    _listeners = new Vector<IProxyListener>(1);
    _provider = provider;
  }

  /**
   * @return {@link IJDBCResourceCreator}
   */
  public final IJDBCResourceCreator<?> getCreator() {
    return _creator;
  }

  /**
   * @param proxy
   * @param method
   * @param args
   * @return {@link Delegated} object created
   * @throws Throwable
   */
  public Object invokeNoLog(final Object proxy, final Method method, final Object[] args) throws Throwable {
    // Same dispatch as invoke, except that interface methods call the target directly and no
    // listener hears of them.
    try {
      Class<?> methodClass = method.getDeclaringClass();
      // Proxy routes hashCode, equals and toString to the handler with Object as the declaring
      // class. The proxy answers them itself, never the target.
      if (methodClass == Object.class) { //object method
        if (method.equals(_hashCodeMethod)) {
          invokeHashCodeProxyListeners();
          return proxyHashCode(proxy);
        }
        else if (method.equals(_equalsMethod)) {
          invokeEqualsProxyListeners();
          return proxyEquals(proxy, args[0]);
        }
        else if (method.equals(_toStringMethod)) {
          invokeToStringProxyListeners();
          return proxyToString(proxy);
        }
        else {
          Assert.assertTrace("Unexpected method dispatched: " + method.getName());
          throw new InternalError("unexpected Object method dispatched: " + method);
        }
      }
      else {
        for (Class<?> functionIface : _interfaces) {
          // This matches when the method comes from a proxied interface or one of its supertypes,
          // e.g. Wrapper for Connection.
          if (methodClass.isAssignableFrom(functionIface)) {
            try {
              return method.invoke(_creator.get(_provider), args);
            }
            catch (InvocationTargetException ite) {
              // Unwrapping lets callers see the target's own exception, such as SQLException,
              // rather than the reflection wrapper.
              throw ite.getTargetException();
            }
          }
        }
      }

      // A method outside the interfaces is logged but still invoked on the target.
      logInvokeNotAssignable(method, args);

      // we should only ever get here if no interfaces matched in the above loop
      return method.invoke(_creator.get(_provider), args);
    }
    catch (Throwable thr) {
      // Every failure is logged as an error before it is rethrown, including exceptions from the
      // target itself.
      _provider.error(thr.getMessage(), thr);
      throw thr;
    }
  }

  /**
   * Delegates the call to the {@link Delegated} object if it supports the requested interface.
   * Besides processing the arguments this method invokes the registered {@link IProxyListener}s.
   * 
   * @param proxy
   *          - the proxy object. NOT necessarily a {@link Delegated} object.
   * @param method
   *          - the reflected method which was invoked
   * @param args
   *          - the parameters passed to the method
   * @return An object which will be wrapped or used as the return value of the invoked method.
   * 
   * @throws Throwable
   */
  public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
    try {
      Class<?> methodClass = method.getDeclaringClass();
      if (methodClass == Object.class) { //object method
        if (method.equals(_hashCodeMethod)) {
          invokeHashCodeProxyListeners();
          return proxyHashCode(proxy);
        }
        else if (method.equals(_equalsMethod)) {
          invokeEqualsProxyListeners();
          // The null guard stops a missing argument array from throwing here.
          return proxyEquals(proxy, args == null ? null : args[0]);
        }
        else if (method.equals(_toStringMethod)) {
          invokeToStringProxyListeners();
          return proxyToString(proxy);
        }
        else {
          Assert.assertTrace("Unexpected method dispatched: " + method.getName());
          throw new InternalError("unexpected Object method dispatched: " + method);
        }
      }
      else {
        for (Class<?> functionIface : _interfaces) {
          if (methodClass.isAssignableFrom(functionIface)) {
            return invokeDelegated(proxy, method, args);
          }
        }
      }

      logInvokeNotAssignable(method, args);

      // we should only every get here if non of the
      // interfaces match that were passed to the delegate
      return invokeDelegated(proxy, method, args);
    }
    catch (Throwable thr) {
      _provider.error(thr.getMessage(), thr);
      throw thr;
    }
  }

  /**
   * Invoke the virtualized version of the called method via reflection on the specified virtual
   * object.
   * 
   * @param virtObject
   *          - the virtual object to execute the method call on
   * @param method
   *          - the reflected method which was called
   * @param args
   *          - the parameters passed to the method
   * @return The result of the call on the virtual object. Null for void methods.
   * @throws Throwable
   */
  public Object invokeVirt(Object virtObject, Method method, Object[] args) throws Throwable {
    // Any reflection failure, including an exception thrown by the virtual method, becomes a
    // default. A boolean gives false, an int gives 0, and every other return type gives null.
    Object returnValue;
    try {
      returnValue = method.invoke(virtObject, args);
    }
    catch (IllegalArgumentException e) {
      _provider.debug("Unsupported method called: " + method.getName() + " args: " + args);
      Class<?> returnType = method.getReturnType();
      if (returnType == Boolean.TYPE) {
        return false;
      }
      else if (returnType == Integer.TYPE) {
        return 0;
      }
      return null;
    }
    catch (IllegalAccessException e) {
      _provider.debug("Unsupported method called: " + method.getName() + " args: " + args);
      Class<?> returnType = method.getReturnType();
      if (returnType == Boolean.TYPE) {
        return false;
      }
      else if (returnType == Integer.TYPE) {
        return 0;
      }
      return null;
    }
    catch (InvocationTargetException e) {
      _provider.debug("Unsupported method called: " + method.getName() + " args: " + args);
      Class<?> returnType = method.getReturnType();
      if (returnType == Boolean.TYPE) {
        return false;
      }
      else if (returnType == Integer.TYPE) {
        return 0;
      }
      return null;
    }
    return returnValue;
  }

  /**
   * Logs the method and parameters when they do not match an assignable interface.
   * 
   * @param method
   * @param args
   */
  private void logInvokeNotAssignable(Method method, Object[] args) {
    StringBuilder msg = new StringBuilder();
    msg.append("Invoking method not declared in assignable interfaces: [ ");
    for (Class<?> functionIface : _interfaces) {
      msg.append(functionIface.getName()).append(" ");
    }
    msg.append("]");

    _provider.debug(msg.toString(), "invoke", this, method, args);
  }

  /**
   * Gets the {@link Delegated} object and delegates the called method to it via reflection.
   * 
   * @param proxy
   * @param method
   * @param args
   * @return {@link Delegated} object
   * @throws Throwable
   */
  protected Object invokeDelegated(final Object proxy, final Method method, final Object[] args) throws Throwable {
    // Order: fetch the target, notify listeners, invoke, then notify again. If the call throws,
    // methodFinished is never sent for that invocation.
    Object obj = null;
    try {
      obj = _creator.get(_provider);
      // The keys line up with _listeners by index and are handed back in fireMethodFinished.
      String[] methodInvocationKeys = fireMethodInvoked(obj, method, args);
      Object result = method.invoke(obj, args);
      fireMethodFinished(method, obj, args, result, methodInvocationKeys);
      return result;
    }
    catch (InvocationTargetException ite) {
      _provider.debug(ite.getTargetException(), "invoke", this, obj, args);
      throw ite.getTargetException();
    }
  }

  /**
   * Return the hash code for the specified proxy.
   * 
   * @param proxy
   * @return an integer representing a hash code for the invoked {@link Object}
   */
  protected Integer proxyHashCode(Object proxy) {
    // Identity hash of the proxy, consistent with the identity test in proxyEquals.
    return Integer.valueOf(System.identityHashCode(proxy));
  }

  /**
   * Compares a given {@link Object} to the invoked {@link Object}.
   * 
   * @param proxy
   * @param other
   * @return result of the comparison as a {@link Boolean}
   */
  protected Boolean proxyEquals(Object proxy, Object other) {
    return (proxy == other ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Returns a {@link String} representation of the invoked object.
   * 
   * @param proxy
   * @return the string reperesentation of the object
   */
  protected String proxyToString(Object proxy) {
    // proxy.hashCode() goes back through the handler, so toString also fires the hashCode
    // listeners.
    return proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
  }

  /**
   * Adds an {@link IProxyListener}.
   * 
   * @param listener
   */
  public void addProxyListener(IProxyListener listener) {
    _listeners.addElement(listener);
  }

  /**
   * Removes an {@link IProxyListener}.
   * 
   * @param listener
   */
  public void removeProxyListener(IProxyListener listener) {
    _listeners.removeElement(listener);
  }

  /**
   * Returns the list of registered {@link IProxyListener}s.
   * 
   * @return the registered listeners
   */
  public final Enumeration<IProxyListener> getProxyListeners() {
    return _listeners.elements();
  }

  /**
   * Passes the method and parameters info to the registered {@link IProxyListener}s for use in
   * invoking the method and storing the results.
   * 
   * @param invokedObject
   *          - the object on which the method will be invoked
   * @param method
   *          - the reflected {@link Method} being invoked
   * @param args
   *          - the parameters passed to the method
   * @return a list of Id's unique to each method
   */
  public String[] fireMethodInvoked(Object invokedObject, Method method, Object[] args) {
    // The array is sized to the listener count at call time. Entry i is the key from listener i.
    String[] methodInvocationKeys = new String[_listeners.size()];
    for (int i = 0; i < _listeners.size(); i++) {
      methodInvocationKeys[i] = _listeners.elementAt(i).methodInvoked(invokedObject,
                                                                                         method,
                                                                                         args,
                                                                                         _sqlQuery);
    }
    return methodInvocationKeys;

  }

  /**
   * Passes method return info to the registered {@link IProxyListener}s.
   * 
   * @param method
   * @param invokedObject
   * @param args
   * @param result
   * @param methodInvocationKeys
   */
  public void fireMethodFinished(Method method,
                                 Object invokedObject,
                                 Object[] args,
                                 Object result,
                                 String[] methodInvocationKeys) {
    // Both bounds stop an out-of-range index if a listener was added after fireMethodInvoked built
    // the keys.
    for (int i = 0; i < _listeners.size() && i < methodInvocationKeys.length; i++) {
      _listeners.elementAt(i).methodFinished(method,
                                                                invokedObject,
                                                                args,
                                                                result,
                                                                methodInvocationKeys[i],
                                                                _sqlQuery);
    }
  }

  /**
   * Passes toString method to registered {@link IProxyListener}s.
   */
  public void invokeToStringProxyListeners() {
    for (int i = 0; i < _listeners.size(); i++) {
      _listeners.elementAt(i).invokeToString();
    }
  }

  /**
   * Passes hashCode method to registered {@link IProxyListener}s.
   */
  public void invokeHashCodeProxyListeners() {
    for (int i = 0; i < _listeners.size(); i++) {
      _listeners.elementAt(i).invokeHashCode();
    }
  }

  /**
   * Passes equals method to registered {@link IProxyListener}s.
   */
  public void invokeEqualsProxyListeners() {
    for (int i = 0; i < _listeners.size(); i++) {
      _listeners.elementAt(i).invokeEquals();
    }
  }

  /**
   * @param query
   *          {@link SQLQuery}
   */
  public void setSqlQuery(SQLQuery query) {
    // This query is passed to every methodInvoked and methodFinished callback until it is
    // replaced.
    _sqlQuery = query;
  }

  /**
   * @return {@link SQLQuery}
   */
  public SQLQuery getSqlQuery() {
    return _sqlQuery;
  }
}
