/*
 * Handles every call made on a proxied Connection. For createStatement, prepareStatement and
 * prepareCall it pairs a lazy creator, which runs the real connection method when first asked,
 * with the matching virtual statement from IVirtConnection, and returns a delegator proxy that
 * also carries the SQL. getMetaData is wrapped the same way but has no virtual side. These four
 * methods are handled before the mode check, so they behave the same in every mode. Any other
 * method goes to the virtual connection in modes 2 and 4 and to the real connection otherwise.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyConnectionListener;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtCallableStatement;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtPreparedStatement;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtStatement;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class ConnectionDelegator extends Delegator {
	
	private static final String CREATE_STATEMENT_M = "createStatement";
	private static final String PREPARE_CALL_M = "prepareCall";
	private static final String PREPARE_STATEMENT_M = "prepareStatement";
	private static final String GET_METADATA_M = "getMetaData";

	private IVirtConnection _virt;

	public ConnectionDelegator(IJDBCResourceCreator<Connection> creator, IVirtConnection virt, IConfigurationProvider provider) {
		super(provider.getVendorSpecific().getConnectionInterfaces(), creator, provider);
		addProxyListener(new DefaultProxyConnectionListener(provider.getJDBCProxyLoggers()));
		this._virt = virt;
	}
	
	@Override
	public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
		String methodName = m.getName();
		_provider.debug(null, methodName, this, args);

		if (methodName.equals(CREATE_STATEMENT_M)) {

			Class<?>[] proxyInterfaces = new Class[] { Statement.class };

			IJDBCResourceCreator<? extends Statement> creator = getCreator(proxy, m, args);
			// The virtual statement is created with the no-argument createStatement, whatever
			// arguments the caller passed.
			VirtStatement virt = (VirtStatement)_virt.createStatement();
			virt.setCreator(creator);
			StatementDelegator sd = new StatementDelegator(creator, virt, this);
			if(args != null && args.length > 0 && args[0] instanceof String) {
				sd.setSqlQuery(new SQLQuery((String)args[0], _provider));
			}

			// Uses the class loader of the creator's class, while the other branches use that of
			// the first proxy interface.
			return (Statement)Proxy.newProxyInstance(creator.getClass().getClassLoader(), proxyInterfaces, sd);
		} 

		if (methodName.equals(PREPARE_CALL_M)) {
			boolean hasSql = args != null && args.length > 0 && args[0] instanceof String;
			
			_provider.debug("Creating callable delegator for: " + (hasSql ? (String)args[0] : " <missing sql>"));

			// The procedure-name rewrite replaces args[0] before the creator and the virtual call
			// are built, so the real call, the virtual statement and the recorded SQL all see the
			// rewritten query.
			int prefix = ProxyDriverManager.getProcedurePrefix();
			if (prefix > 0 && args != null && args.length > 0) {
				args[0] = fixQuery(prefix, (String)args[0]);
			}
			
			IJDBCResourceCreator<? extends Statement> creator = getCreator(proxy, m, args);
			// Reflectively calls the same prepareCall overload on the virtual connection with the
			// same arguments.
			VirtCallableStatement virt = (VirtCallableStatement)m.invoke(_virt, args);
			virt.setCreator(creator);
			CallableStatementDelegator callable = new CallableStatementDelegator(creator, virt, this);
			if(hasSql) {
				callable.setSqlQuery(new SQLQuery((String)args[0], _provider));
			}
			
			Class<?>[] proxyInterfaces = _provider.getVendorSpecific().getCallableStatementInterfaces();
			return (CallableStatement)Proxy.newProxyInstance(proxyInterfaces[0].getClassLoader(), proxyInterfaces, callable);
		} 

		if (methodName.equals(PREPARE_STATEMENT_M)) {

			Class<?>[] proxyInterfaces = _provider.getVendorSpecific().getPreparedStatementInterfaces();

			IJDBCResourceCreator<? extends Statement> creator = getCreator(proxy, m, args);
			VirtPreparedStatement virt = (VirtPreparedStatement)m.invoke(_virt, args);
			virt.setCreator(creator);
			PreparedStatementDelegator ps = new PreparedStatementDelegator(creator, virt, this);
			if(args != null && args.length > 0 && args[0] instanceof String) {
				ps.setSqlQuery(new SQLQuery((String)args[0], _provider));
			}

			return (PreparedStatement)Proxy.newProxyInstance(proxyInterfaces[0].getClassLoader(), proxyInterfaces, ps);
		}

		if (methodName.equals(GET_METADATA_M)) {
			Class<?>[] proxyInterfaces = new Class[] { DatabaseMetaData.class };
			IJDBCResourceCreator<DatabaseMetaData> creator = getMetaDataCreator(proxy, m, args);
			// The metadata creator's close is empty, so closing this proxy never closes the real
			// connection.
			return (DatabaseMetaData) Proxy.newProxyInstance(creator.getClass().getClassLoader(), proxyInterfaces, new DatabaseMetaDataDelegator(creator, _provider));
		}

		int mode = _provider.getVirtualizeMode();
		// Modes 2 and 4 route every remaining method to the virtual connection, as
		// CallableStatementDelegator does.
		if (mode == 2 || mode == 4) {
			return invokeVirt(_virt, m, args);
		}
		
		return super.invoke(proxy, m, args);
	}

	private Object invokeSuper(Object proxy, Method m, Object[] args) throws Throwable {
		return super.invoke(proxy, m, args);
	}

	private IJDBCResourceCreator<? extends Statement> getCreator(final Object proxy, final Method m, final Object[] args) {
		// Nothing runs against the real connection until get is first called; close only closes a
		// statement that was actually created.
		return new AbstractJDBCResourceCreator<Statement>(){
			@Override
			protected Statement createResource() throws Throwable {
				return (Statement)invokeSuper(proxy, m, args);
			}

			public void close() throws SQLException {
				if (_resource != null) {
					_resource.close();
				}
			}			
		};
	}

	private IJDBCResourceCreator<DatabaseMetaData> getMetaDataCreator(final Object proxy, final Method m, final Object[] args) {
		return new AbstractJDBCResourceCreator<DatabaseMetaData>(){
			@Override
			protected DatabaseMetaData createResource() throws Throwable {
				return (DatabaseMetaData)invokeSuper(proxy, m, args);
			}

			/**
			 * A DatabaseMetaData also holds a reference to a Connection,
			 * so we must not close it when closing the DatabaseMetaData.
			 */
			public void close() throws SQLException {
			}			
		};
	}

	/**
	 * Takes the procedure name as the text after the first "call " (matched in any case) up to the
	 * first "(", or the first ";" if there is no "(", or to the end of the query. Names without a
	 * dot, or with more than three parts, return the query unchanged.
	 */
	static String fixQuery(int prefix, String query) throws SQLException {
		if(prefix < 1) {
			return query;
		}
		// Lowercasing with Locale.ROOT makes the "call " search independent of the default locale.
		int start = query.toLowerCase(Locale.ROOT).indexOf("call ") + 5;
		int end = query.indexOf("(");
		if(end < 0) {
			end = query.indexOf(";");
		}
		String procedure = end < 0 ? query.substring(start) : query.substring(start, end);
		if(! procedure.contains(".")) {
			return query;
		}
		
		// For example, prefix 2 with "{call db.sch.proc(?)}" gives procedure "db.sch.proc", split
		// into three parts, and the result is "{call db.proc(?)}".
		String[] split = procedure.split("\\.");
		if(split.length > 3) {
			return query;
		}
		
		// if prefix == 1, remove the first part
		// if prefix == 2, use just the first part
		// if prefix > 2, use only the procedure name
		// E.g. for call DBName.schema.procedure()
		// prefix == 1 gives call schema.procedure()
		// prefix == 2 gives call DBname.procedure()
		switch(split.length) {
			case 2 : 
				// With only two parts, prefixes 2 and above leave the query unchanged; for
				// example, "call sch.proc()" with prefix 3 stays as it is.
				if(prefix == 1) {
					// String.replace rewrites every occurrence of the procedure text in the query,
					// not only the one after "call ".
					return query.replace(procedure, split[1]);
				} else {
					return query;
				}
					
			case 3 : 
				if(prefix > 2) {
					return query.replace(procedure, split[2]);
				} else if(prefix == 2) {
					return query.replace(procedure, split[0] + "." + split[2]);
				} else { // if prefix == 1
					return query.replace(procedure, split[1] + "." + split[2]);
				}
					
			default :
				return query;
		}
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
