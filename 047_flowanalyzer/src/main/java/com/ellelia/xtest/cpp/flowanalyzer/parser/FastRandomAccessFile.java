package com.ellelia.xtest.cpp.flowanalyzer.parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * IL dump file read in pages of 2^pageBitSize bytes, keeping at most maxPageCount pages in memory
 * (the least recently used page is dropped first); used for large files.
 */
public class FastRandomAccessFile implements IRandomAccessFile {

  private final File _file;
  private final int _pageBitSize;
  private final int _pageSize;
  private final long _length;
  private RandomAccessFile _raf;
  private final Map<Integer, byte[]> _pages;

  public FastRandomAccessFile( File file, int pageBitSize, final int maxPageCount ) throws IOException {
    _file = file;
    _pageBitSize = pageBitSize;
    _pageSize = 1 << pageBitSize;
    _raf = new RandomAccessFile( file, "r" ); //$NON-NLS-1$
    _length = _raf.length();
    // Access order (the third argument true) makes get move a page to the end, so the eldest entry
    // is the least recently used page. removeEldestEntry runs after each put. Math.max keeps at
    // least one page even when maxPageCount is zero or negative.
    _pages = new LinkedHashMap<Integer, byte[]>( 16, 0.75f, true ) {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry( Map.Entry<Integer, byte[]> eldest ) {
        return size() > Math.max( 1, maxPageCount );
      }
    };
  }

  /**
   * Synchronized because the page map and the seek/readFully pair on one RandomAccessFile must not
   * interleave between threads.
   */
  private synchronized int byteAt( int offset ) throws IOException {
    if( offset < 0 || offset >= _length ) {
      throw new IOException( "Offset " + offset + " out of " + _file ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    Integer page = Integer.valueOf( offset >>> _pageBitSize );
    byte[] data = _pages.get( page );
    if( data == null ) {
      long start = (long)page.intValue() << _pageBitSize;
      // The last page may be shorter. For example, with pageBitSize 12 (4096 bytes) and length
      // 10000, page 2 starts at 8192 and holds 1808 bytes.
      int size = (int)Math.min( _pageSize, _length - start );
      data = new byte[size];
      _raf.seek( start );
      _raf.readFully( data );
      _pages.put( page, data );
    }
    // The low bits give the position inside the page. Offset 9000 in page 2 is 9000 & 4095 = 808.
    return data[offset & ( _pageSize - 1 )] & 0xFF;
  }

  @Override
  public void initialize( byte signature1, byte signature2 ) throws IOException {
    if( _length < 2 || (byte)byteAt( 0 ) != signature1 || (byte)byteAt( 1 ) != signature2 ) {
      throw new IOException( "Wrong signature of " + _file ); //$NON-NLS-1$
    }
  }

  @Override
  public int readInt( int offset ) throws IOException {
    // Little-endian, and the byte at offset + 3 sets the sign. Every byte is range-checked, so an
    // int crossing the file end throws.
    return byteAt( offset ) | byteAt( offset + 1 ) << 8 | byteAt( offset + 2 ) << 16 | byteAt( offset + 3 ) << 24;
  }

  @Override
  public int readUnsignedShort( int offset ) throws IOException {
    return byteAt( offset ) | byteAt( offset + 1 ) << 8;
  }

  @Override
  public byte readByte( int offset ) throws IOException {
    return (byte)byteAt( offset );
  }

  @Override
  public String readString( int offset ) throws IOException {
    // A 2-byte length prefix comes first, then the bytes from offset + 2. A length of 0 gives an
    // empty string.
    int length = readUnsignedShort( offset );
    byte[] bytes = new byte[length];
    for( int i = 0; i < length; i++ ) {
      bytes[i] = (byte)byteAt( offset + 2 + i );
    }
    return new String( bytes, StandardCharsets.UTF_8 );
  }

  @Override
  public String readCString( int offset ) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // There is no length limit. The loop ends at a zero byte, or byteAt throws at the file end.
    for( int i = offset; ; i++ ) {
      int b = byteAt( i );
      if( b == 0 ) {
        break;
      }
      bytes.write( b );
    }
    return new String( bytes.toByteArray(), StandardCharsets.ISO_8859_1 );
  }

  @Override
  public File getFile() {
    return _file;
  }

  @Override
  public synchronized void close() {
    _pages.clear();
    try {
      if( _raf != null ) {
        _raf.close();
      }
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    } finally {
      // Setting _raf to null makes a second close skip closing the file.
      _raf = null;
    }
  }
}
