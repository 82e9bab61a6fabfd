package com.ellelia.xtest.coverage.xml;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.math.MutableInteger;
import com.ellelia.xtest.coverage.internal.xml.CoverageStorageIndex;
import com.ellelia.xtest.coverage.internal.xml.LocHashKey;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

/**
 * Manages coverage XML data files under one storage directory, grouped in subdirectories per
 * coverage type, plus an index file and a lock file. Public methods that touch the in-memory map
 * are synchronized on the instance; the lock file coordinates separate processes sharing the
 * directory.
 */
public class CoverageFilesManager {

  /**
   * Storage directory
   */
  protected final File    _storageDir;
  /**
   * Each value is either a single CoverageDataFile or a Collection of them when several files
   * share one key. Readers must handle both shapes, and entries whose files are all deleted are
   * pruned lazily.
   */
  private final Map<LocHashKey,Object> _storageFiles;
  private final String    _taskMessage;
  protected boolean _bLoaded = false;
  /**
   * Current subdirectory number per coverage type, starting at 1, used to build names like
   * cvg_<type>_<n>.
   */
  private final Map<String,Integer> _dataDirIndices;
  /**
   * Cached file count for the current subdirectory of each coverage type. It is dropped when the
   * directory index advances, so it is recounted from disk.
   */
  private final Map<String,Integer> _dataFileCounts;
  private final File _indexFile; //index file
  private final File _lockFile; //lock file
  private boolean _indexFileUpdateNeeded; //index at the index file does not reflect data loaded into memory
  /**
   * Stays 0 until load finishes. A reader-mode flush then fails if an index file now exists with a
   * non-zero modification time.
   */
  private long _expectedIndexLastModifiedInReaderMode; //index file modification time in reader mode, that must not be changed at the time of flushing (applies only to the reader mode)
  
  public final static String INDEX_FILE_NAME = "cvg.dat";
  private final static String LOCK_FILE_NAME = "cvg.lock";
  private final static String DATA_DIR_NAME_PREFIX = "cvg_";
  private final static String DATA_FILE_NAME_PREFIX = "c_";
  private final static String XML_EXTENSION = ".xml";
  /**
   * Once a type's directory holds this many entries, createDataFile moves to the next numbered
   * directory.
   */
  private final static int FILES_PER_DIR_LIMIT = 100;
  
  /**
   * Constructor
   * @param storageDir location for the manager
   * @param taskMessage description of task to show in the progress monitor
   */
  public CoverageFilesManager( File storageDir, String taskMessage){
    _storageDir = storageDir;
    _taskMessage = taskMessage;
    _storageFiles = new HashMap<LocHashKey,Object>();
    _dataDirIndices = new HashMap<String,Integer>();
    _dataFileCounts = new HashMap<String,Integer>();
    _indexFile = new File(_storageDir, INDEX_FILE_NAME);
    _lockFile = new File(_storageDir, LOCK_FILE_NAME);
    _indexFileUpdateNeeded = false;
    _expectedIndexLastModifiedInReaderMode = 0L;
  }

  /**
   * Initialize the files manager (load files information from disk). 
   * @param progressMonitor coverage Progress monitor or null for no progress monitoring
   */
  public synchronized void initialize( IProgressMonitor progressMonitor ){
    // Runs only once. Later calls return early, even if the first load failed or was canceled,
    // because load always sets _bLoaded in its finally block.
    if (isInitialized()) {
      return;
    }

    if(progressMonitor == null){
      progressMonitor = EmptyProgressMonitor.getInstance();
    }
    try{
      load( progressMonitor );
    }catch(IOException exc){
      Logger.getLogger().error("Cannot initialize coverage module", exc);
    }
  }

  /**
   * Checks whether the files manager has been initialized.
   */
  public boolean isInitialized(){
    return _bLoaded;
  }

  public File getStorageDir(){
    return _storageDir;
  }

  /**
   * Get list of all files in the project
   */
  public synchronized List<CoverageDataFile> getStorageFiles(){
    // Deleted files found while collecting are removed from the map as a side effect and mark the
    // index as stale.
    initialize( null );
    List<CoverageDataFile> result = new ArrayList<CoverageDataFile>();
    for (Iterator<Map.Entry<LocHashKey,Object>> storageEntryIt = _storageFiles.entrySet().iterator(); storageEntryIt.hasNext(); ) {
      Map.Entry<LocHashKey,Object> storageEntry = storageEntryIt.next();
      if (!addDataFilesFromStorageFilesValue(storageEntry, result)) {
        storageEntryIt.remove();
      }
    }
    return result;
  }

  /**
   * Return collection of data files for the specified coverage type
   */
  public synchronized Collection<CoverageDataFile> getStorageFiles( String sCvgTypeId ){
    initialize( null );
    List<CoverageDataFile> result = new ArrayList<CoverageDataFile>();
    for (Iterator<Map.Entry<LocHashKey,Object>> storageEntryIt = _storageFiles.entrySet().iterator(); storageEntryIt.hasNext(); ) {
      Map.Entry<LocHashKey,Object> storageEntry = storageEntryIt.next();
      // Throws NullPointerException if sCvgTypeId is null.
      if (!sCvgTypeId.equals(storageEntry.getKey().getCvgTypeId())) {
        continue;
      }
      if (!addDataFilesFromStorageFilesValue(storageEntry, result)) {
        storageEntryIt.remove();
      }
    }
    return result;
  }

  /**
   * Return collection of data files for the specified hash locaton key
   */
  public synchronized Collection<CoverageDataFile> getStorageFiles( String sCvgTypeId, int locationHash ){
    initialize( null );
    LocHashKey hashKey = new LocHashKey( sCvgTypeId, locationHash );
    Object filesObj = _storageFiles.get( hashKey );
    if( filesObj == null ){
      // Returns null rather than an empty collection, both when the key is absent and when every
      // file under it is deleted.
      return null;
    }
    
    if( filesObj instanceof CoverageDataFile ){
      CoverageDataFile cvgDataFile = (CoverageDataFile)filesObj;
      if (cvgDataFile.isDeleted()) {
        _storageFiles.remove(hashKey);
        _indexFileUpdateNeeded = true;
        return null;
      }
      ArrayList<CoverageDataFile> files = new ArrayList<CoverageDataFile>();
      files.add( cvgDataFile );
      return files;
    }else{
      // Returns the live collection held in the map, not a copy. Changes the caller makes to it
      // change the stored state.
      Collection<CoverageDataFile> result = (Collection<CoverageDataFile>)filesObj;
      for (Iterator<CoverageDataFile> it = result.iterator(); it.hasNext(); ) {
        CoverageDataFile cvgDataFile = it.next();
        if (cvgDataFile.isDeleted()) {
          _indexFileUpdateNeeded = true;
          it.remove();
        }
      }
      // An emptied collection is left in the map here; getStorageFiles() prunes it later.
      if (result.size() == 0) {
        return null;
      }
      return result;
    }
  }

  /**
   * Writes coverage files data. 
   * If running in the writer mode, then the upate is performed regardless the index file modification 
   * time. If running in the reader mode, then the index file update is performed only if its modification 
   * time is the same as it was expected (just after initialization or by the last flushing).
   */
  public synchronized void flush(boolean isWriterMode){
    // Called first so deleted entries are pruned and _indexFileUpdateNeeded is set before the
    // check below.
    List<CoverageDataFile> dataFiles = getStorageFiles();

    if(!_indexFileUpdateNeeded) {
      for(CoverageDataFile coverageDataFile : dataFiles) {
        if(coverageDataFile.isUpdated()) { //check if any of the data file has not been indexed yet
          _indexFileUpdateNeeded = true;
          break;
        }
      }
    }
    
    if (_indexFileUpdateNeeded) {
      try {
        // Flags are reset only when the index was actually replaced. On a lost lock or an
        // exception, the next flush tries again.
        if (updateIndex(dataFiles, isWriterMode)) {
          _indexFileUpdateNeeded = false; //indicate at next attempt there is not need to perform the index file update
          for(CoverageDataFile coverageDataFile : dataFiles) {
            coverageDataFile.resetIsUpdated(); //indicate data file is indexed und updated doesn't need to be indexed 
          }
        }
      } catch (IOException ioe) {
        Logger.getLogger().error("Cannot write coverage index file", ioe);
      } catch (XMLStreamException xse) {
        Logger.getLogger().error("Cannot write coverage index file", xse);
      } catch (InterruptedException ie) {
        Logger.getLogger().error("Cannot write coverage index file", ie);
      }
    }
  }
  
  /**
   * Write index file with index to data files. 
   * This is done locking lock file, then checking if it is possible to write to the file based 
   * on lock success and, in reader mode case, based on the given modification time of the index file.
   * @return true if the index file has been overwritten, false if not
   */
  private boolean updateIndex(List<CoverageDataFile> dataFiles, boolean isWriterMode) throws IOException, XMLStreamException, InterruptedException {
    // firstly write the index into a temporary file
    File tempFile = Files.createTempFile(_storageDir.toPath(), DATA_DIR_NAME_PREFIX, ".tmp").toFile();
    tempFile.deleteOnExit();
    // The index is written completely to a temp file in the storage directory before locking, so
    // the lock is held only for the move. Replacing the index then swaps in a whole file.
    CoverageStorageIndex.write(tempFile, dataFiles);
    
    try (RandomAccessFile lockFile = new RandomAccessFile(_lockFile, "rw")) {
      // tryLock returns null if another process holds the lock; it does not block. Within one JVM
      // it can throw OverlappingFileLockException instead.
      FileLock lock = lockFile.getChannel().tryLock();
      try {
        boolean doMove = false;
        if (isWriterMode) {
          // Writer mode retries up to 10 times at 100 ms, about 1 second in total, before giving
          // up.
          int leftAttempts = 10;
          while (leftAttempts > 0 && lock == null) {
            Thread.sleep(100); //sleep 0.1sec
            lock = lockFile.getChannel().tryLock();
            leftAttempts--;
          }
          
          if(lock != null) {
            doMove =  true;
          }
        } else {
          // Reader mode gives up at once if it has no lock, or if someone changed the index since
          // this instance last loaded or wrote it. This keeps it from overwriting a newer index.
          if(lock != null && _indexFile.lastModified() == _expectedIndexLastModifiedInReaderMode) {
            doMove =  true;
          }
        }
        
        if (doMove) {
          Files.move(tempFile.toPath(), _indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          // Records the new timestamp so this instance's next reader-mode flush still matches.
          _expectedIndexLastModifiedInReaderMode = _indexFile.lastModified();
          return true;          
        } else {
          tempFile.delete();          
        }
      } finally {
        if (lock != null) {
          lock.release();
        }
      }
    }

    return false;
  }

  /**
   * Appends the live, non-deleted files of one map entry to result and removes deleted ones from a
   * collection value. Returns false when the entry is now empty and should be removed by the
   * caller.
   */
  private boolean addDataFilesFromStorageFilesValue( Map.Entry<LocHashKey,Object> storageEntry,
    Collection<CoverageDataFile> result )
  {
    if (storageEntry.getValue() instanceof CoverageDataFile) {
      CoverageDataFile cvgDataFile = (CoverageDataFile)storageEntry.getValue();
      if (cvgDataFile.isDeleted()) {
        _indexFileUpdateNeeded = true; 
        return false;
      }
      result.add(cvgDataFile);
      return true;
    }
    else {
      Collection<CoverageDataFile> list = (Collection<CoverageDataFile>)storageEntry.getValue();
      for (Iterator<CoverageDataFile> it = list.iterator(); it.hasNext(); ) {
        CoverageDataFile cvgDataFile = it.next();
        if (!cvgDataFile.isDeleted()) {
          result.add(cvgDataFile);
        }
        else {
          _indexFileUpdateNeeded = true;
          it.remove();
        }
      }
      return !list.isEmpty();
    }
  }

  /**
   * Delete all files in the project
   */
  public synchronized void deleteAll(){
    initialize( null );
    Iterator<CoverageDataFile> filesIter = getStorageFiles().iterator();

    while(filesIter.hasNext()){
      CoverageDataFile file = filesIter.next();
      file.delete();
    }
    // The index and lock files are removed as well, so a later flush recreates both.
    _storageFiles.clear();
    
    if (_indexFile.exists()) {
      _indexFile.delete();
    }
    
    if (_lockFile.exists()) {
      _lockFile.delete();
    }
    
    // Deletes only directories, depth first. Non-XML files left inside a directory make its delete
    // fail; that failure is only logged.
    deleteStorageDirs(_storageDir);
    
    _dataDirIndices.clear();
    _dataFileCounts.clear();
  }

  /**
   * Create a cvg data file for specified coverage type and location hash.
   * @param sCvgTypeId
   * @param locationHash
   * @return coverage data file, will not be null
   */
  @SuppressWarnings("boxing")
  public synchronized CoverageDataFile createDataFile( String sCvgTypeId, int locationHash ){
    initialize( null );

    Integer dirIdx = _dataDirIndices.get(sCvgTypeId);
    if (dirIdx == null) {
      dirIdx = 1;
      _dataDirIndices.put(sCvgTypeId, dirIdx);
    }
    File dataDir = null;
    int currentFilesCount = 0;
    // Steps through cvg_<type>_1, _2, … until it finds a directory with fewer than 100 entries. A
    // path that exists but is not a directory counts as full and is skipped.
    while (dataDir == null || (currentFilesCount >= FILES_PER_DIR_LIMIT)) {
      // new directory if no directory yet or the limit has been reached
      if (currentFilesCount >= FILES_PER_DIR_LIMIT) {
        dirIdx++;
        _dataDirIndices.put(sCvgTypeId, dirIdx);
        _dataFileCounts.remove(sCvgTypeId);
      }
      String sDataDirName = DATA_DIR_NAME_PREFIX + sCvgTypeId + "_" + dirIdx;
      dataDir = new File(_storageDir, sDataDirName);
      
      Integer currentFilesCountInt = _dataFileCounts.get(sCvgTypeId);
      if (currentFilesCountInt == null) {
        // dir file count has not been calculated yet, so do it now
        if (dataDir.isDirectory()) {
          // Counts every entry in the directory, including non-XML files and subdirectories.
          currentFilesCount = dataDir.listFiles().length;
        }
        else {
          // if the file exists but is not a dir, assume full directory
          currentFilesCount = dataDir.exists() ? FILES_PER_DIR_LIMIT : 0;
        }
      }
      else {
        currentFilesCount = currentFilesCountInt;
      }
    }
    
    // Counts the file about to be created, so the 100th creation fills the directory.
    _dataFileCounts.put(sCvgTypeId, currentFilesCount + 1);
    
    dataDir.mkdirs(); //be sure coverage data directory exists on the disk
    
    CoverageDataFile cvgFile = createDataFile(dataDir, sCvgTypeId, locationHash);
    addStorageFile(new LocHashKey(sCvgTypeId, locationHash), cvgFile);
    
    return cvgFile;
  }

  /**
   * Checks if given coverage data file name is up to date
   * @param dataFile coverage data file
   * @return true if file name complies with file name produced by this manager
   */
  public static boolean isDataFileNameUpToDate(CoverageDataFile dataFile, String sCvgTypeId, int locationHash) {
    String sCoreFileName = getCoreDataFileName(sCvgTypeId, locationHash);
    // A prefix check, so a name carrying a _<n> suffix from createDataFile still counts as up to
    // date.
    return dataFile.getName().startsWith(sCoreFileName); 
  }
  
  private CoverageDataFile createDataFile(File dataDir, String sCvgTypeId, int locationHash) {
    String sCoreFileName = getCoreDataFileName(sCvgTypeId, locationHash);
    File dataFile = new File(dataDir, sCoreFileName + XML_EXTENSION);
    int idx = 1;
    // Adds a _2, _3, … suffix until the name is unused, for example c_T_42_2.xml.
    while (dataFile.exists()) {
      // if such file exists, generate some other name
      idx++;
      dataFile = new File(dataDir, sCoreFileName + "_" + idx + XML_EXTENSION);
    }

    return new CoverageDataFile(dataFile);
  }

  private static String getCoreDataFileName(String sCvgTypeId, int locationHash) {
    // Example: type "T" with hash -42 gives "c_T_-42". getLocHashKey takes the type id from the
    // data directory name where it can, so type ids may contain '_'.
    return DATA_FILE_NAME_PREFIX + sCvgTypeId + "_" + locationHash;
  }
  
  /**
   * Walk through the storage dir and load all found data files.
   */
  private void load(IProgressMonitor monitor) throws IOException{
    Logger.getLogger().debug( "Initialization of coverage storage started" );
    // Three units of work are declared, but only two ticks are made before endTask.
    monitor.startTask( _taskMessage, 3 );
    Logger.getLogger().debug(() -> _taskMessage);
    try {
      if( !_storageDir.isDirectory() ){
        Logger.getLogger().debug( "Coverage storage location (" + _storageDir + ") is not a directory, exiting" );
        return;
      }
      
      Map<File,CoverageDataFile> dataFromIndex = null;
      long indexLastModified = 0;
      if (_indexFile.exists()) {
        try {
          indexLastModified = _indexFile.lastModified();
          // An index that cannot be read is only logged. Every file is then rebuilt from disk.
          dataFromIndex = CoverageStorageIndex.read(_indexFile);
        }
        catch (IOException exc) {
          Logger.getLogger().error("Cannot read index file: " + _indexFile, exc);
        }
        catch (XMLStreamException exc) {
          Logger.getLogger().error("Cannot read index file: " + _indexFile, exc);
        }
      }
      monitor.tick();
      
      // A TreeMap, so files are added in sorted path order and same-key collections get a
      // predictable order.
      Map<File,FileTime> cvgFiles = new TreeMap<File, FileTime>();
      collectStorageFilesFromFileSystem( cvgFiles, _storageDir, monitor );
      monitor.tick();
      
      CoverageDataFile cvgDataFile;
      for( Iterator<Map.Entry<File,FileTime>> it = cvgFiles.entrySet().iterator(); it.hasNext(); ){
        Map.Entry<File,FileTime> entry = it.next();
        File cvgFile = entry.getKey();
        long cvgFileLastModified = entry.getValue().toMillis();
        
        LocHashKey locHashKey = getLocHashKey(cvgFile);
        if (locHashKey != null) {
          cvgDataFile = null;
          if (dataFromIndex != null) {
            // Removed from the index map so that whatever remains afterwards is exactly the set of
            // index entries with no file on disk.
            cvgDataFile = dataFromIndex.remove(cvgFile);
            // A file changed after the index was written is not trusted to its index data; a fresh
            // CoverageDataFile is made and the index is marked stale.
            if (cvgFileLastModified > indexLastModified) {
              //index file is not up-to-date: will need update
              _indexFileUpdateNeeded = true;
              cvgDataFile = null;
            }
          }
          if (cvgDataFile == null) {
            cvgDataFile = new CoverageDataFile(cvgFile);
          }
          addStorageFile(locHashKey, cvgDataFile);
        }
        
        if( monitor.isCanceled() ){
          Logger.getLogger().debug( "Initialization of coverage storage is canceled." );
          // A canceled load still leaves the manager marked loaded, with only part of the files in
          // memory.
          return;
        }
      }
      
      if (dataFromIndex != null && dataFromIndex.size() > 0) {
        //index file contains links to files not existing on disk: will need update
        _indexFileUpdateNeeded = true;
      }
      
      // Not reached on cancel or when the directory is missing, so the expected timestamp stays 0
      // in those cases.
      _expectedIndexLastModifiedInReaderMode = indexLastModified;
    }
    finally {
      monitor.endTask();
      Logger.getLogger().debug( "Initialization of coverage storage finished" );
      _bLoaded = true;
    }
  }
  
    
  private void addStorageFile(LocHashKey locHashKey, CoverageDataFile cvgFile) {
    // The first file for a key is stored bare. A second one turns the value into a LinkedList
    // holding both.
    Object value = _storageFiles.putIfAbsent(locHashKey, cvgFile);
    if( value != null ){
      Collection<CoverageDataFile> files = null;
      if( value instanceof CoverageDataFile ){
        files = new LinkedList<CoverageDataFile>();
        files.add( (CoverageDataFile)value );
      }else{
        files = (Collection<CoverageDataFile>)value;
      }
      files.add( cvgFile );

      // replace the map value with the new collection containing both the old and new cvg data files
      _storageFiles.put( locHashKey, files );
    }
  }
  
  private void deleteStorageDirs(File dirFile){
    File[] aFiles = dirFile.listFiles();
    if( aFiles != null && aFiles.length > 0 ){
      for( File aFile: aFiles ){
        if( aFile.isDirectory() ){
          deleteStorageDirs( aFile );
        }
      }
    }
    if( !dirFile.delete() ){
      Logger.getLogger().debug( "Failed to delete coverage data dir: " + dirFile.toString() );
    }
  }

  /** 
   * Read all cvg data files from the directories from the storage directory.
   * @param cvgDataFiles mapping between files and their last modification times
   */ 
  private void collectStorageFilesFromFileSystem( final Map<File,FileTime> cvgDataFiles, final File dirFile, final IProgressMonitor monitor )throws IOException{
    // Use a custom file visitor in order to record some additional data - the last modification time and the count of files in a dir.
    Files.walkFileTree( dirFile.toPath(), new FileVisitor<Path>(){
      LinkedList<MutableInteger> fileCounterStack = new LinkedList<>();

      @Override
      public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException{
        // One counter per directory level counts entries directly or transitively inside it, so
        // empty subdirectories can be found.
        fileCounterStack.push( new MutableInteger( 0 ) );
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException{
        if( monitor.isCanceled() ){
          return FileVisitResult.TERMINATE;
        }
        if( file.getFileName().toString().endsWith( XML_EXTENSION ) ){
          cvgDataFiles.put( file.toFile(), attrs.lastModifiedTime() );
        }
        fileCounterStack.peek().increment();
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed( Path file, IOException exc ) throws IOException{
        // A file that cannot be read still counts, so its directory is never treated as empty.
        fileCounterStack.peek().increment();
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException{
        MutableInteger fileCounter = fileCounterStack.pop();
        // The root storage directory is never deleted, even when it is empty.
        if( fileCounterStack.size() > 0 ){
          if( fileCounter.getValue() == 0 ){
            // an empty directory was found: remove it
            try{
              Files.delete( dir );
              Logger.getLogger().debug( "Empty coverage data dir removed: " + dir.toString() );
            }catch( IOException ioExc ){
              Logger.getLogger().error( "Cannot remove directory: " + dir, ioExc );
            }
          }else{
            // A non-empty child makes its parent non-empty too.
            fileCounterStack.peek().add( fileCounter.getValue() );
          }
        }
        return FileVisitResult.CONTINUE;
      }
    } );
  }

  private static LocHashKey getLocHashKey(File cvgFile) {
    String sNoExtensionName = FileUtil.getNoExtensionName(cvgFile);
    if (sNoExtensionName == null) {
      Logger.getLogger().warn("Illegal coverage data file: " + cvgFile);
      return null;
    }
    if (!sNoExtensionName.startsWith(DATA_FILE_NAME_PREFIX)) {
      Logger.getLogger().warn("Illegal coverage data file: " + cvgFile);
      return null;
    }
    String sLocHashKey = sNoExtensionName.substring(DATA_FILE_NAME_PREFIX.length());
    int separatorIdx = sLocHashKey.lastIndexOf("_");
    String sDirTypeId = getDirCvgTypeId(cvgFile);
    if (sDirTypeId != null && sLocHashKey.startsWith(sDirTypeId + "_")) {
      separatorIdx = sDirTypeId.length();
      int suffixIdx = sLocHashKey.indexOf('_', separatorIdx + 1);
      if (suffixIdx > 0) {
        sLocHashKey = sLocHashKey.substring(0, suffixIdx);
      }
    }
    // Rejects names with no '_' or an empty type id, such as "c__5".
    if (separatorIdx <= 0) {
      Logger.getLogger().warn("Illegal coverage data file: " + cvgFile);
      return null;
    }
    String sCvgTypeId = sLocHashKey.substring(0, separatorIdx);
    String sHash = sLocHashKey.substring(separatorIdx + 1);
    try {
      // Inside a cvg_<type>_<n> directory, a name with a _<n> suffix, such as c_T_42_2, parses as
      // type "T" and hash 42.
      int hash = Integer.parseInt(sHash);
      return new LocHashKey(sCvgTypeId, hash);
    }
    catch (NumberFormatException nfe) {
      Logger.getLogger().warn("Illegal coverage data file: " + cvgFile);
    }
    return null;
  }

  private static String getDirCvgTypeId(File cvgFile) {
    File dir = cvgFile.getParentFile();
    String sDirName = dir == null ? null : dir.getName();
    if (sDirName == null || !sDirName.startsWith(DATA_DIR_NAME_PREFIX)) {
      return null;
    }
    int idx = sDirName.lastIndexOf('_');
    return idx < DATA_DIR_NAME_PREFIX.length() ? null : sDirName.substring(DATA_DIR_NAME_PREFIX.length(), idx);
  }
}
