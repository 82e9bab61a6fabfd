/*
 * Reads a binary IL data file by absolute offsets. The constructor checks the file and picks a
 * paged or a cached accessor by size. initialize then checks the signature and version and loads
 * the header fields, and the read methods fetch ints, shorts, bytes and strings at given offsets.
 * Strings are stored as int offsets relative to a string table, and file names come through a
 * one-based offset table cached in _fileTable. Typed extra-info strings come from a table loaded
 * on first request. Read errors are logged and turned into 0 or null rather than thrown, and
 * initialize must run before any other read.
 */
package com.ellelia.xtest.cpp.flowanalyzer.parser;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class implements IL Data reader.
 */
public final class ILDataReader {

  /** Version number. */
  public static final int VERSION = 7;

  public static final int WORKSPACE_FILE_EXTRA_INFO_ID = 1;

  /**
   * Equal to the largest int, so the cast below always fits the length into _totalILDataLength.
   */
  private static final int _MAX_SUPPORTED_IL_DATA_FILE_LENGTH = Integer.MAX_VALUE; // 2 GB.

  /** IL data file. */
  private IRandomAccessFile _ilDataFile = null;
  /** IL data length. */
  private int _totalILDataLength = 0;
  /** Version number. */
  private int _version = 0;
  /**
   * Header fields filled by initialize from fixed positions in the file.
   */
  private int _fileNameOffsetTableLength = 0;
  private int _fileNameOffsetTableOffset = 0;
  private int _extraInfoTableLength = 0;
  private int _extraInfoTableOffset = 0;
  private int _stringTableOffset = 0;
  private int _flags = 0;

  /** IL header offset. */
  private int _ilHeaderOffset = 0;
  /** Files table. */
  private File[] _fileTable = null;

  private Map<Integer, List<String>> _extraInfo = null;

  /**
   * Bit masks tested against _flags; for example, flags 34 has bits 2 and 32 set, so
   * getUsePrefixes and the char-is-signed setting are true and all other flags false.
   */
  private static final int _HAS_THIRD_PARTY_IL_DATA_FLAG = 1;
  private static final int _USE_PREFIXES_FLAG = 2;
  private static final int _HAR_ROUTINE_DISPLAY_NAMES_FLAG = 4;
  private static final int _HAS_IGNORE_PARSE_ERROR_ENABLED_FLAG = 8;
  private static final int _HAS_IGNORED_PARSE_ERRORS_FLAG = 16;
  private static final int _CHAR_IS_SIGNED_FLAG = 32;
  private static final int _CPLUSPLUS_FLAG = 64;


  public ILDataReader( File ilDataFile ) throws IOException {
    if( !ilDataFile.exists() ) {
      throw new IOException( UFormat.format( Messages.BD_DATA_FILE_NON_EXISTENT_FMT, ilDataFile ) );
    }
    long ilDataLen = ilDataFile.length();
    if( ilDataLen > _MAX_SUPPORTED_IL_DATA_FILE_LENGTH ) {
      throw new IOException( UFormat.format( Messages.BD_DATA_FILE_TOO_LONG_FMT, ilDataFile ) );
    }
    _totalILDataLength = (int)ilDataLen;
    int pageBitSize = FAGlobalProperties.INSTANCE.getILDataReaderPageBitSize();
    int maxPageCount = FAGlobalProperties.INSTANCE.getILDataReaderMaxPageCount();
    // Files larger than the page size times the page limit go through the paged accessor; with
    // page bit size 16 (65,536-byte pages) and 100 pages, any file over 6,553,600 bytes is paged
    // and smaller ones use the cached accessor.
    if( _totalILDataLength > (1 << pageBitSize) * maxPageCount ) {
      _ilDataFile = new FastRandomAccessFile( ilDataFile, pageBitSize, maxPageCount );
    }
    else {
      _ilDataFile = new CachedFastRandomAccessFile( ilDataFile );
    }
  }


  public void initialize() throws IOException {
    // After close the accessor is null, so initialize then does nothing.
    if( _ilDataFile == null )
      return;
    // Check signature "IL".
    _ilDataFile.initialize( (byte)'I', (byte)'L' );

    // Verify version number.
    _version = _ilDataFile.readUnsignedShort( 2 );
    // Only version 7 is accepted; any other value aborts initialization with an IOException before
    // further header fields are read.
    if( _version != VERSION ) {
      throw new IOException( UFormat.format( Messages.BD_DATA_FILE_INVALID_FORMAT_VERSION_FMT, _ilDataFile.getFile() ) );
    }

    // Header layout: bytes 0-1 signature, 2-3 version, then ints at 4 and 8 (file-name table
    // length and offset), 12 and 16 (extra-info table length and offset), 20 (string table base),
    // 24 (size of byte), 28 (flags) and 32 (IL header offset).
    _fileNameOffsetTableLength = _ilDataFile.readInt( 4 );
    _fileNameOffsetTableOffset = _ilDataFile.readInt( 8 );
    _extraInfoTableLength = _ilDataFile.readInt( 12 );
    _extraInfoTableOffset = _ilDataFile.readInt( 16 );
    _stringTableOffset = _ilDataFile.readInt( 20 );
    // Store the size of byte in the language management object for later use.
    CppLanguage.get().setSizeOfByte( _ilDataFile.readInt( 24 ) );
    _flags = _ilDataFile.readInt( 28 );
    CppLanguage.get().setCharIsSigned( ( _flags & _CHAR_IS_SIGNED_FLAG ) != 0 );

    // A table longer than 32,767 entries is treated as corruption; a length of 40,000 fails here
    // before the file table is allocated.
    if( _fileNameOffsetTableLength > Short.MAX_VALUE ) {
      throw new IOException( UFormat.format( Messages.BD_DATA_FILE_CORRUPTED_FMT, _ilDataFile.getFile() ) );
    }

    // This offset is also the lowest offset checkOffset accepts.
    _ilHeaderOffset = _ilDataFile.readInt( 32 );

    // Initialize file table.
    _fileTable = new File[_fileNameOffsetTableLength];
  }


  /**
   * Reads a scalar value at the specified offset.
   */
  public int readOffset( int offset ) {
    return readInt( offset );
  }


  /**
   * Reads a scalar value at the specified offset.
   */
  public int readInt( int offset ) {
    // Failures are logged and yield 0, so a caller cannot tell a read error from a stored zero;
    // the short and byte readers behave the same way.
    try {
      return _ilDataFile.readInt( offset );
    } catch( IOException ex ) {
      Logger.getLogger().warn( "ILDataReader: cannot read integer value", ex );
    }
    return 0;
  }


  /**
   * Reads a scalar value at the specified offset.
   */
  public int readUnsignedShort( int offset ) {
    try {
      return _ilDataFile.readUnsignedShort( offset );
    } catch( IOException ex ) {
      Logger.getLogger().warn( "ILDataReader: cannot read short value", ex );
    }
    return 0;
  }


  /**
   * Reads a scalar value at the specified offset.
   */
  public byte readByte( int offset ) {
    try {
      return _ilDataFile.readByte( offset );
    } catch( IOException ex ) {
      Logger.getLogger().warn( "ILDataReader: cannot read byte value", ex );
    }
    return 0;
  }


  /**
   * Returns _ilHeaderOffset.
   */
  public int getILHeaderOffset() {
    return _ilHeaderOffset;
  }


  /**
   * Closes the IL data reader.
   */
  public void close() {
    // Clearing the field makes a second close do nothing.
    if( _ilDataFile != null ) {
      _ilDataFile.close();
      _ilDataFile = null;
    }
  }


  /**
   * Reads a string at the specified offset.
   */
  public String readString( int offset ) {
    // The int at offset is relative to the string table; 0 means no string and gives null, while a
    // stored 40 with table base 1000 reads at absolute offset 1040, and the result passes through
    // STRING_POOL.
    int stringOffset = readInt( offset );
    if( stringOffset == 0 )
      return null;
    try {
      return STRING_POOL.get( _ilDataFile.readString( stringOffset + _stringTableOffset ) );
    } catch( IOException ex ) {
      Logger.getLogger().warn( "ILDataReader: cannot read string", ex );
    }
    return null;
  }


  /**
   * Reads a C string at the specified offset.
   */
  public String readCString( int offset ) {
    // Same offset rule as readString, but the text is read through the accessor's C-string reader.
    int stringOffset = readInt( offset );
    if( stringOffset == 0 )
      return null;
    try {
      return STRING_POOL.get( _ilDataFile.readCString( stringOffset + _stringTableOffset ) );
    } catch( IOException ex ) {
      Logger.getLogger().warn( "ILDataReader: cannot read C string", ex );
    }
    return null;
  }


  /**
   * Reads a file at the specified file index (one-based index).
   * Returns null if the index is out of range.
   */
  public File readFile( int fileId ) {
    // Valid ids run from 1 to the table length; 0, negative and larger ids give null.
    if( fileId <= 0 || fileId > _fileNameOffsetTableLength )
      return null;

    fileId--;
    if( _fileTable[fileId] != null )
      return _fileTable[fileId];

    // Entry for zero-based index i sits 4*i bytes into the table, so id 3 reads at table offset +
    // 8; a null name is not cached and the slot is read again on the next call.
    String fileName = readString( _fileNameOffsetTableOffset + ( 4 * fileId ) );
    if( fileName != null ) {
      _fileTable[fileId] = new File( fileName );
    }
    return _fileTable[fileId];
  }


  public List<String> getExtraInfo( int type ) {
    // Loaded on the first call; a type with no entries gives null, not an empty list.
    if( _extraInfo == null ) {
      readExtraInfo();
    }
    return _extraInfo.get( Integer.valueOf( type ) );
  }


  public boolean getHasThirdPartyILData() {
    return ( _flags & _HAS_THIRD_PARTY_IL_DATA_FLAG ) != 0;
  }


  public boolean getUsePrefixes() {
    return ( _flags & _USE_PREFIXES_FLAG ) != 0;
  }


  public boolean getHasRoutineDisplayNames() {
    return ( _flags & _HAR_ROUTINE_DISPLAY_NAMES_FLAG ) != 0;
  }


  public boolean getHasIgnoreParseErrorEnabled() {
    return ( _flags & _HAS_IGNORE_PARSE_ERROR_ENABLED_FLAG ) != 0;
  }


  public boolean getHasIgnoredParseErrors() {
    return ( _flags & _HAS_IGNORED_PARSE_ERRORS_FLAG ) != 0;
  }


  public boolean isCplusPlus() {
    return ( _flags & _CPLUSPLUS_FLAG ) != 0;
  }


  @Override
  public boolean equals( Object obj ) {
    // Equal only to the same instance; any other comparison, including with null, logs a warning
    // and returns false.
    if( obj instanceof ILDataReader && this == obj ) {
      return true;
    }
    Logger.getLogger().warn( "ILDataReader: invalid equality" );
    return false;
  }


  public int getVersion() {
    return _version;
  }


  public int checkOffset( int offset, int expectedPrefix ) {
    // Offsets below the IL header or past the end are only logged; the offset is returned
    // unchanged in every case.
    if( offset < _ilHeaderOffset || offset >= _totalILDataLength ) {
      Logger.getLogger().warn( "Invalid offset: " + offset );
    }
    else if( getUsePrefixes() && offset > 2 ) {
      int prefix = readUnsignedShort( offset - 2 );
      if( prefix != expectedPrefix ) {
        Logger.getLogger().warn( "Invalid prefix: " + prefix + ", expected: " + expectedPrefix );
      }
    }
    return offset;
  }


  private void readExtraInfo() {
    _extraInfo = new HashMap<Integer, List<String>>();
    // Each entry is 8 bytes, an int type followed by an int string offset; entries whose string is
    // null are dropped and the rest are grouped by type in table order.
    for( int i = 0; i < _extraInfoTableLength; i++ ) {
      final int type = readInt( _extraInfoTableOffset + ( 8 * i ) );
      final String extraInfo = readString( _extraInfoTableOffset + ( 8 * i ) + 4 );
      if( extraInfo != null ) {
        List<String> extraInfos = _extraInfo.get( Integer.valueOf( type ) );
        if( extraInfos == null ) {
          extraInfos = new LinkedList<String>();
          _extraInfo.put( Integer.valueOf( type ), extraInfos );
        }
        extraInfos.add( extraInfo );
      }
    }
  }
  
  
  /**
   * Static and shared by all readers; every string returned by readString and readCString passes
   * through it.
   */
  public static final ObjectPool<String> STRING_POOL = ObjectPool.getStringInstance( ILDataReader.class.getName() );
}
