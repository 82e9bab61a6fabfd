/*
 * Converts a two-level table to and from a DuoListModel stored as one property under the table id.
 * Each main row's first value is a key, and the first column of its first child table becomes the
 * list of values for that key. Key order is kept in a separate list because the map is a HashMap.
 * Reading rebuilds one single-value main row per key, each with one child table.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

import static com.ellelia.xtest.configuration.internal.rules.params.TextRow.TRowBuilder.createSimpleRow;

import com.ellelia.xtest.configuration.internal.rules.params.TextRow.TRowBuilder;
import com.ellelia.xtest.configuration.internal.rules.params.TextTable.TTableBuilder;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.DuoListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class SADuoListManager {

  static Properties toProperties( TextTable table ) {
    List<String> keysInOrder = new ArrayList<String>();
    Map<String, List<String>> map = new HashMap<String, List<String>>();
    int iRowNum = table.getRowNumber();
    for ( int i = 0; i < iRowNum; ++i ) {
      TextRow row = table.getRow( i );
      // A repeated key appears twice in the order list, but the map keeps only the later list.
      String rowKey = row.getValues()[ 0 ];
      keysInOrder.add( rowKey );
      List<String> childTableValues = new ArrayList<String>();
      List<TextTable> childTables = row.getChildTables();
      // Only the first child table is read; a row without child tables maps to an empty list.
      if ( childTables != null && !childTables.isEmpty() ) {
        TextTable childTable = childTables.get( 0 );
        int iChildTableRowNum = childTable.getRowNumber();
        for ( int j = 0; j < iChildTableRowNum; j++ ) {
          String asValues[] = childTable.getRow( j ).getValues();
          // A child row with no values is written as an empty string, so list positions stay
          // aligned with child rows.
          if ( asValues == null || asValues.length < 1 ) {
            childTableValues.add( "" );
            // may be exception should be thrown
          }
          else {
            childTableValues.add( asValues[ 0 ] );
          }
        }
      }
      map.put( rowKey, childTableValues );
    }

    DuoListModel duoList = new DuoListModel( keysInOrder, map );
    String propertyValue = duoList.toPreferenceStoreString();
    Properties result = new Properties();
    result.setProperty( table.getTableId(), propertyValue );
    return result;
  }

  static TextTable toTable( Properties properties, String sTableId, String asChildTablesIds[], Map<String, String[]> tabToColumnId ) {
    DuoListModel oldContainer = new DuoListModel();
    String sValue = properties.getProperty( sTableId );
    oldContainer.load( sValue );
    Map<String, List<String>> stringRepresentation = oldContainer.getMap();

    TTableBuilder mainTableBuilder = new TTableBuilder( sTableId, tabToColumnId.get( sTableId ) );

    List<String> keysOrder = oldContainer.getKeysOrder();
    for ( String key : keysOrder ) {
      TRowBuilder rowBuilder = new TRowBuilder( new String[] { key } );

      // Needs at least one child table id; each child table gets that id and the columns
      // registered for it.
      TTableBuilder childTableBuilder = new TTableBuilder( asChildTablesIds[ 0 ], tabToColumnId.get( asChildTablesIds[ 0 ] ) );
      // Every key in the order list must have a list in the map.
      List<String> childTableRows = stringRepresentation.get( key );
      for ( String sChildTableRow : childTableRows ) {
        childTableBuilder.addRow( createSimpleRow( new String[] { sChildTableRow } ) );
      }
      rowBuilder.addChildTable( childTableBuilder.createTable() );
      mainTableBuilder.addRow( rowBuilder.createRow() );
    }

    return mainTableBuilder.createTable();
  }


}
