/*
 * Adapts a JMS MessageListener, reached through a dynamic proxy, to a callback that takes a plain
 * string map. Subclasses implement only configurationChanged.
 */
package com.ellelia.virtualize.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public abstract class VirtualizeConfigurationListener implements InvocationHandler {

  public abstract void configurationChanged(Map<String,String> configuration);

  // Copies the entries of the received MapMessage into a plain map
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Every proxied call lands here, and the first argument is treated as the message. That
    // message needs public getMapNames and getString methods, and each name is mapped to its
    // string value.
    Object object = args[0];

    Method getMapNames = object.getClass().getMethod("getMapNames");

    Enumeration<String> e = (Enumeration) getMapNames.invoke(object);

    Method getString = object.getClass().getMethod("getString", String.class);

    Map<String, String> configuration = new HashMap<String, String>();

    while (e.hasMoreElements()) {
      String key = e.nextElement();
      configuration.put(key, (String)getString.invoke(object, key));
    }

    configurationChanged(configuration);

    return null;
  }

}
