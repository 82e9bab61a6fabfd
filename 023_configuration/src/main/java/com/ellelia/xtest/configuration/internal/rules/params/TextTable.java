/*
 * Holds a table id, its column names and a list of rows for display, and gives the rows to callers
 * one at a time or as a string matrix. TTableBuilder collects rows in order and wraps them in a
 * table. Its static helpers either build a table from element properties or give an existing
 * table's columns and rows a new id. toString prints the table with its child tables, each child's
 * text indented by one extra tab per level.
 */
package com.ellelia.xtest.configuration.internal.rules.params;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.configuration.internal.rules.params.legacy.IElementInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Representation of table design to be used to present rule Configuration parameter table in user interface.
 */
public class TextTable {

  /**
   * Column names as passed in; getColumnNames hands out this same array.
   */
  private final String[] _asTableIdToColumnNames;
  private final String _sTableId;
  /**
   * The list object comes straight from the builder or prototype without a copy, so getRows
   * exposes it and tables made by buildTableWithNewId share it.
   */
  private List<TextRow> _rows;

  private TextTable( String sTableId, String[] asColumnIds, List<TextRow> rows ) {
    _sTableId = sTableId;
    _asTableIdToColumnNames = asColumnIds;
    _rows = rows;
  }

  /**
   * Each matrix row is the array returned by that row's getValues, so its length follows the row
   * rather than the column count.
   */
  public String[][] getAsMatrix() {
    int iRows = _rows.size();
    String[][] matrix = new String[iRows][];
    for( int i = 0; i < iRows; i++ ) {
      matrix[i] = getRow( i ).getValues();
    }
    return matrix;
  }

  public String[] getColumnNames() {
    return _asTableIdToColumnNames;
  }

  public TextRow getRow( int index ) {
    return _rows.get( index );
  }

  public int getRowNumber() {
    return _rows.size();
  }

  public List<TextRow> getRows() {
    return _rows;
  }

  public String getTableId() {
    return _sTableId;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append( "TABLE ID: " ).append( _sTableId ).append( '\n' );
    sb.append( "COL IDS: =" ).append( Arrays.toString( _asTableIdToColumnNames ) ).append( "=\n" );
    // Skips the row listing when no row list was given; the other accessors have no such check.
    if( _rows != null ) {
      for( TextRow row : _rows ) {
        // Rows without an id print only their values.
        if( row.getRowId() != null ) {
          sb.append( row.getRowId() ).append( ": " );
        }
        sb.append( Arrays.toString( row.getValues() ) );
        List<TextTable> children = row.getChildTables();
        if( !UCollection.isEmpty( children ) ) {
          for( TextTable child : children ) {
            sb.append( "CHILD TABLE:\n" );
            String sChildTable = child.toString();
            // With the multiline flag "^" matches at the start of every line except after the
            // final line break, so "A\nB\n" becomes "\tA\n\tB\n", and deeper children collect one
            // tab per level.
            String sIndented = sChildTable.replaceAll( "(?m)^", "\t" );
            sb.append( sIndented );
          }
        }
        sb.append( '\n' );
      }
    }
    return sb.toString();
  }

  public static class TTableBuilder {

    public final String _tableId;
    public final String[] _columnIds;
    /**
     * createTable passes this same list, so rows added afterwards appear in tables already
     * created; clearRows swaps in a fresh list so earlier tables keep their rows.
     */
    private List<TextRow> _rows = new ArrayList<TextRow>();

    public static TextTable buildFromElementInfoList(
      List<IElementInfo> legacyContainer,
      Map<String, String[]> tableIdToColumnIds,
      String sPropertyName )
    {
      // The property name doubles as the table id used to look up the columns.
      return TTableBuilder.buildFromElementInfoList( legacyContainer, tableIdToColumnIds, sPropertyName, sPropertyName );
    }

    public static TextTable buildFromElementInfoList(
      List<IElementInfo> legacyContainer,
      Map<String, String[]> tableIdToColumnIds,
      String sTableId,
      String sPropertyName )
    {
      // The id must be a key of the map; a missing id gives null here and the length read throws
      // NullPointerException.
      String[] asColumnsNames = tableIdToColumnIds.get( sTableId );
      int iColNumber = asColumnsNames.length;

      TTableBuilder tableBuilder = new TTableBuilder( sTableId, asColumnsNames );
      for( IElementInfo elementInfo : legacyContainer ) {
        // One row per element, one cell per column, filled from the property of the same name; for
        // an ElementInfo a missing property gives NULL_PROPERTY, so the cell is null.
        String[] asTempRowValues = new String[iColNumber];
        for( int j = 0; j < iColNumber; j++ ) {
          asTempRowValues[j] = elementInfo.getProperty( asColumnsNames[j] ).getValueForUIPresentation();
        }
        tableBuilder.addRow( TextRow.TRowBuilder.createSimpleRow( asTempRowValues ) );
      }
      return tableBuilder.createTable();
    }

    public static TextTable buildTableWithNewId( TextTable prototypeTable, String sTableNewId ) {
      // Shares the prototype's column array and row list rather than copying them.
      return new TextTable( sTableNewId, prototypeTable.getColumnNames(), prototypeTable.getRows() );
    }

    public TTableBuilder( String sTableId, String[] asColumnIds ) {
      _tableId = sTableId;
      _columnIds = asColumnIds;
    }

    public TTableBuilder addRow( TextRow row ) {
      _rows.add( row );
      return this;
    }

    public TTableBuilder clearRows() {
      _rows = new ArrayList<TextRow>();
      return this;
    }

    public TextTable createTable() {
      return new TextTable( _tableId, _columnIds, _rows );
    }

  }

}
