/*
 * Wraps a ResultSetMetaData object that has already been fetched, so that events and debug output
 * can be produced for each metadata call. The creator hands back that same object every time. Each
 * call is logged to the provider before it is passed to the base Delegator.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyResultSetMetaDataListener;

import java.lang.reflect.Method;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetMetaDataDelegator extends Delegator {
	private static final Class<?>[] _RESULTSETMETADATA_INTERFACE = new Class[] {ResultSetMetaData.class};
	
	public ResultSetMetaDataDelegator(ResultSetMetaData driver,IConfigurationProvider provider) {
		super(_RESULTSETMETADATA_INTERFACE,getMetaCreator(driver),provider);
		// The listener receives the provider's JDBC proxy loggers as they are at construction.
		addProxyListener(new DefaultProxyResultSetMetaDataListener(provider.getJDBCProxyLoggers()));
	}
	
	/**
	 * The returned creator never fetches anything: get ignores its provider argument and returns
	 * the captured object.
	 */
	private static IJDBCResourceCreator<ResultSetMetaData> getMetaCreator(final ResultSetMetaData meta){
		return new IJDBCResourceCreator<ResultSetMetaData>(){

			public ResultSetMetaData get(
					IConfigurationProvider provider) throws SQLException {
				return meta;
			}

			public void close() throws SQLException {
				// nothing meaningful to do				
			}
			
		};
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object ret = null;
		// Logged with no message, only the method name and its arguments.
		_provider.debug(null, method.getName(), this, args);
		ret = super.invoke(proxy, method, args);
		return ret;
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
