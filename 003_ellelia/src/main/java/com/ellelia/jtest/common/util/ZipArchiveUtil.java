package com.ellelia.jtest.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility operations on zip archive.
 */
public class ZipArchiveUtil {
  private static final Integer _BUFFER = 2048;

  private ZipArchiveUtil() { }

  /**
   * Unzip produced archive.
   *
   * @param zipFilePath path of archive
   * @param folder destination folder
   */
  public static void unzip(final String zipFilePath, final File folder) {
    FileOutputStream destinationFileOutputStream = null;
    BufferedInputStream zipEntryInputStream = null;
    BufferedOutputStream destination = null;
    String destinationPath = folder.getAbsolutePath();

    try (ZipFile zipFile = new ZipFile(new File(zipFilePath))) {
      // entries resolving outside of this directory are skipped
      final String canonicalDestination = new File(destinationPath).getCanonicalPath() + File.separator;
      final Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
      while (zipFileEntries.hasMoreElements()) {
        final ZipEntry entry = zipFileEntries.nextElement();
        String currentEntry = entry.getName();
        File destinationFile = new File(destinationPath, currentEntry);
        // An entry resolving outside the destination, such as "../x", is skipped; the trailing
        // separator prevents a sibling like "outdir2" from matching "outdir".
        if (!destinationFile.getCanonicalPath().startsWith(canonicalDestination)) {
          continue;
        }
        File destinationParent = destinationFile.getParentFile();

        // Parent directories are created for every entry, so directory entries need no separate
        // handling.
        destinationParent.mkdirs();
        if (!entry.isDirectory()) {
          zipEntryInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
          int currentByte;
          // establish buffer for writing file
          byte[] data = new byte[_BUFFER];

          // write the current file to the destination
          destinationFileOutputStream = new FileOutputStream(destinationFile);
          destination = new BufferedOutputStream(destinationFileOutputStream, _BUFFER);

          // read the current entry from the zip file, extract it and write the extracted file.
          while ((currentByte = zipEntryInputStream.read(data, 0, _BUFFER)) != -1) {
            destination.write(data, 0, currentByte);
          }

          // close the output streams
          destination.flush();
          destination.close();
          destinationFileOutputStream.close();
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("Unable to extract archive " + zipFilePath, e);
    } finally {
      try {
        if (zipEntryInputStream != null) {
          zipEntryInputStream.close();
        }
        if (destinationFileOutputStream != null) {
          destinationFileOutputStream.close();
        }
        if (destination != null) {
          destination.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
