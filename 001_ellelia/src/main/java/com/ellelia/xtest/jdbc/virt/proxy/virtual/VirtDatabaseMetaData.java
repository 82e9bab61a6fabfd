package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.xtest.jdbc.virt.driver.JDBCProxyDriver;
import com.ellelia.xtest.jdbc.virt.proxy.Version;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Database metadata of a virtual connection. Nothing of the real database's metadata is recorded,
 * so it describes the proxy driver and otherwise answers that a feature is not supported; the calls
 * are logged through the provider. The methods that return a ResultSet are always answered by the
 * real database (see DatabaseMetaDataDelegator).
 */
public class VirtDatabaseMetaData implements DatabaseMetaData {

  /**
   * Returned by getDriverName, so tools show the proxy rather than the database's own driver.
   */
  private static final String DRIVER_NAME = "JDBC Proxy Driver";

  private final IConfigurationProvider _provider;

  /**
   * The provider is used only to log each call and to supply the URL; nothing else here is read
   * from it.
   */
  public VirtDatabaseMetaData(IConfigurationProvider provider) {
    _provider = provider;
  }

  public int getDriverMajorVersion() {
    // Same numbers as JDBCProxyDriver reports, parsed from Version. The two version getters and
    // the wrapper methods are not logged.
    return JDBCProxyDriver.MAJOR_VERSION;
  }

  public int getDriverMinorVersion() {
    return JDBCProxyDriver.MINOR_VERSION;
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Wraps nothing, so only the interfaces this class itself implements match.
    return iface.isInstance(this);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    // JDBC asks for an SQLException when the object is not a wrapper for the requested interface.
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  public boolean allProceduresAreCallable() throws SQLException {
    _provider.debug(null, "allProceduresAreCallable", this);
    // Every boolean capability answers false, so callers that consult it fall back to their most
    // restrictive path.
    return false;
  }

  public boolean allTablesAreSelectable() throws SQLException {
    _provider.debug(null, "allTablesAreSelectable", this);
    return false;
  }

  public String getURL() throws SQLException {
    _provider.debug(null, "getURL", this);
    // The masked database URL set by the driver in connect, not the proxy URL the application
    // passed.
    return _provider.getOriginalUrl();
  }

  public String getUserName() throws SQLException {
    _provider.debug(null, "getUserName", this);
    // No user is recorded for a virtual connection, so this is always null.
    return null;
  }

  public boolean isReadOnly() throws SQLException {
    _provider.debug(null, "isReadOnly", this);
    return false;
  }

  public boolean nullsAreSortedHigh() throws SQLException {
    _provider.debug(null, "nullsAreSortedHigh", this);
    return false;
  }

  public boolean nullsAreSortedLow() throws SQLException {
    _provider.debug(null, "nullsAreSortedLow", this);
    return false;
  }

  public boolean nullsAreSortedAtStart() throws SQLException {
    _provider.debug(null, "nullsAreSortedAtStart", this);
    return false;
  }

  public boolean nullsAreSortedAtEnd() throws SQLException {
    _provider.debug(null, "nullsAreSortedAtEnd", this);
    return false;
  }

  public String getDatabaseProductName() throws SQLException {
    _provider.debug(null, "getDatabaseProductName", this);
    // Null rather than the real product name. Code that branches on the product name or version
    // must allow for null.
    return null;
  }

  public String getDatabaseProductVersion() throws SQLException {
    _provider.debug(null, "getDatabaseProductVersion", this);
    return null;
  }

  public String getDriverName() throws SQLException {
    _provider.debug(null, "getDriverName", this);
    return DRIVER_NAME;
  }

  public String getDriverVersion() throws SQLException {
    _provider.debug(null, "getDriverVersion", this);
    // The full version text that the numeric driver versions are parsed from, so the two always
    // agree.
    return Version.getVersion();
  }

  public boolean usesLocalFiles() throws SQLException {
    _provider.debug(null, "usesLocalFiles", this);
    return false;
  }

  public boolean usesLocalFilePerTable() throws SQLException {
    _provider.debug(null, "usesLocalFilePerTable", this);
    return false;
  }

  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    _provider.debug(null, "supportsMixedCaseIdentifiers", this);
    return false;
  }

  public boolean storesUpperCaseIdentifiers() throws SQLException {
    _provider.debug(null, "storesUpperCaseIdentifiers", this);
    return false;
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    _provider.debug(null, "storesLowerCaseIdentifiers", this);
    return false;
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    _provider.debug(null, "storesMixedCaseIdentifiers", this);
    return false;
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    _provider.debug(null, "supportsMixedCaseQuotedIdentifiers", this);
    return false;
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    _provider.debug(null, "storesUpperCaseQuotedIdentifiers", this);
    return false;
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    _provider.debug(null, "storesLowerCaseQuotedIdentifiers", this);
    return false;
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    _provider.debug(null, "storesMixedCaseQuotedIdentifiers", this);
    return false;
  }

  public String getIdentifierQuoteString() throws SQLException {
    _provider.debug(null, "getIdentifierQuoteString", this);
    // Null rather than a quote character. SQL built from this metadata cannot quote identifiers
    // with it.
    return null;
  }

  public String getSQLKeywords() throws SQLException {
    _provider.debug(null, "getSQLKeywords", this);
    // The keyword and function lists are unknown and are all given as null, not as empty strings.
    return null;
  }

  public String getNumericFunctions() throws SQLException {
    _provider.debug(null, "getNumericFunctions", this);
    return null;
  }

  public String getStringFunctions() throws SQLException {
    _provider.debug(null, "getStringFunctions", this);
    return null;
  }

  public String getSystemFunctions() throws SQLException {
    _provider.debug(null, "getSystemFunctions", this);
    return null;
  }

  public String getTimeDateFunctions() throws SQLException {
    _provider.debug(null, "getTimeDateFunctions", this);
    return null;
  }

  public String getSearchStringEscape() throws SQLException {
    _provider.debug(null, "getSearchStringEscape", this);
    return null;
  }

  public String getExtraNameCharacters() throws SQLException {
    _provider.debug(null, "getExtraNameCharacters", this);
    return null;
  }

  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    _provider.debug(null, "supportsAlterTableWithAddColumn", this);
    return false;
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    _provider.debug(null, "supportsAlterTableWithDropColumn", this);
    return false;
  }

  public boolean supportsColumnAliasing() throws SQLException {
    _provider.debug(null, "supportsColumnAliasing", this);
    return false;
  }

  public boolean nullPlusNonNullIsNull() throws SQLException {
    _provider.debug(null, "nullPlusNonNullIsNull", this);
    return false;
  }

  public boolean supportsConvert() throws SQLException {
    _provider.debug(null, "supportsConvert", this);
    return false;
  }

  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    // Both type codes go to the log for each pair asked about; the answer is false for every pair.
    _provider.debug(null, "supportsConvert", this, fromType, toType);
    return false;
  }

  public boolean supportsTableCorrelationNames() throws SQLException {
    _provider.debug(null, "supportsTableCorrelationNames", this);
    return false;
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    _provider.debug(null, "supportsDifferentTableCorrelationNames", this);
    return false;
  }

  public boolean supportsExpressionsInOrderBy() throws SQLException {
    _provider.debug(null, "supportsExpressionsInOrderBy", this);
    return false;
  }

  public boolean supportsOrderByUnrelated() throws SQLException {
    _provider.debug(null, "supportsOrderByUnrelated", this);
    return false;
  }

  public boolean supportsGroupBy() throws SQLException {
    _provider.debug(null, "supportsGroupBy", this);
    return false;
  }

  public boolean supportsGroupByUnrelated() throws SQLException {
    _provider.debug(null, "supportsGroupByUnrelated", this);
    return false;
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    _provider.debug(null, "supportsGroupByBeyondSelect", this);
    return false;
  }

  public boolean supportsLikeEscapeClause() throws SQLException {
    _provider.debug(null, "supportsLikeEscapeClause", this);
    return false;
  }

  public boolean supportsMultipleResultSets() throws SQLException {
    _provider.debug(null, "supportsMultipleResultSets", this);
    return false;
  }

  public boolean supportsMultipleTransactions() throws SQLException {
    _provider.debug(null, "supportsMultipleTransactions", this);
    return false;
  }

  public boolean supportsNonNullableColumns() throws SQLException {
    _provider.debug(null, "supportsNonNullableColumns", this);
    return false;
  }

  public boolean supportsMinimumSQLGrammar() throws SQLException {
    _provider.debug(null, "supportsMinimumSQLGrammar", this);
    return false;
  }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    _provider.debug(null, "supportsCoreSQLGrammar", this);
    return false;
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    _provider.debug(null, "supportsExtendedSQLGrammar", this);
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    _provider.debug(null, "supportsANSI92EntryLevelSQL", this);
    return false;
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    _provider.debug(null, "supportsANSI92IntermediateSQL", this);
    return false;
  }

  public boolean supportsANSI92FullSQL() throws SQLException {
    _provider.debug(null, "supportsANSI92FullSQL", this);
    return false;
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    _provider.debug(null, "supportsIntegrityEnhancementFacility", this);
    return false;
  }

  public boolean supportsOuterJoins() throws SQLException {
    _provider.debug(null, "supportsOuterJoins", this);
    return false;
  }

  public boolean supportsFullOuterJoins() throws SQLException {
    _provider.debug(null, "supportsFullOuterJoins", this);
    return false;
  }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    _provider.debug(null, "supportsLimitedOuterJoins", this);
    return false;
  }

  public String getSchemaTerm() throws SQLException {
    _provider.debug(null, "getSchemaTerm", this);
    return null;
  }

  public String getProcedureTerm() throws SQLException {
    _provider.debug(null, "getProcedureTerm", this);
    return null;
  }

  public String getCatalogTerm() throws SQLException {
    _provider.debug(null, "getCatalogTerm", this);
    return null;
  }

  public boolean isCatalogAtStart() throws SQLException {
    _provider.debug(null, "isCatalogAtStart", this);
    return false;
  }

  public String getCatalogSeparator() throws SQLException {
    _provider.debug(null, "getCatalogSeparator", this);
    return null;
  }

  public boolean supportsSchemasInDataManipulation() throws SQLException {
    _provider.debug(null, "supportsSchemasInDataManipulation", this);
    return false;
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    _provider.debug(null, "supportsSchemasInProcedureCalls", this);
    return false;
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    _provider.debug(null, "supportsSchemasInTableDefinitions", this);
    return false;
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    _provider.debug(null, "supportsSchemasInIndexDefinitions", this);
    return false;
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    _provider.debug(null, "supportsSchemasInPrivilegeDefinitions", this);
    return false;
  }

  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    _provider.debug(null, "supportsCatalogsInDataManipulation", this);
    return false;
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    _provider.debug(null, "supportsCatalogsInProcedureCalls", this);
    return false;
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    _provider.debug(null, "supportsCatalogsInTableDefinitions", this);
    return false;
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    _provider.debug(null, "supportsCatalogsInIndexDefinitions", this);
    return false;
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    _provider.debug(null, "supportsCatalogsInPrivilegeDefinitions", this);
    return false;
  }

  public boolean supportsPositionedDelete() throws SQLException {
    _provider.debug(null, "supportsPositionedDelete", this);
    return false;
  }

  public boolean supportsPositionedUpdate() throws SQLException {
    _provider.debug(null, "supportsPositionedUpdate", this);
    return false;
  }

  public boolean supportsSelectForUpdate() throws SQLException {
    _provider.debug(null, "supportsSelectForUpdate", this);
    return false;
  }

  public boolean supportsStoredProcedures() throws SQLException {
    _provider.debug(null, "supportsStoredProcedures", this);
    return false;
  }

  public boolean supportsSubqueriesInComparisons() throws SQLException {
    _provider.debug(null, "supportsSubqueriesInComparisons", this);
    return false;
  }

  public boolean supportsSubqueriesInExists() throws SQLException {
    _provider.debug(null, "supportsSubqueriesInExists", this);
    return false;
  }

  public boolean supportsSubqueriesInIns() throws SQLException {
    _provider.debug(null, "supportsSubqueriesInIns", this);
    return false;
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    _provider.debug(null, "supportsSubqueriesInQuantifieds", this);
    return false;
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    _provider.debug(null, "supportsCorrelatedSubqueries", this);
    return false;
  }

  public boolean supportsUnion() throws SQLException {
    _provider.debug(null, "supportsUnion", this);
    return false;
  }

  public boolean supportsUnionAll() throws SQLException {
    _provider.debug(null, "supportsUnionAll", this);
    return false;
  }

  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    _provider.debug(null, "supportsOpenCursorsAcrossCommit", this);
    return false;
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    _provider.debug(null, "supportsOpenCursorsAcrossRollback", this);
    return false;
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    _provider.debug(null, "supportsOpenStatementsAcrossCommit", this);
    return false;
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    _provider.debug(null, "supportsOpenStatementsAcrossRollback", this);
    return false;
  }

  public int getMaxBinaryLiteralLength() throws SQLException {
    _provider.debug(null, "getMaxBinaryLiteralLength", this);
    // In JDBC a result of 0 means no limit or an unknown limit. Every max getter in this class
    // answers 0.
    return 0;
  }

  public int getMaxCharLiteralLength() throws SQLException {
    _provider.debug(null, "getMaxCharLiteralLength", this);
    return 0;
  }

  public int getMaxColumnNameLength() throws SQLException {
    _provider.debug(null, "getMaxColumnNameLength", this);
    return 0;
  }

  public int getMaxColumnsInGroupBy() throws SQLException {
    _provider.debug(null, "getMaxColumnsInGroupBy", this);
    return 0;
  }

  public int getMaxColumnsInIndex() throws SQLException {
    _provider.debug(null, "getMaxColumnsInIndex", this);
    return 0;
  }

  public int getMaxColumnsInOrderBy() throws SQLException {
    _provider.debug(null, "getMaxColumnsInOrderBy", this);
    return 0;
  }

  public int getMaxColumnsInSelect() throws SQLException {
    _provider.debug(null, "getMaxColumnsInSelect", this);
    return 0;
  }

  public int getMaxColumnsInTable() throws SQLException {
    _provider.debug(null, "getMaxColumnsInTable", this);
    return 0;
  }

  public int getMaxConnections() throws SQLException {
    _provider.debug(null, "getMaxConnections", this);
    return 0;
  }

  public int getMaxCursorNameLength() throws SQLException {
    _provider.debug(null, "getMaxCursorNameLength", this);
    return 0;
  }

  public int getMaxIndexLength() throws SQLException {
    _provider.debug(null, "getMaxIndexLength", this);
    return 0;
  }

  public int getMaxSchemaNameLength() throws SQLException {
    _provider.debug(null, "getMaxSchemaNameLength", this);
    return 0;
  }

  public int getMaxProcedureNameLength() throws SQLException {
    _provider.debug(null, "getMaxProcedureNameLength", this);
    return 0;
  }

  public int getMaxCatalogNameLength() throws SQLException {
    _provider.debug(null, "getMaxCatalogNameLength", this);
    return 0;
  }

  public int getMaxRowSize() throws SQLException {
    _provider.debug(null, "getMaxRowSize", this);
    return 0;
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    _provider.debug(null, "doesMaxRowSizeIncludeBlobs", this);
    return false;
  }

  public int getMaxStatementLength() throws SQLException {
    _provider.debug(null, "getMaxStatementLength", this);
    return 0;
  }

  public int getMaxStatements() throws SQLException {
    _provider.debug(null, "getMaxStatements", this);
    return 0;
  }

  public int getMaxTableNameLength() throws SQLException {
    _provider.debug(null, "getMaxTableNameLength", this);
    return 0;
  }

  public int getMaxTablesInSelect() throws SQLException {
    _provider.debug(null, "getMaxTablesInSelect", this);
    return 0;
  }

  public int getMaxUserNameLength() throws SQLException {
    _provider.debug(null, "getMaxUserNameLength", this);
    return 0;
  }

  public int getDefaultTransactionIsolation() throws SQLException {
    _provider.debug(null, "getDefaultTransactionIsolation", this);
    // A fixed value, not read from the database.
    return Connection.TRANSACTION_READ_COMMITTED;
  }

  public boolean supportsTransactions() throws SQLException {
    _provider.debug(null, "supportsTransactions", this);
    return false;
  }

  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    _provider.debug(null, "supportsTransactionIsolationLevel", this, level);
    return false;
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    _provider.debug(null, "supportsDataDefinitionAndDataManipulationTransactions", this);
    return false;
  }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    _provider.debug(null, "supportsDataManipulationTransactionsOnly", this);
    return false;
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    _provider.debug(null, "dataDefinitionCausesTransactionCommit", this);
    return false;
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    _provider.debug(null, "dataDefinitionIgnoredInTransactions", this);
    return false;
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    _provider.debug(null, "getProcedures", this, catalog, schemaPattern, procedureNamePattern);
    // Null rather than an empty ResultSet. Anyone reaching this object directly must check for
    // null before iterating; the same holds for every ResultSet method below.
    return null;
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    _provider.debug(null, "getProcedureColumns", this, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    return null;
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    // The types array is logged as a single argument alongside the pattern values.
    _provider.debug(null, "getTables", this, catalog, schemaPattern, tableNamePattern, types);
    return null;
  }

  public ResultSet getSchemas() throws SQLException {
    _provider.debug(null, "getSchemas", this);
    return null;
  }

  public ResultSet getCatalogs() throws SQLException {
    _provider.debug(null, "getCatalogs", this);
    return null;
  }

  public ResultSet getTableTypes() throws SQLException {
    _provider.debug(null, "getTableTypes", this);
    return null;
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    _provider.debug(null, "getColumns", this, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    return null;
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    _provider.debug(null, "getColumnPrivileges", this, catalog, schema, table, columnNamePattern);
    return null;
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    _provider.debug(null, "getTablePrivileges", this, catalog, schemaPattern, tableNamePattern);
    return null;
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    _provider.debug(null, "getBestRowIdentifier", this, catalog, schema, table, scope, nullable);
    return null;
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    _provider.debug(null, "getVersionColumns", this, catalog, schema, table);
    return null;
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    _provider.debug(null, "getPrimaryKeys", this, catalog, schema, table);
    return null;
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    _provider.debug(null, "getImportedKeys", this, catalog, schema, table);
    return null;
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    _provider.debug(null, "getExportedKeys", this, catalog, schema, table);
    return null;
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    _provider.debug(null, "getCrossReference", this, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    return null;
  }

  public ResultSet getTypeInfo() throws SQLException {
    _provider.debug(null, "getTypeInfo", this);
    return null;
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    _provider.debug(null, "getIndexInfo", this, catalog, schema, table, unique, approximate);
    return null;
  }

  public boolean supportsResultSetType(int type) throws SQLException {
    _provider.debug(null, "supportsResultSetType", this, type);
    // False for every type, including TYPE_FORWARD_ONLY.
    return false;
  }

  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    _provider.debug(null, "supportsResultSetConcurrency", this, type, concurrency);
    // False for every combination of type and concurrency.
    return false;
  }

  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    _provider.debug(null, "ownUpdatesAreVisible", this, type);
    // The visibility and detection questions answer false for every result set type.
    return false;
  }

  public boolean ownDeletesAreVisible(int type) throws SQLException {
    _provider.debug(null, "ownDeletesAreVisible", this, type);
    return false;
  }

  public boolean ownInsertsAreVisible(int type) throws SQLException {
    _provider.debug(null, "ownInsertsAreVisible", this, type);
    return false;
  }

  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    _provider.debug(null, "othersUpdatesAreVisible", this, type);
    return false;
  }

  public boolean othersDeletesAreVisible(int type) throws SQLException {
    _provider.debug(null, "othersDeletesAreVisible", this, type);
    return false;
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException {
    _provider.debug(null, "othersInsertsAreVisible", this, type);
    return false;
  }

  public boolean updatesAreDetected(int type) throws SQLException {
    _provider.debug(null, "updatesAreDetected", this, type);
    return false;
  }

  public boolean deletesAreDetected(int type) throws SQLException {
    _provider.debug(null, "deletesAreDetected", this, type);
    return false;
  }

  public boolean insertsAreDetected(int type) throws SQLException {
    _provider.debug(null, "insertsAreDetected", this, type);
    return false;
  }

  public boolean supportsBatchUpdates() throws SQLException {
    _provider.debug(null, "supportsBatchUpdates", this);
    return false;
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    _provider.debug(null, "getUDTs", this, catalog, schemaPattern, typeNamePattern, types);
    return null;
  }

  public Connection getConnection() throws SQLException {
    _provider.debug(null, "getConnection", this);
    // No reference to the owning connection is kept, so there is none to return.
    return null;
  }

  public boolean supportsSavepoints() throws SQLException {
    _provider.debug(null, "supportsSavepoints", this);
    return false;
  }

  public boolean supportsNamedParameters() throws SQLException {
    _provider.debug(null, "supportsNamedParameters", this);
    return false;
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    _provider.debug(null, "supportsMultipleOpenResults", this);
    return false;
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    _provider.debug(null, "supportsGetGeneratedKeys", this);
    return false;
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    _provider.debug(null, "getSuperTypes", this, catalog, schemaPattern, typeNamePattern);
    return null;
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    _provider.debug(null, "getSuperTables", this, catalog, schemaPattern, tableNamePattern);
    return null;
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    _provider.debug(null, "getAttributes", this, catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    return null;
  }

  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    _provider.debug(null, "supportsResultSetHoldability", this, holdability);
    return false;
  }

  public int getResultSetHoldability() throws SQLException {
    _provider.debug(null, "getResultSetHoldability", this);
    // A fixed value, not read from the database.
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public int getDatabaseMajorVersion() throws SQLException {
    // Database versions are not recorded and are given as 0.
    _provider.debug(null, "getDatabaseMajorVersion", this);
    return 0;
  }

  public int getDatabaseMinorVersion() throws SQLException {
    _provider.debug(null, "getDatabaseMinorVersion", this);
    return 0;
  }

  public int getJDBCMajorVersion() throws SQLException {
    _provider.debug(null, "getJDBCMajorVersion", this);
    // Fixed at 4.2, not taken from the database driver behind the proxy.
    return 4;
  }

  public int getJDBCMinorVersion() throws SQLException {
    _provider.debug(null, "getJDBCMinorVersion", this);
    return 2;
  }

  public int getSQLStateType() throws SQLException {
    _provider.debug(null, "getSQLStateType", this);
    // SQLSTATE codes are declared in the SQL standard form.
    return DatabaseMetaData.sqlStateSQL;
  }

  public boolean locatorsUpdateCopy() throws SQLException {
    _provider.debug(null, "locatorsUpdateCopy", this);
    return false;
  }

  public boolean supportsStatementPooling() throws SQLException {
    _provider.debug(null, "supportsStatementPooling", this);
    return false;
  }

  public RowIdLifetime getRowIdLifetime() throws SQLException {
    _provider.debug(null, "getRowIdLifetime", this);
    // Row ids are not recorded, so they are reported as unsupported.
    return RowIdLifetime.ROWID_UNSUPPORTED;
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    _provider.debug(null, "getSchemas", this, catalog, schemaPattern);
    // Logs the catalog and schema pattern with the call name.
    return null;
  }

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    _provider.debug(null, "supportsStoredFunctionsUsingCallSyntax", this);
    return false;
  }

  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    _provider.debug(null, "autoCommitFailureClosesAllResultSets", this);
    return false;
  }

  public ResultSet getClientInfoProperties() throws SQLException {
    _provider.debug(null, "getClientInfoProperties", this);
    // Client info properties are not recorded, so this is null like the other ResultSet methods.
    return null;
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    _provider.debug(null, "getFunctions", this, catalog, schemaPattern, functionNamePattern);
    return null;
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    _provider.debug(null, "getFunctionColumns", this, catalog, schemaPattern, functionNamePattern, columnNamePattern);
    return null;
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    _provider.debug(null, "getPseudoColumns", this, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    return null;
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException {
    _provider.debug(null, "generatedKeyAlwaysReturned", this);
    return false;
  }
}
