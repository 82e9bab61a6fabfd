/*
 * Watches a directory tree through Apache Commons VFS polling and passes each created, changed or
 * deleted file on to an IFileListener as an event carrying just the file's URI. start builds a
 * DefaultFileMonitor from the current delay and checks-per-run setting, so setDelay and
 * disableChecksPerRun only take effect if called before start. stop halts polling, then walks the
 * watched tree to take every file off the monitor and detach the VFS listener from its file
 * system. start and stop are synchronized and share _vfsMonitor, which is null while stopped, so
 * the monitor can be started again after a stop.
 */
package com.ellelia.xtest.common.vfs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

public class FileMonitor {
  
  public FileMonitor(IFileListener listener, File watchedDir) {
    _listener = listener;
    _vfsListener = new VFSFileListener();
    _watchedDir = watchedDir;
  }

  public void setDelay(long lDelay) {
    _lDelay = lDelay;
  }
  
  public void disableChecksPerRun() {
    _bDisableChecksPerRun = true;
  }

  public synchronized void start() {
    // A second start while running is ignored with a warning, so the delay and checks settings of
    // the running monitor stay unchanged.
    if (_vfsMonitor != null) {
      Logger.getLogger().warn("FileMonitor already started!");
      return;
    }
    try {
      FileSystemManager fsManager = getManager();
      // If resolving fails, the exception is logged and _vfsMonitor stays null, so the monitor
      // counts as stopped.
      FileObject listenDir = fsManager.resolveFile(_watchedDir.getAbsolutePath());
      // The same _vfsListener instance is handed over here and later detached per file in
      // removeFile.
      _vfsMonitor = new DefaultFileMonitor(_vfsListener);
      _vfsMonitor.setRecursive(true);
      _vfsMonitor.setDelay(_lDelay);
      _vfsMonitor.addFile(listenDir);
      if (_bDisableChecksPerRun) {
        // making checksPerRun zero allows immediate shutdown
        _vfsMonitor.setChecksPerRun(0);
      }
      _vfsMonitor.start();
    }
    catch(FileSystemException fse) {
      Logger.getLogger().error(fse);
    }
  }
  
  public synchronized void stop() {
    if (_vfsMonitor == null) {
      Logger.getLogger().warn("FileMonitor already stopped!");
      return;
    }
    _vfsMonitor.stop();
    // unregister the watched files and listeners explicitly
    removeFile();
    // Clearing the field lets a later start create a fresh monitor, and makes a repeated stop only
    // log a warning.
    _vfsMonitor = null;
  }

  private void removeFile() {
    try {
      FileSystemManager fsManager = getManager();
      FileObject listenDir = fsManager.resolveFile(_watchedDir.getAbsolutePath());
      removeFile(listenDir);
    }
    catch(FileSystemException fse) {
      Logger.getLogger().error(fse);
    }
  }

  /**
   * Depth-first: children are removed before their parent, matching the recursive watching set up
   * in start.
   */
  private void removeFile(FileObject file) throws FileSystemException {
    if (file.getType().hasChildren()) {
      FileObject[] children = file.getChildren();
      if (children != null) {
        for (FileObject childFile : children) {
          removeFile(childFile);
        }
      }
    }
    _vfsMonitor.removeFile(file);
    
    FileSystem fileSystem = file.getFileSystem();
    if (fileSystem != null) {
      // Detaching the listener from each file's file system keeps events for that file from
      // reaching _listener after stop.
      fileSystem.removeListener(file, _vfsListener);
    }
  }
  
  /**
   * If the default manager throws an InternalError or FileSystemException, a manager is built by
   * hand and the lookup is retried once; a failure on the retry propagates to the caller.
   */
  private FileSystemManager getManager() throws FileSystemException {
    try {
      return VFS.getManager();
    }
    catch (InternalError ie){
      // default VFS initialization failed, fall back to manual init
      Logger.getLogger().warn(ie);
      initializeFileSystemManager();
      return VFS.getManager();
    }
    catch (FileSystemException fse) {
      // default VFS initialization failed, fall back to manual init
      Logger.getLogger().warn(fse);
      initializeFileSystemManager();
      return VFS.getManager();
    }
  }


  /**
   * Loads the standard manager class by name, runs its init method either directly or through
   * reflection, and installs it with VFS.setManager; every failure is only logged, leaving the
   * retry in getManager to fail.
   */
  private void initializeFileSystemManager() {
    final String managerClassName = "org.apache.commons.vfs2.impl.StandardFileSystemManager";

    try {
      Class<FileSystemManager> clazz = (Class<FileSystemManager>) Class.forName(managerClassName);
      FileSystemManager manager = clazz.getConstructor().newInstance();
      if (manager instanceof AbstractFileSystem) {
        ((AbstractFileSystem)manager).init();
      }
      else {
        Method method = clazz.getMethod("init");
        if (method != null) {
          method.invoke(manager, (Object[])null);
        }
      }
      VFS.setManager(manager);
    }
    catch (InvocationTargetException | NoSuchMethodException | SecurityException | 
        IllegalAccessException | IllegalArgumentException | ClassNotFoundException | 
        InstantiationException | FileSystemException exc) {
      Logger.getLogger().error(exc);
    }

   
  }

  private static final class VFSFileChangeEvent implements IFileChangeEvent {
    private FileChangeEvent _wrappedEvent = null;

    private VFSFileChangeEvent(FileChangeEvent e) {
      _wrappedEvent = e;
    }

    public String getURI() {
      return _wrappedEvent.getFileObject().getName().getURI();
    }
  }

  /**
   * An inner class reads the outer _listener on every call, and any exception that _listener
   * throws goes back to the VFS monitor.
   */
  private final class VFSFileListener implements FileListener {

    public void fileChanged(FileChangeEvent e) throws Exception {
      _listener.fileChanged(new VFSFileChangeEvent(e));
    }

    public void fileCreated(FileChangeEvent e) throws Exception {
      _listener.fileCreated(new VFSFileChangeEvent(e));
    }

    public void fileDeleted(FileChangeEvent e) throws Exception {
      _listener.fileDeleted(new VFSFileChangeEvent(e));
    }
  }

  /**
   * Poll interval in milliseconds passed to DefaultFileMonitor, one second by default.
   */
  private long             _lDelay          = 1000;
  private final IFileListener     _listener;
  private final VFSFileListener _vfsListener;
  private DefaultFileMonitor _vfsMonitor = null;
  private final File             _watchedDir;
  /**
   * When true, start sets checks per run to zero.
   */
  private boolean _bDisableChecksPerRun = false;
}
