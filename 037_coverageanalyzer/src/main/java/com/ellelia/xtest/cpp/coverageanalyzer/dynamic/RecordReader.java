/*
 * Reads a binary file as a sequence of records, each an 8-byte little-endian header followed by a
 * payload. The header holds a 2-byte kind, a 2-byte payload length and a 4-byte process id.
 * readRecord returns one Record per call, and returns null at end of data or on a malformed
 * record. close releases the stream; the constructor closes it itself if available() fails.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class RecordReader {
  private final BufferedInputStream _istream;
  private final int _totalAvailable;
  static final int _REC_HEAD_LEN = 8;

  /**
   * Holder for one decoded record; the payload array is stored as given.
   */
  static class Record {
    private final int _kind;
    private final int _processId;
    private final byte[] _data;

    public Record(int kind, int processId, byte[] data) {
      _kind = kind;
      _processId = processId;
      _data = data;
    }

    int getKind() {
      return _kind;
    }

    int getProcessId() {
      return _processId;
    }

    byte[] getData() {
      return _data;
    }
  }

  RecordReader(File file)
      throws IOException {
    super();

    _istream = new BufferedInputStream(new FileInputStream(file));
    try {
      // Byte count reported by available() at open, used to reject header lengths that cannot fit.
      _totalAvailable = _istream.available();
    } catch (IOException e) {
      close();
      throw e;
    }
  }

  Record readRecord() {
    if (!hasData()) {
      // end of stream
      return null;
    }

    byte[] data = new byte[_REC_HEAD_LEN];
    if (readData(data)) {
      // Example: header bytes 0x05 0x00 0x10 0x00 give kind 5 and payload length 16.
      int tag = makeUnsignedShort(data);
      int toRead = extractUnsignedShort(data, 2);
      int processId = extractInt(data, 4);
      // A payload length not below this count is treated as corruption, and so is a short read of
      // the header or payload.
      if (toRead < _totalAvailable) {
        data = new byte[toRead];
        if (readData(data)) {
          return new Record(tag, processId, data);
        }
      }
    }

    Logger.getLogger().error("Corrupted coverage data record detected.");
    return null;
  }

  void close() {
    try {
      _istream.close();
    } catch (IOException e) {
      Logger.getLogger().error("IOException while closing coverage data file " + e);
    }
  }

  private boolean hasData() {
    try {
      return _istream.available() > 0;
    } catch (IOException e) {
      Logger.getLogger().error("IOException while checking coverage data file: " + e);
      return false;
    }
  }

  private boolean readData(byte[] data) {
    boolean result = false;

    try {
      // A single read call must fill the whole array; fewer bytes, including -1 at end of stream,
      // count as failure.
      int bytes = _istream.read(data);
      result = (bytes == data.length);
      if (!result) {
        Logger.getLogger().debug("End of coverage data file reached.");
      }
    } catch (IOException e) {
      result = false;
      Logger.getLogger().error("IOException while reading coverage data file: " + e);
    }

    return result;
  }

  private static int makeUnsignedByte(byte b) {
    return (b & 0xFF);
  }

  private static int makeUnsignedShort(byte[] data) {
    // Little-endian: data[0] is the low byte, so {0x34, 0x12} gives 0x1234; masking keeps the
    // result in 0..65535.
    return makeUnsignedByte(data[1]) << 8 | makeUnsignedByte(data[0]);
  }

  static int extractUnsignedShort(byte[] data, int pos) {
    return makeUnsignedShort(extractBytes(data, pos, 2));
  }

  private static int makeInt(byte[] data) {
    // Bytes 2-3 form the high half and bytes 0-1 the low half, so {0x01, 0x00, 0x02, 0x00} gives
    // 0x00020001.
    return extractUnsignedShort(data, 2) << 16 | makeUnsignedShort(data);
  }

  static int extractInt(byte[] data, int pos) {
    return makeInt(extractBytes(data, pos, 4));
  }

  static byte[] extractBytes(byte[] data, int pos, int len) {
    byte[] result = new byte[len];
    for (int i = 0; i < len; ++i) {
      result[i] = data[pos + i];
    }

    return result;
  }
}
