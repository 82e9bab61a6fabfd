/*
 * Implements a CallableStatement whose out parameters are answered from recorded data.
 * registerOutParameter records each parameter's SQL type, and optionally a type name, keyed by the
 * index or name used. The typed getters, through getObject or getString, reach getVirtObject,
 * which fetches cursor, array and struct values from the virtualization server and other values
 * from the current VirtResultSet, then converts them to the registered type. Named setters all end
 * in setObject(String,Object), which stores the value on the SQLQuery. In virtualize mode 4,
 * registration and named setObject are also forwarded to a CallableStatement from _creator, which
 * also answers reads that the recorded data leaves null.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.virtualize.config.jdbc.IVritCallableStatement;
import com.ellelia.virtualize.config.proxy.Base64;
import com.ellelia.virtualize.config.proxy.ResultSetData;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.driver.XStreamUtil;
import com.ellelia.xtest.jdbc.virt.proxy.server.VirtualizationServerConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class VirtCallableStatement extends VirtPreparedStatement implements IVritCallableStatement
{

	/**
	 * Vendor cursor type codes; getVirtData treats these, like Types.ARRAY and Types.STRUCT, as
	 * out parameters fetched from the virtualization server as whole result sets.
	 */
	private static final int ORACLE_CURSOR = -10;
	private static final int DB2_CURSOR = -100008;

	/**
	 * Registered SQL type per out parameter, keyed by the Integer index or the String name exactly
	 * as registered, so a parameter registered as 1 is not found when read as "1"; a getter for an
	 * unregistered key throws SQLException.
	 */
	protected Map<Object, Integer> _outParamTypes = new HashMap<Object, Integer>();
	/**
	 * Optional type name per out parameter, with the same keys as _outParamTypes; only the
	 * Types.ARRAY path uses it, as the VirtArray type name, and it stays null when a registration
	 * gave none.
	 */
	protected Map<Object, String> _outParamTypeName = new HashMap<Object, String>();
	/**
	 * Set by each getVirtObject call to whether the fetched value was null, so wasNull reflects
	 * only the most recent out-parameter read; it is false until the first read.
	 */
	private boolean _wasNull = false;

	public VirtCallableStatement(IVirtConnection connection, SQLQuery sql, int resultSetType,
	      int resultSetConcurrency, int resultSetHoldability, IConfigurationProvider provider)
	{
		super(connection, sql, 2, resultSetType, resultSetConcurrency, resultSetHoldability,
			provider);
	}

	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		// The type is recorded before any forwarding so reads work in every mode; in mode 4 the
		// live statement from _creator gets the same registration so its value can serve as the
		// fallback in getVirtObject.
		_outParamTypes.put(parameterIndex, sqlType);
		if (_provider.getVirtualizeMode() == 4)
		{
			CallableStatement cs = (CallableStatement) _creator.get(_provider);
			cs.registerOutParameter(parameterIndex, sqlType);
		}
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		// The scale is not kept; reads convert by SQL type alone.
		registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		return _wasNull;
	}

	@Override
	public String getString(int parameterIndex) throws SQLException
	{
		Object obj = getObject(parameterIndex);
		if (obj == null)
		{
			return null;
		}
		// Null when the out parameter was null; otherwise the toString of the value already
		// converted by getObjectAsSqlType.
		return obj.toString();
	}

	@Override
	public String getString(String parameterName) throws SQLException
	{
		Object obj = getObject(parameterName);
		if (obj == null)
		{
			return null;
		}
		return obj.toString();
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		Object obj = getObject(parameterIndex);
		if (obj == null)
		{
			return false;
		}
		// new Boolean(String) is true only for "true" in any letter case, so values such as "1" or
		// "Y" read as false.
		return new Boolean(obj.toString()).booleanValue();
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException
	{
		Object obj = getObject(parameterName);
		if (obj == null)
		{
			return false;
		}
		return new Boolean(obj.toString()).booleanValue();
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException
	{
		// Goes through getString, so the converted value's text is what gets Base64-decoded.
		return getVirtByte(getString(parameterIndex));
	}

	@Override
	public byte getByte(String parameterName) throws SQLException
	{
		return getVirtByte(getString(parameterName));
	}

	/**
	 * Reads a single byte from its Base64 text: null gives 0, a decoding of exactly one byte
	 * returns that byte, and any other outcome logs and falls back to parsing the text as a
	 * decimal byte, which throws NumberFormatException for non-numeric text.
	 */
	private byte getVirtByte(String str)
	{
		if (str == null)
		{
			return 0;
		}

		byte[] decoded = new byte[0];
		try
		{
			decoded = Base64.decode(str);
		}
		catch (IOException e)
		{
			// On a decode failure decoded keeps its empty array, so the message reports size 0 and
			// the code falls through to the decimal fallback below.
			_provider.error("Failed to decode a base64 string " + decoded.length + " for byte: " + str, e);
		}
		if (decoded.length == 1)
		{
			return decoded[0];
		}
		else
		{
			_provider.error(
				"Failed to decode a base64 string into a single byte. Got size " + decoded.length + " for byte: " + str,
				null);
			return new Byte(str).byteValue();
		}
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException
	{
		String str = getString(parameterIndex);
		if (str == null)
		{
			return 0;
		}
		// new Short(String) parses decimal text; a non-numeric or fractional string such as "1.5"
		// throws NumberFormatException rather than SQLException.
		return new Short(str).shortValue();
	}

	@Override
	public short getShort(String parameterName) throws SQLException
	{
		String str = getString(parameterName);
		if (str == null)
		{
			return 0;
		}
		return new Short(str).shortValue();
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException
	{
		Object obj = getObject(parameterIndex);
		if (obj == null)
		{
			return 0;
		}
		// Integer.parseInt runs on the converted value's text: a NUMERIC out parameter stored as
		// "12.0" becomes BigDecimal 12.0, prints as "12.0" and fails to parse as an int.
		return Integer.parseInt(obj.toString());
	}

	@Override
	public int getInt(String parameterName) throws SQLException
	{
		Object obj = getObject(parameterName);
		if (obj == null)
		{
			return 0;
		}
		return Integer.parseInt(obj.toString());
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException
	{
		String str = getString(parameterIndex);
		if (str == null)
		{
			return 0;
		}
		// Long parsing of the text follows the same rule as getShort: fractional text throws
		// NumberFormatException.
		return new Long(str).longValue();
	}

	@Override
	public long getLong(String parameterName) throws SQLException
	{
		String str = getString(parameterName);
		if (str == null)
		{
			return 0;
		}
		return new Long(str).longValue();
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException
	{
		String str = getString(parameterIndex);
		if (str == null)
		{
			return 0;
		}
		// Float accepts fractional and exponent text, so "1.5e2" gives 150.0.
		return new Float(str).floatValue();
	}

	@Override
	public float getFloat(String parameterName) throws SQLException
	{
		String str = getString(parameterName);
		if (str == null)
		{
			return 0;
		}
		return new Float(str).floatValue();
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException
	{
		String str = getString(parameterIndex);
		if (str == null)
		{
			return 0;
		}
		return new Double(str).doubleValue();
	}

	@Override
	public double getDouble(String parameterName) throws SQLException
	{
		String str = getString(parameterName);
		if (str == null)
		{
			return 0;
		}
		return new Double(str).doubleValue();
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		return toBytes(getObject(parameterIndex));
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException
	{
		return toBytes(getObject(parameterName));
	}

	/**
	 * A byte[] value is returned as the same array, not a copy; any other value is treated as
	 * Base64 text, and null stays null.
	 */
	private byte[] toBytes(Object obj) throws SQLException
	{
		if (obj instanceof byte[])
		{
			return (byte[]) obj;
		}
		return getVirtBytes(obj == null ? null : obj.toString());
	}

	private byte[] getVirtBytes(String str) throws SQLException
	{
		if (str == null)
		{
			return null;
		}

		try
		{
			return Base64.decode(str);
		}
		catch (IOException e)
		{
			_provider.error("Failed to decode a base64 string into a byte array. String: " + str, e);
			// A decoding failure is logged with the text and raised as SQLException, unlike
			// getVirtByte, which falls back to parsing.
			throw new SQLException("Failed to decode a base64 string into a byte array: " + e.getMessage());
		}

	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException
	{
		Object obj = getObject(parameterIndex);
		if (obj == null)
		{
			return null;
		}
		// The value object itself, not its string, is handed to parseDate with no calendar.
		return VirtResultSet.parseDate(obj, null);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException
	{
		Object obj = getObject(parameterName);
		if (obj == null)
		{
			return null;
		}
		return VirtResultSet.parseDate(obj, null);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException
	{
		return getVirtTime(getString(parameterIndex), null);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException
	{
		return getVirtTime(getString(parameterName), null);
	}

	/**
	 * Shared by all getTime overloads; a ParseException is logged and rethrown as SQLException
	 * carrying the query text.
	 */
	private Time getVirtTime(String val, Calendar cal) throws SQLException
	{
		try
		{
			return VirtResultSet.parseTime(val, cal);
		}
		catch (ParseException e)
		{
			_provider.error("Error creating a Time object from " + val, e);
			throw new SQLException(_sql + ": " + e.getMessage());
		}
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		return getVirtTimestamp(getString(parameterIndex), null);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		return getVirtTimestamp(getString(parameterName), null);
	}

	private Timestamp getVirtTimestamp(String time, Calendar cal) throws SQLException
	{
		try
		{
			return VirtResultSet.parseTimestamp(time, cal);
		}
		catch (ParseException e)
		{
			// Unlike getVirtTime, the parse failure is not logged; the query text and the parse
			// message are joined by a newline.
			throw new SQLException(_sql + "\n" + e.getMessage());
		}
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException
	{
		return getVirtObject(parameterIndex);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException
	{
		return getVirtObject(parameterName);
	}

	/**
	 * Resolves one out parameter: looks up its registered type, fetches raw data for it, falls
	 * back to the live statement in mode 4, records null-ness for wasNull and converts the result
	 * to the registered type.
	 */
	private Object getVirtObject(Object key) throws SQLException
	{
		// The string form names the parameter in messages and in getVirtData's lookups, so index 2
		// becomes "out=2" or "out:2" there.
		String parameterName = key.toString();
		Integer sqlType = _outParamTypes.get(key);
		if (sqlType == null)
		{
			throw new SQLException("Missing Out Parameter SQLType for parameter: " + parameterName);
		}

		String sqlTypeName = _outParamTypeName.get(key);

		_provider.debug("callable getObject: " + parameterName + " SqlType: " + Integer.toString(sqlType));

		Object ret = getVirtData(sqlType.intValue(), key.toString(), sqlTypeName);
		// The live statement is consulted only in mode 4 and only when the recorded data gave
		// null; its value still passes through the conversion below.
		if ((ret == null) && (_provider.getVirtualizeMode() == 4))
		{
			if (key instanceof Integer)
			{
				ret = ((CallableStatement) _creator.get(_provider)).getObject(((Integer) key).intValue());
			}
			else
			{
				ret = ((CallableStatement) _creator.get(_provider)).getObject(parameterName);
			}
		}
		// Set before conversion, so a value that fails conversion still counts as non-null.
		_wasNull = (ret == null);
		if (ret == null)
		{
			return null;
		}
		return getObjectAsSqlType(sqlType, ret);
	}

	/**
	 * Converts a raw value, usually text, to the Java type for its registered SQL type; for
	 * example INTEGER "42" becomes Integer 42. Any failure, such as INTEGER "abc", is logged and
	 * the raw value is returned unchanged, and types without a case, such as DATE, TIMESTAMP,
	 * SMALLINT, cursors, ARRAY and STRUCT, pass through as they are.
	 */
	private Object getObjectAsSqlType(Integer sqlType, Object object)
	{
		try
		{

			// sqlType is never null here, since getVirtObject throws for an unregistered key
			// before calling.
			switch (sqlType)
			{
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.CHAR:
					return object.toString();
				case Types.INTEGER:
					return Integer.parseInt(object.toString());
				case Types.REAL:
					return Float.parseFloat(object.toString());
				case Types.DECIMAL:
				case Types.NUMERIC:
					return new BigDecimal(object.toString());
				case Types.BOOLEAN:
				case Types.BIT:
					return Boolean.parseBoolean(object.toString());
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
					// Binary values may already be byte arrays; text is Base64-decoded, and a
					// decode failure is caught below, so the text itself is returned.
					return object instanceof byte[] ? object : getVirtBytes(object.toString());
				case Types.DOUBLE:
				case Types.FLOAT:
					return Double.parseDouble(object.toString());
				case Types.BIGINT:
					return Long.parseLong(object.toString());
				case Types.TINYINT:
					return Byte.parseByte(object.toString());
			}
		}
		catch (Throwable t)
		{
			_provider.error("Error converting out parameter to sql type=" + sqlType, t);
			return object;
		}

		_provider.debug("No conversion for out parameter of sql type=" + sqlType, "getObjectAsSqlType", this);
		return object;
	}

	/**
	 * Fetches the raw out-parameter value. Cursor, ARRAY and STRUCT types are requested from the
	 * virtualization server as a separate result set keyed by the query plus "out=<name>"; every
	 * other type is read from the statement's current result set under "out:<name>". Returns null
	 * when no data is found.
	 */
	private Object getVirtData(int sqlType, String parameterName, String sqlTypeName) throws SQLException
	{
		_provider.debug("Obtaining out parameter for  sqlType and parameterName", "getVirtData", this, sqlType,
			parameterName);

		SQLQuery outQuery = null;
		ResultSetData rsdata = null;
		if ((sqlType == ORACLE_CURSOR) || (sqlType == DB2_CURSOR) || (sqlType == Types.ARRAY)
			|| (sqlType == Types.STRUCT))
		{
			outQuery = new SQLQuery(_sql, "out=" + parameterName);
			_provider.debug("Obtaining out parameter result set data from the virtualization server...", "getVirtData",
				this, outQuery);
			rsdata = VirtualizationServerConnector.getResultSetData(outQuery);
			// Returning null here lets getVirtObject try the live statement in mode 4.
			if ((rsdata == null) || rsdata.getNoResultSetFound())
			{
				return null;
			}
			VirtResultSet vrs = new VirtResultSet(this, rsdata, _cursorName, _resultSetConcurrency, _provider);
			if (sqlType == Types.STRUCT)
			{
				// A struct is the first row's first column, text that XStreamUtil turns back into
				// an object.
				vrs.next();
				return XStreamUtil.getObject(vrs.getString(1), _provider);
			}
			else if (sqlType == Types.ARRAY)
			{
				ArrayList<Object> list = new ArrayList<Object>();
				// An array is column 1 of every row, in row order, wrapped with the registered
				// type name.
				while (vrs.next())
				{
					list.add(vrs.getObject(1));
				}
				return new VirtArray(list.toArray(), sqlTypeName, sqlType);
			}
			// Cursor types return the whole result set, which getObjectAsSqlType passes through
			// unchanged.
			return vrs;
		}
		_provider.debug("Obtaining out parameter from Result Set.", "getVirtData", this, sqlType, parameterName);
		ResultSet rs = getResultSet();
		// Scalar out values are read only from a VirtResultSet; with no current result set,
		// instanceof is false and null is returned.
		if (!(rs instanceof VirtResultSet))
		{
			_provider.debug("No VirtResultSet available, returning null.", "getVirtData", this, sqlType, parameterName);
			return null;
		}
		return ((VirtResultSet) rs).getOutParameter(("out:" + parameterName));
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		Object obj = getObject(parameterIndex);
		if (obj == null)
		{
			return null;
		}
		// Built from the converted value's text, so a DOUBLE 0.1 gives BigDecimal 0.1 rather than
		// the binary expansion that new BigDecimal(double) would give.
		return new BigDecimal(obj.toString());
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		Object obj = getObject(parameterName);
		if (obj == null)
		{
			return null;
		}
		return new BigDecimal(obj.toString());
	}

	@SuppressWarnings("deprecation")
	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		// The scale is ignored; the value keeps the scale of its text.
		return getBigDecimal(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
	{
		// The type map is only logged; the value is the same as from getObject without it.
		_provider.debug("NYI - getObject with a type map", "getObject", map.size());
		return getObject(parameterIndex);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
	{
		_provider.debug("NYI - getObject with a type map", "getObject", map.size());
		return getObject(parameterName);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException
	{
		_provider.debug("NYI", "getRef", parameterIndex);
		return null;
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException
	{
		_provider.debug("NYI", "getRef", parameterName);
		return null;
	}

	/**
	 * Turns an out-parameter value into a Blob via VirtResultSet.getBlob; a null value gives null,
	 * and a non-null value for which that call returns null gives an empty VirtBlob.
	 */
	private Blob getBlob(Object object) throws SQLException
	{
		if (object == null)
		{
			_provider.debug("Null Blob.", "getBlob", this, object);
			return null;
		}
		_provider.debug("Creating Blob from data.", "getBlob", this);
		Blob blob = VirtResultSet.getBlob(object, _provider);
		if (blob != null)
		{
			_provider.debug("Blob created.", "getBlob", this);
			return blob;
		}
		_provider.debug("Returning default Empty Blob.", "getBlob", this, object);
		return new VirtBlob();
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException
	{
		_provider.debug(null, "getBlob", this, parameterIndex);
		return getBlob(getObject(parameterIndex));
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException
	{
		_provider.debug(null, "getBlob", this, parameterName);
		return getBlob(getObject(parameterName));
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException
	{
		_provider.debug("NYI", "getClob", this, parameterIndex);
		return null;
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException
	{
		_provider.debug("NYI", "getClob", this, parameterName);
		return null;
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException
	{
		_provider.debug(null, "getArray", this, parameterIndex);
		// Calls getVirtObject directly; a value that is not an Array, such as a String from a
		// VARCHAR registration, throws ClassCastException.
		Object obj = getVirtObject(parameterIndex);
		if (obj == null)
		{
			return null;
		}
		return (Array) obj;
	}

	@Override
	public Array getArray(String parameterName) throws SQLException
	{
		_provider.debug(null, "getArray", this, parameterName);
		Object obj = getVirtObject(parameterName);
		if (obj == null)
		{
			return null;
		}
		return (Array) obj;
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		Object obj = getObject(parameterIndex);
		if (obj == null)
		{
			return null;
		}
		return VirtResultSet.parseDate(obj, cal);
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		Object obj = getObject(parameterName);
		if (obj == null)
		{
			return null;
		}
		return VirtResultSet.parseDate(obj, cal);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		return getVirtTime(getString(parameterIndex), cal);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		return getVirtTime(getString(parameterName), cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		return getVirtTimestamp(getString(parameterIndex), cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		return getVirtTimestamp(getString(parameterName), cal);
	}

	@Override
	public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException
	{
		// The type name is stored first so that a later ARRAY read can label its VirtArray with
		// it.
		_outParamTypeName.put(paramIndex, typeName);
		registerOutParameter(paramIndex, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		// Named registrations use the String key, separate from index keys; mode 4 forwards to the
		// live statement just as the index version does.
		_outParamTypes.put(parameterName, sqlType);
		if (_provider.getVirtualizeMode() == 4)
		{
			CallableStatement cs = (CallableStatement) _creator.get(_provider);
			cs.registerOutParameter(parameterName, sqlType);
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		_outParamTypeName.put(parameterName, typeName);
		registerOutParameter(parameterName, sqlType);
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException
	{
		return getVirtURL(getString(parameterIndex));
	}

	@Override
	public URL getURL(String parameterName) throws SQLException
	{
		return getVirtURL(getString(parameterName));
	}

	/**
	 * A malformed URL is logged and read as null rather than raising SQLException.
	 */
	private URL getVirtURL(String url)
	{
		if (url == null)
		{
			return null;
		}
		try
		{
			return new URL(url);
		}
		catch (MalformedURLException e)
		{
			_provider.error("getURL", e);
		}
		return null;
	}

	@Override
	public void setURL(String parameterName, URL val) throws SQLException
	{
		this.setObject(parameterName, val);
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		// The SQL type is not kept; the parameter is stored as a null value.
		this.setObject(parameterName, null);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		this.setObject(parameterName, Boolean.valueOf(x));
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException
	{
		this.setObject(parameterName, Byte.valueOf(x));
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException
	{
		this.setObject(parameterName, Short.valueOf(x));
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException
	{
		this.setObject(parameterName, Integer.valueOf(x));
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException
	{
		this.setObject(parameterName, Long.valueOf(x));
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException
	{
		this.setObject(parameterName, Float.valueOf(x));
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException
	{
		this.setObject(parameterName, Double.valueOf(x));
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		// The bytes are decoded with the platform default charset, and the text is stored through
		// setCharacterStream.
		this.setCharacterStream(parameterName, new InputStreamReader(x), length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		// The length is not passed on; if readAll returns null, nothing is stored and any earlier
		// value stays.
		byte[] bytes = readAll(x);
		if (bytes != null)
		{
			this.setBytes(parameterName, bytes);
		}
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	/**
	 * The single store point for named in-parameters: the value goes onto the SQLQuery under its
	 * name, and in mode 4 it is also set on the live statement.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException
	{
		_sql.setParameterValue(parameterName, x);
		if (_provider.getVirtualizeMode() == 4)
		{
			CallableStatement cs = (CallableStatement) _creator.get(_provider);
			cs.setObject(parameterName, x);
		}
	}

	/**
	 * Reads the reader to its end in 4096-char chunks and stores the text; the length is ignored,
	 * which is why the overloads without a length can pass -1. The reader is closed afterwards,
	 * and closing the BufferedReader also closes the caller's reader.
	 */
	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		BufferedReader br = new BufferedReader(reader);
		char[] buf = new char[4096];
		int n;
		StringBuffer sb = new StringBuffer();
		try
		{
			while ((n = br.read(buf)) != -1)
			{
				sb.append(buf, 0, n);
			}
			// The text is stored only after the whole stream has been read; an IOException
			// mid-read is logged and nothing is stored.
			setObject(parameterName, sb.toString());
		}
		catch (IOException e)
		{
			_provider.error("when reading", e);
		}
		finally
		{
			try
			{
				br.close();
			}
			catch (IOException e)
			{
				_provider.error("when closing", e);
			}
		}
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		// The calendar is ignored; the Date is stored as given.
		this.setObject(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		this.setObject(parameterName, null);
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		_provider.debug("NYI", "getRowId", parameterIndex);
		return null;
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException
	{
		_provider.debug("NYI", "getRowId", parameterName);
		return null;
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException
	{
		_provider.debug("NYI", "getNClob", parameterIndex);
		return null;
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException
	{
		_provider.debug("NYI", "getNClob", parameterName);
		return null;
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		_provider.debug("NYI", "getSQLXML", parameterIndex);
		return null;
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		_provider.debug("NYI", "getSQLXML", parameterName);
		return null;
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException
	{
		return getString(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException
	{
		return getString(parameterName);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		return getCharacterStream(parameterIndex);
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		return getCharacterStream(parameterName);
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		String str = getString(parameterIndex);
		// A null string gives a null reader rather than an empty one.
		return str == null ? null : new StringReader(str);
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		String str = getString(parameterName);
		return str == null ? null : new StringReader(str);
	}

	/**
	 * The out parameter is read as its registered SQL type, so the class must fit that type.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		// Class.cast lets null through, so a null out parameter returns null; an INTEGER parameter
		// converts to Integer, so asking for Long.class throws ClassCastException.
		return type.cast(getObject(parameterIndex));
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		return type.cast(getObject(parameterName));
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		this.setObject(parameterName, x);
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException
	{
		this.setObject(parameterName, value);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
	{
		// The long length is narrowed to int, but setCharacterStream ignores it anyway.
		this.setCharacterStream(parameterName, value, (int) length);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException
	{
		this.setCharacterStream(parameterName, value, -1);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		// An NClob is stored like a Clob, as its full text.
		this.setClob(parameterName, value);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException
	{
		this.setCharacterStream(parameterName, reader, (int) length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException
	{
		this.setCharacterStream(parameterName, reader, -1);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException
	{
		if (x == null)
		{
			this.setObject(parameterName, null);
		}
		else
		{
			// A Clob is copied as text through its character stream; its length is narrowed to int
			// but not used for reading.
			this.setCharacterStream(parameterName, x.getCharacterStream(), (int) x.length());
		}
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException
	{
		this.setCharacterStream(parameterName, reader, (int) length);
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException
	{
		this.setCharacterStream(parameterName, reader, -1);
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		// A Blob is stored as a byte array of its whole content, read from position 1 since Blob
		// positions are 1-based.
		this.setObject(parameterName, x == null ? null : x.getBytes(1L, (int) x.length()));
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
	{
		this.setBinaryStream(parameterName, inputStream, (int) length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException
	{
		this.setBinaryStream(parameterName, inputStream, -1);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		// SQLXML values are stored as their string form.
		this.setObject(parameterName, xmlObject == null ? null : xmlObject.getString());
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		this.setAsciiStream(parameterName, x, (int) length);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		this.setAsciiStream(parameterName, x, -1);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		this.setBinaryStream(parameterName, x, (int) length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		this.setBinaryStream(parameterName, x, -1);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
	{
		this.setCharacterStream(parameterName, reader, (int) length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException
	{
		this.setCharacterStream(parameterName, reader, -1);
	}
}
