/*
 * Keeps an in-memory index of XML coverage data files under a storage directory, keyed by coverage
 * type id and instrumentation location hash, and hands out paths for new files. The index is built
 * once, on the first call to initialize, by scanning the directory tree and parsing each file name
 * back into its key. The synchronized public methods each call initialize first, so every query,
 * delete or create sees a loaded index. New files go into numbered per-type subdirectories that
 * each take at most a fixed number of entries.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoverageFilesManager {

  protected final File _storageDir;

  /**
   * Each value is a bare File while a key has one file, and becomes a Collection of files once a
   * second file arrives through addStorageFile, so every reader must handle both shapes.
   */
  private final Map<LocHashKey, Object> _storageFiles;


  /**
   * Set in the finally block of load, so a missing directory or a cancelled scan still counts as
   * loaded and is never retried by this instance.
   */
  protected boolean _bLoaded = false;

  /**
   * Per type id, the index n of the cvg_<type>_<n> directory that createDataFile is currently
   * filling.
   */
  private final Map<String, Integer> _dataDirIndices;
  /**
   * Per type id, the entry count of the current directory, including files handed out this
   * session; removed when the directory index advances, so the next directory is counted from
   * disk.
   */
  private final Map<String, Integer> _dataFileCounts;

  private static final String DATA_DIR_NAME_PREFIX = "cvg_";
  private static final String DATA_FILE_NAME_PREFIX = "c_";

  private static final String XML_EXTENSION = ".xml";

  private static final int FILES_PER_DIR_LIMIT = 100;


  public CoverageFilesManager( File storageDir ) {
    _storageDir = storageDir;
    _storageFiles = new HashMap<LocHashKey, Object>();
    _dataDirIndices = new HashMap<String, Integer>();
    _dataFileCounts = new HashMap<String, Integer>();
  }

  /**
   * Only the first call loads; later calls return at once, and a null monitor is replaced by an
   * empty one.
   */
  public synchronized void initialize( IProgressMonitor progressMonitor ) {
    if( isInitialized() ) {
      return;
    }

    if( progressMonitor == null ) {
      progressMonitor = EmptyProgressMonitor.getInstance();
    }
    load( progressMonitor );
  }

  public boolean isInitialized() {
    return _bLoaded;
  }

  /**
   * Collects all coverage storage files from storage directory and subdirectories.
   *
   * @return all coverage files
   */
  public synchronized List<File> getStorageFiles() {
    initialize( null );

    List<File> result = new ArrayList<File>();

    // The returned list is rebuilt on each call, and its order follows the hash map's iteration
    // rather than the sorted order used while loading.
    Collection<Object> values = _storageFiles.values();
    for( Object value : values ) {
      if( value instanceof File ) {
        result.add( (File)value );
      }
      else {
        result.addAll( (Collection<File>)value );
      }
    }
    return result;
  }

  /**
   * Obtains all coverage storage files for given instrumentation location hash.
   *
   * @param sCvgTypeId coverage type id
   * @param locationHash instrumentation location hash
   *
   * @return all storage files for given instrumentation location hash of null if none
   */
  public synchronized Collection<File> getStorageFiles( String sCvgTypeId, int locationHash ) {
    initialize( null );

    LocHashKey hashKey = new LocHashKey( sCvgTypeId, locationHash );
    Object filesObj = _storageFiles.get( hashKey );

    if( filesObj == null ) {
      return null;
    }

    // A lone File is wrapped in a new list, while the collection case returns the index's own
    // collection, so changes made through it alter the index.
    if( filesObj instanceof File ) {
      ArrayList<File> files = new ArrayList<File>();
      files.add( (File)filesObj );
      return files;
    }
    else {
      Collection<File> files = (Collection<File>)filesObj;
      if( files.size() == 0 ) {
        return null;
      }
      return files;
    }
  }

  /**
   * Removes all instrumentation data stored in the coverage storage.
   */
  public synchronized void deleteAll() {
    initialize( null );

    // A file that cannot be deleted is only logged; the index is cleared anyway.
    Iterator<File> filesIter = getStorageFiles().iterator();
    while( filesIter.hasNext() ) {
      File file = filesIter.next();
      if( !file.delete() ) {
        Logger.getLogger().warn( "Failed to remove storage file." );
      }
    }
    _storageFiles.clear();

    // Removes subdirectories and the storage directory itself; a directory that still holds files
    // cannot be deleted and is only logged.
    deleteStorageDirs( _storageDir );

    // With the counters cleared, the next createDataFile for any type starts again at directory
    // index 1 and counts from disk.
    _dataDirIndices.clear();
    _dataFileCounts.clear();
  }

  /**
   * Removes all cached information about given coverage data file.
   *
   * @param cvgDataFile coverage data file to forget
   */
  public synchronized void deleteDataFile( File cvgDataFile ) {
    initialize( null );

    // Only the index entry is dropped, not the file on disk, and the scan stops at the first entry
    // that held the file.
    Set<Map.Entry<LocHashKey, Object>> entries = _storageFiles.entrySet();
    Iterator<Map.Entry<LocHashKey, Object>> entriesIter = entries.iterator();
    while( entriesIter.hasNext() ) {
      Map.Entry<LocHashKey, Object> entry = entriesIter.next();
      Object value = entry.getValue();
      if( value instanceof File ) {
        if( cvgDataFile.equals( value ) ) {
          entriesIter.remove();
          break;
        }
      }
      else {
        Collection<File> files = (Collection<File>)value;
        if( files.remove( cvgDataFile ) ) {
          // A key whose collection becomes empty is removed, so this path never leaves an empty
          // collection behind.
          if( files.isEmpty() ) {
            entriesIter.remove();
          }
          break;
        }
      }
    }
  }

  /**
   * Returns a new, not yet existing coverage data file for storing instrumentation data.
   *
   * @return new coverage data file
   */
  public synchronized File createDataFile( String sCvgTypeId, int locationHash ) {
    initialize( null );

    Integer dirIdx = _dataDirIndices.get( sCvgTypeId );
    if( dirIdx == null ) {
      dirIdx = new Integer( 1 );
      _dataDirIndices.put( sCvgTypeId, dirIdx );
    }

    File dataDir = null;
    int currentFilesCount = 0;
    // Advances the directory index while the current one is full. For example, if cvg_T_1 already
    // lists 100 entries, the loop moves to cvg_T_2 and, with the cached count removed, counts that
    // directory from disk.
    while( dataDir == null || currentFilesCount >= FILES_PER_DIR_LIMIT ) {
      if( currentFilesCount >= FILES_PER_DIR_LIMIT ) {
        dirIdx = new Integer( dirIdx.intValue() + 1 );
        _dataDirIndices.put( sCvgTypeId, dirIdx );
        _dataFileCounts.remove( sCvgTypeId );
      }
      String sDataDirName = new StringBuilder( DATA_DIR_NAME_PREFIX )
          .append( sCvgTypeId ).append( "_" ).append( dirIdx ).toString();
      dataDir = new File( _storageDir, sDataDirName );
      Integer currentFilesCountInt = _dataFileCounts.get( sCvgTypeId );
      if( currentFilesCountInt == null ) {
        // listFiles counts every entry, subdirectories and non-XML files included.
        if( dataDir.isDirectory() ) {
          currentFilesCount = dataDir.listFiles().length;
        }
        else if( dataDir.exists() ) {
          currentFilesCount = FILES_PER_DIR_LIMIT; // this shouldn't happen but in case it does we handle it here
        }
        else {
          currentFilesCount = 0;
        }
      }
      else {
        currentFilesCount = currentFilesCountInt.intValue();
      }
    }
    // The count includes the file about to be handed out, though it does not exist yet, and is
    // cached so later calls skip listing the directory.
    _dataFileCounts.put( sCvgTypeId, new Integer( currentFilesCount + 1 ) );

    dataDir.mkdirs();

    // Only a path is returned; no file is written here.
    File cvgFile = createDataFile( dataDir, sCvgTypeId, locationHash );
    // Registered at once, so the path is already listed by getStorageFiles before anything is
    // written to it.
    addStorageFile( new LocHashKey( sCvgTypeId, locationHash ), cvgFile );

    return cvgFile;
  }

  /**
   * Tries c_<type>_<hash>.xml first and then appends a counter that starts at 2. If c_T_5.xml
   * exists, the next candidate is c_T_5_2.xml, then c_T_5_3.xml.
   */
  private static File createDataFile( File dataDir, String sCvgTypeId, int locationHash ) {
    String sCoreFileName = new StringBuilder( DATA_FILE_NAME_PREFIX )
        .append( sCvgTypeId ).append( "_" ).append( locationHash ).toString();

    File dataFile = new File( dataDir, new StringBuilder( sCoreFileName )
        .append( XML_EXTENSION ).toString() );
    int idx = 1;
    while( dataFile.exists() ) {
      idx++;
      dataFile = new File( dataDir, new StringBuilder( sCoreFileName ).append( "_" )
          .append( idx ).append( XML_EXTENSION ).toString() );
    }
    return dataFile;
  }

  private void load( IProgressMonitor monitor ) {
    Logger.getLogger().debug( "Initialization of coverage storage started" );
    try {
      // The early return still runs the finally block, which marks the store as loaded.
      if( !_storageDir.isDirectory() ) {
        Logger.getLogger().debug(
            "Coverage storage location (" + _storageDir + ") is not a directory, exiting" );
        return;
      }

      // Sorted by path, so files sharing a key enter their collection in path order.
      List<File> cvgFiles = collectStorageFiles();

      monitor.startTask( Messages.LOADING_COVERAGE_TASK_MSG, cvgFiles.size() );
      Logger.getLogger().debug( Messages.LOADING_COVERAGE_TASK_MSG + cvgFiles.size() );

      Iterator i = cvgFiles.iterator();
      while( i.hasNext() ) {
        File cvgFile = (File)i.next();
        LocHashKey locHashKey = getLocHashKey( cvgFile );
        // Files whose names cannot be parsed are skipped but still ticked on the monitor.
        if( locHashKey != null ) {
          addStorageFile( locHashKey, cvgFile );
        }

        monitor.tick();
        // On cancel, the files indexed so far stay, and the rest are never indexed by this
        // instance.
        if( monitor.isCanceled() ) {
          Logger.getLogger().debug( "Initialization of coverage storage is canceled." );
          break;
        }
      }
    }
    finally {
      monitor.endTask();
      Logger.getLogger().debug( "Initialization of coverage storage finished" );
      _bLoaded = true;
    }
  }

  private void addStorageFile( LocHashKey locHashKey, File cvgFile ) {
    Object value = _storageFiles.get( locHashKey );
    if( value == null ) {
      _storageFiles.put( locHashKey, cvgFile );
    }
    else {
      Collection<File> files = null;
      if( value instanceof File ) {
        files = new ArrayList<File>();
        files.add( (File)value );
        _storageFiles.put( locHashKey, files );
      }
      else {
        files = (Collection<File>)value;
      }
      files.add( cvgFile );
    }
  }

  private List<File> collectStorageFiles() {
    List<File> storageFiles = new ArrayList<File>();
    // False keeps the storage root even when it is empty, while subdirectories are passed true and
    // may be removed.
    collectStorageFiles( storageFiles, _storageDir, false );
    Collections.sort( storageFiles );
    return storageFiles;
  }

  /**
   * Recurses before deleting, so children go before their parent; files are not removed here.
   */
  private void deleteStorageDirs( File dirFile ) {
    File[] aFiles = dirFile.listFiles();
    if( aFiles != null && aFiles.length > 0 ) {
      for( File aFile : aFiles ) {
        if( aFile.isDirectory() ) {
          deleteStorageDirs( aFile );
        }
      }
    }
    if( !dirFile.delete() ) {
      Logger.getLogger().debug( "Failed to delete coverage data dir: " + dirFile.toString() );
    }
  }

  /**
   * Returns true only when no file exists at any depth below dirFile, non-XML files included.
   * Empty subdirectories are deleted bottom-up as the scan returns, so a chain of empty
   * directories disappears in one pass.
   */
  private boolean collectStorageFiles( List<File> cvgDataFiles, File dirFile, boolean bRemoveIfEmpty ) {
    boolean bEmptyDir = true;
    File[] aFiles = dirFile.listFiles();
    if( aFiles != null && aFiles.length > 0 ) {
      for( File aFile : aFiles ) {
        if( aFile.isDirectory() ) {
          boolean bSubDirEmpty = collectStorageFiles( cvgDataFiles, aFile, true );
          bEmptyDir = bEmptyDir && bSubDirEmpty;
        }
        else if( "xml".equals( FileUtil.getExtension( aFile ) ) ) {
          cvgDataFiles.add( aFile );
          bEmptyDir = false;
        }
        else {
          bEmptyDir = false;
        }
      }
    }
    if( bEmptyDir && bRemoveIfEmpty ) {
      if( dirFile.delete() ) {
        Logger.getLogger().debug( "Empty coverage data dir removed: " + dirFile.toString() );
      }
    }
    return bEmptyDir;
  }

  private static LocHashKey getLocHashKey( File cvgFile ) {
    String sNoExtensionName = FileUtil.getNoExtensionName( cvgFile );
    if( sNoExtensionName == null ) {
      Logger.getLogger().warn( "Illegal coverage data file: " + cvgFile );
      return null;
    }
    if( !sNoExtensionName.startsWith( DATA_FILE_NAME_PREFIX ) ) {
      Logger.getLogger().warn( "Illegal coverage data file: " + cvgFile );
      return null;
    }
    // Strips the c_ prefix, leaving <type>_<hash> with an optional numeric suffix.
    String sLocHashKey = sNoExtensionName.substring( DATA_FILE_NAME_PREFIX.length() );
    // The type id is taken from the data directory name when the file name starts with it;
    // otherwise the last underscore separates the type id from the hash, so type ids may contain
    // underscores; for example, c_line_cov_42 gives type line_cov and hash 42.
    String sDirCvgTypeId = getDirCvgTypeId( cvgFile );
    boolean bDirTypeId = sDirCvgTypeId != null && sLocHashKey.startsWith( sDirCvgTypeId + "_" );
    // Outside a matching cvg_ directory the last underscore splits the name, so c_T_5_2 there
    // yields type T_5 and hash 2.
    int separatorIdx = bDirTypeId ? sDirCvgTypeId.length() : sLocHashKey.lastIndexOf( "_" );
    // Rejects names with no underscore or an empty type id; c_5 leaves "5", whose lastIndexOf is
    // -1.
    if( separatorIdx <= 0 ) {
      Logger.getLogger().warn( "Illegal coverage data file: " + cvgFile );
      return null;
    }
    String sCvgTypeId = sLocHashKey.substring( 0, separatorIdx );
    // Files with a numeric suffix such as c_T_5_2 in directory cvg_T_1 are read as type T and
    // hash 5.
    String sHash = sLocHashKey.substring( separatorIdx + 1 );
    if( bDirTypeId && sHash.indexOf( "_" ) >= 0 ) {
      sHash = sHash.substring( 0, sHash.indexOf( "_" ) );
    }
    try {
      // A non-numeric or out-of-range hash throws and is logged; a negative value such as -5
      // parses normally.
      int hash = Integer.parseInt( sHash );
      return new LocHashKey( sCvgTypeId, hash );
    }
    catch( NumberFormatException e ) {
      Logger.getLogger().warn( "Illegal coverage data file: " + cvgFile );
    }
    return null;
  }

  /**
   * Takes the text between the cvg_ prefix and the last underscore, so cvg_line_cov_3 gives
   * line_cov. Names such as cvg_3 or cvg__3 put the last underscore at or before the prefix end
   * and give null.
   */
  private static String getDirCvgTypeId( File cvgFile ) {
    File dir = cvgFile.getParentFile();
    if( dir == null ) {
      return null;
    }
    String sDirName = dir.getName();
    int idx = sDirName.lastIndexOf( "_" );
    if( !sDirName.startsWith( DATA_DIR_NAME_PREFIX ) || idx <= DATA_DIR_NAME_PREFIX.length() ) {
      return null;
    }
    return sDirName.substring( DATA_DIR_NAME_PREFIX.length(), idx );
  }

}
