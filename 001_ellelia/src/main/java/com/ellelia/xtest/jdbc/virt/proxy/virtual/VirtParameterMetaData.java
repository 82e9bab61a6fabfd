/*
 * Stores java.sql.ParameterMetaData in the row table inherited from ResultSetData. Row r holds one
 * property (0 class name, 1 mode, 2 type, 3 type name, 4 precision, 5 scale, 6 nullable, 7
 * signed), and column c holds parameter c+1. When built from a query, init fills the table from a
 * generated CSV of "null" cells, one column per parameter, using readRows. Getters read
 * _rows.get(k).get(column-1) and parse the cell; setters store boxed values. Both kinds go through
 * checkColumns first, which returns false when no data was recorded or the column is out of range.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.proxy.ResultSetData;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class VirtParameterMetaData extends ResultSetData implements ParameterMetaData {

	public VirtParameterMetaData(String csv, IConfigurationProvider provider) {
		super(csv, provider);
	}

	public VirtParameterMetaData(SQLQuery query, IConfigurationProvider provider)  {
		super(query, provider);

		int columnCount = query.getColumnCount();

		// Sizes the table from the parameter count that SQLQuery reports for the query text.
		init(columnCount);
	}

	/**
	 * Replaces _rows outright. For a count of 0 or less the list stays empty, so getParameterCount
	 * falls back to the query and checkColumns rejects every column. For 2 parameters, each of the
	 * 20 CSV lines is "null,null" followed by CRLF.
	 */
	private void init(int columnCount){

		// set the capacity of the rows list
		this._rows = new Vector<>(columnCount);

		if ( columnCount > 0 ){

			StringBuffer csv = new StringBuffer();

			// create CSV text, one row per metadata property:
			// 0 - param class name
			// 1 - mode
			// 2 - type (int)
			// 3 - type name (string)
			// 4 - precision
			// 5 - scale
			// 6 - is nullable
			// 7 - is signed

			// add 20 rows
			for (int row = 0; row < 20; row++) {

				for ( int i = 0; i < columnCount; i++) {
					if (i != 0)
						csv.append(',');
					csv.append("null");
				}

				csv.append("\r\n");
			}

			// process the metadata as just another resultset
			BufferedReader br = new BufferedReader(new StringReader(csv.toString()));

			readRows(br, columnCount, false);
		}
	}

	/**
	 * If the table is empty, the count comes from analysing the query. Otherwise it is the width
	 * of row 0, which tracks the last init or setParameterCount.
	 */
	public int getParameterCount() {
		int ret;
		if (this._rows.isEmpty()){
			ret = this._query.getColumnCount();
			_provider.debug(
					"WARNING: failed to get column count from ParameterMetaData, " +
					"most likely metadata for this query was never recorded: " +
					this._query + "; Returning column count based analyzing the query: " + ret, "getColumnCount", this);
		}else{
			ret = this._rows.get(0).size();
		}

		_provider.debug("returning: " + ret, "getParameterCount", this);
		return ret;
	}

	/**
	 * Keeps the old rows, rebuilds the table for the new width, then copies the overlapping cells:
	 * the smaller of the row counts by the smaller of the widths. For example, going from 3
	 * parameters to 2 drops column 3, while going to 4 leaves columns 3 and 4 as the fresh grid
	 * built them.
	 */
	public void setParameterCount(int count) {
		_provider.debug(null, "setColumnCount", this, Integer.valueOf(count));

		List oldRows = this._rows;
		init(count);

		// copy the old data into the new fixed row list
		for (int r = 0; r < this._rows.size(); r++) {
			if (r >= oldRows.size())
				break;

			// get the new row
			Vector newRow = this._rows.get(r);

			// get the old row
			Vector oldRow = (Vector) oldRows.get(r);

			// move the old data into the new resultset structure
			for(int c = 0; c < newRow.size(); c++) {
				if (c >= oldRow.size())
					break;

				newRow.set(c, oldRow.get(c));
			}
		}
	}

	public String getParameterClassName(int column) {

		_provider.debug(null, "getParameterClassName", this, Integer.valueOf(column));

		if ( checkColumns(column) )
			return (String) this._rows.get(0).get(column-1);

		return null;
	}

	public void setParameterClassName(int column, String name) {

		_provider.debug(null, "setParameterClassName", this, Integer.valueOf(column), name);

		if ( checkColumns(column) )
			this._rows.get(0).set(column-1, name);
	}

	public int getParameterMode(int column) {

		_provider.debug(null, "getParameterMode", this, Integer.valueOf(column));

		if ( checkColumns(column) ){
			Object obj = this._rows.get(1).get(column-1);

			if(obj == null)
				return ParameterMetaData.parameterModeUnknown;

			// A cell may hold an Integer stored by a setter or text read from the CSV. toString
			// followed by parseInt handles both forms, but non-numeric text throws
			// NumberFormatException.
			return Integer.parseInt(obj.toString());
		}
		return ParameterMetaData.parameterModeUnknown;
	}

	public void setParameterMode(int column, int mode) {

		_provider.debug(null, "setParameterMode", this, Integer.valueOf(column));

		if ( checkColumns(column) )
			this._rows.get(1).set(column-1, Integer.valueOf(mode));
	}

	public int getParameterType(int column) {

		_provider.debug(null, "getParameterType", this, Integer.valueOf(column));

		if ( checkColumns(column) ){
			Object obj = this._rows.get(2).get(column-1);

			if(obj == null)
				return 0;

			return Integer.parseInt(obj.toString());
		}
		return 0;
	}

	public void setParameterType(int column, int type) {

		_provider.debug(null, "setParameterType", this, Integer.valueOf(column));

		if ( checkColumns(column) )
			this._rows.get(2).set(column-1, Integer.valueOf(type));
	}

	public String getParameterTypeName(int column) {

		_provider.debug(null, "getParameterTypeName", this, Integer.valueOf(column));

		if ( checkColumns(column) )
			return (String) this._rows.get(3).get(column-1);

		return null;
	}

	public void setParameterTypeName(int column, String name) {

		_provider.debug(null, "setParameterTypeName", this, Integer.valueOf(column), name);

		if ( checkColumns(column) )
			this._rows.get(3).set(column-1, name);
	}

	public int getPrecision(int column) {

		_provider.debug(null, "getPrecision", this, Integer.valueOf(column));

		if ( checkColumns(column) ){
			Object obj = this._rows.get(4).get(column-1);

			if(obj == null)
				return 0;

			return Integer.parseInt(obj.toString());
		}

		return 0;
	}

	public void setPrecision(int column, int precision) {

		_provider.debug(null, "setPrecision", this, Integer.valueOf(column));

		if ( checkColumns(column) )
			this._rows.get(4).set(column-1, Integer.valueOf(precision));
	}

	public int getScale(int column) {

		_provider.debug(null, "getScale", this, Integer.valueOf(column));

		if ( checkColumns(column) ){
			Object obj = this._rows.get(5).get(column-1);

			if(obj == null)
				return 0;

			return Integer.parseInt(obj.toString());
		}

		return 0;
	}

	public void setScale(int column, int scale) {

		_provider.debug(null, "setScale", this, Integer.valueOf(column));

		if ( checkColumns(column) )
			this._rows.get(5).set(column-1, Integer.valueOf(scale));
	}

	public int isNullable(int column) {

		_provider.debug(null, "isNullable", this, Integer.valueOf(column));

		if ( checkColumns(column) ){
			Object obj = this._rows.get(6).get(column-1);
			if(obj == null)
				return ParameterMetaData.parameterNoNulls;

			return Integer.parseInt(obj.toString());
		}

		return ParameterMetaData.parameterNoNulls;
	}

	public void setNullable(int column, int nullable) {

		_provider.debug(null, "setNullable", this, Integer.valueOf(column), Integer.valueOf(nullable));

		if ( checkColumns(column) )
			this._rows.get(6).set(column-1, Integer.valueOf(nullable));
	}

	public boolean isSigned(int column) {

		_provider.debug(null, "isSigned", this, Integer.valueOf(column));

		if ( checkColumns(column) ){
			Object obj = this._rows.get(7).get(column-1);

			if(obj == null){
				return false;
			}

			// Only the text "true", in any letter case, yields true; any other stored text yields
			// false.
			return new Boolean(obj.toString()).booleanValue();
		}

		return false;
	}

	public void setSigned(int column, boolean signed) {

		_provider.debug(null, "setSigned", this, Integer.valueOf(column), Boolean.valueOf(signed));

		if ( checkColumns(column) )
			this._rows.get(7).set(column-1, Boolean.valueOf(signed));
	}

	/**
	 * Only an empty table and the upper bound against the width of row 0 are checked. Callers must
	 * therefore pass a column of 1 or more. The accessors also assume that at least 8 property
	 * rows exist, which init sets out to provide by generating 20 lines.
	 */
	private boolean checkColumns(int column) {

		if (_rows.isEmpty()){
			_provider.debug("WARNING: No data found in ResultSetMetaData, " +
					"most likely metadata for this query was never recorded: " +
					this._query, "checkColumns", this, Integer.valueOf(column));
			return false;
		}
		final int count = this._rows.get(0).size();

		if (column > count){
			// An out-of-range column is logged as an error instead of thrown, so getters return
			// their default (null, 0, parameterModeUnknown, parameterNoNulls or false) and setters
			// do nothing.
			_provider.error(
					"The number of columns is " + count + ", " +
							"but the passed column is " + column, null);
			return false;
		}
		return true;
	}

	/**
	 * Like VirtResultSetMetaData, this never reports wrapping another interface.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}
}
