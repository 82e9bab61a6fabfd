/*
 * A javax.sql.PooledConnection that creates a new virtual connection through the provider's
 * vendor-specific factory on each getConnection call, passing along the credentials stored at
 * construction. close() closes the resource creator. Listener registration is only logged: no
 * listener is kept and no events are fired.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class VirtPooledConnection implements PooledConnection
{
	protected String _username;
	protected String _password;
	protected IJDBCResourceCreator<? extends PooledConnection> _creator;
	protected final IConfigurationProvider _provider;

	public VirtPooledConnection(IJDBCResourceCreator<? extends PooledConnection> creator, IConfigurationProvider provider)
	{
		// The two-argument form stores null for both the username and the password.
		this(creator, null, null, provider);

	}

	public VirtPooledConnection(IJDBCResourceCreator<? extends PooledConnection> creator, String username,
			String password, IConfigurationProvider provider)
	{
		_provider = provider;
		_creator = creator;
		_username = username;
		_password = password;
	}

	public Connection getConnection() throws SQLException
	{
		_provider.debug(null, "getConnection", this);
		// Each call returns a new connection that this object does not track, so close() here does
		// not reach the connections it has handed out.
		return _provider.getVendorSpecific().createVirtConnection(_provider, _username, _password);
	}

	public void close() throws SQLException
	{
		_provider.debug(null, "close", this);
		// Closes the creator given at construction. There is no null check, unlike
		// VirtConnection.close.
		_creator.close();
	}

	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		// The listener is not stored, so it never receives connection events; the
		// statement-listener methods below behave the same way.
		_provider.debug(null, "addConnectionEventListener", this, listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		_provider.debug(null, "removeConnectionEventListener", this, listener);
	}

	public void addStatementEventListener(StatementEventListener listener)
	{
		_provider.debug(null, "addStatementEventListener", this, listener);
	}

	public void removeStatementEventListener(StatementEventListener listener)
	{
		_provider.debug(null, "removeStatementEventListener", this, listener);
	}
}
