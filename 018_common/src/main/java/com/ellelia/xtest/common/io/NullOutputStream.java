package com.ellelia.xtest.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An <code>OutputStream</code> that just counts the number of bytes output, which is
 * obtained via {@link #getNumBytesWritten()}.
 */
public class NullOutputStream extends OutputStream {

	/**
	 * Counts bytes only and keeps no data; the int count wraps past about 2 GiB.
	 */
	private int _numBytesWritten = 0;

	public NullOutputStream() {
	}

	/** The number of bytes that have been written. */
	public int getNumBytesWritten() {
		return _numBytesWritten;
	}

	@Override
	public void write( int b ) throws IOException {
		_numBytesWritten++;
	}

	@Override
	public void write( byte[] b ) throws IOException {
		// Adds the lengths without checking bounds; a null array throws NullPointerException.
		_numBytesWritten += b.length;
	}

	@Override
	public void write( byte[] b, int off, int len ) throws IOException {
		_numBytesWritten+= len;
	}

}
