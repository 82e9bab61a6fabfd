/*
 * Buffers dynamic coverage results in memory, spills them to temporary binary files, and later
 * streams them back grouped by a numeric reference id, ascending. A reference id is assigned to
 * each (input, coverage type) pair. addResult encodes each result compactly, using varints and
 * indexes into string sets, and chains it into an in-memory byte buffer per reference id. flush
 * writes that buffer to a new items file in ascending reference-id order. getSortedResults flushes
 * the remainder and returns an iterator that merges all files, keeping each file filed under the
 * reference id it will read next and capping how many files are open at once. The string index
 * sets and test case identifier table filled while writing are needed to decode while reading, so
 * reading must go through the same instance, after all additions.
 */
package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.math.MutableInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.ExtendedDynamicData;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemsDynamicCoverageInfo;
import com.ellelia.xtest.coverage.infos.DynamicCoverageInfo;
import com.ellelia.xtest.coverage.infos.InputDynamicCoverageInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * DynamicCoverageSorter helps to provide dynamic coverage results in sorted order.
 * Results are grouped and ordered by the reference id of their input and coverage type.
 */
public class DynamicCoverageSorter {

  /*
   * Class representing a file where a portion (a single items file) dynamic coverage results was dumped.
   * This assumes that coverage results from a signle items file are sorted.
   */
  private static class ItemsFile {
    /**
     * The temporary file written by one flush; it holds reference-id blocks in ascending id order,
     * each a run of encoded items ended by a zero.
     */
    File _file;
    /**
     * Sequence number from getNextItemsFile, used by ItemsFileIterator.compareTo to order files
     * that share a reference id, so earlier flushed files come first.
     */
    int _idx;
    ItemsFile( File file, int idx ) {
      _file = file;
      _idx = idx;
    }
  }

  /*
   * Tracks memory used by indexed string sets and decides whether new strings may be added.
   */
  private class IndexedStringLimitedSetsManager {

    /**
     * Count of strings accepted across every registered set; when its low 16 bits are all zero,
     * notifyAddString samples the real heap.
     */
    private int _numberOfStringObjects = 0;
    /**
     * Estimated bytes held by accepted strings, summed from the per-string estimate in
     * notifyAddString.
     */
    private long _memoryUsage = 0;
    /**
     * Once false it never becomes true again, so every set refuses new unique strings for the rest
     * of this sorter's life, while strings already stored still resolve to their indexes.
     */
    private boolean _canAddNewStrings = true;
    /**
     * Filled by each IndexedStringLimitedSet constructor and read only by logStatistics.
     */
    private final List<IndexedStringLimitedSet> _indexedStringLimitedSets = new ArrayList<IndexedStringLimitedSet>();

    public boolean canAddNewStrings() {
      return _canAddNewStrings;
    }

    /**
     * Called after each new unique string is stored. The estimate counts two bytes per char plus
     * fixed object and map-entry overheads, so a 10-character string adds 20 + 40 + 80 = 140
     * bytes.
     */
    public void notifyAddString( String value ) {
      _memoryUsage += value.length()*2 + 40/*size of String object*/ + 80/*size of entry in HashMap*/;
      _numberOfStringObjects++;
      if( _memoryUsage >= MAX_ALLOWED_MEMORY_USAGE_BY_ISLS ) {
        Logger.getLogger().debug( "IndexedStringLimitedSetsManager: canAddNewStrings set to false. Memory usage: "+_memoryUsage );
        _canAddNewStrings = false;
      }
      // On every 65536th string the JVM heap is sampled. Free room below 100,000,000 bytes is
      // measured a second time, and only when both readings are low are new strings disabled.
      if( (_numberOfStringObjects & 0xFFFF)==0 ) {
        Runtime runtime = Runtime.getRuntime();
        long maxHeapSize = runtime.maxMemory();
        // Used memory is the allocated heap minus its free part; available memory is the maximum
        // heap minus that amount.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long availableMemory = maxHeapSize - usedMemory;
        if( availableMemory < 100000000L ) {
          maxHeapSize = runtime.maxMemory();
          usedMemory = runtime.totalMemory() - runtime.freeMemory();
          availableMemory = maxHeapSize - usedMemory;
          if( availableMemory < 100000000L ) {
            _canAddNewStrings = false;
            Logger.getLogger().debug( "IndexedStringLimitedSetsManager: canAddNewStrings set to false. Available memory: "+availableMemory );
          }
        }
      }
    }

    public void add( IndexedStringLimitedSet indexedStringLimitedSet ) {
      _indexedStringLimitedSets.add( indexedStringLimitedSet );
    }

    /**
     * Logs the manager totals and then the counters of each registered set, at debug level.
     */
    public void logStatistics() {
      Logger.getLogger().debug( "IndexedStringLimitedSetsManager: Number of string objects: "+_numberOfStringObjects );
      Logger.getLogger().debug( "IndexedStringLimitedSetsManager: calculated memory usage: "+_memoryUsage );
      for( IndexedStringLimitedSet indexedStringLimitedSet: _indexedStringLimitedSets ) {
        indexedStringLimitedSet.logStatistics();
      }
    }
  }

  /*
   * Helper class for storing strings efficiently.
   */
  private class IndexedStringLimitedSet {

    /**
     * Label used only in statistics output.
     */
    private final String _name;
    /**
     * Maps each stored string to its zero-based position in _strings; both grow together in
     * addString, so a position taken from one is valid in the other.
     */
    private final Map<String, Integer> _stringToIdx = new HashMap<String, Integer>();
    private final List<String> _strings = new ArrayList<String>();
    /**
     * Number of lookups that found an already stored string; it also raises the unique-string
     * limit checked in addString.
     */
    private int _repeatedCounter = 0;
    /**
     * Statistics only, together with the size fields below: counts and summed char lengths of
     * added, repeated and rejected strings.
     */
    private int _rejectedByManagerCounter = 0;
    private int _rejectedByLimitCounter = 0;
    private int _addedSize = 0;
    private int _repeatedSize = 0;
    private int _rejectedSize = 0;

    /**
     * Constructor.
     */
    IndexedStringLimitedSet( String name ) {
      _name = name;
      // Registration reads the outer manager field, so each set field of DynamicCoverageSorter
      // must be initialized after _indexedStringLimitedSetsManager.
      _indexedStringLimitedSetsManager.add( this );
    }

    /**
     * Returns 0 for null, the stored position plus one for a stored string, or -1 when the string
     * could not be stored and must be written literally. Example: the first string stored gets
     * position 0 and returns 1; the same string passed again returns 1 and bumps the repeat count.
     */
    public int addString( String value ) {
      if( value==null ) {
        return 0;
      }
      Integer idx = _stringToIdx.get(  value );
      if( idx==null ) {
        // new string, checking against limits ...
        if( value.length() <= MAX_LENGTH_OF_STRING_IN_STORAGE ) {
          if( !_indexedStringLimitedSetsManager.canAddNewStrings() ) {
            // reached manager memory usage limit
            _rejectedSize += value.length();
            _rejectedByManagerCounter++;
            return -1;
          }
          // The cap is 10000 plus the number of repeat hits, so a set whose strings keep recurring
          // may hold more than 10000 entries, while one filled with one-off strings stops at
          // 10000.
          if( _strings.size() >= _repeatedCounter + BASE_SINGLE_STRINGS_SET_LIMIT ) {
            // reached 'unique' strings set limit
            _rejectedSize += value.length();
            _rejectedByLimitCounter++;
            return -1;
          }
        }
        // adding new string ...
        idx = toCachedUInteger( _stringToIdx.size() );
        _strings.add( value );
        _stringToIdx.put( value, idx );
        _indexedStringLimitedSetsManager.notifyAddString( value );
        _addedSize += value.length();
      } else {
        // repeated string
        _repeatedCounter++;
        _repeatedSize += value.length();
      }
      // Shifted by one so that 0 stays reserved for null.
      return ( ( idx.intValue() ) + 1 );
    }

    /**
     * Inverse of addString's return value: 0 gives null and k gives the string at position k - 1.
     * Only strings stored while writing can be resolved, so decoding depends on the same set
     * instance that encoded the data.
     */
    public String getString( int idx ) throws IOException {
      if( idx == 0 ) {
        return null;
      }
      if( idx > _strings.size() ) {
        throw new IOException( "Input idx out of bounds: "+idx+", size: "+_strings.size() );
      }
      return _strings.get( idx - 1 );
    }

    public void logStatistics() {
      Logger.getLogger().debug( "IndexedStringLimitedSet: "+_name );
      Logger.getLogger().debug( "  Added counter: "+_stringToIdx.size() );
      Logger.getLogger().debug( "  Repeated counter: "+_repeatedCounter );
      Logger.getLogger().debug( "  Rejected by manager counter: "+_rejectedByManagerCounter );
      Logger.getLogger().debug( "  Rejected by limit counter: "+_rejectedByLimitCounter );
      Logger.getLogger().debug( "  Added size: "+_addedSize );
      Logger.getLogger().debug( "  Repeated size: "+_repeatedSize );
      Logger.getLogger().debug( "  Rejected size: "+_rejectedSize );
    }
  }

  /**
   * Class for reading from binary files.
   */
  private static class BinaryInputStream {
    /**
     * Buffered stream over one items file. _pos counts bytes consumed since the start of the file,
     * so ItemsFileIterator can reopen the file at the same place.
     */
    final InputStream _inputStream;
    int _pos = 0;

    /**
     * Constructor.
     * @param file
     * @throws IOException
     */
    public BinaryInputStream( File file ) throws IOException {
      _inputStream = new BufferedInputStream( new FileInputStream( file ) );
      _pos = 0;
    }

    /**
     * Constructor.
     * @param file
     * @throws IOException
     */
    public BinaryInputStream( File file, int pos ) throws IOException {
      // Used when reopening a file: it skips to the offset saved by ItemsFileIterator.close, so a
      // reader that was closed to free a handle resumes where it stopped.
      _inputStream = new BufferedInputStream( new FileInputStream( file ) );
      _inputStream.skip( pos );
      _pos = pos;
    }

    /**
     * Reading unsiged integer.
     * @return
     * @throws IOException
     */
    private int readUInt() throws IOException {
      // Decodes the format of BinaryOutputStream.writeUInt: seven bits per byte, most significant
      // group first, with the high bit set on every byte except the last. For the bytes 0x82 0x2C
      // the result is (2 << 7) | 44 = 300. Running out of bytes in the middle of a number is
      // reported as an IOException.
      int result = 0;
      int b;
      do{
        b = _inputStream.read();
        if( b==-1 ) {
          throw new IOException( "Unexpected end of file" );
        }
        result <<= 7;
        result |= (b & 0x7F);
        ++_pos;
      } while( (b & 0x80) != 0 );
      return result;
    }

    /**
     * True while the stream reports unread bytes. ItemsFileIterator checks it after a block
     * terminator to tell whether another reference-id block follows.
     */
    public boolean hasMoreData() throws IOException {
      if( _inputStream.available() > 0 ) {
        return true;
      }
      return false;
    }

    /**
     * Reading string.
     * @return
     * @throws IOException
     */
    public String readString() throws IOException {
      // The stored length is the byte count plus one, with 0 meaning null, as writeString encodes
      // it; a value above the storage limit is reported as an error.
      int length = readUInt();
      if( length < 0 || length > MAX_LENGTH_OF_STRING_IN_STORAGE ) {
        throw new IOException("Unexpected length of string when reading data from input stream");
      }
      if( length==0 ) {
        // probably never happens
        Logger.getLogger().info( "BinaryInputStream.readString: null" );
        return null;
      }
      // Removes the +1 offset to get the real byte count.
      length--;
      byte[] arr = new byte[ length ];
      if( _inputStream.read( arr ) != length ) {
        throw new IOException( "Not enought data in input stream" );
      }
      // readUInt already counted the length prefix; adding the payload bytes keeps getPos exact
      // for a later reopen.
      _pos += length;
      // Decoded with the same native encoding that writeString uses.
      return new String( arr, EncodingUtil.getNativeEncoding() );
    }

    public void close() throws IOException {
      _inputStream.close();
    }

    public int getPos() {
      return _pos;
    }
  }

  /**
   * Class for writing to binary files.
   */
  private static class BinaryOutputStream {
    /**
     * Either a buffered stream over an items file or the ByteArrayOutputStream that addResult
     * encodes into.
     */
    final OutputStream _outputStream;

    public BinaryOutputStream( File file ) throws FileNotFoundException {
      _outputStream = new BufferedOutputStream( new FileOutputStream( file ) );
    }

    public BinaryOutputStream( OutputStream outputStream ) {
      _outputStream = outputStream;
    }

    public void close() throws IOException {
      _outputStream.close();
    }

    /**
     * Writing unsinged integer in format which uses 7 bits per byte.
     * @param value
     * @throws IOException
     */
    private void writeUInt( int value ) throws IOException {
      // Uses the smallest of five layouts: values up to 127 take one byte, up to 16383 two, up to
      // 2^21 - 1 three, below 2^28 four, otherwise five. Seven-bit groups go out most significant
      // first, and all but the last byte carry the 0x80 flag. Example: 300 becomes 0x82 then 0x2C.
      // Values with any of the top four bits set, negative ones included, take five bytes.
      if( (value & (~0x7F))==0 ) {
        _outputStream.write( value );
      } else if( (value & (~0x3FFF))==0 ) {
        _outputStream.write( (value >>> 7) | 0x80 );
        _outputStream.write( (value & 0x7F) );
      } else if( (value & (~0x1FFFFF))==0 ) {
        _outputStream.write( (value >>> 14) | 0x80 );
        _outputStream.write( ((value & 0x3F80) >>> 7) | 0x80 );
        _outputStream.write( (value & 0x7F) );
      } else if( (value & 0xF0000000)==0 ) {
        _outputStream.write( (value >>> 21) | 0x80 );
        _outputStream.write( ((value & 0x1FC000) >>> 14) | 0x80 );
        _outputStream.write( ((value & 0x3F80) >>> 7) | 0x80 );
        _outputStream.write( (value & 0x7F) );
      } else {
        // The top four bits go in the first byte; the four further seven-bit shifts in
        // BinaryInputStream.readUInt return them to bits 28 to 31.
        _outputStream.write( (value >>> 28) | 0x80 );
        _outputStream.write( ((value & 0xFE00000) >>> 21) | 0x80 );
        _outputStream.write( ((value & 0x1FC000) >>> 14) | 0x80 );
        _outputStream.write( ((value & 0x3F80) >>> 7) | 0x80 );
        _outputStream.write( (value & 0x7F) );
      }
    }

    /**
     * Copies raw bytes; flush uses it to move already encoded items from the in-memory buffer into
     * a file.
     */
    public void write( byte[] data, int off, int len ) throws IOException {
      _outputStream.write( data, off, len );
    }


    /**
     * Writing string.
     * @param str
     * @throws IOException
     */
    public void writeString( String str ) throws IOException {
      // Null is written as 0; otherwise the byte length plus one precedes the bytes, so 0 can mark
      // null.
      if( str == null ) {
        writeUInt(0);
      } else {
        // length is stored in bytes, as the reader expects
        byte[] bytes = str.getBytes( EncodingUtil.getNativeEncoding() );
        writeUInt(bytes.length + 1);
        _outputStream.write( bytes );
      }
    }
  }

  /**
   * Class for reading dynamic coverage from files.
   * This reads a single file. There are many files which contain portion of dynamic coverage results.
   */
  private class ItemsFileIterator implements Comparable<ItemsFileIterator> {

    final ItemsFile _itemsFile;
    /**
     * Null while the file is closed; SortedCoverageIterator may close the file to stay within the
     * open-file limit and reopen it later.
     */
    BinaryInputStream _inputStream = null;
    /**
     * Byte offset saved on close and used by open to resume reading; it is 0 for a file that has
     * never been opened.
     */
    int _savedLastInputPos = 0;
    /**
     * False until the first next call has read the file's leading reference id. compareTo uses it
     * to tell a file not yet started (null id, sorts first) from an exhausted one (null id, sorts
     * last).
     */
    boolean _initialized = false;
    /**
     * The reference id of the block being read, with the input and coverage type id it maps to;
     * next tags every item it reads with these two.
     */
    Integer _currentRefId = null;
    ITestableInput _currentInput = null;
    String _currCvgTypeId = null;

    ItemsFileIterator( ItemsFile itemsFile ) {
      _itemsFile = itemsFile;
    }

    /**
     * Saves the current byte offset before releasing the handle so the block can be resumed; a
     * second close only logs an error.
     */
    public void close() throws IOException {
      if( _inputStream != null ) {
        _savedLastInputPos = _inputStream.getPos();
        _inputStream.close();
        _inputStream = null;
      } else {
        Logger.getLogger().error( "Iterator is already closed or was not opened" );
      }
    }

    /**
     * Reopens at the saved offset.
     */
    public void open() throws IOException {
      if( _inputStream==null ) {
        _inputStream = new BinaryInputStream( _itemsFile._file, _savedLastInputPos );
      } else {
        Logger.getLogger().error( "Iterator is already opened" );
      }
    }

    public boolean isOpen() {
      if( _inputStream != null ) {
        return true;
      }
      return false;
    }

    /**
     * Returns the next item of the current reference-id block, or null when the block's zero
     * terminator is reached. The first call reads the file's leading reference id. The stream must
     * be open.
     */
    public IDynamicCoverageInfo next() throws IOException {
      if( !_initialized ) {
        initialize();
      }
      return readDynamicCoverageInfo( _inputStream, _currentInput, _currCvgTypeId );
    }

    /**
     * Called after a block terminator. If bytes remain, it reads the next reference id and
     * resolves it through the shared _refIdToTestable list. Otherwise it clears the id, input and
     * type, which marks the file as exhausted.
     */
    public Integer goToNextRefId() throws IOException {
      _currentRefId = null;
      if( _inputStream.hasMoreData() ) {
        _currentRefId = readReafId( _inputStream );
      }
      if( _currentRefId != null ) {
        // converting refId to testable + typeId
        @SuppressWarnings("hiding")
        Pair<ITestableInput, String> key;
        // Guarded by the same lock addResult holds when it appends to the shared lists.
        synchronized( _testableToRefId ) {
          key = _refIdToTestable.get( _currentRefId );
        }
        _currentInput = key.getFirst();
        _currCvgTypeId = key.getSecond();
      } else {
        _currentInput = null;
        _currCvgTypeId = null;
      }
      return _currentRefId;
    }

    /**
     * Orders iterators by current reference id, ascending. A file not yet started (null id, not
     * initialized) sorts before any file with an id, and an exhausted file (null id, initialized)
     * sorts after them. Ties fall back to the file sequence number, so iterators over different
     * items files never compare as equal.
     */
    @Override
    public int compareTo( ItemsFileIterator other ) {
      if( _currentRefId != null ) {
        if( other._currentRefId == null ) {
          return other._initialized ? -1 : 1;
        }
        int result = _currentRefId.compareTo( other._currentRefId );
        if( result != 0 ) {
          return result;
        }
      } else {
        if( other._currentRefId != null ) {
          return _initialized ? 1 : -1;
        }
      }
      // comparing ordinals of items files to make compareTo consistent with equals
      return _itemsFile._idx - other._itemsFile._idx;
    }

    /**
     * Opens the file from its start if open was not called, then reads the first reference id,
     * which flush wrote as the file's smallest.
     */
    private void initialize() throws IOException {
      if( _inputStream == null ) {
        _inputStream = new BinaryInputStream( _itemsFile._file );
      }
      goToNextRefId();
      _initialized = true;
    }
  }


  /**
   * Class for reading dynamic results from all coverage files in the sorted order.
   * This required usage of all opened (and not closed) items files at the same time. In
   * practice it limits number of simultaneously opened inputs.
   */
  private class SortedCoverageIterator implements Iterator<IDynamicCoverageInfo> {

    /**
     * Files waiting to be read, keyed by the reference id each will read next, ascending. A file
     * whose block is done is re-filed under its next id, so taking the smallest key each time
     * visits blocks in ascending id order.
     */
    private final Map<Integer, List<ItemsFileIterator>> _itemsFileIteratorsMap = new TreeMap<Integer, List<ItemsFileIterator>>();
    /**
     * Reference id whose files are being drained; null before the first item is read and after the
     * last.
     */
    private Integer _currentRefId = null;
    /**
     * Item fetched by hasNext and not yet returned by next.
     */
    IDynamicCoverageInfo _peekedDynamicCoverageInfo = null;
    /**
     * Walks the files holding the current reference id, in compareTo order.
     */
    Iterator<ItemsFileIterator> _filesWithCurrentRefIdIterator = null;
    /**
     * File currently being read; null between files.
     */
    ItemsFileIterator _currItemsFileIterator = null;
    /**
     * Open files occupy slots 0 to _openedIteratorsCounter - 1; when every slot is in use, the
     * file in the last slot is closed to make room for another.
     */
    final ItemsFileIterator[] _openedIteratorsArray = new ItemsFileIterator[ MAX_ALLOWED_OPENED_INPUT_STREAMS ];
    /**
     * Number of used slots in _openedIteratorsArray.
     */
    int _openedIteratorsCounter = 0;
    /**
     * Statistics for the current reference id, logged and reset by goToNextRefId.
     */
    int _currentRefIdItemsCounter = 0;
    int _currentRefIdFilesCounter = 0;

    /**
     * Constructor.
     */
    private SortedCoverageIterator() {
      // preparing initial map of readers ...
      for( Map.Entry<Integer, List<ItemsFile>> itemsFilesMapEntry: _itemsFilesMap.entrySet() ) {
        // Each flushed file starts with its smallest reference id, so it is first filed under that
        // id; files that share a first id share one list.
        final Integer refId = itemsFilesMapEntry.getKey();
        final List<ItemsFileIterator> itemsFileIterators = new ArrayList<ItemsFileIterator>( itemsFilesMapEntry.getValue().size() );
        for( ItemsFile itemsFile: itemsFilesMapEntry.getValue() ) {
          itemsFileIterators.add( new ItemsFileIterator( itemsFile ) );
        }
        _itemsFileIteratorsMap.put( refId, itemsFileIterators );
      }
    }

    // required by Iterator interface
    @Override
    public boolean hasNext() {
      if( _peekedDynamicCoverageInfo==null ) {
        _peekedDynamicCoverageInfo = next();
      }
      if( _peekedDynamicCoverageInfo != null ) {
        return true;
      }
      return false;
    }

    // required by Iterator interface
    @Override
    public IDynamicCoverageInfo next() {
      if( _peekedDynamicCoverageInfo != null ) {
        @SuppressWarnings("hiding")
        IDynamicCoverageInfo result = _peekedDynamicCoverageInfo;
        _peekedDynamicCoverageInfo = null;
        return result;
      }
      final PerformanceMeter nextMeter = CoverageUtil.getMeter( DynamicCoverageSorter.class, "SortedCoverageIterator.next()" ); 
      nextMeter.start();
      try {
        return nextSlave();
      } catch( IOException | LocationsException exc ) {
        Logger.getLogger().error( exc );
        // closing all iterators ...
        for( int i=0; i<_openedIteratorsCounter; ++i ) {
          try {
            _openedIteratorsArray[i].close();
          } catch( IOException e ) {
            Logger.getLogger().error( e );
          }
        }
        // All slots count as empty after their streams are closed.
        _openedIteratorsCounter = 0;
        throw new IllegalStateException( exc );
      } finally {
        nextMeter.stop();
      }
    }

    /**
     * Internal version of next which contains "infinity loop" and throws IOException.
     * @return
     * @throws IOException
     */
    private IDynamicCoverageInfo nextSlave() throws IOException, LocationsException {
      while( true ) {
        if( _currItemsFileIterator != null ) {
          IDynamicCoverageInfo result = _currItemsFileIterator.next();
          if( result==null ) {
            // reached end of the sequence for current refId 
            Integer nextRefId = _currItemsFileIterator.goToNextRefId();
            if( nextRefId != null ) {
              // reusing the reader with next refId
              List<ItemsFileIterator> iterators = _itemsFileIteratorsMap.get( nextRefId );
              if( iterators == null ) {
                iterators = new ArrayList<ItemsFileIterator>();
                _itemsFileIteratorsMap.put( nextRefId, iterators ); 
              }
              iterators.add( _currItemsFileIterator );
              // Its compareTo key changed, so its slot among the open files is updated.
              updatePositionOnOpenedIteratorsList( _currItemsFileIterator );
            } else {
              // the iterator is at the end of file, closing
              _currItemsFileIterator.close();
              removeFromOpenedIteratorsList( _currItemsFileIterator );
            }
            _currItemsFileIterator = null;
          } else {
            _currentRefIdItemsCounter++;
            return result;
          }
        } else {
          if( _filesWithCurrentRefIdIterator != null && _filesWithCurrentRefIdIterator.hasNext() ) {
            _currItemsFileIterator = _filesWithCurrentRefIdIterator.next();
            // A file seen for the first time, or closed earlier to stay within the limit, gets a
            // slot and is opened at its saved offset.
            if( !_currItemsFileIterator.isOpen() ) {
              // preparing iterator
              addToOpenedIteratorsList( _currItemsFileIterator );
              _currItemsFileIterator.open();
            }
            _currentRefIdFilesCounter++;
          } else {
            // No files remain for this id: move to the next smallest id, or end the iteration if
            // none remain.
            goToNextRefId();
            if( _currentRefId==null ) {
              return null;
            }
          }
        }
      }
    }

    /**
     * Removes the smallest key and its file list from the map; files later re-filed under a larger
     * id go back into the map and are reached on a later call. Sorting puts files not yet started
     * first and breaks ties by file sequence number.
     */
    private void goToNextRefId() throws LocationsException {
      if( _currentRefId != null ) {
        Logger.getLogger().debug( "SortedCoverageIterator: refId="+_currentRefId+" items="+_currentRefIdItemsCounter+" files="+_currentRefIdFilesCounter );
        _currentRefIdItemsCounter = 0;
        _currentRefIdFilesCounter = 0;
      }
      if( _itemsFileIteratorsMap.isEmpty() ) {
        _currentRefId = null;
        return;
      }
      final Integer nextRefId = _itemsFileIteratorsMap.keySet().iterator().next();
      List<ItemsFileIterator> filesWithCurrentRefId = _itemsFileIteratorsMap.remove( nextRefId );
      Collections.sort( filesWithCurrentRefId );
      _filesWithCurrentRefIdIterator = filesWithCurrentRefId.iterator();
      _currentRefId = nextRefId;
    }

    /**
     * When all slots are taken, the file in the last slot is closed, which saves its offset, and
     * the new file replaces it; otherwise the new file takes the next free slot. Either way the
     * new entry is then shifted left past entries that compare greater.
     */
    private void addToOpenedIteratorsList( ItemsFileIterator itemsFileIterator ) throws IOException {
      if( _openedIteratorsCounter == MAX_ALLOWED_OPENED_INPUT_STREAMS ) {
        // closing last iterator to release resource
        _openedIteratorsArray[ MAX_ALLOWED_OPENED_INPUT_STREAMS - 1 ].close();
        _openedIteratorsArray[ MAX_ALLOWED_OPENED_INPUT_STREAMS - 1 ] = itemsFileIterator;
      } else {
        _openedIteratorsArray[ _openedIteratorsCounter ] = itemsFileIterator;
        _openedIteratorsCounter++;
      }
      updatePositionOnOpenedIteratorsList( _openedIteratorsCounter-1 );
    }

    /**
     * Finds the entry by identity, since equals is not overridden, lowers the count and shifts
     * later entries one slot left; an entry that is not present leaves the array unchanged.
     */
    private void removeFromOpenedIteratorsList( ItemsFileIterator itemsFileIterator ) {
      int idx = 0;
      while( idx < _openedIteratorsCounter ) {
        if( _openedIteratorsArray[ idx ].equals( itemsFileIterator ) ) {
          _openedIteratorsCounter--;
          break;
        }
        ++idx;
      }
      while( idx < _openedIteratorsCounter ) {
        _openedIteratorsArray[ idx ] = _openedIteratorsArray[ idx + 1 ];
        ++idx;
      }
    }

    /**
     * Finds the entry by identity and repositions it; nothing changes if it is not among the open
     * files.
     */
    private void updatePositionOnOpenedIteratorsList( ItemsFileIterator itemsFileIterator ) {
      for( int idx=0; idx<_openedIteratorsCounter; ++idx ) {
        if( _openedIteratorsArray[ idx ].equals( itemsFileIterator ) ) {
          updatePositionOnOpenedIteratorsList( idx );
          break;
        }
      }
    }

    /**
     * When the left neighbour compares greater, the entry slides left, moving each greater entry
     * one slot right, until its left neighbour is no longer greater.
     */
    private void updatePositionOnOpenedIteratorsList( int idx ) {
      final ItemsFileIterator toMove = _openedIteratorsArray[ idx ];
      if( idx > 0 && _openedIteratorsArray[ idx - 1 ].compareTo( toMove ) > 0 ) {
        _openedIteratorsArray[ idx ] = _openedIteratorsArray[ idx - 1 ];
        idx--;
        while( idx > 0 && _openedIteratorsArray[ idx - 1 ].compareTo( toMove ) > 0 ) {
          _openedIteratorsArray[ idx ] = _openedIteratorsArray[ idx - 1 ];
          idx--;
        }
        _openedIteratorsArray[ idx ] = toMove;
      } else if( idx < _openedIteratorsCounter - 1 && _openedIteratorsArray[ idx + 1 ].compareTo( toMove ) > 0 ) {
        _openedIteratorsArray[ idx ] = _openedIteratorsArray[ idx + 1 ];
        idx++;
        while( idx < _openedIteratorsCounter - 1 && _openedIteratorsArray[ idx + 1 ].compareTo( toMove ) > 0 ) {
          _openedIteratorsArray[ idx ] = _openedIteratorsArray[ idx + 1 ];
          idx++;
        }
        _openedIteratorsArray[ idx ] = toMove;
      }
    }
  }

  /*
   * Attributes ...
   */

  private Map<Integer, Integer> _currentItemsMap = new TreeMap<Integer, Integer>(); // maps refIds to positions in _currentItems byte buffer
  /**
   * Holds the encoded items of the buffer. Each item is preceded by a header of two varints: the
   * position of the previous item for the same reference id plus one (0 if there is none), and the
   * item size. _currentItemsMap points at each id's newest header, so every id forms a backward
   * chain. getSortedResults sets both fields to null.
   */
  private byte[] _currentItems = new byte[ ITEMS_SIZE_LIMIT ]; // current list of items
  /**
   * Bytes used in _currentItems; flush resets it to 0.
   */
  private int _currentItemsSize = 0;
  /**
   * Totals over all added items, headers excluded, used only for statistics.
   */
  private int _allItemsSize = 0;
  private int _allItemsCounter = 0;
  /**
   * Items files keyed by the smallest reference id each one contains; SortedCoverageIterator reads
   * from it.
   */
  private final Map<Integer, List<ItemsFile>> _itemsFilesMap = new TreeMap<Integer, List<ItemsFile>>();
  /**
   * Sequence number of the next items file; it names the file and orders files that share a
   * reference id.
   */
  private int _nextItemsFileIdx = 0;
  /**
   * With _tcIdentifiers, forms the table of the first 100 distinct test case identifiers, each
   * written as its table index plus 5.
   */
  private final Map<TestCaseIdentifier, Integer> _tcIdentifierToIdx = new HashMap<TestCaseIdentifier, Integer>();
  private final List<TestCaseIdentifier> _tcIdentifiers = new ArrayList<TestCaseIdentifier>();
  /**
   * Static, so reference ids are shared by all sorter instances and keep growing; a refId is the
   * position of its (input, type) pair in _refIdToTestable. Both collections are accessed under
   * the _testableToRefId lock.
   */
  private static final Map<Pair<ITestableInput,String>, Integer> _testableToRefId =
      new HashMap<Pair<ITestableInput,String>, Integer>(); // map from IDs of inputs' coverage to some integer value which is used later to access inputs' coverage from teporary files
  private static final List<Pair<ITestableInput,String>> _refIdToTestable =
      new ArrayList<Pair<ITestableInput,String>>();
  /**
   * Must stay declared before the set fields below, because each set registers itself with this
   * manager in its constructor and field initializers run in declaration order.
   */
  IndexedStringLimitedSetsManager _indexedStringLimitedSetsManager = new IndexedStringLimitedSetsManager();
  /**
   * A separate index set for each kind of string keeps each set's positions smaller and so their
   * varints shorter.
   */
  IndexedStringLimitedSet _testIdIndexes = new IndexedStringLimitedSet( "testId" );
  IndexedStringLimitedSet _testCaseIdIndexes = new IndexedStringLimitedSet( "testCaseId" );
  IndexedStringLimitedSet _testPropertiesIndexes = new IndexedStringLimitedSet( "testProperties" );
  IndexedStringLimitedSet _coverableItemIdIndexes = new IndexedStringLimitedSet( "coverableItemId" );
  IndexedStringLimitedSet _coverableElementIdIndexes = new IndexedStringLimitedSet( "coverableElementId" );
  IndexedStringLimitedSet _attributeNameIndexes = new IndexedStringLimitedSet( "attributeName" );
  /**
   * Shared set for the values of attributes that got no set of their own because the per-name
   * limit was reached.
   */
  IndexedStringLimitedSet _attributeValueIndexes = new IndexedStringLimitedSet( "attributeValue" );
  /**
   * One value set per attribute name, for up to 100 names.
   */
  Map<String, IndexedStringLimitedSet> _attributeValueIndexesMap = new HashMap<String, IndexedStringLimitedSet>();
  /**
   * Boxed Integers for 0 to 9999, reused by toCachedUInteger so that repeated keys share one
   * object.
   */
  private final Integer[] _uintegerCache = new Integer[ UINTEGER_CACHE_SIZE ];
  private final IParasoftServiceContext _context;
  /**
   * Created lazily by getCacheDir and reset by clean.
   */
  private File _cacheDir = null; // cache driectory for current instance of DynamicCoverageSorter

  /**
   * Number of unique strings a set may hold beyond its count of repeat hits.
   */
  private static final int BASE_SINGLE_STRINGS_SET_LIMIT = 10000;
  /**
   * Capacity of the in-memory buffer in bytes; when an item and its header no longer fit, the
   * buffer is flushed to a file.
   */
  private static final int ITEMS_SIZE_LIMIT = 10000000;
  /**
   * Upper bound on items files open at the same time during the merge.
   */
  private static final int MAX_ALLOWED_OPENED_INPUT_STREAMS = 40; // maximum of simultaneously opened inputs
  private static final int UINTEGER_CACHE_SIZE = 10000;
  /**
   * Strings up to this many chars are subject to the set limits in addString; readString rejects
   * length prefixes above it.
   */
  private static final int MAX_LENGTH_OF_STRING_IN_STORAGE = 1000000;
  /**
   * Size of the test case identifier table; identifiers beyond it are written field by field.
   */
  private static final int MAX_ALLOWED_TESTCASE_IDENTIFIERS_IN_MEMORY = 100;
  private static final int MAX_ALLOWED_ISLS_FOR_ATTRIBUTE_VALUES = 100;
  /**
   * Cap on the estimated bytes held by all index sets together.
   */
  private static final long MAX_ALLOWED_MEMORY_USAGE_BY_ISLS = 2000000000;

  private static final String SORTER_CACHE_FOLDER_NAME = "cvg_preproc";
  /**
   * Type tags that open each encoded item. Tag 0 doubles as the terminator flush writes after each
   * reference id's items, which is why readDynamicCoverageInfo maps it to null.
   */
  private static final int ITEM_NULL_COVERAGE_INFO_ID = 0;
  private static final int ITEM_DYNAMIC_COVERAGE_INFO_ID = 1;
  private static final int ITEMS_DYNAMIC_COVERAGE_INFO_ID = 2;
 
  /*
   * Constructor.
   */
  public DynamicCoverageSorter( IParasoftServiceContext context ) {
    super();
    // The context is used only to find the temporary directory for items files.
    _context = context;
  }

  /*
   * Interface ...
   */

  /**
   * Adding dynamic coverage result to the sorter.
   * @param covInfo
   * @throws IOException 
   */
  public synchronized void addResult( IDynamicCoverageInfo covInfo ) throws IOException {
    final PerformanceMeter addResultMeter = CoverageUtil.getMeter( DynamicCoverageSorter.class, "DynamicCoverageSorter.addResult()" );
    addResultMeter.start();
    try {
      // The (input, type id) pair gets a reference id the first time it is seen, namely the next
      // list position; later results for the same pair reuse that id.
      Pair<ITestableInput,String> refsKey = new Pair<ITestableInput,String>( covInfo.getInput(), covInfo.getTypeId() );
      Integer refId;
      synchronized( _testableToRefId ) {
        refId = _testableToRefId.get( refsKey );
        if( refId==null ) {
          refId = toCachedUInteger( _refIdToTestable.size() );
          _testableToRefId.put( refsKey, refId );
          _refIdToTestable.add( refsKey );
        }
      }
      // Converting dynamic coverage results to byte array then encoding some meta data and adding meta data and coverage results to _currentItems.
      final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      final BinaryOutputStream binaryOutputStream = new BinaryOutputStream( byteArrayOutputStream );
      // Encoding may add strings to the index sets, which decoding needs later.
      writeDynamicCoverageInfo( binaryOutputStream, covInfo );
      final int itemSize = byteArrayOutputStream.size();
      // 10 bytes are reserved for the header: two varints of at most 5 bytes each. An item that
      // cannot fit in an empty buffer is rejected, since a flush would not help.
      if( itemSize + 10 > _currentItems.length ) {
        // The item is too big 
        throw new IOException( "Coverage item is too big" );
      }
      // Flushing first keeps each header and item together in one buffer; chain positions refer
      // only to the current buffer, because flush clears the map.
      if( _currentItemsSize + itemSize + 10 > _currentItems.length ) {
        // Current item dosn't fit to _currentItems ... writing current items to a file and cleaning _currentItems
        flush();
      }
      // Adding lastItemPos reference. lastItemPos = address of previous item in _currentItems array.
      final Integer lastItemPos = _currentItemsMap.get( refId );
      binaryOutputStream.writeUInt( (lastItemPos!=null) ? lastItemPos +1 : 0 );
      binaryOutputStream.writeUInt( itemSize );
      
      // The header was appended after the item in the byte stream; the two copies below swap them,
      // so the header precedes the item in _currentItems.
      final byte[] itemWithHeaderAtEnd = byteArrayOutputStream.toByteArray();
      final int headerSize = itemWithHeaderAtEnd.length - itemSize;
      final Integer currItemPos = toCachedUInteger( _currentItemsSize );
      // The map now points at the newest item, so the chain runs from newest to oldest.
      _currentItemsMap.put( refId, currItemPos );
      System.arraycopy( itemWithHeaderAtEnd, itemSize, _currentItems, _currentItemsSize, headerSize );
      System.arraycopy( itemWithHeaderAtEnd, 0, _currentItems, (_currentItemsSize + headerSize), itemSize );
      _currentItemsSize += itemWithHeaderAtEnd.length;
      _allItemsSize += itemSize;
      _allItemsCounter++;
    } finally {
      addResultMeter.stop();
    }
  }

  /**
   * Returning iterator through results ordered by the reference id of their input and coverage type.
   */
  public synchronized Iterator<IDynamicCoverageInfo> getSortedResults() throws IOException 
  {
    // A null map means the results were already handed out.
    if( _currentItemsMap == null ) {
      Logger.getLogger().warn( "getSortedResults() called twice for the same DynamicCoverageSorter" );
      return Collections.<IDynamicCoverageInfo>emptyIterator();
    }
    // writing last portion of items to temporary file ...
    flush();
    // allowing to release resources ...
    _currentItemsMap = null;
    // Dropping the buffer frees its memory; addResult must not be called afterwards, because it
    // uses these fields.
    _currentItems = null;
    // printing some statistics ...
    Logger.getLogger().debug( "DynamicCoverageSorter: All items size: "+_allItemsSize );
    Logger.getLogger().debug( "DynamicCoverageSorter: Items counter: "+_allItemsCounter );
    // With zero items this divides 0.0 by 0 and logs NaN.
    Logger.getLogger().debug( "DynamicCoverageSorter: Average item size: "+(1.0*_allItemsSize / _allItemsCounter) );
    _indexedStringLimitedSetsManager.logStatistics();
    // returning iterator
    return new SortedCoverageIterator();
  }

  /**
   * Deleting the sorter cache directory
   */
  public void clean() {
    // Removes every items file of this sorter; a later flush would create a new directory.
    if (_cacheDir == null){
      return;
    }
    Logger.getLogger().debug("Deleting dynamic coverage cache driectory: " + _cacheDir.getAbsolutePath());
    FileUtil.recursiveDelete(_cacheDir);
    if( _cacheDir.exists() ) {
      Logger.getLogger().warn("Cannot delete dynamic coverage cache driectory: " + _cacheDir.getAbsolutePath());
    }
    _cacheDir = null;
  }

  /*
   * Internal methods ...
   */

  /**
   * Write bytes in _currentItems to a temp file. This method is called when _currentItems do not have space for a new item i.e. 
   * coverage for a given input, and before the sorted results are returned.
   */
  private void flush() throws IOException {
    // An empty buffer writes no file.
    if( _currentItemsSize == 0 ) {
      return ;
    }
    final ItemsFile itemsFile = getNextItemsFile();
    // TreeMap order makes this the file's smallest reference id, under which the merge first looks
    // at the file.
    final Integer firstRefId = _currentItemsMap.keySet().iterator().next();
    List<ItemsFile> itemsFiles = _itemsFilesMap.get( firstRefId );
    if( itemsFiles == null ) {
      itemsFiles = new ArrayList<ItemsFile>();
      _itemsFilesMap.put( firstRefId, itemsFiles );
    }
    // WARN: _itemsFilesMap will be modified during write to the items file. This is ONLY possible because code assumes that
    // there is no simultaneous read from itemsFile!
    itemsFiles.add( itemsFile );
    final BinaryOutputStream outStream = new BinaryOutputStream( itemsFile._file );
    try {
      // Writes each reference id in ascending order, then its items walked from the newest header
      // back along the chain, then a 0 terminator.
      for( final Map.Entry<Integer,Integer> currentItemsMapEntry: _currentItemsMap.entrySet() ) {
        // printing referrence Id to file
        final Integer refId = currentItemsMapEntry.getKey();
        writeRefId( outStream, refId );
        // printing list of items for the refId
        final MutableInteger indexToRead = new MutableInteger( currentItemsMapEntry.getValue().intValue() );
        // A stored previous position of 0 decodes to -1, the end of the chain.
        while( indexToRead.getValue() != -1 ) {
          final int prevItemIndex = readUInt( _currentItems, indexToRead ) - 1;
          // Chains only point backwards, so a previous position at or past the current read offset
          // is reported as an error.
          if( prevItemIndex >= indexToRead.getValue() ) {
            throw new IOException( "Unexpected value of previous item index" );
          }
          final int itemSize = readUInt( _currentItems, indexToRead );
          // Only item bytes are copied, so each block in the file lists its items newest first.
          // With the addResult example, the walk starts at 22, copies bytes 24 to 53, follows the
          // stored 1 back to position 0, copies bytes 2 to 21, and stops at -1.
          outStream.write( _currentItems, indexToRead.getValue(), itemSize );
          indexToRead.setValue( prevItemIndex );
        }
        outStream.writeUInt( 0 );
      }
      } finally {
        outStream.close();
      }
    Logger.getLogger().debug( "Size of items written to coverage items file: "+_currentItemsSize );
    Logger.getLogger().debug( "Number of refs written to coverage items file: "+_currentItemsMap.size() );
    // Clearing the map makes the next buffer start fresh chains.
    _currentItemsMap.clear();
    _currentItemsSize = 0;
  }

  /**
   * Same decoding as BinaryInputStream.readUInt, but reads from the buffer and advances pos past
   * the varint; it does no bounds checks, so it depends on headers written by addResult.
   */
  private static int readUInt( byte[] buf, MutableInteger pos ) {
    int result = 0;
    int b;
    do{
        b = buf[ pos.getValue() ];
        pos.increment();
        result = result << 7;
        result = result | (b & 0x7F);
    } while( (b & 0x80) != 0 );
    return result;
  }

  private void writeRefId( BinaryOutputStream outStream, Integer refId ) throws IOException {
    outStream.writeUInt( refId );
  }

  /**
   * Each item starts with its type tag so the reader can pick the matching decoder; any other
   * implementation is rejected.
   */
  private void writeDynamicCoverageInfo( BinaryOutputStream outStream, IDynamicCoverageInfo covInfo ) throws IOException {
    if( covInfo instanceof IItemDynamicCoverageInfo ) {
      outStream.writeUInt( ITEM_DYNAMIC_COVERAGE_INFO_ID );
      writeItemDynamicCoverageInfo( outStream, (IItemDynamicCoverageInfo)covInfo );
    } else if( covInfo instanceof IItemsDynamicCoverageInfo ) {
      outStream.writeUInt( ITEMS_DYNAMIC_COVERAGE_INFO_ID );
      writeItemsDynamicCoverageInfo( outStream, (IItemsDynamicCoverageInfo)covInfo );
    } else {
      throw new IOException( "Unexpected type of dynamic coverage info: "+covInfo.getClass().getName() );
    }
  }

  /**
   * Boxed through the cache because the id is used as a map key.
   */
  private Integer readReafId( BinaryInputStream inputStream ) throws IOException {
    return toCachedUInteger( inputStream.readUInt() );
  }

  /**
   * The input and type id are not stored in the item bytes; they come from the reference id at the
   * head of the block.
   */
  private IDynamicCoverageInfo readDynamicCoverageInfo(
      BinaryInputStream inputStream, ITestableInput testableInput, String cvgTypeId ) throws IOException {
    IDynamicCoverageInfo result;
    final int type = inputStream.readUInt();
    if( type == ITEM_DYNAMIC_COVERAGE_INFO_ID ) {
      result = readItemDynamicCoverageInfo( inputStream, testableInput, cvgTypeId );
    } else if( type == ITEMS_DYNAMIC_COVERAGE_INFO_ID ) {
      result = readItemsDynamicCoverageInfo( inputStream, testableInput, cvgTypeId );
    } else if( type == ITEM_NULL_COVERAGE_INFO_ID ) {
      result = null;
    } else {
      throw new IOException( "Unknown type of dynamic coverage info: "+type );
    }
    return result;
  }

  /**
   * The field order here (results map, item id, attributes) must match
   * readItemDynamicCoverageInfo.
   */
  private void writeItemDynamicCoverageInfo( BinaryOutputStream outStream, IItemDynamicCoverageInfo covInfo )
      throws IOException {
    writeResultsMap( outStream, covInfo.getResultsMap() );
    writeCoverableItemId( outStream, covInfo.getCoverableItemId() );
    writeAtributes( outStream, covInfo );
  }

  /**
   * Attributes are added after construction, so the created info must implement IAttributedEntity
   * for the cast to succeed.
   */
  private IDynamicCoverageInfo readItemDynamicCoverageInfo( BinaryInputStream inputStream, ITestableInput testableInput, String cvgTypeId )
      throws IOException
  {
    final Map<TestCaseIdentifier,Collection<CoverageDynamicData>> resultsMap = readResultsMap( inputStream );
    final String sCoverableItemId = readCoverableItemId( inputStream );
    IDynamicCoverageInfo result = new DynamicCoverageInfo( cvgTypeId, testableInput, sCoverableItemId, resultsMap );
    readAttributes( inputStream, (IAttributedEntity)result );
    return result;
  }

  /**
   * The order here (elements without item ids, elements with item ids, attributes) matches
   * readItemsDynamicCoverageInfo.
   */
  private void writeItemsDynamicCoverageInfo( BinaryOutputStream outStream, IItemsDynamicCoverageInfo covInfo )
      throws IOException {
    writeResultsMapWithoutItemIds( outStream, covInfo.getCoveredElementsWithNoItemInfo() );
    writeResultsMapWithItemIds( outStream, covInfo.getCoveredElementsWithItemInfo() );
    writeAtributes( outStream, covInfo );
  }

  private IDynamicCoverageInfo readItemsDynamicCoverageInfo( BinaryInputStream inputStream, ITestableInput testableInput, String cvgTypeId )
      throws IOException
  {
    final Map<TestCaseIdentifier,Set<String>> resultsMapWithoutItemIds = readResultsMapWithoutItemIds( inputStream );
    final Map<TestCaseIdentifier,Map<String,Object>> resultsMapWithItemIds = readResultsMapWithItemIds( inputStream );
    IDynamicCoverageInfo result = new InputDynamicCoverageInfo( cvgTypeId, testableInput, resultsMapWithoutItemIds, resultsMapWithItemIds );
    readAttributes( inputStream, (IAttributedEntity)result );
    return result;
  }

  private void writeCoverableItemId( BinaryOutputStream outStream, String coverableItemId ) throws IOException {
    writeIndexedString( outStream, _coverableItemIdIndexes, coverableItemId );
  }

  private String readCoverableItemId( BinaryInputStream inputStream ) throws IOException {
    return readIndexedString( inputStream, _coverableItemIdIndexes );
  }

  /**
   * Number of test case entries, then for each entry an identifier and its data collection.
   */
  private void writeResultsMap( BinaryOutputStream outStream, Map<TestCaseIdentifier,Collection<CoverageDynamicData>> resultsMap )
      throws IOException
  {
    outStream.writeUInt( resultsMap.size() );
    for( Map.Entry<TestCaseIdentifier,Collection<CoverageDynamicData>> entry: resultsMap.entrySet() ) {
      writeTestCaseIdentifier( outStream, entry.getKey() );
      writeCoverageDynamicDataCollection( outStream, entry.getValue() );
    }
  }
  
  private Map<TestCaseIdentifier,Collection<CoverageDynamicData>> readResultsMap( BinaryInputStream inputStream )
      throws IOException
  {
    final Map<TestCaseIdentifier,Collection<CoverageDynamicData>> result = new HashMap<TestCaseIdentifier,Collection<CoverageDynamicData>>();
    final int size = inputStream.readUInt();
    for( int i=0; i<size; ++i ) {
      final TestCaseIdentifier tcIdentifier = readTestCaseIdentifier( inputStream );
      final Collection<CoverageDynamicData> dynDataList = readCoverageDynamicDataCollection( inputStream );
      result.put( tcIdentifier, dynDataList );
    }
    return result;
  }

  private void writeCoverageDynamicDataCollection( BinaryOutputStream outStream, Collection<CoverageDynamicData> value ) 
      throws IOException
  {
    outStream.writeUInt( value.size() );
    for( CoverageDynamicData dynData: value ) {
      writeCoverageDynamicData( outStream, dynData );
    }
  }

  private Collection<CoverageDynamicData> readCoverageDynamicDataCollection(BinaryInputStream inputStream)
      throws IOException
  {
    final int size = inputStream.readUInt();
    // The size read from the file presizes the list.
    final Collection<CoverageDynamicData> result = new ArrayList<CoverageDynamicData>(size); 
    for( int i=0; i<size; ++i ) {
      result.add( readCoverageDynamicData( inputStream ));
    }
    return result;
  }

  /**
   * The element id as an indexed string, then the hit count as a varint.
   */
  private void writeCoverageDynamicData( BinaryOutputStream outStream, CoverageDynamicData dynData )
      throws IOException
  {
    writeCoverableElementId( outStream, dynData.getCoverableElementId() );
    outStream.writeUInt( dynData.getCount() );
  }

  private CoverageDynamicData readCoverageDynamicData( BinaryInputStream inputStream )
      throws IOException
  {
    final String coverableElementId = readCoverableElementId( inputStream );
    final int count = inputStream.readUInt();
    // A count of 1 becomes a plain CoverageDynamicData; any other count, 0 included, becomes
    // ExtendedDynamicData carrying it.
    if( count == 1 ) {
      return new CoverageDynamicData( coverableElementId );
    }
    return new ExtendedDynamicData( coverableElementId, count );
  }

  private void writeCoverableElementId( BinaryOutputStream outStream, String coverableElementId )
      throws IOException
  {
    writeIndexedString( outStream, _coverableElementIdIndexes, coverableElementId );
  }

  private String readCoverableElementId( BinaryInputStream inputStream )
      throws IOException
  {
    return readIndexedString( inputStream, _coverableElementIdIndexes );
  }

  /**
   * For each test case: the element count, then for each element its id, the number of item ids
   * and the ids. A String value is written as a single id with count 1.
   */
  private void writeResultsMapWithItemIds( BinaryOutputStream outStream,
      Map<TestCaseIdentifier,Map<String, Object>> resultsMap ) throws IOException
  {
    outStream.writeUInt( resultsMap.size() );
    for( Map.Entry<TestCaseIdentifier,Map<String, Object>> entry: resultsMap.entrySet() ) {
      writeTestCaseIdentifier( outStream, entry.getKey() );
      final Map<String, Object> coveredElements = entry.getValue();
      outStream.writeUInt( coveredElements.size() );
      for( Map.Entry<String, Object> coveredElementsEntry: coveredElements.entrySet() ) {
        writeCoverableElementId( outStream, coveredElementsEntry.getKey() );
        if( coveredElementsEntry.getValue() instanceof String ) {
          // size of 1
          outStream.writeUInt( 1 );
          writeCoverableItemId( outStream, (String)coveredElementsEntry.getValue() );
        } else {
          // Any value that is not a String is cast to a Set of item ids.
          final Set<String> itemIds = (Set<String>)coveredElementsEntry.getValue();
          outStream.writeUInt( itemIds.size() );
          for( String itemId: itemIds ) {
            writeCoverableItemId( outStream, itemId );
          }
        }
      }
    }
  }
  
  private Map<TestCaseIdentifier, Map<String, Object>> readResultsMapWithItemIds(
      BinaryInputStream inputStream ) throws IOException
  {
    final Map<TestCaseIdentifier, Map<String, Object>> result = new HashMap<TestCaseIdentifier, Map<String, Object>>();
    final int size = inputStream.readUInt();
    for( int i=0; i<size; ++i ) {
      final TestCaseIdentifier tcIdentifier = readTestCaseIdentifier( inputStream );
      final Map<String, Object> coveredElements = new HashMap<String, Object>();
      final int coveredElementsSize = inputStream.readUInt();
      for( int j=0; j<coveredElementsSize; ++j ) {
        String coveredElementId = readCoverableElementId( inputStream );
        final int itemIdsSize = inputStream.readUInt();
        // A count of 1 comes back as a plain String, so a one-element Set written earlier is read
        // back as a String.
        if( itemIdsSize != 1 ) {
          final Set<String> itemIds = new HashSet<String>();
          for( int k=0; k<itemIdsSize; ++k ) {
            itemIds.add( readCoverableItemId( inputStream ) );
          }
          coveredElements.put( coveredElementId, itemIds );
        } else {
          final String itemId = readCoverableItemId( inputStream );
          coveredElements.put( coveredElementId, itemId );
        }
      }
      result.put( tcIdentifier, coveredElements );
    }
    return result;
  }

  /**
   * For each test case: the element count and the element ids.
   */
  private void writeResultsMapWithoutItemIds( BinaryOutputStream outStream,
      Map<TestCaseIdentifier, Set<String>> resultsMap ) throws IOException
  {
    outStream.writeUInt( resultsMap.size() );
    for( Map.Entry<TestCaseIdentifier,Set<String>> entry: resultsMap.entrySet() ) {
      writeTestCaseIdentifier( outStream, entry.getKey() );
      final Set<String> coveredElementIds = entry.getValue();
      outStream.writeUInt( coveredElementIds.size() );
      for( String coveredElementId: coveredElementIds ) {
        writeCoverableElementId( outStream, coveredElementId );
      }
    }
  }

  private Map<TestCaseIdentifier, Set<String>> readResultsMapWithoutItemIds(
      BinaryInputStream inputStream ) throws IOException
  {
    final Map<TestCaseIdentifier, Set<String>> result = new HashMap<TestCaseIdentifier, Set<String>>(); 
    final int size = inputStream.readUInt();
    for( int i=0; i<size; ++i ) {
      final TestCaseIdentifier tcIdentifier = readTestCaseIdentifier( inputStream );
      final Set<String> coveredElementIds = new HashSet<String>();
      final int coveredElementIdsSize = inputStream.readUInt();
      for( int j=0; j<coveredElementIdsSize; ++j ) {
        coveredElementIds.add( readCoverableElementId( inputStream ) );
      }
      result.put( tcIdentifier, coveredElementIds );
    }
    return result;
  }

  /**
   * Writes 0 for null; the table index plus 5 while the table holds fewer than 100 identifiers;
   * otherwise 1 plus flags (bit 0 when a test case id is present, bit 1 when properties are
   * present), followed by the test id and whichever fields are present. Once the table is full,
   * even identifiers already in it are written in full, because the size check comes before the
   * lookup.
   */
  private void writeTestCaseIdentifier( BinaryOutputStream outStream, TestCaseIdentifier tcIdentifier )
      throws IOException
  {
    if( tcIdentifier == null ) {
      outStream.writeUInt( 0 );
    } else if( _tcIdentifierToIdx.size() < MAX_ALLOWED_TESTCASE_IDENTIFIERS_IN_MEMORY ) {
      // storing TestCaseIdentifier objects and reusing them using indexes
      Integer idx = _tcIdentifierToIdx.get( tcIdentifier );
      if( idx == null ) {
        idx = toCachedUInteger( _tcIdentifierToIdx.size() );
        _tcIdentifiers.add( tcIdentifier );
        _tcIdentifierToIdx.put( tcIdentifier, idx );
      }
      // The offset of 5 keeps table indexes clear of 0 and of the inline codes 1 to 4; index 3 is
      // written as 8.
      outStream.writeUInt( idx.intValue() + 5 );
    } else {
      // not storing TestCaseIdentifier objects
      int flags = ( ( tcIdentifier.getTestCaseId() != null ) ? 1 : 0) |
                    ( (( tcIdentifier.getTestProperties() != null ) ? 1 : 0)<<1 );
      // Example: a test case id but no properties gives flags 1, written as 2, which the reader
      // sees as an inline code below 5.
      outStream.writeUInt( flags + 1 );
      writeIndexedString( outStream, _testIdIndexes, tcIdentifier.getTestId() );
      if (tcIdentifier.getTestCaseId() != null) {
        writeIndexedString( outStream, _testCaseIdIndexes, tcIdentifier.getTestCaseId() );
      }
      if (tcIdentifier.getTestProperties() != null) {
        writeIndexedString( outStream, _testPropertiesIndexes, tcIdentifier.getTestProperties() );
      }
    }
  }

  /**
   * Inverse of writeTestCaseIdentifier: table entries come back as the shared objects, inline ones
   * are rebuilt.
   */
  private TestCaseIdentifier readTestCaseIdentifier( BinaryInputStream inputStream )
      throws IOException
  {
    TestCaseIdentifier result;
    final int idx = inputStream.readUInt();
    if( idx == 0 ) {
      result = null;
    } else if( idx < 5 ) {
      final int flags = idx - 1;
      final String testId = readIndexedString( inputStream, _testIdIndexes );
      final String testCaseId = ( ( flags & 1 ) != 0) ? readIndexedString( inputStream, _testCaseIdIndexes ) : null;
      final String testProperties = ( ( flags & (1<<1) ) != 0) ? readIndexedString( inputStream, _testPropertiesIndexes ) : null;
      result = new TestCaseIdentifier( testId, testCaseId, testProperties );
    } else {
      final int tcIndex = idx - 5;
      if( tcIndex > _tcIdentifiers.size() ) {
        throw new IOException( "Test case idx out of bounds" );
      }
      result = _tcIdentifiers.get( tcIndex );
    }
    return result;
  }

  /**
   * The number of attributes, then name and value pairs as indexed strings.
   */
  private void writeAtributes( BinaryOutputStream outStream, IAttributedEntity covInfo ) throws IOException {
    final Set<String> attributes = covInfo.getAttributeNames();
    outStream.writeUInt( attributes.size() );
    for( String attrName: attributes ) {
      writeAttributeName( outStream, attrName );
      writeAttributeValue( outStream, attrName, covInfo.getAttribute( attrName ) );
    }
  }

  private void readAttributes( BinaryInputStream inputStream, IAttributedEntity covInfo ) throws IOException {
    final int numberOfAttributes = inputStream.readUInt();
    for( int i=0; i<numberOfAttributes; ++i ) {
      final String attrName = readAttributeName( inputStream );
      final String value = readAttributeValue( inputStream, attrName );
      covInfo.addAttribute( attrName, value );
    }
  }

  private void writeAttributeName( BinaryOutputStream outStream, String attrName ) throws IOException {
    writeIndexedString( outStream, _attributeNameIndexes, attrName );
  }

  private String readAttributeName( BinaryInputStream inputStream ) throws IOException {
    return readIndexedString( inputStream, _attributeNameIndexes );
  }

  /**
   * Values get a set per attribute name until 100 names have sets; later names share
   * _attributeValueIndexes. The map only grows while writing, so the reader's lookup finds the
   * same set that encoded each value.
   */
  private void writeAttributeValue( BinaryOutputStream outStream, String attrName, String attrValue ) throws IOException {
    IndexedStringLimitedSet isls = _attributeValueIndexesMap.get( attrName );
    if( isls==null ) {
      if( _attributeValueIndexesMap.size() < MAX_ALLOWED_ISLS_FOR_ATTRIBUTE_VALUES ) {
        isls = new IndexedStringLimitedSet( "attr_"+attrName );
        _attributeValueIndexesMap.put( attrName, isls );
      } else {
        isls = _attributeValueIndexes;
      }
    }
    writeIndexedString( outStream, isls, attrValue );
  }

  /**
   * Falls back to the shared set whenever the writer did, because no set is created while reading.
   */
  private String readAttributeValue( BinaryInputStream inputStream, String attrName ) throws IOException {
    IndexedStringLimitedSet isls = _attributeValueIndexesMap.get( attrName );
    if( isls==null ) {
      isls = _attributeValueIndexes;
    }
    return readIndexedString( inputStream, isls );
  }

  /**
   * Writes 0 and the literal string when the set refuses it, otherwise addString's result plus
   * one: null becomes 1 and the string at position k becomes k + 2.
   */
  private void writeIndexedString( BinaryOutputStream outStream, IndexedStringLimitedSet indexes, String str )
      throws IOException
  {
    int idx = indexes.addString( str );
    if( idx != -1 ) {
      // string is already in indexes map
      outStream.writeUInt( idx+1 );
    } else {
      // we cannot add string to the indexes map - storing string
      outStream.writeUInt( 0 );
      outStream.writeString( str );
    }
  }

  /**
   * A positive tag t resolves to getString(t - 1), which undoes the +1 here and the +1 in
   * addString; 0 means a literal string follows. Example: the first stored string is written as 2
   * and read back through getString(1), which returns position 0.
   */
  private String readIndexedString( BinaryInputStream inputStream, IndexedStringLimitedSet indexes )
      throws IOException
  {
    final int idx = inputStream.readUInt();
    if( idx > 0 ) {
      return indexes.getString( idx - 1 );
    }
    return inputStream.readString();
  }

  /**
   * Creating a new items file
   * @return
   */
  private ItemsFile getNextItemsFile() throws IOException {
    final File cacheDir = getCacheDir();
    // The sequence number keeps file names unique within the directory.
    final String itemsFileName = "coverage_dyn_items_" + _nextItemsFileIdx + ".dat";
    final File file = new File( cacheDir, itemsFileName );
    // deleteOnExit also removes the file when the JVM exits normally, even if clean is never
    // called.
    file.deleteOnExit();
    final ItemsFile itemsFile = new ItemsFile( file, _nextItemsFileIdx );
    Logger.getLogger().debug("Created next item file with index: "+_nextItemsFileIdx);
    ++_nextItemsFileIdx;
    return itemsFile;
  }

  /**
   * Values outside 0 to 9999 are boxed normally; cached values return the same Integer object
   * every time.
   */
  private Integer toCachedUInteger( int i ) {
    if( i < 0 || i >= UINTEGER_CACHE_SIZE ) {
      return Integer.valueOf( i );
    }
    Integer result = _uintegerCache[ i ];
    if( result == null ) {
      result = Integer.valueOf( i );
      _uintegerCache[ i ] = result;
    }
    return result;
  }

  /**
   * Created once per sorter: the context's temporary directory, or the Java one if that fails,
   * then a cvg_preproc folder inside it and a new unique dynamic_ subdirectory in that, so sorters
   * do not share files.
   */
  private File getCacheDir() throws IOException{
    if (_cacheDir == null) {
      File tmpDir = null;
      try {
        tmpDir = FileUtil.getTempDir( _context );
      } catch( IOException ioe ) {
        Logger.getLogger().warn( ioe );
        // using system's default temporary directory
        tmpDir = FileUtil.getJavaTempDir();
      }
      final File cacheParentDir = new File( tmpDir, SORTER_CACHE_FOLDER_NAME );
      cacheParentDir.mkdirs();
      _cacheDir =  Files.createTempDirectory( cacheParentDir.toPath(), "dynamic_" ).toFile();
    }
    return _cacheDir;
  }
}
