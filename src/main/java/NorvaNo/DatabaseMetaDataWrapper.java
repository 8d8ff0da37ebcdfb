/*
 * Holds one driver DatabaseMetaData and answers each JDBC metadata call by calling the same method
 * with the same arguments on it and returning the result unchanged: no caching, no rewriting of
 * names or patterns, no extra checks. Since nothing is stored, each call reaches the driver again
 * and any SQLException comes straight from it. Only unwrap and isWrapperFor do their own work:
 * they test the wrapper before asking the driver. Result sets, the Connection and other objects go
 * back as the driver gives them.
 */
package NorvaNo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData handed to callers: passes every call to the driver's database metadata.
 */
public class DatabaseMetaDataWrapper implements DatabaseMetaData {
  /**
   * Set once by the constructor and never null-checked, so a wrapper built around null fails on
   * its first call with a NullPointerException rather than an SQLException.
   */
  private final DatabaseMetaData metaData;

  /**
   * Keeps the reference as given, without copying, so later changes in the driver object's state
   * show through this wrapper.
   */
  public DatabaseMetaDataWrapper(DatabaseMetaData metaData) {
    this.metaData = metaData;
  }

  /**
   * The boolean capability questions below return the driver's answer as is, and the wrapper adds
   * no default of its own when the driver is unsure.
   */
  @Override
  public boolean allProceduresAreCallable() throws SQLException {
    return metaData.allProceduresAreCallable();
  }

  @Override
  public boolean allTablesAreSelectable() throws SQLException {
    return metaData.allTablesAreSelectable();
  }

  @Override
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return metaData.autoCommitFailureClosesAllResultSets();
  }

  @Override
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return metaData.dataDefinitionCausesTransactionCommit();
  }

  @Override
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return metaData.dataDefinitionIgnoredInTransactions();
  }

  /**
   * The type argument is a ResultSet type constant passed through unchecked, so an unknown value
   * is for the driver to reject or answer.
   */
  @Override
  public boolean deletesAreDetected(int type) throws SQLException {
    return metaData.deletesAreDetected(type);
  }

  @Override
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return metaData.doesMaxRowSizeIncludeBlobs();
  }

  @Override
  public boolean generatedKeyAlwaysReturned() throws SQLException {
    return metaData.generatedKeyAlwaysReturned();
  }

  /**
   * The ResultSet comes straight from the driver; this class keeps no reference to it and never
   * closes it, so closing it is up to the caller.
   */
  @Override
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    return metaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
  }

  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    return metaData.getBestRowIdentifier(catalog, schema, table, scope, nullable);
  }

  /**
   * Whatever separator the driver reports, including an empty string, goes back untouched.
   */
  @Override
  public String getCatalogSeparator() throws SQLException {
    return metaData.getCatalogSeparator();
  }

  @Override
  public String getCatalogTerm() throws SQLException {
    return metaData.getCatalogTerm();
  }

  /**
   * Catalog rows are the driver's own and are not filtered here, so catalogs a session layer hides
   * elsewhere can still show up in this list.
   */
  @Override
  public ResultSet getCatalogs() throws SQLException {
    return metaData.getCatalogs();
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException {
    return metaData.getClientInfoProperties();
  }

  /**
   * Names and the column pattern are passed through as is; pattern characters such as % and _ are
   * read by the driver, not escaped here.
   */
  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    return metaData.getColumnPrivileges(catalog, schema, table, columnNamePattern);
  }

  /**
   * A null catalog or schema pattern keeps its JDBC meaning of "do not filter on this" because it
   * reaches the driver unchanged.
   */
  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    return metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
  }

  /**
   * Returns the Connection the driver's metadata holds; this class does not swap in a wrapping
   * connection, so the caller gets the driver's object.
   */
  @Override
  public Connection getConnection() throws SQLException {
    return metaData.getConnection();
  }

  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    return metaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
  }

  /**
   * Version numbers come from the driver each time and are not cached, so a reconnect that changes
   * them shows on the next call.
   */
  @Override
  public int getDatabaseMajorVersion() throws SQLException {
    return metaData.getDatabaseMajorVersion();
  }

  @Override
  public int getDatabaseMinorVersion() throws SQLException {
    return metaData.getDatabaseMinorVersion();
  }

  /**
   * Product name and version are reported exactly as the driver gives them.
   */
  @Override
  public String getDatabaseProductName() throws SQLException {
    return metaData.getDatabaseProductName();
  }

  @Override
  public String getDatabaseProductVersion() throws SQLException {
    return metaData.getDatabaseProductVersion();
  }

  @Override
  public int getDefaultTransactionIsolation() throws SQLException {
    return metaData.getDefaultTransactionIsolation();
  }

  /**
   * DatabaseMetaData declares this method, and its minor-version twin, without SQLException, so a
   * runtime failure in the driver passes to the caller unchecked.
   */
  @Override
  public int getDriverMajorVersion() {
    return metaData.getDriverMajorVersion();
  }

  @Override
  public int getDriverMinorVersion() {
    return metaData.getDriverMinorVersion();
  }

  @Override
  public String getDriverName() throws SQLException {
    return metaData.getDriverName();
  }

  @Override
  public String getDriverVersion() throws SQLException {
    return metaData.getDriverVersion();
  }

  /**
   * The foreign-key result sets here and below keep the driver's row order and column layout.
   */
  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return metaData.getExportedKeys(catalog, schema, table);
  }

  @Override
  public String getExtraNameCharacters() throws SQLException {
    return metaData.getExtraNameCharacters();
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    return metaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
  }

  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    return metaData.getFunctions(catalog, schemaPattern, functionNamePattern);
  }

  /**
   * JDBC has a driver return a single space when quoting identifiers is not supported; that value
   * is passed on, not replaced with an empty string.
   */
  @Override
  public String getIdentifierQuoteString() throws SQLException {
    return metaData.getIdentifierQuoteString();
  }

  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return metaData.getImportedKeys(catalog, schema, table);
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    return metaData.getIndexInfo(catalog, schema, table, unique, approximate);
  }

  /**
   * The JDBC level reported is the driver's, so a caller sees what the wrapped driver implements,
   * not what this class compiles against.
   */
  @Override
  public int getJDBCMajorVersion() throws SQLException {
    return metaData.getJDBCMajorVersion();
  }

  @Override
  public int getJDBCMinorVersion() throws SQLException {
    return metaData.getJDBCMinorVersion();
  }

  /**
   * For the getMax values below, JDBC uses zero for "no limit or unknown", and a zero from the
   * driver is returned as is.
   */
  @Override
  public int getMaxBinaryLiteralLength() throws SQLException {
    return metaData.getMaxBinaryLiteralLength();
  }

  @Override
  public int getMaxCatalogNameLength() throws SQLException {
    return metaData.getMaxCatalogNameLength();
  }

  @Override
  public int getMaxCharLiteralLength() throws SQLException {
    return metaData.getMaxCharLiteralLength();
  }

  @Override
  public int getMaxColumnNameLength() throws SQLException {
    return metaData.getMaxColumnNameLength();
  }

  @Override
  public int getMaxColumnsInGroupBy() throws SQLException {
    return metaData.getMaxColumnsInGroupBy();
  }

  @Override
  public int getMaxColumnsInIndex() throws SQLException {
    return metaData.getMaxColumnsInIndex();
  }

  @Override
  public int getMaxColumnsInOrderBy() throws SQLException {
    return metaData.getMaxColumnsInOrderBy();
  }

  @Override
  public int getMaxColumnsInSelect() throws SQLException {
    return metaData.getMaxColumnsInSelect();
  }

  @Override
  public int getMaxColumnsInTable() throws SQLException {
    return metaData.getMaxColumnsInTable();
  }

  @Override
  public int getMaxConnections() throws SQLException {
    return metaData.getMaxConnections();
  }

  @Override
  public int getMaxCursorNameLength() throws SQLException {
    return metaData.getMaxCursorNameLength();
  }

  @Override
  public int getMaxIndexLength() throws SQLException {
    return metaData.getMaxIndexLength();
  }

  /**
   * Overrides the interface's default method so the driver's own long limit is returned instead of
   * the default.
   */
  @Override
  public long getMaxLogicalLobSize() throws SQLException {
    return metaData.getMaxLogicalLobSize();
  }

  @Override
  public int getMaxProcedureNameLength() throws SQLException {
    return metaData.getMaxProcedureNameLength();
  }

  @Override
  public int getMaxRowSize() throws SQLException {
    return metaData.getMaxRowSize();
  }

  @Override
  public int getMaxSchemaNameLength() throws SQLException {
    return metaData.getMaxSchemaNameLength();
  }

  @Override
  public int getMaxStatementLength() throws SQLException {
    return metaData.getMaxStatementLength();
  }

  @Override
  public int getMaxStatements() throws SQLException {
    return metaData.getMaxStatements();
  }

  @Override
  public int getMaxTableNameLength() throws SQLException {
    return metaData.getMaxTableNameLength();
  }

  @Override
  public int getMaxTablesInSelect() throws SQLException {
    return metaData.getMaxTablesInSelect();
  }

  @Override
  public int getMaxUserNameLength() throws SQLException {
    return metaData.getMaxUserNameLength();
  }

  /**
   * The function lists here and below are comma-separated names as the driver writes them, not
   * parsed or normalized.
   */
  @Override
  public String getNumericFunctions() throws SQLException {
    return metaData.getNumericFunctions();
  }

  /**
   * Table names are exact names, not patterns, in JDBC; they reach the driver unchanged with no
   * case folding.
   */
  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return metaData.getPrimaryKeys(catalog, schema, table);
  }

  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    return metaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
  }

  @Override
  public String getProcedureTerm() throws SQLException {
    return metaData.getProcedureTerm();
  }

  /**
   * Procedure rows, like function rows, are the driver's and are not merged with anything this
   * program defines.
   */
  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    return metaData.getProcedures(catalog, schemaPattern, procedureNamePattern);
  }

  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    return metaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
  }

  /**
   * Returns one of the ResultSet holdability constants as reported by the driver.
   */
  @Override
  public int getResultSetHoldability() throws SQLException {
    return metaData.getResultSetHoldability();
  }

  /**
   * The RowIdLifetime enum value from the driver is returned without being mapped.
   */
  @Override
  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return metaData.getRowIdLifetime();
  }

  /**
   * Keywords are the driver's comma-separated list, which in JDBC leaves out the SQL:2003
   * keywords.
   */
  @Override
  public String getSQLKeywords() throws SQLException {
    return metaData.getSQLKeywords();
  }

  @Override
  public int getSQLStateType() throws SQLException {
    return metaData.getSQLStateType();
  }

  @Override
  public String getSchemaTerm() throws SQLException {
    return metaData.getSchemaTerm();
  }

  /**
   * The no-argument form and the filtered form below each map to their own driver call rather than
   * one calling the other.
   */
  @Override
  public ResultSet getSchemas() throws SQLException {
    return metaData.getSchemas();
  }

  /**
   * A null catalog or schemaPattern reaches the driver as null and so filters on nothing.
   */
  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    return metaData.getSchemas(catalog, schemaPattern);
  }

  /**
   * The escape string is the one a caller must use to match % or _ literally in the pattern
   * arguments of these methods.
   */
  @Override
  public String getSearchStringEscape() throws SQLException {
    return metaData.getSearchStringEscape();
  }

  @Override
  public String getStringFunctions() throws SQLException {
    return metaData.getStringFunctions();
  }

  @Override
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return metaData.getSuperTables(catalog, schemaPattern, tableNamePattern);
  }

  @Override
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    return metaData.getSuperTypes(catalog, schemaPattern, typeNamePattern);
  }

  @Override
  public String getSystemFunctions() throws SQLException {
    return metaData.getSystemFunctions();
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return metaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    return metaData.getTableTypes();
  }

  /**
   * A null types array means all table types in JDBC and is passed through, not replaced by an
   * empty array.
   */
  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    return metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
  }

  @Override
  public String getTimeDateFunctions() throws SQLException {
    return metaData.getTimeDateFunctions();
  }

  /**
   * Type rows are the driver's own and are not merged with the DataTypeInfo table this program
   * keeps elsewhere.
   */
  @Override
  public ResultSet getTypeInfo() throws SQLException {
    return metaData.getTypeInfo();
  }

  /**
   * The types array holds java.sql.Types codes such as STRUCT or DISTINCT and may be null for all
   * of them; it is not copied.
   */
  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    return metaData.getUDTs(catalog, schemaPattern, typeNamePattern, types);
  }

  /**
   * The URL can be null when the driver cannot build one, and is then returned as null.
   */
  @Override
  public String getURL() throws SQLException {
    return metaData.getURL();
  }

  @Override
  public String getUserName() throws SQLException {
    return metaData.getUserName();
  }

  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return metaData.getVersionColumns(catalog, schema, table);
  }

  /**
   * Like the other detection and visibility checks, this takes a ResultSet type constant passed
   * straight to the driver.
   */
  @Override
  public boolean insertsAreDetected(int type) throws SQLException {
    return metaData.insertsAreDetected(type);
  }

  @Override
  public boolean isCatalogAtStart() throws SQLException {
    return metaData.isCatalogAtStart();
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    return metaData.isReadOnly();
  }

  @Override
  public boolean locatorsUpdateCopy() throws SQLException {
    return metaData.locatorsUpdateCopy();
  }

  @Override
  public boolean nullPlusNonNullIsNull() throws SQLException {
    return metaData.nullPlusNonNullIsNull();
  }

  /**
   * The four null-ordering answers come from separate driver calls, so no consistency between them
   * is enforced here.
   */
  @Override
  public boolean nullsAreSortedAtEnd() throws SQLException {
    return metaData.nullsAreSortedAtEnd();
  }

  @Override
  public boolean nullsAreSortedAtStart() throws SQLException {
    return metaData.nullsAreSortedAtStart();
  }

  @Override
  public boolean nullsAreSortedHigh() throws SQLException {
    return metaData.nullsAreSortedHigh();
  }

  @Override
  public boolean nullsAreSortedLow() throws SQLException {
    return metaData.nullsAreSortedLow();
  }

  /**
   * The visibility answers for changes by others and by one's own result set follow the driver,
   * per result set type.
   */
  @Override
  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return metaData.othersDeletesAreVisible(type);
  }

  @Override
  public boolean othersInsertsAreVisible(int type) throws SQLException {
    return metaData.othersInsertsAreVisible(type);
  }

  @Override
  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    return metaData.othersUpdatesAreVisible(type);
  }

  @Override
  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return metaData.ownDeletesAreVisible(type);
  }

  @Override
  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return metaData.ownInsertsAreVisible(type);
  }

  @Override
  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return metaData.ownUpdatesAreVisible(type);
  }

  /**
   * Identifier-case answers are the driver's, so code that folds names should ask here rather than
   * assume a case.
   */
  @Override
  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return metaData.storesLowerCaseIdentifiers();
  }

  @Override
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return metaData.storesLowerCaseQuotedIdentifiers();
  }

  @Override
  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return metaData.storesMixedCaseIdentifiers();
  }

  @Override
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return metaData.storesMixedCaseQuotedIdentifiers();
  }

  @Override
  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return metaData.storesUpperCaseIdentifiers();
  }

  @Override
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return metaData.storesUpperCaseQuotedIdentifiers();
  }

  /**
   * The SQL grammar levels are reported as the driver claims them, with no check that they agree
   * with one another.
   */
  @Override
  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return metaData.supportsANSI92EntryLevelSQL();
  }

  @Override
  public boolean supportsANSI92FullSQL() throws SQLException {
    return metaData.supportsANSI92FullSQL();
  }

  @Override
  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return metaData.supportsANSI92IntermediateSQL();
  }

  @Override
  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return metaData.supportsAlterTableWithAddColumn();
  }

  @Override
  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return metaData.supportsAlterTableWithDropColumn();
  }

  @Override
  public boolean supportsBatchUpdates() throws SQLException {
    return metaData.supportsBatchUpdates();
  }

  @Override
  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return metaData.supportsCatalogsInDataManipulation();
  }

  @Override
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return metaData.supportsCatalogsInIndexDefinitions();
  }

  @Override
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return metaData.supportsCatalogsInPrivilegeDefinitions();
  }

  @Override
  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return metaData.supportsCatalogsInProcedureCalls();
  }

  @Override
  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return metaData.supportsCatalogsInTableDefinitions();
  }

  @Override
  public boolean supportsColumnAliasing() throws SQLException {
    return metaData.supportsColumnAliasing();
  }

  @Override
  public boolean supportsConvert() throws SQLException {
    return metaData.supportsConvert();
  }

  /**
   * Both arguments are java.sql.Types codes, passed through; a code the driver does not know is
   * the driver's to answer.
   */
  @Override
  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return metaData.supportsConvert(fromType, toType);
  }

  @Override
  public boolean supportsCoreSQLGrammar() throws SQLException {
    return metaData.supportsCoreSQLGrammar();
  }

  @Override
  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return metaData.supportsCorrelatedSubqueries();
  }

  @Override
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    return metaData.supportsDataDefinitionAndDataManipulationTransactions();
  }

  @Override
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    return metaData.supportsDataManipulationTransactionsOnly();
  }

  @Override
  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return metaData.supportsDifferentTableCorrelationNames();
  }

  @Override
  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return metaData.supportsExpressionsInOrderBy();
  }

  @Override
  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return metaData.supportsExtendedSQLGrammar();
  }

  @Override
  public boolean supportsFullOuterJoins() throws SQLException {
    return metaData.supportsFullOuterJoins();
  }

  /**
   * Generated-key support is the driver's, so the wrapper does not give a capability the driver
   * lacks.
   */
  @Override
  public boolean supportsGetGeneratedKeys() throws SQLException {
    return metaData.supportsGetGeneratedKeys();
  }

  @Override
  public boolean supportsGroupBy() throws SQLException {
    return metaData.supportsGroupBy();
  }

  @Override
  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return metaData.supportsGroupByBeyondSelect();
  }

  @Override
  public boolean supportsGroupByUnrelated() throws SQLException {
    return metaData.supportsGroupByUnrelated();
  }

  @Override
  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return metaData.supportsIntegrityEnhancementFacility();
  }

  @Override
  public boolean supportsLikeEscapeClause() throws SQLException {
    return metaData.supportsLikeEscapeClause();
  }

  @Override
  public boolean supportsLimitedOuterJoins() throws SQLException {
    return metaData.supportsLimitedOuterJoins();
  }

  @Override
  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return metaData.supportsMinimumSQLGrammar();
  }

  @Override
  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return metaData.supportsMixedCaseIdentifiers();
  }

  @Override
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return metaData.supportsMixedCaseQuotedIdentifiers();
  }

  @Override
  public boolean supportsMultipleOpenResults() throws SQLException {
    return metaData.supportsMultipleOpenResults();
  }

  @Override
  public boolean supportsMultipleResultSets() throws SQLException {
    return metaData.supportsMultipleResultSets();
  }

  @Override
  public boolean supportsMultipleTransactions() throws SQLException {
    return metaData.supportsMultipleTransactions();
  }

  @Override
  public boolean supportsNamedParameters() throws SQLException {
    return metaData.supportsNamedParameters();
  }

  @Override
  public boolean supportsNonNullableColumns() throws SQLException {
    return metaData.supportsNonNullableColumns();
  }

  @Override
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return metaData.supportsOpenCursorsAcrossCommit();
  }

  @Override
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return metaData.supportsOpenCursorsAcrossRollback();
  }

  @Override
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return metaData.supportsOpenStatementsAcrossCommit();
  }

  @Override
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return metaData.supportsOpenStatementsAcrossRollback();
  }

  @Override
  public boolean supportsOrderByUnrelated() throws SQLException {
    return metaData.supportsOrderByUnrelated();
  }

  @Override
  public boolean supportsOuterJoins() throws SQLException {
    return metaData.supportsOuterJoins();
  }

  @Override
  public boolean supportsPositionedDelete() throws SQLException {
    return metaData.supportsPositionedDelete();
  }

  @Override
  public boolean supportsPositionedUpdate() throws SQLException {
    return metaData.supportsPositionedUpdate();
  }

  /**
   * Overrides the interface default so the driver's answer is returned instead of a fixed false.
   */
  @Override
  public boolean supportsRefCursors() throws SQLException {
    return metaData.supportsRefCursors();
  }

  /**
   * type and concurrency are ResultSet constants; the pair is checked by the driver only.
   */
  @Override
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return metaData.supportsResultSetConcurrency(type, concurrency);
  }

  @Override
  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return metaData.supportsResultSetHoldability(holdability);
  }

  @Override
  public boolean supportsResultSetType(int type) throws SQLException {
    return metaData.supportsResultSetType(type);
  }

  @Override
  public boolean supportsSavepoints() throws SQLException {
    return metaData.supportsSavepoints();
  }

  @Override
  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return metaData.supportsSchemasInDataManipulation();
  }

  @Override
  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return metaData.supportsSchemasInIndexDefinitions();
  }

  @Override
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return metaData.supportsSchemasInPrivilegeDefinitions();
  }

  @Override
  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return metaData.supportsSchemasInProcedureCalls();
  }

  @Override
  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return metaData.supportsSchemasInTableDefinitions();
  }

  @Override
  public boolean supportsSelectForUpdate() throws SQLException {
    return metaData.supportsSelectForUpdate();
  }

  /**
   * Overrides the interface default as well, asking the driver about sharding support.
   */
  @Override
  public boolean supportsSharding() throws SQLException {
    return metaData.supportsSharding();
  }

  @Override
  public boolean supportsStatementPooling() throws SQLException {
    return metaData.supportsStatementPooling();
  }

  @Override
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return metaData.supportsStoredFunctionsUsingCallSyntax();
  }

  @Override
  public boolean supportsStoredProcedures() throws SQLException {
    return metaData.supportsStoredProcedures();
  }

  @Override
  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return metaData.supportsSubqueriesInComparisons();
  }

  @Override
  public boolean supportsSubqueriesInExists() throws SQLException {
    return metaData.supportsSubqueriesInExists();
  }

  @Override
  public boolean supportsSubqueriesInIns() throws SQLException {
    return metaData.supportsSubqueriesInIns();
  }

  @Override
  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return metaData.supportsSubqueriesInQuantifieds();
  }

  @Override
  public boolean supportsTableCorrelationNames() throws SQLException {
    return metaData.supportsTableCorrelationNames();
  }

  /**
   * The level is one of the Connection TRANSACTION_ constants, passed unchecked to the driver.
   */
  @Override
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    return metaData.supportsTransactionIsolationLevel(level);
  }

  @Override
  public boolean supportsTransactions() throws SQLException {
    return metaData.supportsTransactions();
  }

  @Override
  public boolean supportsUnion() throws SQLException {
    return metaData.supportsUnion();
  }

  @Override
  public boolean supportsUnionAll() throws SQLException {
    return metaData.supportsUnionAll();
  }

  @Override
  public boolean updatesAreDetected(int type) throws SQLException {
    return metaData.updatesAreDetected(type);
  }

  @Override
  public boolean usesLocalFilePerTable() throws SQLException {
    return metaData.usesLocalFilePerTable();
  }

  @Override
  public boolean usesLocalFiles() throws SQLException {
    return metaData.usesLocalFiles();
  }

  /**
   * Checks the wrapper before the driver, so asking for DatabaseMetaData or
   * DatabaseMetaDataWrapper returns this object, not the driver's; any other type goes to the
   * driver, which throws SQLException if it cannot provide it.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // A null iface throws NullPointerException here before the driver is asked.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    // Reached only for types this class does not implement, such as a driver-specific metadata
    // class.
    return metaData.unwrap(iface);
  }

  /**
   * Uses the same order as unwrap, so whenever this returns true for a type, unwrap on that type
   * hands back an object.
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // The short-circuit skips the driver call when the wrapper itself already matches.
    return iface.isInstance(this) || metaData.isWrapperFor(iface);
  }
}
