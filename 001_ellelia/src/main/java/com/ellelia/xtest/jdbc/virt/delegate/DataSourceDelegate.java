/*
 * Wraps a plain DataSource. Connection creation, JNDI support and configuration come from
 * AbstractDelegate, and this class supplies the original and forwards log-writer and login-timeout
 * calls to it. Each forwarded call is logged through the provider. It uses the ...Super method
 * when the original implements IDataSourceOverride and the public DataSource method otherwise.
 */
package com.ellelia.xtest.jdbc.virt.delegate;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceDelegate extends AbstractDelegate
{
	private static final long serialVersionUID = 7273158332503571334L;
	/**
	 * Reached by the inherited connection, reference and object-factory code through getOriginal.
	 */
	private DataSource _original;
	
	public DataSourceDelegate(IConfigurationProvider provider, DataSource original)
	{
		super(provider);
		_original = original;
	}
	
	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getLogWriter", this);
		if(_original instanceof IDataSourceOverride)
		{
			return ((IDataSourceOverride)_original).getLogWriterSuper();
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
		if(_original instanceof IDataSourceOverride)
		{
			((IDataSourceOverride)_original).setLogWriterSuper(out);
		}
		else
		{
			_original.setLogWriter(out);
		}
	}

	
	@Override
	public void setLoginTimeout(int seconds) throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setLoginTimeout0", this, seconds);
		if(_original instanceof IDataSourceOverride)
		{
			((IDataSourceOverride)_original).setLoginTimeoutSuper(seconds);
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
		if(_original instanceof IDataSourceOverride)
		{
			return ((IDataSourceOverride)_original).getLoginTimeoutSuper();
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
