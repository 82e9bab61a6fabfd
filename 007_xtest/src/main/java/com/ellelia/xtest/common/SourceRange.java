/*
 * Holds a source span in two forms, a character offset and length plus start and end line/column
 * positions, each defaulting to -1 when a constructor leaves it unset. The getters return the
 * fields exactly as stored, and toString prints only the line/column part.
 */
package com.ellelia.xtest.common;

import java.text.MessageFormat;

public class SourceRange implements ISourceRange, com.ellelia.xtest.common.api.ISourceRange {

  private int _offset = -1;
  private int _length = -1;
  private int _startPosition = -1;
  private int _startLine = -1;
  private int _endLine = -1;
  private int _endPosition = -1;

  /**
   * Builds a whole-line range from column 0 of lineNumber to column 0 of the next line, so
   * lineNumber 5 gives [5,0 - 6,0].
   */
  public SourceRange( int offset, int length, int lineNumber ) {
    _offset = offset;
    _length = length;

    _startLine = lineNumber;
    _startPosition = 0;
    _endLine = lineNumber + 1;
    _endPosition = 0;
  }

  public SourceRange( int startLine, int startLineOffset, int endLine, int endLineOffset ) {
    // Offset and length stay -1 here, so callers must not rely on them for ranges built this way.
    this( -1, -1, startLine, startLineOffset, endLine, endLineOffset );
  }

  public SourceRange( int offset, int length, int startLine, int startLineOffset, int endLine,
      int endLineOffset ) {
    _offset = offset;
    _length = length;

    _startLine = startLine;
    _startPosition = startLineOffset;
    _endLine = endLine;
    _endPosition = endLineOffset;
  }

  @Override
  public int getLength() {
    return _length;
  }

  @Override
  public int getOffset() {
    return _offset;
  }

  @Override
  public int getEndLine() {
    return _endLine;
  }

  @Override
  public int getEndLineOffset() {
    return _endPosition;
  }

  @Override
  public int getStartLine() {
    return _startLine;
  }

  @Override
  public int getStartLineOffset() {
    return _startPosition;
  }

  @Override
  public String toString() {
    return MessageFormat.format( "[{0},{1} - {2},{3}]", _startLine,
        _startPosition, _endLine, _endPosition );
  }
}
