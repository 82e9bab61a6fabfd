package com.ellelia.jtest.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FileUtil {
  /* Default extension for list files.
   */
  public static String LST = "lst";

  /**
   * Runtime coverage default directory.
   */
  private static String DEFAULT_RUNTIME_COVERAGE_DIRECTORY = "runtime_coverage";

  /**
   * Date format used when generating unique file names.
   */
  private static final DateFormat _DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss");

  /**
   * Returns the extension for the given filename.
   *
   * @param sFileName filename
   * @return extension of the file - <code>null</code> if there is no extension or validation error
   */
  public static String getExtension(String sFileName) {

    final String sExt;
    if (sFileName != null) {
      final int i = sFileName.lastIndexOf('.');
      // A leading dot (".project") or a trailing dot ("a.") counts as no extension, so both give
      // null.
      if (i > 0 && i < sFileName.length() - 1) {
        sExt = sFileName.substring(i + 1);
      } else {
        sExt = null;
      }
    } else {
      sExt = null;
    }

    return sExt;
  }

  private static final String _CONFIG_DIR_NAME = ".jtest";

  private FileUtil() {
  }

  /**
   * Generates path to temporary-like file. Path may be used like `file-name.${time}.${extension}`.
   *
   * @param basedir parent of file
   * @param namePrefix file name prefix
   * @param extension file extension
   * @param timeStamp include time stamp
   * @return generated path
   */
  public static String generateTemporaryPath(File basedir, String namePrefix, String extension,
      boolean timeStamp) {
    StringBuilder pathBuilder = new StringBuilder();
    pathBuilder.append(basedir.getAbsolutePath());
    pathBuilder.append(File.separatorChar);
    pathBuilder.append(namePrefix);

    // For prefix "report", stamp on and extension "xml" this yields
    // "<basedir>/report.20240101-120000.xml".
    if (timeStamp) {
      pathBuilder.append(".");
      Calendar calendar = new GregorianCalendar();
      // The shared SimpleDateFormat is not thread-safe, so concurrent callers may get garbled
      // stamps.
      pathBuilder.append(_DATE_FORMAT.format(calendar.getTime()));
    }

    if (extension != null) {
      pathBuilder.append(".");
      pathBuilder.append(extension);
    }

    return pathBuilder.toString();
  }

  /**
   * Recursively delete the directory.
   */
  public static void recursiveDelete(final File root) {
    if (!root.exists()) {
      return;
    }
    if (root.isDirectory()) {
      final File[] listing = root.listFiles();
      // listFiles returns null when the directory cannot be read, which would throw here.
      for (final File element : listing) {
        recursiveDelete(element);
      }
    }
    // Children are deleted first because a directory must be empty before delete succeeds.
    root.delete();
  }

  /**
   * Returns configuration directory in user home path or null if path is not defined..
   */
  public static File getConfigDir() {
    final String userHome = System.getProperty("user.home");
    if (userHome == null) {
      return null;
    } else {
      final File configDir = new File(userHome, _CONFIG_DIR_NAME);
      if (configDir.exists()) {
        // A plain file with the config directory name is replaced by a directory.
        if (configDir.isFile()) {
          configDir.delete();
          configDir.mkdir();
        }
      } else {
        configDir.mkdirs();
        configDir.mkdir();
      }

      return configDir;
    }
  }

  /**
   * Returns the runtime coverage directory.
   */
  public static File getRuntimeFilesDir() {
    return getCreatedDirectory(DEFAULT_RUNTIME_COVERAGE_DIRECTORY);
  }

  /**
   * Creates and returns specified directory.
   */
  private static File getCreatedDirectory(String sDirectoryName) {
    // When user.home is unset the root is null, and the directory is then resolved against the
    // working directory.
    File rootDirectory = getConfigDir();
    File createdDirectory = new File(rootDirectory, sDirectoryName);
    createdDirectory.mkdir();
    return createdDirectory;
  }

  /**
   * Tries to find files which have similar file name to specified file. Similarity is considered,
   * if file's name contains specified file name as substring.
   * Only files from the parent directory of the specified file are considered; the specified file
   * itself is included if it exists.
   *
   * @param file file whose name is searched for
   * @return Set of all files which file name contains specified file name as substring
   * @throws IllegalArgumentException if path specifies to directory
   */
  public static Set<File> findSimilarFiles(final File file) {
    // A file that does not exist is not a directory, so missing files are accepted and matched by
    // name only.
    if (file.isDirectory()) {
      throw new IllegalArgumentException("Arg file points to directory " + file);
    }
    // The absolute form is listed so that a bare relative name still has a parent directory.
    final File parentDir = file.getAbsoluteFile().getParentFile();

    final Set<File> results = new LinkedHashSet<File>();

    if (file.exists()) {
      results.add(file);
    }

    final File[] aFiles = parentDir.listFiles();
    if (aFiles != null) {
      for (final File candidate : aFiles) {
        // Matching is by substring, so "a.txt" also finds "a.txt.bak" and "data.txt"; the
        // LinkedHashSet keeps the file itself first and drops its repeat from the listing.
        if (candidate.getName().contains(file.getName()) && candidate.isFile()) {
          results.add(new File(file.getParentFile(), candidate.getName()));
        }
      }
      return results;
    }
    return results;
  }

  /**
   * Reads the whole content of the file represented by specified reader until EOF and returns
   * it as a string
   *
   * @param reader reader to read from
   * @throws IOException when error during reading from reader is captured
   * @return string with readed content
   */
  public static String readFile(final BufferedReader reader) throws IOException {
    final StringBuffer buffer = new StringBuffer();
    final char[] aBuffer = new char[1024];
    int len = reader.read(aBuffer, 0, aBuffer.length);
    // read returns -1 at end of stream; a return of 0 would also end the loop.
    while (len > 0) {
      buffer.append(String.valueOf(aBuffer, 0, len));
      len = reader.read(aBuffer, 0, aBuffer.length);
    }
    return buffer.toString();
  }

  /**
   * Converts path to canonical path
   *
   * @param path string with path to convert
   * @return path to file in canonical form or absolute path if canonical path cannot be obtained,
   *         or <code>null</code> if <code>path</code> was <code>null</code>
   */
  public static String toCanonicalPath(String path) {
    if (path == null) {
      return null;
    }

    String canonicalPath;
    File file = new File(path);
    try {
      canonicalPath = file.getCanonicalPath();
    }
    catch (IOException e) {
      canonicalPath = file.getAbsolutePath();
    }

    return canonicalPath;
  }

  /**
   * Converts given list of paths to list of corresponding canonical paths
   *
   * @param paths list of paths
   * @return list of canonical paths
   *      or empty list of given list of paths was <code>null</code> or empty
   */
  public static List<String> toCanonicalPaths(List<String> paths) {
    if (paths == null || paths.isEmpty()) {
      return Collections.emptyList();
    }
    // Canonicalizing can map different inputs to one path; the list keeps the duplicates while the
    // set merges them.
    return toCanonicalPaths(paths, new ArrayList<String>(paths.size()));
  }

  /**
   * Converts given set of paths to set of corresponding canonical paths
   *
   * @param paths set of paths
   * @return set of canonical paths
   *      or empty set of given set of paths was <code>null</code> or empty
   */
  public static Set<String> toCanonicalPaths(Set<String> paths) {
    if (paths == null || paths.isEmpty()) {
      return Collections.emptySet();
    }
    return toCanonicalPaths(paths, new HashSet<String>(paths.size()));
  }

  /**
   * Converts given collection of paths to canonical paths and adds them to {@code canonicalPaths}
   *
   * @param paths  collection of paths
   * @param canonicalPaths collection where canonical paths will be added
   * @return collection {@code canonicalPaths} filled with canonical paths
   */
  private static <T extends Collection<String>> T toCanonicalPaths(T paths, T canonicalPaths) {
    for (String path : paths) {
      canonicalPaths.add(FileUtil.toCanonicalPath(path));
    }
    return canonicalPaths;
  }
}
