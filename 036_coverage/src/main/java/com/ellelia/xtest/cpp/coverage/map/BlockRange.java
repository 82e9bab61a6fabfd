package com.ellelia.xtest.cpp.coverage.map;

import java.io.File;

/**
 * Part of a source range that lies in one file: start and end line and column in that file.
 */
public class BlockRange {

  private final File _file;
  private final int _startLine;
  private final int _startColumn;
  private final int _endLine;
  private final int _endColumn;

  /**
   * Nothing is checked; the values are kept as given and all refer to _file only.
   */
  public BlockRange( File file, int startLine, int startColumn, int endLine, int endColumn ) {
    _file = file;
    _startLine = startLine;
    _startColumn = startColumn;
    _endLine = endLine;
    _endColumn = endColumn;
  }

  public File getFile() {
    return _file;
  }

  public int getStartLine() {
    return _startLine;
  }

  public int getStartColumn() {
    return _startColumn;
  }

  public int getEndLine() {
    return _endLine;
  }

  public int getEndColumn() {
    return _endColumn;
  }

  @Override
  public String toString() {
    return "{" + _file + ':' + _startLine + '/' + _startColumn + '-' + _endLine + '/' + _endColumn + '}';
  }
}
