/*
 * Drives migration of XML-style local suppressions into suppression files. It reads the indexed
 * paths from the local suppressions service and splits them into paths that resolve to workspace
 * files and paths that do not. It hands the matched files to LocalSuppresionsExporter, and it can
 * zip the local storage directory into a backup beside it. A marker file inside the storage
 * directory records that export happened; isStorageExported reads it and setStorageExported
 * creates it. Services are looked up by type from the context on every call, and a missing service
 * or storage of another class leaves no storage directory, which each method answers with its own
 * fallback value.
 */
package com.ellelia.xtest.suppressions.file.importer;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.ZipFileReaderWriter;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionImportResult;
import com.ellelia.xtest.results.api.suppressions.file.ILocal2FileImporter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.suppressions.file.FileSuppressionsService;
import com.ellelia.xtest.suppressions.internal.local.LocalSuppresionsExporter;
import com.ellelia.xtest.suppressions.internal.local.LocalSuppressionsManager;
import com.ellelia.xtest.suppressions.internal.share.ISuppressionsStorage;
import com.ellelia.xtest.suppressions.local.LocalSuppressionsService;
import com.ellelia.xtest.suppressions.local.LocalSuppressionsStorage;
import com.ellelia.xtest.suppressions.local.StorageLocationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class Local2FileImporter implements ILocal2FileImporter {

  public Local2FileImporter() {
  }

  @Override
  public List<String> readIndexedPaths( IParasoftServiceContext context, IProgressMonitor monitor ) {
    // Looks up the local service and delegates reading every stored path, with progress, to a
    // fresh exporter.
    Logger.getLogger().debug("Reading index of XML-style suppressions");
    LocalSuppressionsService localSuppresionsService = getSuppressionService(context, LocalSuppressionsService.class);
    return new LocalSuppresionsExporter().readAllPaths(localSuppresionsService, monitor);
  }

  public List<MatchedFile> filterInvalid(Object workspace, List<String> paths, List<String> invalidPaths, IProgressMonitor monitorArg){
    // The workspace arrives untyped and is cast here, so any object that is not an IWorkspace
    // throws ClassCastException.
    WorkspaceFileChecker workspaceFileFinder = new WorkspaceFileChecker((IWorkspace)workspace);
    return filterInvalid(workspaceFileFinder, paths, invalidPaths, monitorArg);
  }

  public List<MatchedFile> filterInvalid( WorkspaceFileChecker workspaceFileFinder, List<String> paths,
      List<String> invalidPaths, IProgressMonitor monitorArg ) {
    // Each path is converted to a workspace path and looked up. Paths that cannot be found are
    // appended to the caller's invalidPaths list, which works as an output parameter. Found paths
    // are returned paired with their IFile.
    Logger.getLogger().debug("Filtering out invalid paths");
    ArrayList<MatchedFile> validPaths = new ArrayList<MatchedFile>();
    // A null monitor is replaced by the empty monitor, so the loop below can tick without null
    // checks.
    IProgressMonitor monitor = getSafeMonitor(monitorArg);
    // Total work equals the number of paths, and the monitor ticks exactly once per path whether
    // or not it is found.
    monitor.startTask(Messages.VALIDATING_SUPP, paths.size());
    try{
      for (String path : paths){
        String workspacePath = StorageLocationUtil.toWorkspacePath(path);
        IFile file = workspaceFileFinder.getFileForPath(workspacePath);
        if(file == null) {
          Logger.getLogger().debug("File not found in workspace:"+workspacePath);
          invalidPaths.add(workspacePath);
        }else{
          MatchedFile matchedFile = ILocal2FileImporter.MatchedFile.create(workspacePath,file);
          validPaths.add(matchedFile);
        }
        monitor.tick();
      }
      return validPaths;
    }finally{
      // Ending the task in finally closes the progress task even when a lookup throws.
      monitor.endTask();
    }

  }
  @Override
  public CompressionResult compressOldDatabase( IParasoftServiceContext context ) {
    // Zips the whole storage directory into a free backup name in its parent directory. It returns
    // a failure with INTERNAL_ERROR when the directory cannot be located or compression fails, and
    // success with the zip path otherwise.
    File storageDirectory = getStorageDirectory(context);
    if(storageDirectory==null){
      return ILocal2FileImporter.CompressionResult.fail(Messages.INTERNAL_ERROR);
    }
    String zipFile = getBackupFileLocation(storageDirectory);
    Logger.getLogger().debug("backuping old suppressions to file:"+zipFile);
    // The single entry name equals the directory's own name, so the archive root is that folder.
    boolean result = compress(zipFile, new File[]{storageDirectory},new String[]{storageDirectory.getName()});
    if(!result){
      Logger.getLogger().warnTrace("Compression old entires failed");
      return ILocal2FileImporter.CompressionResult.fail(Messages.INTERNAL_ERROR);
    }
    return ILocal2FileImporter.CompressionResult.success(zipFile);
  }

  @Override
  public List<IFileSuppressionImportResult> exportSuppressions( IParasoftServiceContext context, List<MatchedFile> validPaths,
      List<String> invalidPaths, IProgressMonitor monitor, IConsole console ) {
    LocalSuppressionsService localService = getSuppressionService(context, LocalSuppressionsService.class);
    FileSuppressionsService fileService = getSuppressionService(context, FileSuppressionsService.class);
    // Both services are required; if either is missing, nothing is exported and an empty result
    // list is returned.
    if(localService == null || fileService == null ){
      return Collections.emptyList();
    }
    
    return new LocalSuppresionsExporter().exportSuppressions(localService, fileService, validPaths, invalidPaths, monitor, console);
  }

  @Override
  public String getBackupFileLocation( IParasoftServiceContext context ) {
    // Returns null when the storage directory cannot be located, otherwise the same free name
    // compressOldDatabase would choose at this moment.
    File storageDirectory = getStorageDirectory(context);
    if(storageDirectory==null){
      return null;
    }
    return getBackupFileLocation(storageDirectory);
  }

  private String getBackupFileLocation( File storageDirectory ) {
    File parentFile = storageDirectory.getParentFile();
    // For a storage directory whose parent is /ws/meta, the candidate is
    // /ws/meta/local_suppressions_backup.zip, with a number inserted before .zip if that name is
    // taken.
    return findFreeName(parentFile.getAbsolutePath() + File.separator + "local_suppressions_backup",".zip");
  }

  /**
   * Tries coreName+postfix first, then inserts 1, 2, 3 and so on. For example, if backup.zip and
   * backup1.zip exist, the result is backup2.zip. No file is created; the name is only free at the
   * time of the check.
   */
  private String findFreeName( String coreName, String postfix ) {
    int number = 1;
    File file = new File(coreName + postfix);
    while(file.exists()) {
      file = new File(coreName+number+postfix);
      number++;
    }
    return file.getAbsolutePath();
  }

  /**
   * Yields null when the local service is missing or its storage is not a
   * LocalSuppressionsStorage, because only that class exposes a directory.
   */
  private File getStorageDirectory( IParasoftServiceContext context ) {
    LocalSuppressionsService localSuppresionsService = getSuppressionService(context,LocalSuppressionsService.class);
    if(localSuppresionsService == null){
      return null;
    }
    LocalSuppressionsManager localSuppresionManager = localSuppresionsService.getLocalSuppresionManager();
    ISuppressionsStorage storage = localSuppresionManager.getStorage();
    if(!(storage instanceof LocalSuppressionsStorage)){
     Logger.getLogger().warnTrace(MessageFormat.format("Invalid instance! Expected {0} but got instead: {1}",LocalSuppressionsStorage.class,storage.getClass()));
     return null;
    }
    LocalSuppressionsStorage localSuppressionsStorage = (LocalSuppressionsStorage)storage;
    File storageDirectory = localSuppressionsStorage.getStorageDirectory();
    return storageDirectory;
  }

  private boolean compress( String zipFile,  File[] files, String[] entriesNames) {
    ZipFileReaderWriter zipFileWriter = new ZipFileReaderWriter();
    try {
      return compress( zipFileWriter,  zipFile,  files, entriesNames);
    } catch (IOException e) {
      // An IOException from zipping is logged and reported as false rather than thrown.
      Logger.getLogger().warn(e);
    }
    return false;

  }

  /**
   * Overridable step that performs the actual zip write through ZipFileReaderWriter; its
   * IOException propagates to the private wrapper above.
   */
  protected boolean compress(ZipFileReaderWriter zipFileReaderWriter, String zipFile, File[] files, String[] entriesNames) throws IOException{
    return zipFileReaderWriter.compress( new File(zipFile),  files, new File[][]{ new File[0]}, entriesNames, false );
  }

  private <T> T getSuppressionService( IParasoftServiceContext context, Class<T> clazz ) {
    // Returns the first service that is an instance of the requested class, so a subclass instance
    // also matches. Null is returned, with a traced warning, when none matches.
    for (ISuppressionsService suppressionsService : getServices(context)) {
      if(clazz.isInstance(suppressionsService)){
        @SuppressWarnings( "unchecked" )
        T t = (T)suppressionsService;
        return t;
      }
    }
    Logger.getLogger().warnTrace("Unable to locate ISuppressionsService: " + clazz);
    return null;
  }

  protected List<ISuppressionsService> getServices( IParasoftServiceContext context ) {
    // Supplies the candidate list that getSuppressionService searches.
    return ServiceUtil.getServices(ISuppressionsService.class,context);
  }

  private static IProgressMonitor getSafeMonitor( IProgressMonitor monitor ) {
    return (monitor != null) ? monitor : EmptyProgressMonitor.getInstance();
  }

  @Override
  public boolean isStorageExported(IParasoftServiceContext context) {
    // A storage directory that cannot be located counts as already exported (true), so callers see
    // nothing left to migrate.
    File storageDirectory = getStorageDirectory(context);
    if(storageDirectory == null) {
      Logger.getLogger().info("Unable to locate xml suppressions storage directory");
      return true;
    }
    return isMarkFilePresent(storageDirectory);
  }

  private boolean isMarkFilePresent(File storageDirectory) {
    File markFile = getMarkFile(storageDirectory);
    Logger.getLogger().debug(MessageFormat.format("Suppressions exported markFile {0} exists={1}",markFile.getAbsolutePath(),markFile.exists()));
    return markFile.exists();
  }

  protected File getMarkFile( File storageDirectory ) {
    // The marker lives directly inside the storage directory under a fixed hidden name.
    return new File(storageDirectory+File.separator+".suppressions.exported");
  }

  @Override
  public boolean setStorageExported(IParasoftServiceContext context,String prefix) {
    // Returns false when the storage directory is missing, the marker already exists or writing
    // fails; it returns true only after this call has written the marker.
    File storageDirectory = getStorageDirectory(context);
    if(storageDirectory == null) {
      Logger.getLogger().info("Unable to locate xml suppressions storage directory");
      return false;
    }
    File markFile = getMarkFile(storageDirectory);
    Logger.getLogger().debug(MessageFormat.format("Dumping \"{0}\" to markFile located in:{1}",prefix,markFile.getAbsolutePath()));
    // An existing marker is never overwritten, so its first content is kept.
    if(markFile.exists()) {
      Logger.getLogger().debug("MarkFile already exists");
      return false;
    }
    FileOutputStream fos = null;
    try{
      fos = getOutputStream(markFile);
      if(prefix != null) {
        // The optional prefix is written in the platform default charset, immediately followed by
        // a yyyyMMdd_HHmmss timestamp with no separator.
        fos.write(prefix.getBytes());
      }
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
      fos.write(timeStamp.getBytes());
    }catch(IOException ioe){
      Logger.getLogger().warn(ioe);
      return false;
    }finally{
      // The stream is closed in finally; a failure on close is only logged and does not change the
      // true result once both writes succeeded.
      if(fos != null){
        try {
          fos.close();
        } catch (IOException e) {
          Logger.getLogger().warn(e);
        }
      }
    }
    return true;
  }

  /**
   * Overridable point that opens the marker file for writing.
   */
  protected FileOutputStream getOutputStream( File target ) throws FileNotFoundException {
    return new FileOutputStream(target);
  }

}
