/*
 * Handles calls on a proxied Statement, choosing on each call between a virtual statement and the
 * real one. The provider's virtualize mode is read on every call, and in modes 2 and 4 the virtual
 * statement answers everything. Otherwise, SQL text passed to execute, executeUpdate or
 * executeQuery is recorded as the current query. Calls that yield result sets or the connection
 * return proxies over ResultSetDelegator or over the owning ConnectionDelegator.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyStatementListener;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtStatement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StatementDelegator extends Delegator {
	private static final Class<?>[] _STATEMENT_INTERFACE = new Class[] {Statement.class};
	private static final String _EXECUTE_M = "execute";
	private static final String _EXECUTE_UPDATE_M = "executeUpdate";
	private static final String _EXECUTE_QUERY_M = "executeQuery";
	private static final String _GET_RESULTSET_M = "getResultSet";
	private static final String _GET_GENERATED_KEYS_M = "getGeneratedKeys";
	private static final String _GET_CONNECTION_M = "getConnection";

	/**
	 * Target of every call in modes 2 and 4.
	 */
	private VirtStatement _virt = null;
	/**
	 * Owner of this statement; it supplies the provider and is wrapped again for getConnection.
	 */
	private ConnectionDelegator _con;
	
	public StatementDelegator(IJDBCResourceCreator<? extends Statement> creator, VirtStatement virt,ConnectionDelegator con) {
		super(_STATEMENT_INTERFACE,creator,con._provider);
		addProxyListener(new DefaultProxyStatementListener(con._provider.getJDBCProxyLoggers()));
		_virt = virt; 
		_con = con;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	throws Throwable {
		Object ret = null;
		String methodName=method.getName();
		_provider.debug(null, methodName, this, args);
		
		// Read on every call, so a mode change on the provider also applies to statements that are
		// already open.
		int mode = this._provider.getVirtualizeMode();
		// modes 2 and 4 are served by the virtual statement
		if (mode == 2
				|| mode == 4) {
			try {
				ret = method.invoke(_virt, args);
			} catch (InvocationTargetException e) {
				// Unwrapping gives the caller the virtual statement's own exception instead of the
				// reflection wrapper.
				throw e.getCause();
			}
		} else if (methodName.equals(_EXECUTE_M) || methodName.equals(_EXECUTE_UPDATE_M)) {
			// Only the String forms record a query; a call with no SQL argument keeps the previous
			// one.
			if (args != null && args.length > 0 && args[0] instanceof String) {
				SQLQuery query = new SQLQuery((String)args[0],_provider);
				setSqlQuery(query); 
			}
			ret = super.invoke(proxy, method, args);
		} else if (methodName.equals(_EXECUTE_QUERY_M) || methodName.equals(_GET_RESULTSET_M)) {
			Class[] proxyInterfaces = new Class[] { ResultSet.class };
			IJDBCResourceCreator<ResultSet> creator = getResultsCreator(proxy, method, args);
			// get runs the real call; JDBC getResultSet returns null when the current result is an
			// update count or there are no more results, and then no proxy is built.
			if (creator.get(_provider) == null) {
				return null;
			}
			Delegator del = new ResultSetDelegator(creator, this,_provider);
			if (args != null && args.length > 0 && args[0] instanceof String) {
				SQLQuery query = new SQLQuery((String)args[0],_provider);
				del.setSqlQuery(query);
				setSqlQuery(query);
			} else {
				// Example: execute("SELECT ...") followed by getResultSet() labels the result set
				// with that SELECT, which the execute branch recorded.
				del.setSqlQuery(_sqlQuery);
			}
			ret = (ResultSet)java.lang.reflect.Proxy.newProxyInstance(creator.getClass().getClassLoader(), proxyInterfaces, del);
		} else if (methodName.equals(_GET_GENERATED_KEYS_M)) {
			IJDBCResourceCreator<ResultSet> creator = getResultsCreator(proxy, method, args);		
			ResultSet rs= creator.get(_provider);
			if (rs == null) {
				return null;
			}
			Class[] proxyInterfaces = new Class[] { ResultSet.class };
			Delegator del = new ResultSetDelegator(creator, this,_provider);
			// Generated keys have no SQL argument, so they are labelled with the last recorded
			// query.
			del.setSqlQuery(_sqlQuery);
			ret = (ResultSet)java.lang.reflect.Proxy.newProxyInstance(ResultSet.class.getClassLoader(), proxyInterfaces, del);			
		} else if (methodName.equals(_GET_CONNECTION_M)) {
			Class[] proxyInterfaces = new Class[] { Connection.class };
			// A new proxy over the owning delegator is built on each call, not one over the
			// driver's connection.
			ret = (Connection)java.lang.reflect.Proxy.newProxyInstance(_con.getClass().getClassLoader(), proxyInterfaces, _con);
		} else {
			ret = super.invoke(proxy, method, args);
		}
		return ret;
	}
	
	/**
	 * Defers the real call until the creator's get runs; close releases the result set only if one
	 * was created.
	 */
	private IJDBCResourceCreator<ResultSet> getResultsCreator(final Object proxy, final Method method, final Object[] args) {
		return new AbstractJDBCResourceCreator<ResultSet>() {

			@Override
			protected ResultSet createResource() throws Throwable {
				return (ResultSet) invokeSuper(proxy, method, args);
			}

			public void close() throws SQLException {
				if (_resource != null) {
					_resource.close();
				}
			}};
	}
	
	/**
	 * Calling invoke from the creator would re-enter this override and route back through the
	 * result-set branch; this goes straight to Delegator.invoke.
	 */
	private Object invokeSuper(Object proxy, Method method, Object[] args) throws Throwable {
		return super.invoke(proxy, method, args);
	}
	
	@Override
	protected Integer proxyHashCode(Object proxy) {
		return super.proxyHashCode(proxy);
	}
	
	@Override
	protected Boolean proxyEquals(Object proxy, Object obj) {
		return super.proxyEquals(proxy, obj);
	}
	
	@Override
	protected String proxyToString(Object proxy) { 
		return super.proxyToString(proxy);
	}
}
