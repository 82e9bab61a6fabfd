/*
 * Converts a rule parameter between its Properties form and its TextTable form by passing the work
 * to one manager class, chosen by comparing the reader name against the ITableReaderNames
 * constants. getVisualObject reads properties into a table, and getProperties writes a table back.
 * Both directions pick the same manager for the same name, so a table read under one name should
 * be written under that same name. The predefined rows argument is passed on only for the
 * hierarchical reader, and the shorter overloads pass null for it.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

import java.util.Map;
import java.util.Properties;

public class ComplexParameterFactory {

  /**
   * Same as the six-argument form with no predefined rows, which only changes the result for the
   * hierarchical reader.
   */
  public static TextTable getVisualObject( Properties properties, String sReaderName, String sTableId,
                                           String asChildTablesIds[], Map<String, String[]> tableIdToColumnNames ) {
    return getVisualObject(properties, sReaderName, sTableId, asChildTablesIds, tableIdToColumnNames, null);
  }

  public static TextTable getVisualObject( Properties properties, String sReaderName, String sTableId,
                                           String asChildTablesIds[], Map<String, String[]> tableIdToColumnNames, TextTable predefinedRows ) {
    TextTable result;
    // Calling equals on the constant means a null reader name matches nothing and falls through to
    // the null result instead of throwing.
    if ( ITableReaderNames.SA_TABLE.equals( sReaderName ) ) {
      result = SATableManager.toTable( properties, sTableId, tableIdToColumnNames );
    }
    else if ( ITableReaderNames.FA_TABLE.equals( sReaderName ) ) {
      result = FATableManager.toTable( properties, sTableId, tableIdToColumnNames );
    }
    else if ( ITableReaderNames.SA_DUO_LIST.equals( sReaderName ) ) {
      result = SADuoListManager.toTable( properties, sTableId, asChildTablesIds, tableIdToColumnNames );
    }
    else if ( ITableReaderNames.FA_HIERARCHICAL_TABLE.equals( sReaderName ) ) {
      result = FAHierarchicalTableManager.toTable( properties, sTableId, asChildTablesIds, tableIdToColumnNames, predefinedRows );
    }
    else if ( ITableReaderNames.DOTTEST_TABLE.equals( sReaderName ) ) {
      result = DotTestTableManager.toTable( properties, sTableId, tableIdToColumnNames );
    }
    else if ( ITableReaderNames.FA_TABLE_LEGACY_BD_PB_NP.equals( sReaderName ) ) {
      result = FATableManager.toTable( properties, sTableId, tableIdToColumnNames );
    }
    else { // Unknown or not implemented
      result = null;
    }
    return result;
  }

  public static Properties getProperties( TextTable table, String sReaderName ) {
    return getProperties(table, sReaderName, null);
  }
  
  public static Properties getProperties( TextTable table, String sReaderName, TextTable predefinedRows ) {
    // This check runs before the name dispatch, so a null table fails even when the reader name is
    // unknown.
    if ( table == null ) {
    	throw new IllegalArgumentException( "Argument 'table' of method ComplexParameterFactory.getProperties() should not be null." );
    }
    Properties result;
    if ( ITableReaderNames.SA_TABLE.equals( sReaderName ) ) {
      result = SATableManager.toProperties( table );
    }
    else if ( ITableReaderNames.FA_TABLE.equals( sReaderName ) ) {
      result = FATableManager.toProperties( table );
    }
    else if ( ITableReaderNames.SA_DUO_LIST.equals( sReaderName ) ) {
      result = SADuoListManager.toProperties( table );
    }
    else if ( ITableReaderNames.FA_HIERARCHICAL_TABLE.equals( sReaderName ) ) {
      result = FAHierarchicalTableManager.toProperties( table, predefinedRows );
    }
    else if ( ITableReaderNames.DOTTEST_TABLE.equals( sReaderName ) ) {
      result = DotTestTableManager.toProperties( table );
    }
    else if ( ITableReaderNames.FA_TABLE_LEGACY_BD_PB_NP.equals( sReaderName ) ) {
      result = FATableManager.toProperties( table );
    }
    else { // Unknown or not implemented
      result = null;
    }
    return result;
  }
}
