package com.ellelia.xtest.cpp.coverage.clog;

import com.ellelia.xtest.cpp.coverage.Logger;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Coverage-specific util for joining coverage-related files.
 * 
 */
public class LogFileUtil {

  /**
   * Four digits with leading zeros, e.g. index 7 becomes "0007", which matches the MAX_INDEX upper
   * bound.
   */
  private static final String JOIN_FILE_IDX_FORMAT = "%04d"; //$NON-NLS-1$
  // At most MAX_INDEX indexed logs are joined; any further logs are ignored.
  private static final int MAX_INDEX = 9999;
  private static final int BUFFER_LENGTH = 1024 * 1; // 1 KB

  public interface ILogFileUtilConnector {
    /**
     * Informs connector about start of joining coverage logs. The connector can react to such information
     * (e.g. if a GUI is put behind, a message may be displayed which will disappear after the join ends).
     * 
     * @param sFileBeingJoined file path of a resulting coverage log being created from joined coverage logs
     */
    public void notifyJoiningStarted(String sFileBeingJoined);
    /**
     * Informs connector about appending given file to the main file
     * 
     * @param sCurrentlyJoinedFilePath path of the file being appended
     */
    public void notifyAppendingFile(String sCurrentlyJoinedFilePath);
    /**
     * Informs connector about an error
     * 
     * @param e error that occurred during joining
     */
    public void notifyJoiningFailed(Throwable e);
  };

  
  /**
   * Join all files with given name and extension ".index" where index starts from "0001"
   * @param mainFile base file name of file to "append" files to. Files which will join their contents to
   *        this file have names of the form "mainFile.index" e.g. mainFile.0001, mainFile.0002,...
   * @param connector IConnector reporting joining progress
   * 
   * @return true if there was nothing to join or joining succeeded, false otherwise.
   */
  public static boolean join(File mainFile, ILogFileUtilConnector connector) {
    List<File> filesToJoin = getFilesToJoin(mainFile);
    // An empty list also covers a main file that does not exist or is a directory, and nothing is
    // done in that case.
    if( filesToJoin.size() == 0 ) {
      return true; // nothing to join
    }
    connector.notifyJoiningStarted(mainFile.getPath());
    
    BufferedOutputStream out = null;
    boolean flushFailed = false;
    try {
      // The file is opened in append mode, so what the main file already holds is kept and parts
      // are added after it.
      out = new BufferedOutputStream(new FileOutputStream(mainFile, true /* append */));
      // copy each child separately into the mainFile
      byte[] buffer = new byte[BUFFER_LENGTH];
      for(File file : filesToJoin) {
        Logger.getLogger().debug("Appending file " + file.getPath() );  //$NON-NLS-1$ 
        connector.notifyAppendingFile(file.getPath());
        FileInputStream in = null;
        try {
          in = new FileInputStream(file);
          int len = 0;
          // Each part is copied whole in the order of its index before the next part is opened.
          while((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
          }
        } finally {
          // Each input is closed inside the loop, so a failing part does not leave earlier handles
          // open.
          closeIO(in);
        }
      }
    } catch(IOException e) {
      Logger.getLogger().error(e);
      // On failure the parts are not deleted, so their data is still there, though the main file
      // may already hold some of it.
      return false;
    } finally {
      // flush output stream - if something goes wrong it's likely that some
      // data will be written to the result file even after joining fails.
      // That's why it's best to try flush written data.
      if(out != null) {
        try {
          // An error on flush is caught so that close still runs.
          out.flush();
        } catch(IOException ioex) {
          Logger.getLogger().error(ioex);
          flushFailed = true;
        }
      }
      closeIO(out);
    }

    if(flushFailed) {
      return false;
    }
    // delete children
    for(File file : filesToJoin) {
      Logger.getLogger().debug("Deleting joined file " + file.getPath()); //$NON-NLS-1$
      // The result of delete is ignored, so a part that could not be deleted is left behind and
      // true is still returned.
      file.delete();
    }
    return true;
  }
  
  // Returns all child files (a child has a proper format as described in Javadoc to join() function)
  private static List<File> getFilesToJoin(File mainFile) {
    List<File> filesToJoin = new ArrayList<File>();
    if(mainFile.exists() && !mainFile.isDirectory()) {
      int idx = 1;
      // The search stops at the first missing index, so a gap hides all later parts, e.g. with
      // 0001 and 0003 only 0001 is joined.
      do {
        File file = getIndexedFile(mainFile, idx);
        if(file == null) {
          break;
        }
        
        filesToJoin.add(file);
            
      } while(++idx <= MAX_INDEX);
    } 
    return filesToJoin;
  }

  // Returns the file whose path is the given file's path with the four-digit index appended,
  // e.g for file xyz.log the indexed file would be (for idx = 1) xyz.log.0001
  // If such indexed file exists - the resulting file is returned. Otherwise null is returned.
  private static File getIndexedFile(File file, int idx) {
    String sPath = file.getPath() + "." + String.format(JOIN_FILE_IDX_FORMAT, idx); //$NON-NLS-1$
    File indexedFile = new File(sPath);
    // Only existence is checked here, so a directory with a matching name would be returned as a
    // part.
    if(indexedFile.exists()) {
      return indexedFile;
    } else {
      return null;
    }
  }

  // just close given Closeable
  private static void closeIO(Closeable c) {
    if (c == null)
      return;

    try {
      c.close();
    } catch (IOException e) {
      Logger.getLogger().error("Error while closing Closeable", e); //$NON-NLS-1$
    }
  }
}
