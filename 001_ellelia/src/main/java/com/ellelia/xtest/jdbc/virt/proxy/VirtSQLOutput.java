/*
 * Collects the values that an SQLData object writes and stores them in a ResultSetData, one per
 * position, in the order the writes happen. The write methods log their call and argument through
 * the result set's provider. Most of them then hand the value, boxed if it is a primitive, to the
 * private writeObject. That method stores the value at the current position and advances the
 * counter. Positions depend only on call order, so a new instance places its first stored value at
 * position 1, the next at 2, and so on.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.proxy.ResultSetData;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Implements {@link SQLOutput} stream writing interface for scanning complex
 * objects passed in as stored procedure parameter values.
 * 
 * @see java.sql.CallableStatement#setObject(int,
 *      java.lang.Object)
 * @see java.sql.SQLInput
 */
public class VirtSQLOutput implements SQLOutput {

  /**
   * Receives the written values, and its provider supplies the debug logger that every write
   * method calls first.
   */
  private ResultSetData resultSet;
  /**
   * Next position to fill, starting at 1 to match JDBC's 1-based numbering; it only ever grows.
   */
  private int counter = 1;

  public VirtSQLOutput(ResultSetData resultSet) {
    this.resultSet = resultSet;
  }

  /**
   * Shared store step: it stores at the current position and then post-increments. For example, on
   * a new instance, writeInt(7) followed by writeString("a") puts 7 at position 1 and "a" at
   * position 2, leaving counter at 3.
   */
  private void writeObject(Object value) {
    resultSet.setValue(counter++, value);
  }

  @Override
  public void writeString(String x) throws SQLException {
    resultSet.getProvider().debug(null, "writeString(String x)", this, x);
    // A null string is passed on unchanged; this class does no conversion or check.
    writeObject(x);
  }

  @Override
  public void writeBoolean(boolean x) throws SQLException {
    resultSet.getProvider().debug(null, "writeBoolean(boolean x)", this, x);
    // The primitive is autoboxed to a Boolean, so the stored slot holds a wrapper object; the
    // other primitive writers behave the same way.
    writeObject(x);
  }

  @Override
  public void writeByte(byte x) throws SQLException {
    resultSet.getProvider().debug(null, "writeByte(byte x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeShort(short x) throws SQLException {
    resultSet.getProvider().debug(null, "writeShort(short x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeInt(int x) throws SQLException {
    resultSet.getProvider().debug(null, "writeInt(int x) ", this, x);
    writeObject(x);
  }

  @Override
  public void writeLong(long x) throws SQLException {
    resultSet.getProvider().debug(null, "writeLong(long x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeFloat(float x) throws SQLException {
    resultSet.getProvider().debug(null, "writeFloat(float x) ", this, x);
    writeObject(x);
  }

  @Override
  public void writeDouble(double x) throws SQLException {
    resultSet.getProvider().debug(null, "writeDouble(double x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeBigDecimal(BigDecimal x) throws SQLException {
    resultSet.getProvider().debug(null, "writeBigDecimal(BigDecimal x)", this,
        x);
    writeObject(x);
  }

  @Override
  public void writeBytes(byte[] x) throws SQLException {
    resultSet.getProvider().debug(null, "writeBytes(byte[] x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeDate(Date x) throws SQLException {
    resultSet.getProvider().debug(null, "writeDate(Date x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeTime(Time x) throws SQLException {
    resultSet.getProvider().debug(null, "writeTime(Time x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeTimestamp(Timestamp x) throws SQLException {
    resultSet.getProvider().debug(null, "writeTimestamp(Timestamp x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeCharacterStream(Reader x) throws SQLException {
    resultSet.getProvider().debug(null, "writeCharacterStream(Reader x)", this,
        x);
    // The reader itself is stored, and this method does not read from it.
    writeObject(x);
  }

  @Override
  public void writeAsciiStream(InputStream x) throws SQLException {
    resultSet.getProvider()
        .debug(null, "writeBinaryStream(InputStream x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeBinaryStream(InputStream x) throws SQLException {
    resultSet.getProvider()
        .debug(null, "", this, x);
    writeObject(x);
  }

  @Override
  public void writeObject(SQLData x) throws SQLException {
    resultSet.getProvider().debug(null, "writeObject(SQLData x)", this, x);
    // The cast to Object selects the private overload; without it the call would resolve to this
    // public SQLData overload and recurse without end.
    writeObject((Object) x);
  }

  @Override
  public void writeRef(Ref x) throws SQLException {
    resultSet.getProvider().debug(null, "writeRef(Ref x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeBlob(Blob x) throws SQLException {
    resultSet.getProvider().debug(null, "writeBlob(Blob x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeClob(Clob x) throws SQLException {
    resultSet.getProvider().debug(null, "writeClob(Clob x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeStruct(Struct x) throws SQLException {
    resultSet.getProvider()
        .debug("UNIMPLEMENTED Method", " writeStruct(Struct x)", this, x);
  }

  @Override
  public void writeArray(Array x) throws SQLException {
    resultSet.getProvider()
    .debug("UNIMPLEMENTED Method", "writeArray(Array x)", this, x);
  }

  @Override
  public void writeURL(URL x) throws SQLException {
    resultSet.getProvider().debug(null, "writeURL(URL x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeNString(String x) throws SQLException {
    // National-character strings take the same storage path as writeString, and nothing records
    // which of the two was used.
    resultSet.getProvider().debug(null, "writeNString(String x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeNClob(NClob x) throws SQLException {
    resultSet.getProvider().debug(null, "writeNClob(NClob x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeRowId(RowId x) throws SQLException {
    resultSet.getProvider().debug(null, "writeRowId(RowId x)", this, x);
    writeObject(x);
  }

  @Override
  public void writeSQLXML(SQLXML x) throws SQLException {
    resultSet.getProvider().debug(null, "writeSQLXML(SQLXML x)", this, x);
    writeObject(x);
  }
}
