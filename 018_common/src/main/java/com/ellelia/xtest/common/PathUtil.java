package com.ellelia.xtest.common;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Path helpers. Normalized paths use '/' as the separator.
 */
public final class PathUtil {

  private static final char SEPARATOR = '/';

  private PathUtil() {
    // static helpers only
  }

  /**
   * @return whether file names differ only by case on this file system (Windows)
   */
  public static boolean caseInsensitiveFileSystem() {
    // Decided by the operating system alone: only Windows counts as case insensitive.
    return USystem.isWindowsOS();
  }

  /**
   * Splits a path on '/' and '\'; empty elements are dropped.
   * @return the elements, <code>null</code> for a <code>null</code> path
   */
  public static String[] splitPath(String sPath) {
    return splitPath(sPath, "/\\");
  }

  /**
   * Splits a path on any character of the separator; empty elements are dropped.
   * @return the elements, <code>null</code> for a <code>null</code> path
   */
  public static String[] splitPath(String sPath, String sSeparator) {
    if (sPath == null) {
      return null;
    }
    // Each character of the separator is a separator of its own, e.g. "/\\" splits on both
    // slashes.
    if ((sSeparator == null) || (sSeparator.length() < 1)) {
      throw new IllegalArgumentException("Missing separator.");
    }
    // StringTokenizer skips empty elements, so "/a//b/" gives ["a", "b"] and "" gives an empty
    // array.
    StringTokenizer st = new StringTokenizer(sPath, sSeparator);
    List<String> tokens = new ArrayList<String>();
    while (st.hasMoreTokens()) {
      tokens.add(st.nextToken());
    }
    return tokens.toArray(new String[tokens.size()]);
  }

  /**
   * Normalizes the path: '\' becomes '/' and repeated separators are collapsed (a leading "//" of
   * a network path is kept).
   */
  public static String normalizePath(String sPath) {
    return normalizePath(sPath, false);
  }

  /**
   * Normalizes the path as {@link #normalizePath(String)} does; with <code>bIgnoreCase</code> set,
   * the path is also turned to lower case on a case insensitive file system, so that equal files
   * give equal paths.
   */
  public static String normalizePath(String sPath, boolean bIgnoreCase) {
    if (sPath == null) {
      return null;
    }
    String sResult = sPath.replace('\\', SEPARATOR);
    // Checked before collapsing, which would shrink a leading "//" to "/" as well.
    boolean bNetwork = sResult.startsWith("//");
    // One replace turns "///" into "//", so it repeats until no pair is left.
    while (sResult.contains("//")) {
      sResult = sResult.replace("//", "/");
    }
    if (bNetwork) {
      // Restores the network prefix: \\server\share becomes "//server/share".
      sResult = SEPARATOR + sResult;
    }
    if (bIgnoreCase && caseInsensitiveFileSystem()) {
      // The English locale keeps lower casing independent of the default locale.
      sResult = sResult.toLowerCase(Locale.ENGLISH);
    }
    return sResult;
  }

  /**
   * Turns both '/' and '\' into the separator of this system.
   */
  public static String convertPathToNativeOS(String sPath) {
    if (sPath == null) {
      return null;
    }
    return sPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /**
   * Shortens a path for display to its first and last element, e.g. "/a/.../d".
   */
  public static String skipMiddle(String sPath) {
    if (sPath == null) {
      return null;
    }
    // The separator is '/' if the path holds one, else '\'; a mixed path is split only on '/'.
    String sSeparator = sPath.contains("/") ? "/" : (sPath.contains("\\") ? "\\" : "/");
    String[] asElements = splitPath(sPath, sSeparator);
    StringBuilder sb = new StringBuilder();
    // "/a/b/c/d" gives "/a/.../d", "a/b/c" gives "a/.../c" and "a/b" stays as it is.
    if (sPath.startsWith(sSeparator)) {
      sb.append(sSeparator);
    }
    if (asElements.length > 0) {
      sb.append(asElements[0]);
    }
    if (asElements.length > 2) {
      sb.append(sSeparator).append("...");
    }
    if (asElements.length > 1) {
      sb.append(sSeparator).append(asElements[asElements.length - 1]);
    }
    return sb.toString();
  }

  /**
   * Matches a path against an Ant style pattern: '?' matches one character, '*' any characters
   * within an element and '**' any number of elements. Both are normalized first.
   * @param bCaseSensitive whether letter case must match
   */
  public static boolean matchPath(String sPattern, String sPath, boolean bCaseSensitive) {
    if ((sPattern == null) || (sPath == null)) {
      return false;
    }
    // Both sides are normalized and split, so '\' and repeated separators match '/', and a leading
    // '/' is dropped on both.
    String[] asPattern = splitPath(normalizePath(sPattern), "/");
    String[] asPath = splitPath(normalizePath(sPath), "/");
    return matchElements(asPattern, 0, asPath, 0, bCaseSensitive);
  }

  private static boolean matchElements(String[] asPattern, int iPattern, String[] asPath, int iPath,
      boolean bCaseSensitive) {
    while (iPattern < asPattern.length) {
      String sPatternElement = asPattern[iPattern];
      if ("**".equals(sPatternElement)) {
        for (int i = iPath; i <= asPath.length; i++) {
          if (matchElements(asPattern, iPattern + 1, asPath, i, bCaseSensitive)) {
            return true;
          }
        }
        return false;
      }
      if ((iPath >= asPath.length) || !matchElement(sPatternElement, asPath[iPath], bCaseSensitive)) {
        return false;
      }
      iPattern++;
      iPath++;
    }
    // The match holds only if no path element is left once the pattern is used up.
    return iPath == asPath.length;
  }

  private static boolean matchElement(String sPattern, String sName, boolean bCaseSensitive) {
    if (!bCaseSensitive) {
      sPattern = sPattern.toLowerCase(Locale.ENGLISH);
      sName = sName.toLowerCase(Locale.ENGLISH);
    }
    return matchElement(sPattern, 0, sName, 0);
  }

  private static boolean matchElement(String sPattern, int iPattern, String sName, int iName) {
    while (iPattern < sPattern.length()) {
      char c = sPattern.charAt(iPattern);
      if (c == '*') {
        // '*' tries every length from zero to the rest of the name; it never spans elements, as
        // they are matched one at a time.
        for (int i = iName; i <= sName.length(); i++) {
          if (matchElement(sPattern, iPattern + 1, sName, i)) {
            return true;
          }
        }
        return false;
      }
      if ((iName >= sName.length()) || ((c != '?') && (c != sName.charAt(iName)))) {
        return false;
      }
      iPattern++;
      iName++;
    }
    return iName == sName.length();
  }

  /**
   * @return the path of the file relative to the base folder, with '/' separators ("" for the
   * folder itself), or <code>null</code> if the file is not under the folder
   */
  public static String resolveRelativePath(File baseDir, File file) {
    if ((baseDir == null) || (file == null)) {
      return null;
    }
    // Both paths are made absolute with "." and ".." removed; symbolic links are not resolved.
    String sBase = normalizePath(baseDir.getAbsoluteFile().toPath().normalize().toString());
    String sFile = normalizePath(file.getAbsoluteFile().toPath().normalize().toString());
    boolean bIgnoreCase = caseInsensitiveFileSystem();
    if (bIgnoreCase ? sFile.equalsIgnoreCase(sBase) : sFile.equals(sBase)) {
      return "";
    }
    // The prefix ends with '/', so "/a/bc" is not taken to lie under "/a/b".
    String sPrefix = sBase.endsWith("/") ? sBase : sBase + SEPARATOR;
    // Letter case is ignored only on a case insensitive file system.
    if (!sFile.regionMatches(bIgnoreCase, 0, sPrefix, 0, sPrefix.length())) {
      return null;
    }
    return sFile.substring(sPrefix.length());
  }

  /**
   * @return the path of the file relative to the folder with '/' separators, going up with ".."
   * where needed (e.g. "../b/x.c"), or <code>null</code> if there is no relative path (another
   * file system root)
   */
  public static String resolveRelativePath2(File baseDir, File file) {
    if ((baseDir == null) || (file == null)) {
      return null;
    }
    java.nio.file.Path base = baseDir.getAbsoluteFile().toPath().normalize();
    java.nio.file.Path target = file.getAbsoluteFile().toPath().normalize();
    // Paths under different roots, e.g. drives C: and D:, have no relative path.
    if (!java.util.Objects.equals(base.getRoot(), target.getRoot())) {
      return null;
    }
    // The result uses '/' on every system and is "" for the folder itself.
    return normalizePath(base.relativize(target).toString());
  }

  /**
   * @return the temporary folder of the session
   */
  public static File tmpDir(IParasoftServiceContext context) throws IOException {
    return FileUtil.getTempDir(context);
  }

  /**
   * Creates an empty file in the temporary folder of the session.
   * @param sPrefix name prefix
   * @param sSuffix name suffix, <code>null</code> for ".tmp"
   * @param bDeleteOnExit whether the file is deleted when the program ends
   */
  public static File createTempFile(String sPrefix, String sSuffix, boolean bDeleteOnExit,
      IParasoftServiceContext context) throws IOException {
    File file = FileUtil.createTempFile(context, sPrefix, sSuffix);
    if (bDeleteOnExit) {
      // The file is removed only when the program ends normally.
      file.deleteOnExit();
    }
    return file;
  }

  /**
   * @return the extension of the file name without the dot, or <code>null</code> if it has none
   */
  public static String getExtension(File file) {
    return FileUtil.getExtension(file);
  }

  /**
   * @return the file name without its extension
   */
  public static String getNameWithoutExtension(File file) {
    return FileUtil.getNoExtensionName(file);
  }
}
