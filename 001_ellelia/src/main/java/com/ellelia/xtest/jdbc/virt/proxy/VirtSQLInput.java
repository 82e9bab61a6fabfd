/*
 * The constructor moves the result set onto its first row. Each read method logs its own name
 * through the result set's provider, then reads the column at counter and increments it, so the
 * order of read calls has to match the column order. wasNull reports on whichever column was read
 * last. readArray logs and returns null without reading a column or moving the counter.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtResultSet;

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
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/*
 * Reads the attributes in order from the columns of the current row of a virtual result set.
 */
public class VirtSQLInput implements SQLInput {

	/**
	 * Virtual result set positioned on the row being read; it is also the source of the provider
	 * used for debug output.
	 */
	private VirtResultSet rs;
	/**
	 * Next column to read, 1-based as in JDBC. Example: readString then readInt read columns 1 and
	 * 2 and leave the counter at 3.
	 */
	private int counter = 1;
    
	public VirtSQLInput(VirtResultSet resultSet) {
		rs = resultSet;
		try {
			// Moves onto the first row before any read; its boolean result is not used and an
			// SQLException is dropped, so construction still completes.
			rs.next();
		} catch (SQLException e) {
			// ignored
		}
	}

	public String readString() throws SQLException {
		rs.getProvider().debug(null, "readString()", this);
		// The post-increment is evaluated as the argument before the getter runs, so a read that
		// throws still moves the counter to the next column.
		return rs.getString(counter++);
	}

	public boolean readBoolean() throws SQLException {
		rs.getProvider().debug(null, "readBoolean()", this);
		return rs.getBoolean(counter++);
	}

	public byte readByte() throws SQLException {
		rs.getProvider().debug(null, "readByte() ", this);
		return rs.getByte(counter++);
	}

	public short readShort() throws SQLException {
		rs.getProvider().debug(null, "readShort()", this);
		return rs.getShort(counter++);
	}

	public int readInt() throws SQLException {
		rs.getProvider().debug(null, "readInt()", this);
		return rs.getInt(counter++);
	}

	public long readLong() throws SQLException {
		rs.getProvider().debug(null, "readLong()", this);
		return rs.getLong(counter++);
	}

	public float readFloat() throws SQLException {
		rs.getProvider().debug(null, "readFloat()", this);
		return rs.getFloat(counter++);
	}

	public double readDouble() throws SQLException {
		rs.getProvider().debug(null, "readDouble()", this);
		return rs.getDouble(counter++);
	}

	public BigDecimal readBigDecimal() throws SQLException {
		rs.getProvider().debug(null, "readBigDecimal()", this);
		return rs.getBigDecimal(counter++);
	}

	public byte[] readBytes() throws SQLException {
		rs.getProvider().debug(null, "readBytes()", this);
		return rs.getBytes(counter++);
	}

	public Date readDate() throws SQLException {
		rs.getProvider().debug(null, "readDate()", this);
		return rs.getDate(counter++);
	}

	public Time readTime() throws SQLException {
		rs.getProvider().debug(null, "readTime()", this);
		return rs.getTime(counter++);
	}

	public Timestamp readTimestamp() throws SQLException {
		rs.getProvider().debug(null, "readTimestamp()", this);
		return rs.getTimestamp(counter++);
	}

	public Reader readCharacterStream() throws SQLException {
		rs.getProvider().debug(null, "readCharacterStream()", this);
		return rs.getCharacterStream(counter++);
	}

	public InputStream readAsciiStream() throws SQLException {
		rs.getProvider().debug(null, "readAsciiStream()", this);
		return rs.getAsciiStream(counter++);
	}

	public InputStream readBinaryStream() throws SQLException {
		rs.getProvider().debug(null, "readBinaryStream()", this);
		return rs.getBinaryStream(counter++);
	}

	/**
	 * Logged with a hint that the column may hold a Struct; the value is returned from getObject
	 * as it is.
	 */
	public Object readObject() throws SQLException {
		rs.getProvider().debug("Possible attempt to read a Struct.", "readObject()", this);
		return rs.getObject(counter++);
	}

	public Ref readRef() throws SQLException {
		rs.getProvider().debug(null, "readRef()", this);
		return rs.getRef(counter++);
	}

	public Blob readBlob() throws SQLException {
		rs.getProvider().debug(null, "readBlob()", this);
		return rs.getBlob(counter++);
	}

	public Clob readClob() throws SQLException {
		rs.getProvider().debug(null, "readClob()", this);
		return rs.getClob(counter++);
	}

	/**
	 * The counter is unchanged here, so the following read takes the column this one would have
	 * used.
	 */
	public Array readArray() throws SQLException {
		rs.getProvider().debug("UNIMPLEMENTED Method", "readArray()", this);
		return null;
	}

	public boolean wasNull() throws SQLException {
		rs.getProvider().debug(null, "wasNull()", this);
		// Takes no column index and reports on the last read, so it must follow directly after the
		// read it concerns.
		return rs.wasNull();
	}

	public URL readURL() throws SQLException {
		rs.getProvider().debug(null, "readURL()", this);
		return rs.getURL(counter++);
	}

	public NClob readNClob() throws SQLException {
		rs.getProvider().debug(null, "readNClob()", this);
		return rs.getNClob(counter++);
	}

	public String readNString() throws SQLException {
		rs.getProvider().debug(null, "readNString()", this);
		return rs.getNString(counter++);
	}

	public SQLXML readSQLXML() throws SQLException {
		rs.getProvider().debug(null, "readSQLXML()", this);
		return rs.getSQLXML(counter++);
	}

	public RowId readRowId() throws SQLException {
		rs.getProvider().debug(null, "readRowId()", this);
		return rs.getRowId(counter++);
	}

}
