/*
 * Appends numbered sibling files onto an existing main file, then deletes them. getFilesToJoin
 * probes indices upward from 1 and stops at the first missing file, so a gap hides every later
 * file. join copies the files in that order through one buffered append stream and deletes them
 * only if no copy failed.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.coverageanalyzer.Messages;
import com.ellelia.xtest.cpp.util.IOUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "PMD.AvoidFileStream", "PMD.AvoidCatchingThrowable" })
public class LogFileUtil {
   // Pads the index to four digits, so index 7 gives the suffix ".0007"; MAX_INDEX 9999 is the
   // largest value that fits.
   private final static String JOIN_FILE_IDX_FORMAT = "%04d";
   private final static int MAX_INDEX = 9999;
   private final static int BUFFER_LENGTH = 1024;

   public static boolean join(File mainFile, IConsole console) {
      List<File> filesToJoin = getFilesToJoin(mainFile);

      // Having nothing to append counts as success, and no message is printed.
      if (filesToJoin.size() == 0) {
         return true;
      }
      console.writeln(Messages.getFormatted(Messages.STARTING_APPENDING_FILES_MSG,
                                            new Object[] { mainFile.getPath() }));
      BufferedOutputStream out = null;

      try {
         // Opened in append mode so the main file's existing content stays first.
         out = new BufferedOutputStream(new FileOutputStream(mainFile, true));
         byte buffer[] = new byte[BUFFER_LENGTH];

         for (File file : filesToJoin) {
            Logger.getLogger().debug("Appending file " + file.getPath());
            console.writeln(Messages.getFormatted(Messages.APPENDING_FILE_MSG, new Object[] { file.getPath() }));
            FileInputStream in = null;

            try {
               in = new FileInputStream(file);
               int len = 0;

               while ((len = in.read(buffer)) != -1) {
                  out.write(buffer, 0, len);
               }
            }
            finally {
               IOUtil.close(in);
            }
         }
         out.flush();
      }
      catch (IOException e) {
         Logger.getLogger().error(e);
         // Bytes already appended remain in the main file, but no source is deleted, because the
         // deletion loop is skipped.
         return false;
      }
      finally {
         if (out != null) {
            try {
               // Flushes again here so buffered bytes are written even after a failed copy; an
               // error from this flush is ignored.
               out.flush();
            }
            catch (IOException e) {/*no-op*/}
         }
         IOUtil.close(out);
      }
      for (File file : filesToJoin) {
         Logger.getLogger().debug("Deleting joined file " + file.getPath());
         // The result of delete is not checked; true is returned either way.
         file.delete();
      }
      return true;
   }

   /**
    * @return - all files indexed with suffix:
    * {original_file_path}.0001
    * {original_file_path}.0002
    * {original_file_path}.0003
    */
   public static List<File> getFilesToJoin(File mainFile) {
      List<File> filesToJoin = new ArrayList<File>();

      // A missing main file or a directory yields an empty list, so join does nothing.
      if (mainFile.exists() && !mainFile.isDirectory()) {
         int idx = 1;
         do {
            File file = getIndexedFile(mainFile, idx);
            if (file == null) {
               break;
            }
            filesToJoin.add(file);
         } while (++idx <= MAX_INDEX);
      }
      return filesToJoin;
   }

   private static File getIndexedFile(File file, int idx) {
      String sPath = file.getPath() + '.' + String.format(JOIN_FILE_IDX_FORMAT, idx);
      File indexedFile = new File(sPath);

      return indexedFile.exists() ? indexedFile : null;
   }
}
