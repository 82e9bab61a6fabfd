/*
 * Holds one trimmed, normalized path string and derives segment lists, shortened or extended
 * paths, and OS or external forms from it. Each derived path is built by the subclass through
 * newPath, so results keep the concrete type T.
 */
package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.resource.api.IPath;

import java.io.File;

public abstract class AbstractPath<T extends AbstractPath<T>> implements IPath {

  private final String _sPath;
  
  // UNIX-style separator, used internally on all platforms
  public static final char SEPARATOR = '/';
  
  /**
   * Normalizing once here means every method works on the same stored form.
   */
  protected AbstractPath(String sPath) {
    _sPath = normalize(sPath);
  }
  
  protected abstract T newPath(String sPath); 
  
  public String lastSegment() {
    String[] segments = segments();
    if (segments.length > 0) {
      return segments[segments.length - 1];
    }
    return null;
  }
  
  @Override
  public String[] segments() {
    return PathUtil.splitPath(_sPath);
  }
  
  /**
   * If segments() gives [a, b, c], a count of 1 rebuilds "b/c" and a count of 3 or more yields an
   * empty path; the rebuilt path has no leading separator.
   */
  public IPath removeFirstSegments(int count) {
    String[] path = segments();
    if (count >= path.length) {
      return newPath("");
    } else {
      StringBuilder sb = new StringBuilder();
      for (int i = count; i < path.length; i++) {
        if (sb.length() > 0) {
          sb.append(SEPARATOR);
        }
        sb.append(path[i]);
      }
      return newPath(sb.toString());  
    }
  }

  /**
   * Removing as many segments as exist, or more, returns the root "/" rather than an empty path,
   * unlike removeFirstSegments.
   */
  public IPath removeLastSegments(int count) {
    String[] path = segments();
    if (count >= path.length) {
      return newPath(String.valueOf(SEPARATOR));
    } else {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < path.length - count; i++) {
        if (sb.length() > 0) {
          sb.append(SEPARATOR);
        }
        sb.append(path[i]);
      }
      return newPath(sb.toString());
    }  
  }
  
  @Override
  public String toOSString() {
    if (File.separatorChar != SEPARATOR) {
      return _sPath.replace(SEPARATOR, File.separatorChar);
    } else {
      return _sPath;
    }
  }
  
  @Override
  public String toExternalForm() {
    return _sPath;
  }
  
  public IPath append(String sPath) {
    return newPath(_sPath + SEPARATOR + sPath);
  }
  
  @Override
  public String toString() {
    return _sPath;
  }

  @Override
  public int hashCode() {
    // Lowercasing on case-insensitive systems keeps hashCode consistent with the equalsIgnoreCase
    // branch of equals.
    return PathUtil.caseInsensitiveFileSystem() ? _sPath.toLowerCase().hashCode() : _sPath.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison means two different subclasses never compare equal, even with the
    // same path.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AbstractPath<T> other = (AbstractPath<T>) obj;
    
    return PathUtil.caseInsensitiveFileSystem() 
        ? _sPath.equalsIgnoreCase(other._sPath) : _sPath.equals(other._sPath);
  }

  private static String normalize(String sPath) {
    if (sPath == null) {
      sPath = "";
    }
    sPath = sPath.trim();
    sPath = PathUtil.normalizePath(sPath);
    // A trailing '/' is dropped only when the path is longer than one character, so "/" stays the
    // root.
    int length = sPath.length();
    // remove trailing slash
    if (length > 1 && sPath.charAt(length - 1) == SEPARATOR) {
      sPath = sPath.substring(0, sPath.length() - 1);
    }
    return sPath;
  }
  
}
