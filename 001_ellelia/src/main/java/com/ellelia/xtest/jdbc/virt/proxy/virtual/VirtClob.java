/*
 * A java.sql.Clob that holds no content of its own: each method reports its call and arguments
 * through the provider's debug output, and nothing written is kept. Read-side calls pass the label
 * "UNIMPLEMENTED Method" and return 0 or null. Write-side calls pass a null label and either
 * return a character count or hand back a fresh in-memory stream.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class VirtClob implements Clob {

	/**
	 * The only state; every method sends its debug report here.
	 */
	private final IConfigurationProvider provider;

	public VirtClob(IConfigurationProvider provider){
		this.provider = provider;
	}

	@Override
	public long length() throws SQLException {
		provider.debug("UNIMPLEMENTED Method", "length", this);
		return 0;
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		provider.debug("UNIMPLEMENTED Method", "getSubString", this, Long.valueOf(pos), Integer.valueOf(length));
		return null;
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		provider.debug("UNIMPLEMENTED Method", "getCharacterStream", this);
		return null;
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		provider.debug("UNIMPLEMENTED Method", "getAsciiStream", this);
		return null;
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		provider.debug("UNIMPLEMENTED Method", "position", this, searchstr, Long.valueOf(start));
		return 0;
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		provider.debug("UNIMPLEMENTED Method", "position", this, searchstr, Long.valueOf(start));
		return 0;
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		provider.debug(null, "setString", this, Long.valueOf(pos), str);
		// Reports the whole string as written by returning its length, or 0 for null; for example
		// "abc" gives 3. pos is logged but has no other effect.
		return str == null ? 0: str.length();
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		provider.debug(null, "setString", this, str, Integer.valueOf(offset), Integer.valueOf(len));
		// Returns len unchanged, without checking it against str or offset. Unlike the other
		// overload, pos is left out of the debug report.
		return len;
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		provider.debug(null, "setAsciiStream", this, Long.valueOf(pos));
		// Each call returns a new buffer that this object does not keep, so bytes written to it
		// are never seen by later reads through this Clob.
		return new ByteArrayOutputStream();
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		provider.debug(null, "setCharacterStream", this, Long.valueOf(pos));
		// As with setAsciiStream, the writer is not kept, so characters written to it cannot be
		// read back through this Clob.
		return new CharArrayWriter();
	}

	@Override
	public void truncate(long len) throws SQLException {
		provider.debug("UNIMPLEMENTED Method", "truncate", this, Long.valueOf(len));
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		provider.debug("UNIMPLEMENTED Method", "getCharacterStream", this, Long.valueOf(pos), Long.valueOf(length));
		return null;
	}

	@Override
	public void free() throws SQLException {
		provider.debug(null, "free", this);
	}
}
