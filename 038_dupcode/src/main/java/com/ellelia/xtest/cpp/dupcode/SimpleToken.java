package com.ellelia.xtest.cpp.dupcode;

/**
 * A token as read from the engine's token file (see {@link UEdgTokens#readTokens}): its place,
 * light token flags, compound statement nesting level and text. Lines and columns start at 1; the
 * end column is the column of the token's last character.
 */
public class SimpleToken {

  public final int _kind;
  public final int _startLine;
  public final int _startColumn;
  public final int _endLine;
  /**
   * Inclusive: a one-character token on one line has equal start and end columns, for example 5
   * and 5.
   */
  public final int _endColumn;
  public final int _line;
  public final int _flags;
  public final int _scopeLevel;
  public final String _sName;

  /**
   * The values are kept as read, without checks, in public final fields.
   */
  public SimpleToken( int kind, int startLine, int startColumn, int endLine, int endColumn, int line, int flags,
      int scopeLevel, String sName ) {
    _kind = kind;
    _startLine = startLine;
    _startColumn = startColumn;
    _endLine = endLine;
    _endColumn = endColumn;
    _line = line;
    _flags = flags;
    _scopeLevel = scopeLevel;
    _sName = sName;
  }
}
