package com.ellelia.xtest.cpp.flowanalyzer.parser;

import java.io.File;
import java.io.IOException;

/**
 * Random access to the bytes of an IL dump file. Numbers are stored little-endian; a string is an
 * unsigned 16 bit length followed by that many UTF-8 bytes; a C string is a sequence of bytes ended
 * by a zero byte.
 */
public interface IRandomAccessFile {

  /**
   * Checks that the file starts with the two signature bytes.
   */
  void initialize( byte signature1, byte signature2 ) throws IOException;

  /**
   * Reads 4 bytes from offset as a signed little-endian int.
   */
  int readInt( int offset ) throws IOException;

  /**
   * Reads 2 bytes little-endian. The result is in the range 0 to 65535.
   */
  int readUnsignedShort( int offset ) throws IOException;

  byte readByte( int offset ) throws IOException;

  String readString( int offset ) throws IOException;

  String readCString( int offset ) throws IOException;

  File getFile();

  void close();
}
