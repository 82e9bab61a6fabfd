/*
 * Wraps a real JDBC data source so that each connection it hands out is a dynamic proxy joining
 * the real connection with a virtual one from the configuration provider. Both public
 * getConnection overloads go through one private path. That path builds a resource creator able to
 * open the real connection, pairs it with a vendor-specific virtual connection, and wraps both in
 * a ConnectionDelegator proxy. Subclasses supply the wrapped object through getOriginal. Where
 * that object implements one of the ...Override interfaces, its ...Super methods are called
 * instead of the public ones. Configuration setters forward to the shared provider, and a few
 * values are also kept here for their getters.
 */
package com.ellelia.xtest.jdbc.virt.delegate;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.xtest.jdbc.virt.driver.ParasoftDataSourceFactory;
import com.ellelia.xtest.jdbc.virt.proxy.AbstractJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.ConnectionDelegator;
import com.ellelia.xtest.jdbc.virt.proxy.JDBCProxyDriverManagerConst;
import com.ellelia.xtest.jdbc.virt.proxy.Version;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;
import javax.sql.CommonDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public abstract class AbstractDelegate
  implements DataSource, ObjectFactory, Referenceable, Serializable, JDBCProxyDriverManagerConst, IParasoftDataSource
{
	private static final long serialVersionUID = -4245404924529993951L;

	/**
	 * Shared by the constructor, every connection made here and every configuration setter;
	 * logging, vendor lookups and settings all go through it.
	 */
	protected final IConfigurationProvider _provider;

	/**
	 * The provider must be non-null, since the constructor logs the version through it straight
	 * away.
	 */
	public AbstractDelegate(IConfigurationProvider provider)
	{
		_provider = provider;
		_provider.info("Version: " + Version.getVersion());
	}
	
	/**
	 * The methods below cast this object to DataSource, Referenceable, ObjectFactory or
	 * CommonDataSource as each needs, so it must implement whichever of those it is used as.
	 */
	public abstract Object getOriginal();
	
	public IConfigurationProvider getProvider()
	{
		return _provider;
	}
	
	public Connection getConnection() throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getConnection", this);
		return getConnection(null, null, false);
	}

	public Connection getConnection(String username, String password) throws SQLException
	{
		// The password is logged as a mask, or as null when none was given.
		_provider.debug((IJDBCResourceCreator<?>)null, "getConnection", this, username, (password == null ? null : "*******"));
		return getConnection(username, password, true);
	}

	/**
	 * useUsername separates the no-argument call from a call whose credentials happen to be null,
	 * so the matching overload of the original is chosen later even for null credentials.
	 */
	private Connection getConnection(final String username, final String password, final boolean useUsername) throws SQLException
	{
		String logPassword = (password == null ? null : "*******");
		_provider.debug("Preparing resource creator.", "getConnection", this, username, logPassword, useUsername);
		IJDBCResourceCreator<Connection> creator = getConnectionCreator(username, password, useUsername);
		_provider.debug("Resource creator ready.", "getConnection", this, username, logPassword, useUsername);
		
		// The proxy takes the class loader of the first entry, so this array must not be empty.
		Class<?>[] connectionInterfaces = _provider.getVendorSpecific().getConnectionInterfaces();
		
		IVirtConnection virt;
		if (useUsername)
		{
			virt = _provider.getVendorSpecific().createVirtConnection(_provider, username, password);
		}
		else
		{
			virt = _provider.getVendorSpecific().createVirtConnection(_provider);
		}
		// The virtual connection and the delegator are given the same creator, so both work
		// against the same real connection.
		virt.setResourceCreator(creator);
		Connection ret = (Connection)Proxy.newProxyInstance(
				connectionInterfaces[0].getClassLoader(),
				connectionInterfaces, 
				new ConnectionDelegator(creator, virt, _provider));
		_provider.debug("Returning connection.", "getConnection", this, username, logPassword, useUsername);
		return ret;
		 
	}
	
	private IJDBCResourceCreator<Connection> getConnectionCreator(final String username, final String password, final boolean useUsername)
	{
		return new AbstractJDBCResourceCreator<Connection>()
		{
			// Set only when the original is a pool source, so close can also release the pooled
			// connection behind the connection handed out.
			private PooledConnection _pooledConnection;

			@Override
			protected Connection createResource() throws Throwable
			{
				Object original = getOriginal();
				
				if (useUsername && username == null) _provider.debug("Warning we are about to pass a null username to getConnection.");
				if (useUsername && password == null) _provider.debug("Warning we are about to pass a null password to getConnection.");
				
				// Override types are tested before the plain DataSource cast, and for them the
				// ...Super variants are called instead of getConnection.
				if (original instanceof IDataSourceOverride)
				{
					if (useUsername)
					{
						return ((IDataSourceOverride)original).getConnectionSuper(username, password);
					}
					else
					{
						return ((IDataSourceOverride)original).getConnectionSuper();
					}
				}
				else if (original instanceof IConnectionPoolDataSourceOverride)
				{
					PooledConnection pooled = null;
					if (useUsername)
					{
						pooled = ((IConnectionPoolDataSourceOverride)original).getPooledConnectionSuper(username, password);
					}
					else
					{
						pooled = ((IConnectionPoolDataSourceOverride)original).getPooledConnectionSuper();
					}
					_pooledConnection = pooled;
					// A null pooled connection yields a null connection rather than an exception.
					return (pooled != null ? pooled.getConnection() : null);
				}
				else if (useUsername)
				{
					return ((DataSource)original).getConnection(username, password);
				}
				else
				{
					return ((DataSource)original).getConnection();
				}
			}

			@Override
			public void close() throws SQLException
			{
				// Closes the logical connection first and then the pooled connection it came from;
				// each is checked for null because either may never have been stored.
				if (_resource != null)
				{
					_resource.close();
				}
				if (_pooledConnection != null)
				{
					_pooledConnection.close();
				}
			}
		};
	}
	
	/**
	 * Rebuilds the original's JNDI reference so that lookups go through ParasoftDataSourceFactory.
	 * The class name is the original's, the first address goes into the constructor, and the
	 * remaining non-null addresses are appended in order. For example, addresses [a, null, b] give
	 * a reference holding a then b. A null reference from the original gives null.
	 */
	public Reference getReference() throws NamingException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getReference", this);
		Reference original = null;
		if (getOriginal() instanceof IReferenceableOverride)
		{
			original = ((IReferenceableOverride)getOriginal()).getReferenceSuper();
		}
		else
		{
			original = ((Referenceable)getOriginal()).getReference();
		}
		if (original == null) return null;
		
		Enumeration<RefAddr> refAddr = original.getAll();
		Reference ret = new Reference(getOriginal().getClass().getName(),
				refAddr.hasMoreElements() ? refAddr.nextElement() : null,
				ParasoftDataSourceFactory.class.getName(),
				null);
		
		while(refAddr.hasMoreElements())
		{
			RefAddr next = refAddr.nextElement();
			if (next == null) continue;
			ret.add(next);
		}
		return ret;
	}
	
	/**
	 * Lookups are forwarded to the original acting as an ObjectFactory, through its ...Super
	 * variant when it has one.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getObjectInstance", this, name, nameCtx, environment);
		if (getOriginal() instanceof IObjectFactoryOverride)
		{
			return ((IObjectFactoryOverride)getOriginal()).getObjectInstanceSuper(obj, name, nameCtx, environment);
		}
		
		return ((ObjectFactory)getOriginal()).getObjectInstance(obj, name, nameCtx, environment);
	}
	
	/**
	 * Reads six optional keys. Each missing key is only logged and leaves that setting unchanged.
	 * Each present key goes to the matching setter below, which forwards it to the provider.
	 */
	public void setConnectionProperties(Properties props) throws SQLException
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setConnectionProperties", this, props);
		
		String p = props.getProperty("parasoft.virtualize.mode");
		if(p == null)
		{
			_provider.debug("parasoft.virtualize.mode not set", "setConnectionProperties", this);
		}
		else
		{
			_provider.debug("Virtualization Mode: "+p, "setConnectionProperties", this);
			setVirtualizeMode(p);
		}
		p = props.getProperty("parasoft.virtualize.log.level");
		if(p == null)
		{
			_provider.debug("parasoft.virtualize.log.level not set", "setConnectionProperties", this);
		}
		else
		{
			_provider.debug("Log Level: "+p, "setConnectionProperties", this);
			// A value that is not an integer is logged as an error and 1 is used instead; for
			// example "high" becomes 1, while "7" parses but is then replaced with 1 by
			// setLogLevel.
			int logLevel = 1;
			try
			{
				logLevel = Integer.parseInt(p);
			} 
			catch (NumberFormatException e) 
			{
				_provider.error("parasoft.virtualize.log.level was not set to a valid integer: " + p, e);
			}
			
			setLogLevel(logLevel);
		}
		
		p = props.getProperty("parasoft.virtualize.server.url");
		if(p == null)
		{
			_provider.debug("parasoft.virtualize.server.url not set", "setConnectionProperties", this);
		}
		else
		{
			_provider.debug("Virtualize Server URL: "+p, "setConnectionProperties", this);
			setVirtualizeServerUrl(p);
		}
		p = props.getProperty("parasoft.virtualize.server.path");
		if(p == null)
		{
			_provider.debug("parasoft.virtualize.server.path not set", "setConnectionProperties", this);
		}
		else
		{
			_provider.debug("Virtual Asset path: "+p, "setConnectionProperties", this);
			setVirtualizeServerPath(p);
		}
		p = props.getProperty("parasoft.virtualize.log.destination");
		if(p == null)
		{
			_provider.debug("parasoft.virtualize.log.destination not set", "setConnectionProperties", this);
		}
		else
		{
			_provider.debug("Log Destination Type: "+p, "setConnectionProperties", this);
			setLogDestinationType(p);
		}
		p = props.getProperty("parasoft.virtualize.log.file.location");
		if(p == null)
		{
			_provider.debug("parasoft.virtualize.log.file.location not set", "setConnectionProperties", this);
		}
		else
		{
			_provider.debug("Log File Path: "+p, "setConnectionProperties", this);
			setLogFilePath(p);
		}
	}
	
	@Override
	public boolean isWrapperFor(Class arg0) throws SQLException
	{
		return false;
	}
	
	@Override
	public Object unwrap(Class arg0) throws SQLException
	{
		return null;
	}

	public void setVirtualizeMode(String virtMode)
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setVirtualizeMode", this, virtMode);
		_provider.setVirtualizeMode(virtMode);
	}
	
	public String getVirtualizeMode()
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getVirtualizeMode", this);
		return _provider.getVirtualizeModeName();
	}
	
	/**
	 * Kept here because getLogDestinationType reads this field rather than asking the provider.
	 */
	protected String _destType;
	
	public void setLogDestinationType(String destType)
	{
		_destType = destType;
		_provider.debug((IJDBCResourceCreator<?>)null, "setLogDestinationType", this, destType);
		_provider.setLogDestinationType(destType);
	}
	
	public String getLogDestinationType()
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getLogDestinationType", this);
		return _destType;
	}
	
	/**
	 * Kept here because getLogFilePath reads this field rather than asking the provider.
	 */
	protected String _logFilePath;
	
	public void setLogFilePath(String filePath)
	{
		_logFilePath = filePath;
		_provider.debug((IJDBCResourceCreator<?>)null, "setLogFilePath", this, filePath);
		_provider.setLogFilePath(filePath);
	}
	
	public String getLogFilePath()
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getLogFilePath", this);
		return _logFilePath;
	}
	
	protected int _logLevel;
	
	public void setLogLevel(int level)
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setLogLevel", this, level);
		this._logLevel = level;
		// Values outside 0 to 5 are logged and replaced by 1 before reaching the provider, so this
		// field and the provider hold the same level; for example -2 becomes 1 and 5 stays 5.
		if (level < 0 || level > 5)
		{
			_provider.error("parasoft.virtualize.log.level was not set to a valid integer value between 0 and "+
					5 + " (inclusive): " + level + ". It will be set to "+1, null);
			_logLevel = 1;
		}
		_provider.setLogLevel(_logLevel);
	}
	
	public int getLogLevel()
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getLogLevel", this);
		return this._logLevel;
	}
	
	protected String _virtServerUrl;
	
	public void setVirtualizeServerUrl(String url)
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setVirtualizeServerUrl", this, url);
		_provider.setVirtualizeServerUrl(url);
	}
	
	public String getVirtualizeServerUrl()
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getVirtualizeServerUrl", this);
		return _provider.getVirtualizeServerUrl();
	}
	
	public void setVirtualizeServerPath(String virtualizeServerPath)
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setVirtualizeServerPath", this, virtualizeServerPath);
		_provider.setVirtualizeServerPath(virtualizeServerPath);
	}
	
	public String getVirtualizeServerPath()
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getVirtualizeServerPath", this);
		return _provider.getVirtualizeServerPath();
	}

	@Override
	public void setVirtualizeGroupId(String id)
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "setParasoftId", this);
		_provider.setGroupId(id);
	}

	@Override
	public String getVirtualizeGroupId()
	{
		_provider.debug((IJDBCResourceCreator<?>)null, "getParasoftId", this);
		return _provider.getGroupId();
	}
	
	/**
	 * Same as the static form, using this delegate's provider for logging.
	 */
	public String configureDataSourceFromProperty(String url, IParasoftDataSource parasoftDataSource)
	{
		return configureDataSourceFromProperty(url, this.getProvider(), parasoftDataSource);
 	}
	
	public static String configureDataSourceFromProperty(String url, IConfigurationProvider provider, IParasoftDataSource parasoftDataSource)
	{
		if(!url.startsWith("jdbc:parasoft:proxydriver:"))
		{
			provider.debug("DataSource property doesn't contain any parasoft properties.");
			return url;
		}

		provider.debug("DataSource property contains parasoft properties.");
		String sub = url.substring("jdbc:parasoft:proxydriver:".length());
		// The limit of 2 splits only at the first ":@", so the returned URL may itself contain
		// that sequence.
		String[] parts = sub.split(":@", 2);

		// With no separator the URL is returned unchanged, prefix included.
		if(parts.length < 2)
		{
			provider.debug("Expected to two parts: " + url);
			return url;
		}

		// An empty settings section still strips the prefix and returns the URL after the
		// separator.
		if(parts[0] == null || parts[0].trim().length() == 0)
		{
			provider.debug("Expected to find properties but instead found: " + parts[0]);
			return parts[1];
		}

		Method[] methods = parasoftDataSource.getClass().getMethods();
		String[] props = parts[0].split("&");
		for(String prop : props)
		{
			String[] p = prop.split("=");
			// Matching is case-insensitive on the whole method name, so key "VirtualizeMode" or
			// "virtualizemode" finds setVirtualizeMode; only the first matching method is invoked,
			// and it is passed the value as a String.
			String setter = "set" + p[0].toLowerCase();
			for(Method m: methods)
			{
				if(m.getName().toLowerCase().equals(setter))
				{
					try
					{
						m.invoke(parasoftDataSource, p[1]);
					}
					catch (IllegalArgumentException e)
					{
						// A failing setter is only logged, so the loop carries on with the next
						// setting.
						provider.error(e.getMessage(), e);
					}
					catch (IllegalAccessException e)
					{
						provider.error(e.getMessage(), e);
					}
					catch (InvocationTargetException e)
					{
						provider.error(e.getMessage(), e);
					}
					break;
				}
			}
		}
		return parts[1];
	}

	@Override
    public void finalize() throws Throwable
    {
		try
		{
			// Lets the provider release its resources when this delegate is collected; any failure
			// is swallowed so the superclass finalizer still runs.
			_provider.cleanup();
		}
		catch(Throwable e)
		{
			// cleanup failures are ignored during finalization
		}
		finally
		{
			super.finalize();
		}
    }

	/**
	 * The logger of the wrapped data source.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		return ((CommonDataSource)getOriginal()).getParentLogger();
	}
}
