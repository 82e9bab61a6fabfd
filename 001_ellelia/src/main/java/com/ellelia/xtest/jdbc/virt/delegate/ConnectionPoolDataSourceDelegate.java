/*
 * Wraps a ConnectionPoolDataSource so that each pooled connection it hands out is a proxy. The
 * proxy is built around a creator for the real pooled connection and a VirtPooledConnection made
 * from the same creator and credentials. Both getPooledConnection overloads share one private
 * path. The log-writer and login-timeout calls go straight to the original, through its ...Super
 * methods when it implements IConnectionPoolDataSourceOverride.
 */
package com.ellelia.xtest.jdbc.virt.delegate;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.AbstractJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.PooledConnectionDelegator;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtPooledConnection;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class ConnectionPoolDataSourceDelegate extends AbstractDelegate implements ConnectionPoolDataSource, Serializable
{
	private static final long serialVersionUID = 6552711281575154239L;
	/**
	 * The wrapped pool source, returned by getOriginal for the inherited AbstractDelegate code.
	 */
	private ConnectionPoolDataSource _original;

	public ConnectionPoolDataSourceDelegate(
			IConfigurationProvider provider,
			ConnectionPoolDataSource original)
	{
		super(provider);
		_original = original;
	}

	@Override
	public PooledConnection getPooledConnection() throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getPooledConnection", this);
		return getPooledConnection(null, null, false);
	}
	
	@Override
	public PooledConnection getPooledConnection(String user, String password) throws SQLException
	{
		// The password is always logged as a mask here, even when it is null.
		_provider.debug((IJDBCResourceCreator<?>)null, "getPooledConnection", this, user, "*******");
		return getPooledConnection(user, password, true);
	}

	/**
	 * Unlike the connection path in AbstractDelegate, the virtual pooled connection is built
	 * directly with the credentials. The proxy implements only javax.sql.PooledConnection, while
	 * the vendor connection interfaces are passed on to PooledConnectionDelegator.
	 */
	private PooledConnection getPooledConnection(final String user, final String password, boolean useUsername) throws SQLException
	{
		IJDBCResourceCreator<PooledConnection> creator = getConnectionCreator(user, password, useUsername);
		VirtPooledConnection virt = new VirtPooledConnection(creator, user, password, _provider);
		_provider.debug(creator, "getPooledConnection", this, user, "*******", useUsername);
		
		Class<?>[] proxyInterfaces = new Class<?>[]{javax.sql.PooledConnection.class};
		// The class loader of PooledConnection is used because that is the only interface proxied.
		return (PooledConnection)Proxy.newProxyInstance(
				javax.sql.PooledConnection.class.getClassLoader(),
				proxyInterfaces,
				new PooledConnectionDelegator(
						_provider.getVendorSpecific().getConnectionInterfaces(),
						creator,
						virt,
						_provider));
	
		
	}
	
	private IJDBCResourceCreator<PooledConnection> getConnectionCreator(final String user, final String password, final boolean useUsername)
	{
		return new AbstractJDBCResourceCreator<PooledConnection>()
		{
			@Override
			protected PooledConnection createResource() throws Throwable
			{
				if (useUsername && user == null) _provider.debug("Warning we are about to pass a null username to getConnection.");
				if (useUsername && password == null) _provider.debug("Warning we are about to pass a null password to getConnection.");
				
				// The override check comes first so its ...Super methods are used when present;
				// useUsername then picks the overload with or without credentials.
				if(_original instanceof IConnectionPoolDataSourceOverride)
				{
	
					if (useUsername)
					{
						return ((IConnectionPoolDataSourceOverride)_original).getPooledConnectionSuper(user, password);
					}
					else
					{
						return ((IConnectionPoolDataSourceOverride)_original).getPooledConnectionSuper();
					}
				}
				else if (useUsername)
				{
					return _original.getPooledConnection(user, password);
				}
				else
				{
					return _original.getPooledConnection();
				}
			}

			@Override
			public void close() throws SQLException
			{
				// Only the pooled connection is held here, so closing it is the whole cleanup; the
				// null check covers a creator that never stored one.
				if (_resource != null)
				{
					_resource.close();
				}
			}
		};
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getLogWriter", this);
		// As in the other pass-through methods below, an override-capable original is reached
		// through its ...Super method and any other through the public ConnectionPoolDataSource
		// method.
		if(_original instanceof IConnectionPoolDataSourceOverride)
		{
			return ((IConnectionPoolDataSourceOverride)_original).getLogWriterSuper();
		}
		else
		{
			return _original.getLogWriter();
		}
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setLogWriter", this, out);
		if(_original instanceof IConnectionPoolDataSourceOverride)
		{
			((IConnectionPoolDataSourceOverride)_original).setLogWriterSuper(out);
		}
		else
		{
			_original.setLogWriter(out);
		}
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setLoginTimeout", this, seconds);
		if(_original instanceof IConnectionPoolDataSourceOverride)
		{
			((IConnectionPoolDataSourceOverride)_original).setLoginTimeoutSuper(seconds);
		}
		else
		{
			_original.setLoginTimeout(seconds);
		}
	}

	@Override
	public int getLoginTimeout() throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getLoginTimeout", this);
		if(_original instanceof IConnectionPoolDataSourceOverride)
		{
			return ((IConnectionPoolDataSourceOverride)_original).getLoginTimeoutSuper();
		}
		else
		{
			return _original.getLoginTimeout();
		}
	}

	@Override
	public Object getOriginal()
	{
		return _original;
	}

	@Override
	public String getOriginalUrl()
	{
		return null;
	}

}
