/*
 * Handles calls on prepared-statement proxies. In stub or hybrid mode, every call goes
 * reflectively to the virtual statement. Otherwise, calls that return result sets, the connection
 * or parameter metadata get their results wrapped in further proxies that carry this statement's
 * SQL query. All other calls go through Delegator to the real statement. The result-set creator
 * runs the original method through Delegator directly, so it skips this class's mode check and
 * wrapping.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyPreparedStatementListener;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtPreparedStatement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PreparedStatementDelegator extends Delegator {

	private static final String _EXECUTE_QUERY_M = "executeQuery";
	private static final String _GET_RESULTSET_M = "getResultSet";
	private static final String _GET_GENERATED_KEYS_M = "getGeneratedKeys";
	private static final String _GET_CONNECTION_M = "getConnection";
	private static final String _GET_PARAMETER_META_DATA_M = "getParameterMetaData";

	private VirtPreparedStatement _virt;
	private ConnectionDelegator _con;

	public PreparedStatementDelegator(final IJDBCResourceCreator<? extends Statement> creator,
			final VirtPreparedStatement virt, final ConnectionDelegator con) {
		// Proxied interfaces come from the vendor-specific settings, so drivers can expose extra
		// statement interfaces.
		super(con._provider.getVendorSpecific().getPreparedStatementInterfaces(), creator, con._provider);
		addProxyListener(new DefaultProxyPreparedStatementListener(con._provider.getJDBCProxyLoggers()));
		_virt = virt;
		_con = con;
	}

	/**
	 * In stub or hybrid mode calls go to the virtual statement; otherwise returned result sets, connections and
	 * parameter metadata are wrapped in proxies.
	 */
	@Override
	public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
		final String methodName = m.getName();
		_provider.debug(null, methodName, this, args);

		final int mode = _provider.getVirtualizeMode();

		if (mode == JDBCProxyDriverManagerConst.MODE_STUB || mode == JDBCProxyDriverManagerConst.MODE_HYBRID) {
			try {
				// The check also covers calls such as executeQuery, so no real statement is
				// touched in these modes.
				return m.invoke(_virt, args);
			} catch (final InvocationTargetException e) {
				// Unwrapping hands the caller the SQLException or other error the virtual
				// statement threw, not the reflection wrapper.
				throw e.getCause();
			}
		}

		if (methodName.equals(_EXECUTE_QUERY_M)) {
			final Class<?>[] proxyInterfaces = new Class[] { ResultSet.class };
			// Unlike the branch below, get is not called here, and the creator goes to
			// ResultSetDelegator as it is.
			final Delegator d = new ResultSetDelegator(getResultsCreator(proxy, m, args), this, _provider);
			d.setSqlQuery(_sqlQuery);
			return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), proxyInterfaces, d);
		} else if (methodName.equals(_GET_GENERATED_KEYS_M) || methodName.equals(_GET_RESULTSET_M)) {
			// Generated keys and the current result set are fetched at once so a null result
			// returns null instead of a proxy over nothing.
			final IJDBCResourceCreator<ResultSet> resultsCreator = getResultsCreator(proxy, m, args);
			// Fetching now lets a statement with no generated keys or current result return null
			// rather than a proxy over nothing.
			final ResultSet resultSet = resultsCreator.get(_provider);
			if (resultSet == null) {
				return null;
			}
			final Class<?>[] proxyInterfaces = new Class[] { ResultSet.class };
			final Delegator d = new ResultSetDelegator(resultsCreator, this, _provider);
			d.setSqlQuery(_sqlQuery);
			return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), proxyInterfaces, d);
		} else if (methodName.equals(_GET_CONNECTION_M)) {
			final Class<?>[] proxyInterfaces = new Class[] { Connection.class };
			// Each call makes a fresh proxy, but all of them share the ConnectionDelegator this
			// statement was created with.
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), proxyInterfaces, _con);
		}else if(methodName.equals(_GET_PARAMETER_META_DATA_M)){
			final Class<?>[] proxyInterfaces = new Class[] { ParameterMetaData.class };
			// The real metadata is fetched first through Delegator, and then wrapped so its calls
			// are logged.
			final Delegator d = new ParameterMetaDataDelegator((ParameterMetaData)super.invoke(proxy,m,args),_provider);
			d.setSqlQuery(_sqlQuery);
			return (ParameterMetaData) Proxy.newProxyInstance(ParameterMetaData.class.getClassLoader(), proxyInterfaces, d);
		}

		return super.invoke(proxy, m, args);
	}

	private IJDBCResourceCreator<ResultSet> getResultsCreator(final Object proxy, final Method m, final Object[] args) {
		return new AbstractJDBCResourceCreator<ResultSet>() {

			@Override
			protected ResultSet createResource() throws Throwable {
				// Going through invokeSuper runs the original call on the real statement, without
				// this class's mode check and wrapping, which would otherwise recurse.
				return (ResultSet) invokeSuper(proxy, m, args);
			}

			@Override
			public void close() throws SQLException {
				// Closing does nothing if the result set was never created.
				if (_resource != null) {
					_resource.close();
				}
			}

		};
	}

	/**
	 * Lets the anonymous creator reach Delegator.invoke, which a plain super inside it would not
	 * name.
	 */
	private Object invokeSuper(final Object proxy, final Method m, final Object[] args) throws Throwable {
		return super.invoke(proxy, m, args);
	}

	@Override
	protected Integer proxyHashCode(final Object proxy) {
		return super.proxyHashCode(proxy);
	}

	@Override
	protected Boolean proxyEquals(final Object proxy, final Object other) {
		return super.proxyEquals(proxy, other);
	}

	@Override
	protected String proxyToString(final Object proxy) {
		return super.proxyToString(proxy);
	}

}
