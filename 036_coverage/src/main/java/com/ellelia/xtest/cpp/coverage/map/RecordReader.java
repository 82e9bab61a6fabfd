/*
 * Reads a coverage data file one record at a time through a buffered stream. Each record starts
 * with a 6-byte header holding a little-endian 2-byte tag and a 4-byte size that includes the
 * header, and its payload must end with the same tag. readRecord returns null once a read comes up
 * short, and close releases the file.
 */
package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads coverage data records one at a time instead of loading the whole file content into memory
 */
class RecordReader {
	private final BufferedInputStream _istream;
	private final int _totalAvailable;
	private static final int _REC_TAG_LEN = 2;
	private static final int _REC_HEAD_LEN = 6; // record tag length + size

	RecordReader(File file) throws IOException {
		_istream = new BufferedInputStream(new FileInputStream(file));
		try {
			// The byte count taken at open serves as the upper bound for every record size checked
			// later.
			_totalAvailable = _istream.available();
			if (_totalAvailable <= 0) {
				throw new IOException("Empty coverage data file");
			}
		} catch (IOException e) {
			// Closes the stream before rethrowing so a failed constructor does not leave the file
			// open.
			close();
			throw e;
		}
	}

	byte[] readRecord() throws IOException, MapReaderException {
		final byte[] header = new byte[_REC_HEAD_LEN];
		if (readData(header)) {
			final int tag = makeUnsignedShort(header);
			// The stored size counts the header, so a size of 10 leaves 4 payload bytes, the last
			// two being the tag.
			final int toRead = extractInt(header, _REC_TAG_LEN) - _REC_HEAD_LEN;
			if (toRead >= _totalAvailable) {
				throw new MapReaderException("Invalid coverage record size");
			}
			final byte[] data = new byte[toRead];
			if (readData(data)) {
				if (getRecordTag(data) != tag) {
					throw new MapReaderException("Invalid coverage record tag");
				}
				return data;
			}
		}
		return null;
	}

	void close() {
		try {
			_istream.close();
		} catch (IOException e) {
			Logger.getLogger().error("IOException while closing coverage data file " + e);
		}
	}

	private boolean readData(byte[] data) throws IOException {
		// A single read that returns fewer bytes than requested counts as end of data.
		int bytes = _istream.read(data);
		boolean result = bytes == data.length;
		if (!result) {
			Logger.getLogger().debug("End of coverage data file reached.");
		}
		return result;
	}

	static int getRecordTag(byte[] data) {
		return extractUnsignedShort(data, data.length - _REC_TAG_LEN);
	}

	static int makeUnsignedByte(byte b) {
		return b & 0xFF;
	}

	static int makeUnsignedShort(byte[] data) {
		// Little-endian: bytes {0x34, 0x12} give 0x1234.
		return makeUnsignedByte(data[1]) << 8 | makeUnsignedByte(data[0]);
	}

	static int extractUnsignedShort(byte[] data, int pos) {
		return makeUnsignedShort(extractBytes(data, pos, _REC_TAG_LEN));
	}

	static int makeInt(byte[] data) {
		// Combines bytes 2..3 as the high half and bytes 0..1 as the low half, giving a
		// little-endian 32-bit value.
		return extractUnsignedShort(data, _REC_TAG_LEN) << 16 | makeUnsignedShort(data);
	}

	static int extractInt(byte[] data, int pos) {
		return makeInt(extractBytes(data, pos, 4));
	}

	static byte[] extractBytes(byte[] data, int pos, int len) {
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = data[pos + i];
		}
		return result;
	}
}
