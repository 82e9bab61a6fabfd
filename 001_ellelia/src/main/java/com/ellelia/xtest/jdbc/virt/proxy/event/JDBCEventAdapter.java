/*
 * Base for JDBC events: it holds the invoked object, method, arguments and SQL query, and builds a
 * per-event invocation key when constructed. The key joins the method name, the current time in
 * milliseconds and a random double, each framed by '^'. As a result, two events for the same
 * method in the same millisecond still almost always get different keys.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.jdbc.JDBCEvent;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

/**
 * Adapter class for JDBC events.
 * 
 * @see JDBCEvent
 * 
 */
public abstract class JDBCEventAdapter implements JDBCEvent {

	private String _invocationKey = null;
	private Object _invokedObject = null;
	private Method _m = null;
	private Object[] _args = null;
	private SQLQuery _sqlQuery = null;

	public JDBCEventAdapter(String javaSqlObjectTypeId) {
		// With no method given, the key has an empty name segment, in the form ^^millis^random^.
		this(javaSqlObjectTypeId, null, null, null, null, null);
	}

	public JDBCEventAdapter(String javaSqlObjectTypeId, String msg) {
		this(javaSqlObjectTypeId, msg, null, null, null, null);
	}

	public JDBCEventAdapter(String javaSqlObjectTypeId, String msg,
			Object obj, Method m, Object[] args, SQLQuery sqlQuery) {
		// Computed once here, so getInvocationKey returns the same value for the whole life of the
		// event.
		_invocationKey = generateInvocationKey(
				(m == null ? "" : m.getName()),
				String.valueOf(System.currentTimeMillis()));
		_m = m;
		_args = args;
		_invokedObject = obj;
		_sqlQuery = sqlQuery;
	}

	public String getInvocationKey() {
		return _invocationKey;
	}

	/**
	 * For example, a method named executeQuery at 1234 ms with a random value of 0.5 gives
	 * "^executeQuery^1234^0.5^".
	 */
	private String generateInvocationKey(String methodName, String timeMilis) {
		StringBuffer result = new StringBuffer(100);
		result.append("^");
		result.append(methodName);
		result.append("^");
		result.append(timeMilis);
		result.append("^");
		result.append(Double.toString(Math.random()));
		result.append("^");
		return result.toString();
	}

	public Method getMethod() {
		return _m;
	}

	public Object[] getArgs() {
		return _args;
	}

	public Object getInvokedObject() {
		return _invokedObject;
	}

	/**
	 * Uses the JVM identity hash instead of hashCode, so a proxy's own hashCode is never called; a
	 * null invoked object gives 0.
	 */
	public int getInvokedObjecttIdentity() {
		return System.identityHashCode(_invokedObject);
	}

	public SQLQuery getSqlQuery() {
		return _sqlQuery;
	}

}
