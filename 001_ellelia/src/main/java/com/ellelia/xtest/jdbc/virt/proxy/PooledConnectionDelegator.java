package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyPooledOrXAConnectionListener;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtConnection;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtPooledConnection;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Proxies PooledConnection, handing out proxied connections paired with virtual ones.
 */
public class PooledConnectionDelegator extends Delegator {

	private static final Class<?>[] _POOLED_CONNECTION_INTERFACE = { PooledConnection.class };

	private static final String _GET_CONNECITON_M = "getConnection";

	// used to create new VirtConnections
	private VirtPooledConnection _virt;

	public PooledConnectionDelegator(final Class<?>[] connectionInterfaces,
			final IJDBCResourceCreator<PooledConnection> creator, final VirtPooledConnection virt,
			final IConfigurationProvider provider) {
		super(_POOLED_CONNECTION_INTERFACE, creator, provider);
		addProxyListener(new DefaultProxyPooledOrXAConnectionListener(provider.getJDBCProxyLoggers()));
		_virt = virt;
	}

	/**
	 * Wraps returned connections in a proxy; other calls go to the virtual pooled connection in stub or hybrid
	 * mode and to the real one otherwise.
	 */
	@Override
	public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
		final String methodName = m.getName();
		_provider.debug(null, methodName, this, args);
		// Each getConnection yields a connection proxy whose real connection is made lazily by the
		// creator and whose virtual connection comes from the virtual pooled connection.
		if (methodName.equals(_GET_CONNECITON_M)) {
			// creating connection to use when connection is in direct mode
			final IJDBCResourceCreator<Connection> creator = getConnectionCreator(proxy, m, args);
			// creating virt connection to use strategy when in stub or record mode
			final VirtConnection virt = (VirtConnection) invokeVirt(_virt, m, args);
			virt.setResourceCreator(creator);

			// The proxy uses the first vendor-specific interface's class loader, so all listed
			// interfaces must be visible from it.
			final Class<?>[] proxyClasses = _provider.getVendorSpecific().getConnectionInterfaces();
			// Return a proxy connection that wraps the real connection in a delegator
			return (Connection) Proxy.newProxyInstance(proxyClasses[0].getClassLoader(), proxyClasses,
					new ConnectionDelegator(creator, virt, _provider));
		}
		final int mode = _provider.getVirtualizeMode();
		// Stub and hybrid never touch the real pooled connection for other calls.
		if (mode == JDBCProxyDriverManagerConst.MODE_STUB || mode == JDBCProxyDriverManagerConst.MODE_HYBRID) {
			return invokeVirt(_virt, m, args);
		}

		return super.invoke(proxy, m, args);
	}

	/**
	 * Invokes without logging, since the call was already logged in invoke.
	 */
	private IJDBCResourceCreator<Connection> getConnectionCreator(final Object proxy, final Method m,
			final Object[] args) {
		return new AbstractJDBCResourceCreator<Connection>() {

			@Override
			protected Connection createResource() throws Throwable {
				return (Connection) invokeNoLog(proxy, m, args);
			}

			@Override
			public void close() throws SQLException {
				if (_resource != null) {
					_resource.close();
				}
			}

		};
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
