/*
 * Wraps an already obtained ParameterMetaData in a Delegator so that calls on it are logged and
 * reported to a result-set metadata listener. Its resource creator always hands back the given
 * object and closes nothing. Closing through the proxy therefore leaves the wrapped metadata
 * untouched.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyResultSetMetaDataListener;

import java.lang.reflect.Method;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataDelegator extends Delegator {

	/**
	 * Only the standard ParameterMetaData interface is proxied, with no vendor-specific extras.
	 */
	private static final Class<?>[] _PARAMETERMETADATA_INTERFACE = { ParameterMetaData.class };

	public ParameterMetaDataDelegator(final ParameterMetaData driver, final IConfigurationProvider provider) {
		super(_PARAMETERMETADATA_INTERFACE, getMetaCreator(driver), provider);
		addProxyListener(new DefaultProxyResultSetMetaDataListener(provider.getJDBCProxyLoggers()));
	}

	private static IJDBCResourceCreator<ParameterMetaData> getMetaCreator(final ParameterMetaData meta) {
		return new IJDBCResourceCreator<ParameterMetaData>() {

			@Override
			public ParameterMetaData get(final IConfigurationProvider provider) throws SQLException {
				return meta;
			}

			@Override
			public void close() throws SQLException {
			}

		};
	}

	/**
	 * Logs the call, then delegates it.
	 */
	@Override
	public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
		// Logs the method name and arguments before any listener or delegation work runs.
		_provider.debug(null, m.getName(), this, args);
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
