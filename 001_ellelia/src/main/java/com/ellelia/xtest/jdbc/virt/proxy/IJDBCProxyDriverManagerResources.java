/*
 * Declares one shared constant, the message text "Wrong URL", for implementing classes.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

public interface IJDBCProxyDriverManagerResources {
   public static final String WRONG_URL = "Wrong URL";
}
