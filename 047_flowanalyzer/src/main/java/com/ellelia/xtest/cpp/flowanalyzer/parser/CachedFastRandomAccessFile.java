package com.ellelia.xtest.cpp.flowanalyzer.parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * IL dump file read into memory at once (used for files small enough).
 */
public class CachedFastRandomAccessFile implements IRandomAccessFile {

  private final File _file;
  private byte[] _data;

  public CachedFastRandomAccessFile( File file ) throws IOException {
    _file = file;
    // The whole file is read here; a read failure throws from the constructor.
    _data = Files.readAllBytes( file.toPath() );
  }

  @Override
  public void initialize( byte signature1, byte signature2 ) throws IOException {
    // The first two bytes must match the signature; a file shorter than two bytes fails as well.
    if( _data.length < 2 || _data[0] != signature1 || _data[1] != signature2 ) {
      throw new IOException( "Wrong signature of " + _file ); //$NON-NLS-1$
    }
  }

  private void check( int offset, int length ) throws IOException {
    // After close the data is empty, so every read fails here.
    if( offset < 0 || offset + length > _data.length ) {
      throw new IOException( "Offset " + offset + " out of " + _file ); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  @Override
  public int readInt( int offset ) throws IOException {
    check( offset, 4 );
    // The value is little-endian: bytes 01 02 00 00 give 0x0201, that is 513.
    return ( _data[offset] & 0xFF ) | ( _data[offset + 1] & 0xFF ) << 8 | ( _data[offset + 2] & 0xFF ) << 16
           | ( _data[offset + 3] & 0xFF ) << 24;
  }

  @Override
  public int readUnsignedShort( int offset ) throws IOException {
    check( offset, 2 );
    return ( _data[offset] & 0xFF ) | ( _data[offset + 1] & 0xFF ) << 8;
  }

  @Override
  public byte readByte( int offset ) throws IOException {
    check( offset, 1 );
    return _data[offset];
  }

  @Override
  public String readString( int offset ) throws IOException {
    // A two-byte little-endian length, then that many UTF-8 bytes. At offset 10 with length 5, the
    // text is bytes 12 to 16.
    int length = readUnsignedShort( offset );
    check( offset + 2, length );
    return new String( _data, offset + 2, length, StandardCharsets.UTF_8 );
  }

  @Override
  public String readCString( int offset ) throws IOException {
    // Scans up to the zero byte, which is not part of the string; with no zero byte before the end
    // of the data it throws.
    int end = offset;
    while( true ) {
      check( end, 1 );
      if( _data[end] == 0 ) {
        break;
      }
      end++;
    }
    // ISO-8859-1 turns each byte into one character, so no byte is lost or replaced.
    return new String( _data, offset, end - offset, StandardCharsets.ISO_8859_1 );
  }

  @Override
  public File getFile() {
    return _file;
  }

  @Override
  public void close() {
    _data = new byte[0];
  }
}
