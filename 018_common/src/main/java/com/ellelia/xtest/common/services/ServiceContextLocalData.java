/*
 * Keeps per-context key/value data in a static map whose context keys are held weakly, so a
 * context's entries go away when the context is garbage collected or when ServiceUtil reports it
 * disposed. The write paths call initialize first, which registers the disposal listener once. All
 * reads and writes of the shared map happen under the CACHE lock. The typed getters turn a missing
 * context or key into 0 or false, and the increment methods build counters on top of them.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class ServiceContextLocalData {

  /**
   * Caching Map where:
   *   - key: context
   *   - value:
   *       - key: local data key
   *       - value: local data value
   */
  private static final Map<IParasoftServiceContext, Map<String, Object>> CACHE = new WeakHashMap<>();
  /**
   * Only the thread that flips this flag to true under the CACHE lock goes on to add the listener,
   * so it is registered once per class load.
   */
  private static boolean INITIALIZED = false;

  public static void addContextData(IParasoftServiceContext context, String sKey, Object value) {
    initialize();
    synchronized (CACHE) {
      // The inner map is created on the first write for a context, and later writes reuse it.
      Map<String, Object> contextData = CACHE.get(context);
      if (contextData == null) {
        contextData = new HashMap<>();
        CACHE.put(context, contextData);
      }
      contextData.put(sKey, value);
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T getContextData(IParasoftServiceContext context, String sKey) {
    synchronized (CACHE) {
      Map<String, Object> contextData = CACHE.get(context);
      if (contextData == null) {
        return null;
      }
      // The cast is unchecked, so a stored value of the wrong type only fails where the caller
      // assigns the result.
      return (T)contextData.get(sKey);
    }
  }

  public static int getIntContextData(IParasoftServiceContext context, String sKey) {
    Integer result = getContextData(context, sKey);
    // A missing context or key reads as 0, which lets incrementIntData start a new counter from
    // zero.
    if (result != null) {
      return result;
    }
    return 0;
  }

  public static boolean getBooleanContextData(IParasoftServiceContext context, String sKey) {
    Boolean result = getContextData(context, sKey);
    if (result != null) {
      return result;
    }
    return false;
  }

  public static void removeAllContextData(IParasoftServiceContext context) {
    synchronized (CACHE) {
      CACHE.remove(context);
    }
  }

  public static void removeContextData(IParasoftServiceContext context, String sKey) {
    synchronized (CACHE) {
      Map<String, Object> contextData = CACHE.get(context);
      if (contextData != null) {
        contextData.remove(sKey);
      }
    }
  }

  /**
   * This overload locks the class, and the three-argument one holds CACHE between read and write,
   * so calls through either form do not interleave.
   */
  public static synchronized int incrementIntData(IParasoftServiceContext context, String sKey) {
    return incrementIntData(context, sKey, 1);
  }

  /**
   * The value is read, changed and stored under one CACHE lock. Example: a stored 4
   * with step 3 becomes 7 and returns 7.
   */
  public static int incrementIntData(IParasoftServiceContext context, String sKey, int step) {
    initialize();
    synchronized (CACHE) {
      int result = getIntContextData(context, sKey);
      result += step;
      // addContextData takes the CACHE lock again while this thread already holds it, which Java
      // monitors allow.
      addContextData(context, sKey, result);
      return result;
    }
  }

  private static void initialize() {
    synchronized (CACHE) {
      if (INITIALIZED) {
        return;
      }
      INITIALIZED = true;
    }
    // The listener clears a context's data as soon as ServiceUtil reports it disposed, rather than
    // waiting for the weak key to be collected.
    ServiceUtil.addListener(new ServiceUtil.IServiceUtilListener() {
      @Override
      public void disposed(IParasoftServiceContext context) {
        removeAllContextData(context);
      }
    });
  }
}
