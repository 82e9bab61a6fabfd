package com.ellelia.xtest.flowanalysis.cfg.location;

import java.io.File;
import java.io.Serializable;

/**
 * A range of a source file: from the start line and column offset to the end line and column offset
 * (lines from 1, offsets from 0), with the encoding of the file when it is known.
 */
public final class SourceLocation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final File _file;
  private final int _iStartLine;
  private final int _iStartLineOffset;
  private final int _iEndLine;
  private final int _iEndLineOffset;
  private final String _sEncoding;

  /**
   * A location of one point of the file.
   */
  public SourceLocation( File file, int iLine, int iLineOffset ) {
    // One point: start and end are the same, and the encoding is unknown.
    this( file, iLine, iLineOffset, iLine, iLineOffset, null );
  }

  public SourceLocation( File file, int iStartLine, int iStartLineOffset, int iEndLine, int iEndLineOffset,
                         String sEncoding ) {
    _file = file;
    _iStartLine = iStartLine;
    _iStartLineOffset = iStartLineOffset;
    _iEndLine = iEndLine;
    _iEndLineOffset = iEndLineOffset;
    _sEncoding = sEncoding;
  }

  public File getFile() {
    return _file;
  }

  public int getStartLine() {
    return _iStartLine;
  }

  public int getStartLineOffset() {
    return _iStartLineOffset;
  }

  public int getEndLine() {
    return _iEndLine;
  }

  public int getEndLineOffset() {
    return _iEndLineOffset;
  }

  /**
   * Returns the encoding of the file, or null when it is not known.
   */
  public String getEncoding() {
    return _sEncoding;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof SourceLocation ) ) {
      return false;
    }
    SourceLocation other = (SourceLocation)obj;
    // The encoding is left out, so locations that differ only in encoding are equal; hashCode
    // leaves it out too.
    return _iStartLine == other._iStartLine && _iStartLineOffset == other._iStartLineOffset
           && _iEndLine == other._iEndLine && _iEndLineOffset == other._iEndLineOffset
           && ( _file == null ? other._file == null : _file.equals( other._file ) );
  }

  @Override
  public int hashCode() {
    // Uses only fields that equals compares, so equal locations always hash alike; the end offset
    // is left out of the hash, which is allowed.
    return ( _file == null ? 0 : _file.hashCode() ) * 31 + _iStartLine * 17 + _iStartLineOffset * 7 + _iEndLine;
  }

  @Override
  public String toString() {
    return ( _file == null ? "" : _file.getPath() ) + ":[" + _iStartLine + ',' + _iStartLineOffset + " - " + _iEndLine + ',' //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
           + _iEndLineOffset + ']';
  }
}
