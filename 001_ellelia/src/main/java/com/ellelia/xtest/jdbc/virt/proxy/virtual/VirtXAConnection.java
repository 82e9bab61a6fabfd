/*
 * Exposes a pooled connection as an XAConnection and picks the XAResource on each call from the
 * provider's mode. Mode 2 returns the VirtXAResource built in the constructor, while any other
 * mode delegates to the XAResource of the creator's connection when that connection is an
 * XAConnection.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;

import java.sql.SQLException;

import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class VirtXAConnection extends VirtPooledConnection implements XAConnection{

	private final VirtXAResource _xaResource;

	public VirtXAConnection(IJDBCResourceCreator<XAConnection> creator, IConfigurationProvider provider) {
		super(creator, provider);
		_xaResource = new VirtXAResource(provider);
	}

	public VirtXAConnection(IJDBCResourceCreator<XAConnection>creator, String username, String password, IConfigurationProvider provider) {
		super(creator, username, password, provider);
		_xaResource = new VirtXAResource(provider);
	}

	@Override
	public XAResource getXAResource() throws SQLException {
		final int mode = _provider.getVirtualizeMode();
		// The mode is read on every call, so a change in the provider affects the next
		// getXAResource.
		if (mode == 2) {
			return _xaResource;
		} else {
			final PooledConnection pooledConnection = _creator.get(_provider);
			if (pooledConnection instanceof XAConnection){
				_provider.debug("Returning XAResource using the original connection", "getXAResource", this);
				return ((XAConnection)pooledConnection).getXAResource();
			}
			_provider.debug("No original connection available or not expected type, returning a null XAResource", "getXAResource", this);
			// Callers get null, not an exception, when the creator's connection is not an
			// XAConnection.
			return null;
		}
	}

}
