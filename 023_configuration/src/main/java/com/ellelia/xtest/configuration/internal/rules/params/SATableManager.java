/*
 * Converts a flat table to and from a TableModel string stored under the table id. Both directions
 * build the column models from the column names with an empty second argument, so the string is
 * read and written against the same columns. Reading copies each cell's string value into a row,
 * and writing adds each row's values as a model row.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

import static com.ellelia.xtest.configuration.internal.rules.params.TextRow.TRowBuilder.createSimpleRow;

import com.ellelia.xtest.configuration.internal.rules.params.TextTable.TTableBuilder;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.TableCellModel;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.TableColumnModel;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.TableModel;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.TableRowModel;

import java.util.List;
import java.util.Map;
import java.util.Properties;

class SATableManager {

  static TextTable toTable( Properties properties, String sTableId, Map<String, String[]> tabToColumnId ) {
    // The column names must be registered for the table id.
    String asColumnNames[] = tabToColumnId.get( sTableId );
    TableColumnModel aTableColumnModel[] = new TableColumnModel[ asColumnNames.length ];
    for ( int i = 0; i < asColumnNames.length; i++ ) {
      aTableColumnModel[ i ] = new TableColumnModel( asColumnNames[ i ], "" );
    }
    TableModel tableModel = new TableModel( aTableColumnModel );
    String sPropertyValue = properties.getProperty(sTableId);
    // The model is built from the columns alone first, then filled with rows from the stored
    // property.
    tableModel.load(sPropertyValue);

    List<TableRowModel> tableRows = tableModel.getTableRows();
    TTableBuilder tableBuilder = new TTableBuilder( sTableId, asColumnNames );
    for ( TableRowModel tableRow : tableRows ) {
      TableCellModel cells[] = tableRow.getCells();
      // Row width follows the stored cells, which may differ from the column count.
      String asRowValues[] = new String[cells.length];
      for ( int i = 0; i < cells.length; i++ ) {
        asRowValues[ i ] = cells[ i ].getStringValue();
      }
      tableBuilder.addRow( createSimpleRow( asRowValues ) );
    }

    return tableBuilder.createTable();
  }

  static Properties toProperties( TextTable table ) {
    String[] asColumnNames = table.getColumnNames();
    TableColumnModel[] aTableColumnModel = new TableColumnModel[ asColumnNames.length ];
    for ( int i = 0; i < asColumnNames.length; i++ ) {
      aTableColumnModel[ i ] = new TableColumnModel( asColumnNames[ i ], "" );
    }
    TableModel tableModel = new TableModel( aTableColumnModel );

    int iRows = table.getRowNumber();
    for ( int i = 0; i < iRows; i++ ) {
      tableModel.addTableRow( table.getRow( i ).getValues() );
    }

    String sPropertyValue = tableModel.toPreferenceStoreString();
    Properties result = new Properties();
    result.setProperty( table.getTableId(), sPropertyValue );
    return result;
  }

}
