package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

/**
 * SQL array held in memory: the elements with their base type. Recorded arrays are stored as XML
 * of this class, and virtual out parameters of type ARRAY are answered with it.
 */
public class VirtArray implements Array
{
  private Object[] _array;

  private final String _baseTypeName;

  private final int _baseType;

  public VirtArray(Object[] array, String baseTypeName, int baseType)
  {
    _array = array;
    _baseTypeName = baseTypeName;
    _baseType = baseType;
  }

  public String getBaseTypeName() throws SQLException
  {
    return _baseTypeName;
  }

  public int getBaseType() throws SQLException
  {
    return _baseType;
  }

  public Object getArray() throws SQLException
  {
    // Returns the held array itself, not a copy, so changes made by the caller show in later
    // calls.
    return _array;
  }

  public Object getArray(Map<String, Class<?>> map) throws SQLException
  {
    // The type map is ignored and the elements are returned as stored.
    return _array;
  }

  /**
   * index is 1-based as in JDBC; count is cut at the end of the array.
   */
  public Object getArray(long index, int count) throws SQLException
  {
    if (_array == null)
    {
      return null;
    }
    // Example: with 3 elements, index 2 and count 5, from is 1 and the last two elements are
    // copied. An index of length + 1 gives an empty array.
    int from = (int) index - 1;
    if (from < 0 || from > _array.length)
    {
      throw new SQLException("Array index out of range: " + index);
    }
    return Arrays.copyOfRange(_array, from, Math.min(_array.length, from + count));
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    return getArray(index, count);
  }

  public ResultSet getResultSet() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  public ResultSet getResultSet(long index, int count) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  public void free() throws SQLException
  {
    // After free, every getArray form returns null.
    _array = null;
  }
}
