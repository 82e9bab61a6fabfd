package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

/**
 * Callbacks around each proxied JDBC call; the key returned by methodInvoked is passed back to
 * methodFinished so loggers can pair the start and end of one invocation.
 */
public interface IProxyListener {
	/**
	 * Called when a method is invoked on a JDBC object.
	 *
	 * @param obj The object on which the method is invoked.
	 * @param m The method that is invoked.
	 * @param args The method arguments.
	 * @param sql The SQL query associated with the invocation.
	 * @return The key identifying this invocation.
	 */
	public String methodInvoked( Object obj, Method m, Object[] args, SQLQuery sql );

	/**
	 * Called when the execution of a method is complete.
	 *
	 * @param m The method that was invoked.
	 * @param invokedObject The object on which the method was invoked.
	 * @param args The method arguments.
	 * @param methodResult The result of the method.
	 * @param methodInvocationKey The key returned for the matching methodInvoked call.
	 * @param sql The SQL query associated with the invocation.
	 */
	public void methodFinished( Method m, Object invokedObject, Object[] args, Object methodResult, String methodInvocationKey, SQLQuery sql );

	/**
	 * Called when the toString() method is invoked on a proxy.
	 */
	public void invokeToString();

	/**
	 * Called when the hashCode() method is invoked on a proxy.
	 */
	public void invokeHashCode();

	/**
	 * Called when the equals() method is invoked on a proxy.
	 */
	public void invokeEquals();
}
