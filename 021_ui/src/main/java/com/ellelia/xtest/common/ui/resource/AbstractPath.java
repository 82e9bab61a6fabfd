/*
 * Stores a path normalized once at construction and derives every operation from that string.
 * Segment queries split it with PathUtil, while removals and append build a new string and pass it
 * to the subclass's newPath. Equality and hashing both consult PathUtil.caseInsensitiveFileSystem,
 * so they stay consistent.
 */
package com.ellelia.xtest.common.ui.resource;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.resource.api.IPath;

import java.io.File;

/**
 * Base implementation of a normalized path using '/' as segment separator.
 */
public abstract class AbstractPath<T extends AbstractPath<T>> implements IPath {

  private final String _sPath;

  public static final char SEPARATOR = '/';

  protected AbstractPath( String sPath ) {
    // Null becomes an empty string, surrounding whitespace is trimmed and a trailing '/' is
    // dropped, so every method below works on one canonical form.
    _sPath = normalize(sPath);
  }

  /**
   * Subclasses build the concrete path for each derived result, so removals and append yield the
   * same concrete type.
   */
  protected abstract T newPath(String sPath);

  public String lastSegment() {
    String[] segments = segments();
    if (segments.length > 0) {
      return segments[segments.length - 1];
    } else {
      return null;
    }
  }

  public String[] segments() {
    return PathUtil.splitPath(_sPath);
  }

  public IPath removeFirstSegments( int count ) {
    String[] path = segments();
    // Removing at least as many segments as exist yields an empty path, whereas removeLastSegments
    // yields the root '/'.
    if (count >= path.length) {
      return newPath(""); //$NON-NLS-1$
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

  public IPath removeLastSegments( int count ) {
    String[] path = segments();
    if (count >= path.length) {
      return newPath(String.valueOf(SEPARATOR));
    } else {
      StringBuilder sb = new StringBuilder();
      // For example, segments a, b and c with count 1 are joined as "a/b".
      for (int i = 0; i < path.length - count; i++) {
        if (sb.length() > 0) {
          sb.append(SEPARATOR);
        }
        sb.append(path[i]);
      }
      return newPath(sb.toString());
    }
  }

  public String toOSString() {
    if( File.separatorChar != SEPARATOR ) {
      return _sPath.replace(SEPARATOR, File.separatorChar);
    }
    return _sPath;
  }

  public String toExternalForm() {
    return _sPath;
  }

  public IPath append( String sPath ) {
    return newPath( _sPath + SEPARATOR + sPath);
  }

  @Override
  public String toString() {
    return _sPath;
  }

  @Override
  public int hashCode() {
    // Lowercasing on case-insensitive file systems matches equals, which then ignores case, so
    // equal paths hash alike.
    return PathUtil.caseInsensitiveFileSystem()? _sPath.toLowerCase().hashCode(): _sPath.hashCode();
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj ) {
      return true;
    }
    if ( obj == null ) {
      return false;
    }
    // Paths of different subclasses are never equal, even when their strings match.
    if ( getClass() != obj.getClass() ) {
      return false;
    }
    @SuppressWarnings("unchecked")
    AbstractPath<T> other = (AbstractPath<T>)obj;
    return PathUtil.caseInsensitiveFileSystem()? _sPath.equalsIgnoreCase( other._sPath ): _sPath.equals( other._sPath );
  }

  private static String normalize( String sPath ) {
    if (sPath == null) {
      sPath = ""; //$NON-NLS-1$
    }
    sPath = sPath.trim();
    sPath = PathUtil.normalizePath(sPath);
    int length = sPath.length();
    // The length check keeps a bare "/" intact, while "a/b/" becomes "a/b".
    if (length > 1 && sPath.charAt(length - 1) == SEPARATOR) {
      sPath = sPath.substring(0, sPath.length() - 1);
    }
    return sPath;
  }

}
