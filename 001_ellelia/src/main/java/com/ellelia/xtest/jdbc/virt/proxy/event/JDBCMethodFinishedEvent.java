/*
 * Holds, through getters only, the details of a completed JDBC call: the method, target,
 * arguments, result, a type label for the result, and the SQL query. The invocation key is passed
 * in rather than generated. This lets the event carry the key that methodInvoked returned for the
 * matching start event, which pairs the two in the loggers.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.jdbc.JDBCEvent;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

/**
 * This class contains an information about the JDBC method finish invocation
 */
public class JDBCMethodFinishedEvent implements JDBCEvent {

	private String _methodInvocationKey = null;
	private String _typeId = null;
	private SQLQuery _sql;
	private Object _invokedObject;
	private Method _method;
	private Object _methodResult;
	private Object[] _args;

	public JDBCMethodFinishedEvent(Method m, Object invokedObject,
			Object[] args, Object methodResult, String methodInvocationKey,
			String objectTypeId, SQLQuery sqlQuery) {
		_methodInvocationKey = methodInvocationKey;
		// A type label for the result, such as "Connection" or "Unknown", as produced by
		// getResultObjectTypeId in the listener adapter.
		_typeId = objectTypeId;
		_sql = sqlQuery;
		_methodResult = methodResult;
		_invokedObject = invokedObject;
		_args = args;
		_method = m;

	}

	@Override
	public String getInvocationKey() {
		return _methodInvocationKey;
	}

	public String getTypeId() {
		return _typeId;
	}

	public SQLQuery getSql() {
		return _sql;
	}

	public Object getMethodResult() {
		return _methodResult;
	}

	/**
	 * The identity hash avoids calling the result's own hashCode; a null result, such as from a
	 * void method, gives 0.
	 */
	public int getMethodResultIdentity() {
		return System.identityHashCode(_methodResult);
	}

	public int getInvokedObjecttIdentity() {
		return System.identityHashCode(_invokedObject);
	}

	public Object getInvokedObject() {
		return _invokedObject;
	}

	public Object[] getArgs() {
		return _args;
	}

	public Method getMethod() {
		return _method;
	}

}
