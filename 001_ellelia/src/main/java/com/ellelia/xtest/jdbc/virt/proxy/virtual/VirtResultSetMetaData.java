/*
 * Serves JDBC column metadata for a virtualized result set from the inherited grid _rows, where
 * each row holds one metadata attribute and each cell holds one column. Row 0 is catalog name, 1
 * class name, 2 display size, 3 label, 4 name, 5 type, 6 type name, 7 precision, 8 scale, 9
 * schema, 10 table, and 11 to 19 are auto-increment, case-sensitive, currency,
 * definitely-writable, nullable, read-only, searchable, signed and writable. Each per-column
 * metadata getter and setter first calls checkColumns, then maps the 1-based JDBC column to a
 * 0-based cell. Empty cells fall back to fixed defaults or to the SQLQuery analysis.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.proxy.ResultSetData;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class VirtResultSetMetaData extends ResultSetData implements ResultSetMetaData
{
  /**
   * Per-column "read" flags, keyed by the JDBC column index and kept apart from _rows;
   * setColumnCount does not touch them.
   */
  private Map<Integer, Boolean> readColumns = new HashMap<Integer, Boolean>();

  /**
   * Metadata comes from CSV text handled by the superclass; no placeholder grid is built here.
   */
  public VirtResultSetMetaData( String csv, IConfigurationProvider provider )
  {
    super( csv, provider );
  }

  /**
   * Builds a grid of nulls sized to the column count the query analysis reports, so the setters
   * have cells to fill in.
   */
  public VirtResultSetMetaData( SQLQuery query, IConfigurationProvider provider )
  {
    super( query, provider );

    int columnCount = query.getColumnCount();
    init( columnCount );
  }

  private void init( int columnCount )
  {
    // Replacing _rows drops any earlier metadata, which is why setColumnCount keeps a reference to
    // the old grid before calling this.
    _rows = new Vector<Vector<Object>>( columnCount );

    // With zero columns the grid stays empty, and checkColumns then rejects every column.
    if ( columnCount > 0 ) {
      // one row of "null" values per metadata attribute (catalog name, class name, ..., writable)
      StringBuffer csv = new StringBuffer();
      // Twenty rows are generated because the getters read rows 0 through 19; for 3 columns each
      // line is "null,null,null".
      for ( int i = 0; i < 20; i++ ) {
        for ( int j = 0; j < columnCount; j++ ) {
          if ( j != 0 ) {
            csv.append( ',' );
          }
          csv.append( "null" );
        }
        csv.append( "\r\n" );
      }

      // The generated text goes through the same inherited readRows parser as recorded CSV, so
      // both paths fill _rows in the same way.
      BufferedReader br = new BufferedReader( new StringReader( csv.toString() ) );
      readRows( br, columnCount, false );
    }
  }

  public int getColumnCount()
  {
    int ret;

    // An empty grid means no usable metadata, so the count comes from analysing the SQL text
    // instead.
    if ( _rows.isEmpty() ) {
      ret = _query.getColumnCount();
      _provider.debug( "WARNING: failed to get column count from ResultSetMetaData, " +
                       "most likely metadata for this query was never recorded: " +
                       _query +
                       "; " +
                       "Returning column count based analyzing the query: " +
                       ret,
                       "getColumnCount",
                       this );
    }
    else {
      // Row 0 has one cell per column, so its width is the column count.
      ret = ((List<Object>)_rows.get( 0)).size();
    }

    _provider.debug( "returning: " + ret, "getColumnCount", this );

    return ret;
  }

  /**
   * Resizes the grid and keeps whatever overlaps: going from 3 to 5 columns copies cells 1 to 3 of
   * every attribute row, and cells 4 and 5 start as null; shrinking to 2 drops the third cell.
   */
  public void setColumnCount( int count )
  {
    _provider.debug( null, "setColumnCount", this, new Integer( count ) );

    List old = _rows;
    init( count );

    // If the new count is 0, _rows is empty and nothing is copied.
    for ( int i = 0; i < _rows.size() && i < old.size(); i++ ) {
      Vector newRow = (Vector)_rows.get( i );
      Vector oldRow = (Vector)old.get( i );
      for ( int j = 0; j < newRow.size() && j < oldRow.size(); j++ ) {
        newRow.set( j, oldRow.get( j ) );
      }
    }
  }

  public String getCatalogName( int column )
  {
    _provider.debug( null, "getCatalogName", this, new Integer( column ) );

    if ( checkColumns( column ) ) {
      return (String) ((List<Object>)_rows.get( 0 )).get( column-1 );
    }

    return null;
  }

  public void setCatalogName( int column, String name )
  {
    _provider.debug( null, "setCatalogName", this, new Integer( column ), name );
    if ( checkColumns( column ) ) {
      ( (List<Object>)_rows.get( 0 ) ).set( column-1, name );
    }
  }

  public String getColumnClassName( int column )
  {
    _provider.debug( null, "getColumnClassName", this, new Integer( column ) );

    if ( checkColumns( column ) ) {
      return (String) ((List<Object>)_rows.get( 1 )).get( column-1 );
    }
    return null;
  }

  public void setColumnClassName( int column, String name )
  {
    _provider.debug( null, "setColumnClassName", this, new Integer( column ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 1 )).set( column-1, name );
    }
  }

  /**
   * Stored values may be Integers from the setter or text from CSV; parsing toString() handles
   * both.
   */
  public int getColumnDisplaySize( int column )
  {
    _provider.debug( null, "getColumnDisplaySize", this, new Integer( column ) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 2 )).get( column-1 );
      if (obj == null) {
        // The query fallback receives the 0-based index, unlike getColumnLabel, which passes the
        // 1-based column.
        return _query.getColumnDisplaySize(column-1);
      }
      return Integer.parseInt( obj.toString() );
    }
    return 0;
  }

  public void setColumnDisplaySize( int column, int size )
  {
    _provider.debug( null, "setColumnDisplaySize", this, new Integer( column ), new Integer( size ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 2 )).set( column-1, new Integer( size ) );
    }
  }

  /**
   * Looks for a label in three steps: the recorded cell, then the query's label, then a generated
   * name, so column 2 with nothing recorded and an empty query label returns
   * "UnknownColumnLabel2".
   */
  public String getColumnLabel( int column )
  {
    String ret = null;
    Object obj = null;

    if ( checkColumns( column ) ) {
      obj = ((List<Object>)_rows.get( 3 )).get( column-1 );
    }

    // obj is also null when checkColumns fails, so an out-of-range column still gets the query's
    // label.
    if ( obj == null ) {
      ret = _query.getColumnLabel( column );
    }
    else {
      ret = obj.toString();
    }

    if ( ret == null || ret.length() == 0 ) {
      ret = "UnknownColumnLabel" + column;
    }


    _provider.debug( "Returning: " + ret, "getColumnLabel", this, new Integer( column ) );

    return ret;
  }

  public void setColumnLabel( int column, String label )
  {
    _provider.debug( null, "setColumnLabel", this, new Integer( column ), label );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 3 )).set( column-1, label );
      // Only an empty name cell is filled from the label; an existing name is left unchanged.
      Object colName = ((List<Object>)_rows.get( 4 )).get( column-1 );
      if ( colName == null ) {
        // null column names then default to labels
        setColumnName( column, label );
      }
    }
  }

  /**
   * Uses the same fallback chain as getColumnLabel, and its query fallback also asks for the
   * label, so an unrecorded name matches the query's label.
   */
  public String getColumnName( int column )
  {
    String ret = null;
    Object obj = null;

    if ( checkColumns( column ) ) {
      obj = ((List<Object>)_rows.get( 4 )).get( column-1 );
    }

    if ( obj == null ) {
      ret = _query.getColumnLabel( column );
    }
    else {
      ret = obj.toString();
    }

    if ( ret == null || ret.length() == 0 ) {
      ret = "UnknownColumnName" + column;
    }

    _provider.debug( "Returning: " + ret, "getColumnName", this, new Integer( column ) );

    return ret;
  }

  public void setColumnName( int column, String name )
  {
    _provider.debug( null, "setColumnName", this, new Integer( column ), name );

    // name must not be null, because it is trimmed before anything else.
    name = name.trim();

    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 4 )).set( column-1, name );
      // Registers the trimmed name against the 1-based column in the query's column map; a
      // duplicate name replaces the earlier column's entry through Map.put.
      _query.getColumnMap().put( name, new Integer( column ) );
    }
  }

  public int getColumnType( int column )
  {
    _provider.debug( null, "getColumnType", this, new Integer( column ) );

    if ( checkColumns( column ) ) {
      // An empty or out-of-range type cell is reported as Types.OTHER, not as an error.
      Object obj = ((List<Object>)_rows.get( 5 )).get( column-1 );
      if (obj == null)
        return java.sql.Types.OTHER;
      // Works for an Integer stored by setColumnType and for numeric CSV text alike; non-numeric
      // text throws NumberFormatException.
      return Integer.parseInt( obj.toString() );
    }
    return java.sql.Types.OTHER;
  }

  public void setColumnType( int column, int type )
  {
    _provider.debug( null, "setColumnType", this, new Integer( column ), new Integer( type ) );

    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 5 )).set( column-1, new Integer( type ) );
    }
  }

  /**
   * A recorded null type name is returned as null; "java.lang.Object" is only the answer when
   * checkColumns fails.
   */
  public String getColumnTypeName( int column )
  {
    _provider.debug( null, "getColumnTypeName", this, new Integer( column ) );

    if ( checkColumns( column ) ) {
      return (String)((List<Object>)_rows.get( 6 )).get( column-1 );
    }
    return "java.lang.Object";
  }

  public void setColumnTypeName( int column, String name )
  {
    _provider.debug( null, "setColumnTypeName", this, new Integer( column ), name );

    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 6 )).set( column-1, name );
    }
  }

  /**
   * Precision and scale read 0 both for an empty cell and for a rejected column.
   */
  public int getPrecision( int column )
  {
    _provider.debug( null, "getPrecision", this, new Integer( column ) );
    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 7 )).get( column-1 );
      if(obj == null)
        return 0;
      
      return Integer.parseInt( obj.toString() );
    }
    return 0;
  }

  public void setPrecision( int column, int p )
  {
    _provider.debug( null, "setPrecision", this, new Integer( column) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 7 )).set( column-1, new Integer( p ) );
    }
  }

  public int getScale( int column )
  {
    _provider.debug( null, "getScale", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 8 )).get( column-1 );
      if(obj == null)
        return 0;
      
      return Integer.parseInt( obj.toString() );
    }
    return 0;
  }

  public void setScale( int column, int scale )
  {
    _provider.debug( null, "setScale", this, new Integer( column) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 8 )).set( column-1, new Integer( scale ) );
    }
  }

  /**
   * As with getTableName, the "UnknownSchemaName" + column text appears only when checkColumns
   * fails; a null cell in range is returned as null.
   */
  public String getSchemaName( int column )
  {
    _provider.debug( null, "getSchemaName", this, new Integer( column) );
    if ( checkColumns( column ) ) {
      return (String)((List<Object>)_rows.get( 9 )).get( column-1 );
    }
    return "UnknownSchemaName" + column;
  }

  public void setSchemaName( int column, String name )
  {
    _provider.debug( null, "setSchemaName", this, new Integer( column) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 9 )).set( column-1, name );
    }
  }

  public String getTableName( int column )
  {
    _provider.debug( null, "getTableName", this, new Integer( column) );
    if ( checkColumns( column ) ) {
      return (String)((List<Object>)_rows.get( 10 )).get( column-1 );
    }
    return "UnknownTableName" + column;
  }

  public void setTableName( int column, String name )
  {
    _provider.debug( null, "setTableName", this, new Integer( column), name );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 10 )).set( column-1, name );
    }
  }

  /**
   * The boolean getters read their cell through toString(), so a stored Boolean and CSV text both
   * work; only text equal to "true", ignoring case, gives true, and any other text gives false.
   */
  public boolean isAutoIncrement( int column )
  {
    _provider.debug( null, "isAutoIncrement", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 11 )).get( column-1 );
      if(obj == null)
        return false;
      
      return new Boolean( obj.toString() ).booleanValue();
    }
    return false;
  }

  public void setAutoIncrement( int column, boolean ai )
  {
    _provider.debug( null, "setAutoIncrement", this, new Integer( column ), new Boolean( ai ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 11 )).set( column-1, new Boolean( ai ) );
    }
  }

  public boolean isCaseSensitive( int column )
  {
    _provider.debug( null, "isCaseSensitive", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 12 )).get( column-1 );
      if(obj == null)
        return false;
      
      return new Boolean( obj.toString() ).booleanValue();
    }
    return false;
  }

  public void setCaseSensitive( int column, boolean cs )
  {
    _provider.debug( null, "setCaseSensitive", this, new Integer( column ), new Boolean( cs ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 12 )).set( column-1, new Boolean( cs ) );
    }
  }

  public boolean isCurrency( int column )
  {
    _provider.debug( null, "isCurrency", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 13 )).get( column-1 );
      if(obj == null)
        return false;
      
      return new Boolean( obj.toString() ).booleanValue();
    }
    return false;
  }

  public void setCurrency( int column, boolean c )
  {
    _provider.debug( null, "setCurrency", this, new Integer( column ), new Boolean( c ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 13 )).set( column-1, new Boolean( c ) );
    }
  }

  public boolean isDefinitelyWritable( int column )
  {
    _provider.debug( null, "isDefinitelyWritable", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 14 )).get( column-1 );
      if(obj == null)
        return false;
      
      return new Boolean( obj.toString() ).booleanValue();
    }
    return false;
  }

  public void setDefinitelyWritable( int column, boolean writable )
  {
    _provider.debug( null, "setDefinitelyWritable", this, new Integer( column ), new Boolean( writable ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 14 )).set( column-1, new Boolean( writable ) );
    }
  }

  /**
   * An empty cell or rejected column gives 0, the ResultSetMetaData.columnNoNulls value.
   */
  public int isNullable( int column )
  {
    _provider.debug( null, "isNullable", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 15 )).get( column-1 );
      if(obj == null)
        return 0;
      
      return Integer.parseInt( obj.toString() );
    }
    return 0;
  }

  public void setNullable( int column, int nullable )
  {
    _provider.debug( null, "setNullable", this, new Integer( column ), new Integer( nullable ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 15 )).set( column-1, new Integer( nullable ) );
    }
  }

  public boolean isReadOnly( int column )
  {
    _provider.debug( null, "isReadOnly", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 16 )).get( column-1 );
      if(obj == null)
        return false;
      
      return new Boolean( obj.toString() ).booleanValue();
    }
    return false;
  }

  public void setReadOnly( int column, boolean readonly )
  {
    _provider.debug( null, "setReadOnly", this, new Integer( column ), new Boolean( readonly ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 16 )).set( column-1, new Boolean( readonly ) );
    }
  }

  public boolean isSearchable( int column )
  {
    _provider.debug( null, "isSearchable", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 17 )).get( column-1 );
      if(obj == null)
        return false;
      
      return new Boolean( obj.toString() ).booleanValue();
    }
    return false;
  }

  public void setSearchable( int column, boolean searchable )
  {
    _provider.debug( null, "setSearchable", this, new Integer( column ), new Boolean( searchable ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 17 )).set( column-1, new Boolean( searchable ) );
    }
  }

  public boolean isSigned( int column )
  {
    _provider.debug( null, "isSigned", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 18 )).get( column-1 );
      if(obj == null)
        return false;
      
      return new Boolean( obj.toString() ).booleanValue();
    }
    return false;
  }

  public void setSigned( int column, boolean signed )
  {
    _provider.debug( null, "setSigned", this, new Integer( column ), new Boolean( signed ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 18 )).set( column-1, new Boolean( signed ) );
    }
  }

  public boolean isWritable( int column )
  {
    _provider.debug( null, "isWritable", this, new Integer( column) );

    if ( checkColumns( column ) ) {
      Object obj = ((List<Object>)_rows.get( 19 )).get( column-1 );
      if(obj == null)
        return false;
      
      return new Boolean( obj.toString() ).booleanValue();
    }
    return false;
  }

  public void setWritable( int column, boolean writable )
  {
    _provider.debug( null, "setWritable", this, new Integer( column ), new Boolean( writable ) );
    if ( checkColumns( column ) ) {
      ((List<Object>)_rows.get( 19 )).set( column-1, new Boolean( writable ) );
    }
  }

  /**
   * Checks only the upper bound: with 3 columns, column 4 is logged as an error and rejected, and
   * every lookup returns its default. An empty grid is logged as a debug warning instead.
   */
  private boolean checkColumns( int column )
  {
    if ( _rows.isEmpty() ) {
      _provider.debug( "WARNING: No data found in ResultSetMetaData, most likely metadata for this query was never recorded: " +
                       _query,
                       "checkColumns",
                       this,
                       new Integer( column) );
      return false;
    }

    // The width of row 0 is taken as the width of every row, as init and readRows produce rows of
    // equal width.
    int count = ((List<Object>)_rows.get( 0)).size();
    if ( column > count ) {
      _provider.error( "The number of columns is " + count + ", but the passed column is " + column, null );
      return false;
    }

    return true;
  }

  /**
   * A column that was never marked counts as not read.
   */
  public boolean hasReadColumn( int columnIndex )
  {
    Boolean read = readColumns.get( columnIndex );
    if ( read == null ) {
      return false;
    }
    else {
      return read.booleanValue();
    }
  }

  /**
   * Autoboxing stores the flag under the column index; calling again for the same column
   * overwrites it.
   */
  public void setReadColumn( int columnIndex, boolean read )
  {
    readColumns.put( columnIndex, read );
  }

  /**
   * No underlying object is wrapped, so no interface is reported and unwrap returns null.
   */
  public boolean isWrapperFor( Class<?> iface ) throws SQLException
  {
    return false;
  }

  public <T> T unwrap( Class<T> iface ) throws SQLException
  {
    return null;
  }

}
