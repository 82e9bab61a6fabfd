package com.ellelia.xtest.flowanalysis.api.dumping;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides implementation of methods for storing and retrival of entries made of a key 
 * and multiple values in file.
 */
public class IndexStorageManager implements Closeable {

  /** File connected to class */
  private final File _storageFile;

  /** Contains random access stream of {@link #_storageFile} */
  private RandomAccessFile _fileStream;

  /** Contains map of keys to file offsets of their entries */
  private Map<String, Long> _keyValueOffset = new HashMap<String, Long>();

  /** Used as separator between entries {@value #ENTRY_SEPARATOR} character */
  public static final char ENTRY_SEPARATOR = '\n';

  /** Used as separator between key and value string pair {@value #KEY_VALUE_SEPARATOR} character*/
  public static final char KEY_VALUE_SEPARATOR = '=';

  /** Used as separator between values {@value #VALUES_SEPARATOR} character*/
  public static final char VALUES_SEPARATOR = ';';

  /**
   * Default constructor.
   * 
   * @param storageFile storage file in which dumped data will be saved.
   */
  public IndexStorageManager(File storageFile) {
    _storageFile = storageFile;
  }

  /**
   * Opens specified index file. File will be opened in random access mode, with 
   * access to read and write file. 
   * 
   * @throws FileNotFoundException When file can not be opened or created.
   */
  public synchronized void open() throws FileNotFoundException {
    if (_fileStream == null) {
      _fileStream = new RandomAccessFile(_storageFile, "rw");
    }
  }

  /**
   * Closes accesss to index file.
   * 
   * @throws IOException If can not close index file access.
   */
  @Override
  public synchronized void close() throws IOException {
    if (_fileStream != null) {
      _fileStream.close();
      _fileStream = null;
    }
  }

  /**
   * Appends key and values as a new entry at the end of file. Entries are separated 
   * with {@value #ENTRY_SEPARATOR}, key is followed by {@value #KEY_VALUE_SEPARATOR} 
   * and values are separated with {@value #VALUES_SEPARATOR}.
   * 
   * @param key String as key of assigned value.
   * @param values key assigned data.
   * @throws IOException If can not store key value in file.
   */
  protected synchronized void storeValue(final String key, final String[] values) throws IOException {
    // Entries are only ever appended; a separator goes before every entry but the first, so the
    // file never starts or ends with one.
    _fileStream.seek(_fileStream.length());
    if (_fileStream.getFilePointer() > 0) {
      _fileStream.write(ENTRY_SEPARATOR);
    }
    // The cached offset points at the first key byte, after the separator, which is where getValue
    // seeks and where readKey expects to start.
    _keyValueOffset.put(key, _fileStream.getFilePointer());
    // writeBytes keeps only the low byte of each char, so keys and values hold one byte per
    // character and read back the same only for characters below 256.
    _fileStream.writeBytes(key);
    _fileStream.write(KEY_VALUE_SEPARATOR);
    for(int i = 0; i < values.length; i++) {
      _fileStream.writeBytes(values[i]);
      if(i < values.length - 1) {
        _fileStream.write(VALUES_SEPARATOR);
      }
    }
  }

  /**
   * Searches for passed key value in the file and return it.
   * 
   * @param key Searched key.
   * @return Value for passed key.
   * @throws IOException If can not read value for passed key.
   */
  protected synchronized String[] getValue(final String key) throws IOException   {
    // A cached offset is trusted without checking the key stored there; if a key is stored twice,
    // the cache holds the offset of the most recent entry.
    if(_keyValueOffset.containsKey(key)) {
      _fileStream.seek(_keyValueOffset.get(key));
      readKey();
      return readValue();
    }
    else {
      // On a cache miss the whole file is scanned from the start, and every key passed on the way
      // is cached by readKey.
      _fileStream.seek(0);
      if(setStreamOnKey(key)) {
        readKey();
        return readValue();
      }
    }
    return null;
  }

  /**
   * Searches for entry containing passed value in the file and return it.
   * 
   * @param value Searched value.
   * @return Entry which first term is key, and others are values for passed key.
   * @throws IOException If can not read value for passed key.
   */
  protected synchronized String[] getEntryByValue(final String value) throws IOException  {
    _fileStream.seek(0);
    while(true) {
      final String key = readKey();
      // An empty key means the end of the file was reached, so an entry whose key is empty can
      // never be found and ends the scan early.
      if(key.isEmpty()) {
        return null;
      }
      final String[] values = readValue();
      for (String storedValue : values) { //try to find
        if(storedValue.equals(value)) {
          // The result is laid out as the key followed by all values, so a match on any value
          // returns the whole entry.
          final String[] result = new String[values.length + 1];
          result[0] = key;
          System.arraycopy(values, 0, result, 1, values.length);
          return result;
        }
      }
    }
  }

  /**
   * Reads single key from file, from file stream position.
   * 
   * @return Returns string readed from file.
   * @throws IOException If can not read key from file.
   */
  private synchronized String readKey() throws IOException {
    final long pointer = _fileStream.getFilePointer();
    final String key = readToTerminator(KEY_VALUE_SEPARATOR);
    // Only the first offset seen for a key is cached, so an offset already set by storeValue is
    // never replaced.
    if(!_keyValueOffset.containsKey(key)) {
      _keyValueOffset.put(key, pointer);
    }
    return key;
  }

  /**
   * Reads values of currently refers to file stream key.
   * 
   * @return Values for key on which file stream point.
   * @throws IOException If can not read values from file.
   */
  protected synchronized String[] readValue() throws IOException   {
    List<String> result = new ArrayList<String>();
    while (true) {
      final String value = readToTerminator(VALUES_SEPARATOR);
      // An empty read ends the list, either at the entry separator or at end of file; an empty
      // value inside an entry also cuts the list short there.
      if (value.isEmpty()) {
        return result.toArray(new String[0]);
      }
      result.add(value);
    }
  }

  /**
   * Returns map of entrys stored in file.  Key as is a key and all values in array as value.
   * 
   * @return Key value map with array of all values.
   * @throws IOException
   */
  protected synchronized Map<String, String[]> getKeyValueMap() throws IOException {
    _fileStream.seek(0);
    Map<String, String[]> result = new HashMap<String, String[]>();
    while(true) {
      final String key = readKey();
      if(key.isEmpty()) {
        break;
      }
      result.put(key, readValue());
    }
    return result;
  }

  /**
   * Sets the stream position to first occurrence of specified key.
   * 
   * @param key Searched key.
   * @return <code>true</code> if key was found, <code>false</code> otherwise.
   * @throws IOException
   */
  private synchronized boolean setStreamOnKey(final String key) throws IOException {
    while(true) {
      final long entryStart = _fileStream.getFilePointer();
      final String storedKey = readKey();
      // Rewinding to the entry start lets the caller read the key again through readKey.
      if(storedKey.equals(key)) {
        _fileStream.seek(entryStart);
        return true;
      }
      else if(storedKey.isEmpty()) {
        break;
      }
      else
        while (_fileStream.getChannel().size() > _fileStream.getFilePointer()) {
          final int input = _fileStream.read();
          if(input == ENTRY_SEPARATOR) {
            break;
          }
        }
    }
    return false;
  }

  /**
   * Reads signs from file stream untill readed sign equals terminator or the end of 
   * entry is reached. The terminator is consumed; a non-empty read stops before 
   * the entry separator.
   * 
   * @param terminator Terminator sign, which end query.
   * @return Signs read before the terminator.
   * @throws IOException
   */
  protected synchronized String readToTerminator (final char terminator) throws IOException {
    StringBuilder result = new StringBuilder();
    // Reading stops at the end of the file, so a final entry with no trailing separator still ends
    // cleanly.
    while (_fileStream.getChannel().size() > _fileStream.getFilePointer()) {
      final int input = _fileStream.read();
      if (input == -1) {
        break;
      }
      char tmp = (char) input;
      if (tmp == terminator) {
        break;
      }
      else if(tmp == ENTRY_SEPARATOR) {
        if(result.length()>0) {
          // Steps back one byte so the separator stays unread; the next read then returns an empty
          // string, which callers treat as the end of an entry. An empty read consumes the
          // separator instead.
          _fileStream.seek(_fileStream.getFilePointer()-1);
        }
        break;
      }
      result.append(tmp);
    }
    return result.toString();
  }

  /**
   * Moves file stream position index on specified entry number.
   * 
   * @param index Entry index.
   * @throws IOException
   */
  public synchronized void goToEntry(int index) throws IOException {
    _fileStream.seek(0);
    for(int occurence = 0; occurence < index; occurence++) {
      final String tmp = readToTerminator(ENTRY_SEPARATOR);
      // Stops early once the end of the file is reached, so an index past the last entry leaves
      // the position at the end.
      if(tmp.isEmpty() && _fileStream.length() == _fileStream.getFilePointer()) {
        break;
      }
    }
  }
}
