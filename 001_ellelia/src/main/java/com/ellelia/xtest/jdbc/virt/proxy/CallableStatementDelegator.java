/*
 * Handles every call made on a proxied CallableStatement. In modes 2 and 4, calls go to the
 * virtual statement. Otherwise they go to the real statement through Delegator.invoke, and objects
 * it hands back are wrapped: result sets, the connection and parameter metadata are returned as
 * proxies carrying this statement's SQL query, so later calls on them are logged and routed the
 * same way.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyCallableStatementListener;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtCallableStatement;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CallableStatementDelegator extends Delegator {
	
	private static final String _EXECUTE_QUERY_M = "executeQuery";
	private static final String _GET_RESULTSET_M = "getResultSet";
	private static final String _GET_CONNECTION_M = "getConnection";
	private static final String _REGISTER_OUT_PARAMETER_M = "registerOutParameter";
	private static final String _GET_PARAMETER_META_DATA_M = "getParameterMetaData";

	private VirtCallableStatement _virt;
	private ConnectionDelegator _con;

	public CallableStatementDelegator(IJDBCResourceCreator<? extends Statement> creator, VirtCallableStatement virt, ConnectionDelegator con) {
		// The proxy interfaces and loggers come from the owning connection's provider, so
		// statement proxies match the vendor set of that connection.
		super(con._provider.getVendorSpecific().getCallableStatementInterfaces(), creator, con._provider);
		addProxyListener(new DefaultProxyCallableStatementListener(con._provider.getJDBCProxyLoggers()));
		this._virt = virt;
		this._con = con;
	}
	
	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		String methodName = m.getName();
		_provider.debug(null, methodName, this, args);
		
		int mode = _provider.getVirtualizeMode();
		if (mode == 2 || mode == 4) {
			return invokeVirt(_virt, m, args);
		}
		else {
			if (_EXECUTE_QUERY_M.equals(methodName) || _GET_RESULTSET_M.equals(methodName)) {
				// The creator calls the real executeQuery or getResultSet through invokeSuper when
				// get is first called.
				IJDBCResourceCreator<ResultSet> creator = getResultsCreator(proxy, m, args);
				// If the resource creator can not create a result set then we should just
				// return null instead of throwing.
				if(creator.get(_provider) == null) {
					// Calling get here runs the real method now; if it yields null, the caller
					// gets null rather than a proxy around nothing.
					return null;
				}
				ResultSetDelegator del = new ResultSetDelegator(creator, this, _provider);
				del.setSqlQuery(_sqlQuery);
				return (ResultSet)Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] { ResultSet.class }, del);
			}
			
			else if (_GET_CONNECTION_M.equals(methodName)) {
				Class<?>[] proxyInterfaces = _provider.getVendorSpecific().getConnectionInterfaces();
				// Wraps the owning ConnectionDelegator, so getConnection never exposes the real
				// connection.
				return (Connection)Proxy.newProxyInstance(proxyInterfaces[0].getClassLoader(), proxyInterfaces, _con);
			}
			
			else if (_REGISTER_OUT_PARAMETER_M.equals(methodName)) {
				// The out-parameter registration is recorded on the virtual statement, and then
				// falls through to the real call below, so both statements know the parameter.
				invokeVirt(_virt, m, args);
			}
			
			else if (methodName.equals(_GET_PARAMETER_META_DATA_M)) {
				Class<?>[] proxyInterfaces = new Class[] { ParameterMetaData.class };
				// The real metadata is fetched right away and wrapped; unlike result sets it is
				// not created lazily.
				Delegator d = new ParameterMetaDataDelegator((ParameterMetaData) super.invoke(proxy, m, args), _provider);
				d.setSqlQuery(_sqlQuery);
				return (ParameterMetaData) Proxy.newProxyInstance(ParameterMetaData.class.getClassLoader(), proxyInterfaces, d);
			}
			
			Object result = super.invoke(proxy, m, args);
			// Only ResultSet results, such as a cursor read from an out parameter, are wrapped;
			// every other value is returned as is.
			if (result == null || !(result instanceof ResultSet)) {
				return result;
			}
			
			final ResultSet rs = (ResultSet) result;
			Class<?>[] proxyInterfaces = new Class[] { ResultSet.class };
			IJDBCResourceCreator<ResultSet> creator = new IJDBCResourceCreator<ResultSet>() {
				@Override
				public ResultSet get(IConfigurationProvider provider) throws SQLException {
					// Returns the result set already obtained, so the delegator never re-runs the
					// real call.
					return rs;
				}

				@Override
				public void close() throws SQLException {
					rs.close();
				}
			};
			ResultSetDelegator del = new ResultSetDelegator(creator, this, _provider);
			// Tags the query with the first argument; for example, getObject(3) records "out=3"
			// next to the statement's SQL.
			del.setSqlQuery(new SQLQuery(_sqlQuery, "out=" + (args != null && args.length > 0 ? args[0] : null)));
			return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), proxyInterfaces, del);
		}
	}

	private IJDBCResourceCreator<ResultSet> getResultsCreator(final Object proxy, final Method m, final Object[] args) {
		return new AbstractJDBCResourceCreator<ResultSet>(){
			@Override
			protected ResultSet createResource() throws Throwable {
				// A helper is needed because the anonymous class cannot reach the outer class's
				// super.invoke directly.
				return (ResultSet) CallableStatementDelegator.this.invokeSuper(proxy, m, args);
			}

			public void close() throws SQLException {
				if (_resource != null) {
					_resource.close();
				}
			}
		};
	}

	private Object invokeSuper(Object proxy, Method m, Object[] args) throws Throwable {
		return super.invoke(proxy, m, args);
	}

	@Override
	protected Integer proxyHashCode(Object proxy) {
		return super.proxyHashCode(proxy);
	}

	@Override
	protected Boolean proxyEquals(Object proxy, Object other) {
		return super.proxyEquals(proxy, other);
	}

	@Override
	protected String proxyToString(Object proxy) {
		return super.proxyToString(proxy);
	}
}
