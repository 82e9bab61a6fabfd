/*
 * An in-memory java.sql.Connection that keeps connection settings in plain fields and hands out
 * virtual statements, reporting each call through the provider's debug output. Plain statements
 * are built here as VirtStatement. Prepared and callable statements are parsed into an SQLQuery
 * and built by the provider's vendor-specific factory. Commit, rollback and savepoint calls only
 * log. A null holdability field means none was set, and both statement paths then use
 * HOLD_CURSORS_OVER_COMMIT. close() marks the connection closed and also closes the resource
 * creator, if one was supplied through setResourceCreator.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.virtualize.config.jdbc.IVirtPreparedStatement;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executor;

public class VirtConnection implements IVirtConnection {

	private boolean _autoCommit = true;
	/**
	 * Every constructor chains to the first one, which sets this to false, so a new connection
	 * starts open. isValid, isClosed and getWarnings all read this flag.
	 */
	private boolean _isClosed = true;
	private boolean _readOnly = false;
	private String _catalog = null;
	/**
	 * Returned by getTransactionIsolation until setTransactionIsolation replaces it; it is not
	 * passed to any statement.
	 */
	private int _transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	/**
	 * Stays null until setHoldability is called. While it is null, getHoldability,
	 * createStatementInternal, createPreparedStatementInternal and prepareCallInternal all fall
	 * back to HOLD_CURSORS_OVER_COMMIT.
	 */
	private Integer _holdability = null;
	/**
	 * Replaced as a whole by setTypeMap. getTypeMap returns this same instance, so changes a
	 * caller makes to the returned map are seen by later calls.
	 */
	private Map<String, Class<?>> _typeMap;
	private String _schema = null;
	/**
	 * Only stored and returned; nothing here applies it.
	 */
	private int _networkTimeout = 0;
	/**
	 * Returned directly by getClientInfo(), so the Properties a caller receives is the live store
	 * that setClientInfo changes.
	 */
	private final VirtClientInfo _clientInfo;
	/**
	 * Optional and null until setResourceCreator is called; close() closes it only when it has
	 * been set.
	 */
	protected IJDBCResourceCreator<Connection> _creator;
	protected final IConfigurationProvider _provider;

	/**
	 * createTypeMap runs before _provider is assigned, so an override of it cannot use the
	 * provider.
	 */
	public VirtConnection(IConfigurationProvider provider) {
		_isClosed = false;
		_typeMap = createTypeMap();
		_provider = provider; 
		_clientInfo = new VirtClientInfo(provider);
	}

	/**
	 * Overridable factory for the initial type map; the TreeMap keeps the type names sorted.
	 */
	protected Map<String, Class<?>> createTypeMap() {
		return new TreeMap<String, Class<?>>();
	}

	public VirtConnection(IConfigurationProvider provider, Properties info) {
		this(provider);
		_provider.debug(null, "VirtConnection", this, info);
	}

	public VirtConnection(IConfigurationProvider provider, String username, String password) {
		this(provider);
		// the password itself is never written to the debug output
		_provider.debug(null, "VirtConnection", this, username, password == null ? null : "********");
	}

	public IConfigurationProvider getProvider(){
		return _provider;
	}

	/**
	 * Without a creator, close() only sets the closed flag.
	 */
	public void setResourceCreator (IJDBCResourceCreator<Connection> creator){
		_creator = creator;
	}

	public Statement createStatement() throws SQLException
	{
		// Forward-only, read-only defaults. Holdability comes from the connection field, which may
		// still be null.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		// This call and createStatementInternal both log, so one createStatement produces two
		// debug entries.
		_provider.debug(null, "createStatement", this, Integer.valueOf(resultSetType), Integer.valueOf(resultSetConcurrency));

		return createStatementInternal(resultSetType, resultSetConcurrency, _holdability);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		_provider.debug(null, "createStatement", this, Integer.valueOf(resultSetType), Integer.valueOf(resultSetConcurrency), Integer.valueOf(resultSetHoldability));
		// Boxing the explicit argument makes it non-null, so it takes precedence over the
		// connection-level holdability.
		return createStatementInternal(resultSetType, resultSetConcurrency, new Integer(resultSetHoldability));
	}

	/**
	 * Both createStatement overloads funnel through here. A null holdability maps to
	 * HOLD_CURSORS_OVER_COMMIT; any other value is passed to the VirtStatement as given.
	 */
	protected VirtStatement createStatementInternal(int resultSetType, int resultSetConcurrency,
			Integer resultSetHoldability)
					throws SQLException
	{
		_provider.debug(null, "createStatement", this, Integer.valueOf(resultSetType), Integer.valueOf(resultSetConcurrency),  resultSetHoldability);
		if (resultSetHoldability == null){
			return new VirtStatement(this, resultSetType, resultSetConcurrency,
					ResultSet.HOLD_CURSORS_OVER_COMMIT, _provider);
		}else{
			return new VirtStatement(this, resultSetType, resultSetConcurrency,
					resultSetHoldability, _provider);
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability)
					throws SQLException
	{
		// No debug call here; createPreparedStatementInternal does the logging.
		return createPreparedStatementInternal(sql, Statement.NO_GENERATED_KEYS,
				resultSetType, resultSetConcurrency, new Integer(resultSetHoldability));
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		return createPreparedStatementInternal(sql, Statement.NO_GENERATED_KEYS,
				resultSetType, resultSetConcurrency, _holdability);
	}

	/**
	 * Shared by every prepareStatement overload. It wraps the SQL in an SQLQuery built with the
	 * provider and lets getVendorSpecific() choose the concrete statement class. The SQL text
	 * itself is not included in this debug entry.
	 */
	protected IVirtPreparedStatement createPreparedStatementInternal(String sql, int autoGeneratedKeys, int resultSetType, int resultSetConcurrency, Integer resultSetHoldability) throws SQLException{
		_provider.debug(null, "createPreparedStatementInternal", this, Integer.valueOf(resultSetType), Integer.valueOf(resultSetConcurrency), resultSetHoldability);
		SQLQuery query = new SQLQuery(sql, _provider);
		if (resultSetHoldability == null){
			return _provider.getVendorSpecific().createPreparedStatement(this, query, autoGeneratedKeys, resultSetType, resultSetConcurrency,
					ResultSet.HOLD_CURSORS_OVER_COMMIT, _provider);
		}else{
			return _provider.getVendorSpecific().createPreparedStatement(this, query, autoGeneratedKeys, resultSetType, resultSetConcurrency,
					resultSetHoldability, _provider);
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException
	{
		_provider.debug(null, "prepareStatement", this, Integer.valueOf(autoGeneratedKeys));

		return createPreparedStatementInternal(sql, autoGeneratedKeys,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, _holdability);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		_provider.debug(null, "prepareStatement", this, new Object[]{columnIndexes});
		// The requested column indexes are only logged. Only RETURN_GENERATED_KEYS is passed on,
		// so which columns were asked for does not reach the statement; the columnNames overload
		// behaves the same way.
		return createPreparedStatementInternal(sql, Statement.RETURN_GENERATED_KEYS,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, _holdability);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		_provider.debug(null, "prepareStatement", this, columnNames);

		return createPreparedStatementInternal(sql, Statement.RETURN_GENERATED_KEYS,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, _holdability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		return prepareCallInternal(sql, resultSetType, resultSetConcurrency, _holdability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability)
					throws SQLException
	{
		return prepareCallInternal(sql, resultSetType, resultSetConcurrency, new Integer(resultSetHoldability));
	}

	/**
	 * Uses the same null-to-HOLD_CURSORS_OVER_COMMIT fallback as prepared statements. Unlike that
	 * path, the SQLQuery is built before the debug call and the SQL text is logged.
	 */
	protected CallableStatement prepareCallInternal(String sql, int resultSetType, int resultSetConcurrency,
			Integer resultSetHoldability) throws SQLException{
		SQLQuery query = new SQLQuery(sql, _provider);
		_provider.debug(null, "prepareCall", this, sql, Integer.valueOf(resultSetType), Integer.valueOf(resultSetConcurrency), resultSetHoldability);

		if (resultSetHoldability == null){
			return _provider.getVendorSpecific().createVirtCallableStatement(this, query, resultSetType, resultSetConcurrency,
					ResultSet.HOLD_CURSORS_OVER_COMMIT, _provider);
		}
		return _provider.getVendorSpecific().createVirtCallableStatement(this, query, resultSetType, resultSetConcurrency,
				resultSetHoldability, _provider);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		_provider.debug(null, "nativeSQL", this, sql);
		// Returns the SQL text unchanged; there is no dialect translation.
		return sql;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		_provider.debug(Boolean.toString(autoCommit), "setAutoCommit", this);
		// The flag is only stored and read back; commit and rollback do not consult it.
		this._autoCommit = autoCommit;
	}

	public boolean getAutoCommit() throws SQLException
	{
		_provider.debug(Boolean.toString(this._autoCommit), "getAutoCommit", this);
		return this._autoCommit;
	}

	public void commit() throws SQLException
	{
		// No transaction state is kept, so committing has no effect beyond the debug entry.
		_provider.debug(null, "commit", this);
	}

	public void rollback() throws SQLException
	{
		_provider.debug(null, "rollback", this);
	}

	public void close() throws SQLException
	{
		_provider.debug(null, "close", this);
		// The flag is set before the creator is closed, so the connection reports closed even if
		// creator.close() throws. Nothing guards repeated calls, so each call reaches the creator
		// again.
		_isClosed = true;
		if (_creator != null){
			_creator.close();
		}
	}

	public boolean isClosed() throws SQLException
	{
		_provider.debug(new Boolean(_isClosed), "isClosed", this);
		return _isClosed;
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		_provider.debug(null, "getMetaData", this);
		// A new metadata object is built for each call.
		return new VirtDatabaseMetaData(_provider);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setReadOnly(boolean)
	 */
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		_provider.debug(Boolean.toString(readOnly), "setReadOnly", this);
		_readOnly = readOnly;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#isReadOnly()
	 */
	public boolean isReadOnly() throws SQLException
	{
		_provider.debug(Boolean.toString(_readOnly), "isReadOnly", this);
		return _readOnly;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setCatalog(java.lang.String)
	 */
	public void setCatalog(String catalog) throws SQLException
	{
		_provider.debug(null, "setCatalog", this, catalog);
		_catalog = catalog;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#getCatalog()
	 */
	public String getCatalog() throws SQLException
	{
		_provider.debug(_catalog, "getCatalog", this);
		return _catalog;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setTransactionIsolation(int)
	 */
	public void setTransactionIsolation(int level) throws SQLException
	{
		_provider.debug(null, "setTransactionIsolation", this, Integer.valueOf(level));
		_transactionIsolationLevel = level;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#getTransactionIsolation()
	 */
	public int getTransactionIsolation() throws SQLException
	{
		_provider.debug(String.valueOf(_transactionIsolationLevel), "getTransactionIsolation", this);
		return _transactionIsolationLevel;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#getWarnings()
	 */
	public SQLWarning getWarnings() throws SQLException
	{
		_provider.debug(null, "getWarnings", this);
		SQLWarning warning = null;
		// isClosed() logs its own debug entry. On an open connection the method returns null.
		if (isClosed()){
			throw new SQLException("Connot obtain warnings on a closed connection");
		}
		// never any warnings
		return warning;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#clearWarnings()
	 */
	public void clearWarnings() throws SQLException
	{
		_provider.debug(null, "clearWarnings", this);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#getTypeMap()
	 */
	public Map getTypeMap() throws SQLException
	{
		// Logs the current number of mappings and then returns the live map.
		_provider.debug(String.valueOf(_typeMap.size()), "getTypeMap", this);
		return _typeMap;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setTypeMap(java.util.Map)
	 */
	public void setTypeMap(Map map) throws SQLException
	{
		_provider.debug(null, "setTypeMap", this, map);
		// Stores the caller's map itself, so later changes to it are visible through getTypeMap.
		_typeMap = map;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setHoldability(int)
	 */
	public void setHoldability(int holdability) throws SQLException
	{
		_provider.debug(null, "setHoldability", this);
		// From now on, statements created without an explicit holdability use this value instead
		// of HOLD_CURSORS_OVER_COMMIT.
		_holdability = new Integer(holdability);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#getHoldability()
	 */
	public int getHoldability() throws SQLException
	{
		_provider.debug(String.valueOf(_holdability), "getHoldability", this);
		// Mirrors the statement factories: if nothing was set, HOLD_CURSORS_OVER_COMMIT is
		// reported.
		if (_holdability == null){
			return ResultSet.HOLD_CURSORS_OVER_COMMIT;
		}
		return _holdability.intValue();
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setSavepoint()
	 */
	public Savepoint setSavepoint() throws SQLException
	{
		_provider.debug(null, "setSavepoint", this);
		// Every savepoint is built with the same first argument 0; only the name differs, which is
		// null for the unnamed form.
		return new VirtSavepoint(0, null);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#setSavepoint(java.lang.String)
	 */
	public Savepoint setSavepoint(String name) throws SQLException
	{
		_provider.debug(null, "setSavepoint", this, name);

		return new VirtSavepoint(0, name);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#rollback(java.sql.Savepoint)
	 */
	public void rollback(Savepoint savepoint) throws SQLException
	{
		// Rolling back to a savepoint only logs; no state is restored.
		_provider.debug(null, "rollback", this, savepoint);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		_provider.debug(null, "releaseSavepoint", this, savepoint);
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#getClientInfo()
	 */
	public Properties getClientInfo() throws SQLException
	{
		_provider.debug(null, "getClientInfo", this);
		return _clientInfo;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#createClob()
	 */
	public Clob createClob() throws SQLException
	{
		_provider.debug(null, "createClob", this);
		return new VirtClob(_provider);
	}

	/**
	 * Returns false for any interface, and unwrap returns null for any interface.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException{
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException{
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.Connection#getClientInfo(java.lang.String)
	 */
	public String getClientInfo(String name) throws SQLException
	{
		// Reads the shared client-info store directly and, unlike most getters here, writes no
		// debug entry.
		return _clientInfo.getProperty(name);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		_provider.debug(null, "setClientInfo", this, name, value);
		// A null value removes the entry, because a Properties (Hashtable) cannot hold a null
		// value and setProperty would throw.
		if (value == null){
			_clientInfo.remove(name);
		}else{
			_clientInfo.setProperty(name, value);
		}
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		_provider.debug(null, "setClientInfo", this, properties);
		// Clearing first makes this a full replacement: keys missing from the argument are
		// dropped, and a null argument leaves the store empty.
		_clientInfo.clear();
		if (properties != null){
			_clientInfo.putAll(properties);
		}
	}

	public Blob createBlob() throws SQLException
	{
		_provider.debug(null, "createBlob", this);
		return new VirtBlob();
	}

	public NClob createNClob() throws SQLException
	{
		_provider.debug("UNIMPLEMENTED Method", "createNClob", this);
		return null;
	}

	public SQLXML createSQLXML() throws SQLException
	{
		_provider.debug("UNIMPLEMENTED Method", "createSQLXML", this);
		return null;
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		_provider.debug(null, "createArrayOf", this, typeName);
		// Types.OTHER is passed for every array, whatever typeName says; the elements array is
		// passed to VirtArray as given.
		return new VirtArray(elements, typeName, Types.OTHER);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		_provider.debug("UNIMPLEMENTED Method", "createStruct", this, typeName);
		return null;
	}

	/**
	 * A virtual connection is valid until it is closed.
	 */
	public boolean isValid(int timeout) throws SQLException
	{
		// The timeout is only logged.
		_provider.debug(null, "isValid", this, Integer.valueOf(timeout));
		return !_isClosed;
	}

	public void setSchema(String schema) throws SQLException
	{
		_provider.debug(null, "setSchema", this, schema);
		_schema = schema;
	}

	public String getSchema() throws SQLException
	{
		_provider.debug(_schema, "getSchema", this);
		return _schema;
	}

	public void abort(Executor executor) throws SQLException
	{
		_provider.debug(null, "abort", this);
		// The executor is ignored; aborting behaves exactly like close().
		close();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		_provider.debug(null, "setNetworkTimeout", this, Integer.valueOf(milliseconds));
		_networkTimeout = milliseconds;
	}

	public int getNetworkTimeout() throws SQLException
	{
		_provider.debug(String.valueOf(_networkTimeout), "getNetworkTimeout", this);
		return _networkTimeout;
	}
}
