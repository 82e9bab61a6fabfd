/*
 * Converts a hierarchical table, whose rows may each carry child tables, to and from properties.
 * The main table is one property holding TableStoreConverter-encoded elements. Each custom row's
 * child tables are stored as separate FA-table properties, under keys built from the main key, the
 * custom row's index and the child id. Predefined rows are written only when a compared value
 * differs from the predefined one. On reading, they are matched in order against the stored
 * elements by id, so the stored list keeps predefined elements first and in predefined order.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

import com.ellelia.xtest.configuration.internal.rules.params.TextRow.TRowBuilder;
import com.ellelia.xtest.configuration.internal.rules.params.TextTable.TTableBuilder;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.ElementInfo;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.IElementInfo;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.PropertyInfo;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.TableStoreConverter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FAHierarchicalTableManager {
  
  public final static String GRAYED_OUT_PREDEFINED_COLUMN_NAME = "name";

  static TextTable toTable( Properties properties, String sTableId, String asChildTablesIds[],
                            Map<String, String[]> tableIdToColumnIds, TextTable predefinedRows ) {
    String mainPropertyValue = properties.getProperty( getMainAPIKeyName(sTableId) );
    List<IElementInfo> mainLegacyElements = TableStoreConverter.decode( mainPropertyValue, false );
    String asMainTableColumnNames[] = tableIdToColumnIds.get( sTableId );
    TTableBuilder mainTableBuilder = new TTableBuilder( sTableId, asMainTableColumnNames );

    // Index of the next stored element to match; after the loop it marks the first custom element.
    int iActualLegacyElement = 0;  // a predefined row may have no matching element in mainLegacyElements
    
    if(predefinedRows != null){
      for(TextRow predefinedRow: predefinedRows.getRows()){
        String sRowId = predefinedRow.getRowId();
        if(iActualLegacyElement < mainLegacyElements.size() ){
          IElementInfo legacyElement = mainLegacyElements.get(iActualLegacyElement);
          String sLegacyId = legacyElement.getId();
          // Worked case: predefined rows A, B and C, with the stored list holding B and then
          // custom_0. A does not match B, so A is copied as is. B matches and is merged, which
          // moves the index to 1. C does not match custom_0, so C is copied. custom_0 is then read
          // by the loop below.
          if(sRowId.equals(sLegacyId)){
            String[] asRowValues = new String[asMainTableColumnNames.length];
            for(int column = 0; column < asMainTableColumnNames.length; column++){
              PropertyInfo propInfo = legacyElement.getProperty(asMainTableColumnNames[column]);
              String sPropVal;
              // A stored value wins. A column missing from the element, or one whose UI value is
              // null, keeps the predefined value, so both rows must have the main table's columns
              // in the same order.
              if(propInfo != null && (sPropVal = propInfo.getValueForUIPresentation()) != null){
                asRowValues[column] = sPropVal;
              }else{
                // missing value, take it from the predefined row
                asRowValues[column] =  predefinedRow.getValues()[column];
              }
            }
            mainTableBuilder.addRow(new TRowBuilder(asRowValues).setRowId(predefinedRow.getRowId()).setFaPredefinedRowIdentifier(true).createRow());
            iActualLegacyElement++;
            continue;
          }
        }
        // mismatch
        mainTableBuilder.addRow(new TRowBuilder(predefinedRow.getValues()).setRowId(predefinedRow.getRowId()).setFaPredefinedRowIdentifier(true).createRow());
      }
    }

    // The remaining elements are custom rows, and each column must exist as a property on them,
    // unlike the predefined case. iAPInum restarts at 0, which matches the i - iPredefinedRows
    // index used when writing.
    int iAllRows = mainLegacyElements.size();
    int iAPInum=0;
    for ( int rowNum = iActualLegacyElement; rowNum < iAllRows; ++rowNum ) {
      IElementInfo elementInfo = mainLegacyElements.get( rowNum );
      String[] asTempRowValues = new String[ asMainTableColumnNames.length ];
      for ( int j = 0; j < asMainTableColumnNames.length; ++j ) {
          asTempRowValues[ j ] = elementInfo.getProperty(asMainTableColumnNames[ j ]).getValueForUIPresentation();
      }
      TRowBuilder rowBuilder = new TRowBuilder( asTempRowValues );
      for ( int i = 0; i < asChildTablesIds.length; i++ ) {
        String sChildTablePropertyName = getIndexedAPIEntryKeyName( sTableId, iAPInum, asChildTablesIds[i] );
        // The child table keeps its own id but is read from the indexed key.
        TextTable childTable = FATableManager.toTable( properties, asChildTablesIds[ i ], sChildTablePropertyName, tableIdToColumnIds );
        rowBuilder.addChildTable( childTable );
      }
      ++iAPInum;
      mainTableBuilder.addRow( rowBuilder.createRow() );
    }
    return mainTableBuilder.createTable();
  }

  static Properties toProperties( TextTable table, TextTable predefinedRows ) {
    Properties result = new Properties();
    String sMainKey = table.getTableId();
    
    List<ElementInfo> parentTableLegacyList = new LinkedList<ElementInfo>();
    String[] asColumnNames = table.getColumnNames();
    // The first rows of the table must line up by position with the predefined rows.
    int iPredefinedRows = predefinedRows == null ? 0 : predefinedRows.getRowNumber();
    int iColumns = asColumnNames.length;
    for(int i = 0; i < iPredefinedRows; i++){
      TextRow row = table.getRow( i );
      TextRow predefinedRow = predefinedRows.getRow( i );
      String[] asRowValues = row.getValues();
      String[] asPredefinedRowValues = predefinedRow.getValues();
      ElementInfo elementInfo = new ElementInfo( true ); 
      elementInfo.setId( predefinedRow.getRowId() );
      boolean bRowValueIsChanged = false;
      for ( int j = 0; j < iColumns; ++j ) {
        // Column index 1 is neither compared nor stored for predefined rows.
        if ( j == 1 ) {
          continue;
        }
        if(!asPredefinedRowValues[j].equals(asRowValues[j])){
          bRowValueIsChanged = true;
        }
        elementInfo.setProperty( asColumnNames[ j ], asRowValues[ j ] );
      }
      // Unchanged predefined rows are not stored; on reading they come back from the predefined
      // table.
      if(bRowValueIsChanged){
        parentTableLegacyList.add( elementInfo );
      }
    }
    
    int iRows = table.getRowNumber();
    for ( int i = iPredefinedRows; i < iRows; ++i ) {
      TextRow row = table.getRow( i );
      String[] asRowValues = row.getValues();
      ElementInfo elementInfo = new ElementInfo( true );
      for ( int j = 0; j < iColumns; ++j ) {
        elementInfo.setProperty( asColumnNames[ j ], asRowValues[ j ] );
      }
      //TODO how to set Id here?
      elementInfo.setId( "custom_" + (i - iPredefinedRows));
      // Ids run custom_0, custom_1 and so on by position after the predefined rows; child tables
      // are written only for these custom rows.
      parentTableLegacyList.add( elementInfo );
      
      List<TextTable> childTables = row.getChildTables();
      if ( childTables != null && !childTables.isEmpty() ) {
        for ( TextTable child : childTables ) {
          // Passes the indexed key as the new table id, and FATableManager.toProperties names its
          // property after the table id.
          Properties childProperties = FATableManager.toProperties( TTableBuilder.buildTableWithNewId( child, getIndexedAPIEntryKeyName( sMainKey, (i - iPredefinedRows), child.getTableId() ) ));
          result.putAll( childProperties );
        }
      }
    }
    // put main table
    String mainLegacyElementsContent = TableStoreConverter.encode( parentTableLegacyList );
    result.setProperty( sMainKey, mainLegacyElementsContent);
    return result;
  }

  /**
   * Drops the last character of the main key, then appends the index, a dot and the sub key, so
   * "rules.X" with index 2 and sub key "c" gives "rules.2.c". The main key must not be empty.
   */
  private static String getIndexedAPIEntryKeyName( String sMainKey, int iApiIndex, String sSubKey ) {
    StringBuilder strBuf = new StringBuilder( sMainKey.substring( 0, sMainKey.length() - 1 ) );
    strBuf.append( iApiIndex );
    strBuf.append( "." );
    strBuf.append( sSubKey );
    return strBuf.toString();
  }

  /**
   * The main table property is read under the table id itself.
   */
  private static String getMainAPIKeyName( String sMainKey ) {
    return sMainKey;
  }
  
}
