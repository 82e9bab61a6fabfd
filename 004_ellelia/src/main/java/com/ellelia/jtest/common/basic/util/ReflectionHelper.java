package com.ellelia.jtest.common.basic.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to wrap reflective calls resources, constructors, methods, etc. It checks whether
 * the object is available and gives methods to access objects wrapped by this helper. All
 * ClassNotFoundException, NoSuchMethodException and other issues encountered during finding objects
 * are memorized and can be accessed for further examination. Caller should perform the following
 * call:
 * 
 * <pre>
 *   boolean bAvailable =
 *       new ReflectionHelper(this, "com.org.MyClass", "myMethod")
 *           .isClassAvailable();
 * </pre>
 * 
 * and process or log all errors in case of problems. If <code>bAvailable</code> is true following
 * calls to resources are available:
 * 
 * <pre>
 *   ReflectionHelper reflectionHelper = new ReflectionHelper(this, "com.org.MyClass", "myMethod");
 *   Method method = reflectionHelper.provideMethod();
 * </pre>
 */
public class ReflectionHelper {
  /**
   * Lazily resolved and cached. A failed lookup leaves the field null, so the next provide call
   * tries again.
   */
  private Constructor<?> _constructor = null;
  private Class<?> _claz = null;
  private Method _method = null;
  /**
   * The field named constructor is never read; lookups go through _constructor.
   */
  private Constructor<?> constructor = null;

  private final Object _caller;
  private final String _sClassFQName;
  private final String _sMethodName;
  private Class<?>[] _aConstructorParameterTypes;
  private List<Throwable> _cThrowable = new ArrayList<Throwable>();

  public ReflectionHelper(Object caller, String sClassFQName, String sMethodName) {
    _caller = caller;
    _sClassFQName = sClassFQName;
    _sMethodName = sMethodName;
  }

  public ReflectionHelper setConstructorParameterTypes(Class<?>... parameterTypes) {
    _aConstructorParameterTypes = parameterTypes;
    // The cached constructor was found for the previous parameter types, so it is dropped to force
    // a new lookup.
    _constructor = null;
    return this;
  }

  /**
   * Never throws; any failure, including linkage errors, is recorded in getErrors() and false is
   * returned.
   */
  public boolean isClassAvailable() {
    boolean bAvailable = false;
    try {
      provideClass();
      bAvailable = true;
    }
    catch (Throwable exc) {
      _cThrowable.add(exc);
    }
    return bAvailable;
  }

  public boolean isMethodAvailable() {
    boolean bAvailable = false;
    try {
      provideMethod();
      bAvailable = true;
    }
    catch (Throwable exc) {
      _cThrowable.add(exc);
    }
    return bAvailable;
  }

  public boolean isClassConstructorAvailable() {
    boolean bAvailable = false;
    try {
      provideConstructor();
      bAvailable = true;
    }
    catch (Throwable exc) {
      _cThrowable.add(exc);
    }
    return bAvailable;
  }

  public Class<?> provideClass() throws ClassNotFoundException {
    if (_claz == null) {
      // The class is loaded and initialized through the caller's class loader, so visibility
      // depends on the caller and static initializers run here. A null caller throws
      // NullPointerException.
      _claz = Class.forName(_sClassFQName, true, _caller.getClass().getClassLoader());
    }

    return _claz;
  }

  public Method provideMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (_method == null) {
      Class<?> claz = provideClass();
      // getMethod finds only a public method with no parameters, including inherited ones.
      _method = claz.getMethod(_sMethodName);
    }

    return _method;
  }

  public Constructor<?> provideConstructor() throws ClassNotFoundException, NoSuchMethodException {
    if (_constructor == null) {
      Class<?> claz = provideClass();
      // When no parameter types have been set the array is null, which Class.getConstructor treats
      // as the public no-argument constructor.
      _constructor = claz.getConstructor(_aConstructorParameterTypes);
    }

    return _constructor;
  }

  public List<Throwable> getErrors() {
    // Returns the live list, so it also sees errors recorded later and is emptied by clearErrors.
    return _cThrowable;
  }

  public void clearErrors() {
    _cThrowable.clear();
  }
}
