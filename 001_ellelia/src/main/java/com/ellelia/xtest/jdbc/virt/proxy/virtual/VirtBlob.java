/*
 * Keeps blob content in one in-memory byte array: reads copy or stream a range of it, both
 * setBytes overloads swap in the given array, and free resets it to empty.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class VirtBlob implements Blob 
{
	/**
	 * Starts empty, so length is 0 and reads return nothing until setBytes is called.
	 */
	private byte[] data = new byte[0];

	public long length() throws SQLException {
		return data.length;
	}

	public byte[] getBytes(long pos, int length) throws SQLException {
		// Blob positions are 1-based: pos 4 on 5 bytes with length 10 gives from 3 and count 2,
		// and a pos past the end gives an empty array.
		int from = (int) Math.min(Math.max(pos - 1, 0), data.length);
		int count = Math.min(length, data.length - from);
		byte[] part = new byte[count];
		System.arraycopy(data, from, part, 0, count);
		return part;
	}

	public InputStream getBinaryStream() throws SQLException {
		return new ByteArrayInputStream(data);
	}

	public long position(byte[] pattern, long start) throws SQLException {
		return 0;
	}

	public long position(Blob pattern, long start) throws SQLException {
		return 0;
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException {
		data = bytes;
		return 0;
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		data = bytes;
		return 0;
	}

	public OutputStream setBinaryStream(long pos) throws SQLException {
		return new ByteArrayOutputStream();
	}

	public void truncate(long len) throws SQLException {
		// Does nothing right now.
	}

	/**
	 * pos is 1-based; the part is cut at the end of the data.
	 */
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		int from = (int) Math.min(Math.max(pos - 1, 0), data.length);
		// The length is narrowed to int only after the min, so a huge length still yields just the
		// remaining bytes.
		int count = (int) Math.min(length, data.length - from);
		return new ByteArrayInputStream(data, from, count);
	}

	public void free() throws SQLException {
		data = new byte[0];
	}
}
