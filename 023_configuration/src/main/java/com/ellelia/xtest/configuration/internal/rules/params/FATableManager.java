/*
 * Stores a flat table as one property, named after the table id, whose value is the
 * TableStoreConverter encoding of one element per row; each element maps column names to that
 * row's values. Reading decodes the value and lets TTableBuilder rebuild the rows using the column
 * names registered for the table id.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

import com.ellelia.xtest.configuration.internal.rules.params.TextTable.TTableBuilder;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.ElementInfo;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.IElementInfo;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.TableStoreConverter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class FATableManager {
  
  static String convertToString(Iterable<ElementInfo> list) {
    return TableStoreConverter.encode( list );
  }

  static Properties toProperties( TextTable table ) {
    Properties result = new Properties();

    String sPropertyName = table.getTableId();
    List<ElementInfo> legacyList = new LinkedList<ElementInfo>();

    String[] asColumnNames = table.getColumnNames();
    int iRows = table.getRowNumber();
    int iColumns = asColumnNames.length;
    for ( int i = 0; i < iRows; i++ ) {
      TextRow row = table.getRow( i );
      String[] asRowValues = row.getValues();
      // Every row must have at least as many values as the table has columns.
      ElementInfo elementInfo = new ElementInfo( true ); //TODO resolve parameter
      for ( int j = 0; j < iColumns; j++ ) {
        elementInfo.setProperty( asColumnNames[ j ], asRowValues[ j ] );
      }
      legacyList.add( elementInfo );
    }

    String legacyString = convertToString( legacyList );
    result.setProperty( sPropertyName, legacyString );

    return result;
  }

  static TextTable toTable( Properties properties, String sPropertyName, Map<String, String[]> tableIdToColumnIds ) {
    // For a top-level table the property name equals the table id.
    return toTable( properties, sPropertyName, sPropertyName, tableIdToColumnIds );
  }

  /**
   * A separate property name lets hierarchical child tables be read from indexed keys while
   * keeping their own table id and columns.
   */
  static TextTable toTable( Properties properties, String sTableId, String sPropertyName, Map<String, String[]> tableIdToColumnIds ) {
    // TODO check how not enabled rules are treated - what if we have properties in CT but not in rule params (TextTable and Properties) list
    String sValue = properties.getProperty( sPropertyName );
    List<IElementInfo> legacyResult =TableStoreConverter.decode( sValue, false );
    TextTable result = TTableBuilder.buildFromElementInfoList( legacyResult, tableIdToColumnIds, sTableId, sPropertyName );
    return result;
  }
}
