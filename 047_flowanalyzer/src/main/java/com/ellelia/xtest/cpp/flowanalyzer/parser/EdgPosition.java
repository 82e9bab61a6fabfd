package com.ellelia.xtest.cpp.flowanalyzer.parser;

import java.io.File;

/**
 * A position in a source file read from the IL dump: file, line and column, and the original
 * position (before macro expansion or line directives; the same as the position when the dump has
 * none).
 */
public final class EdgPosition {

  /** Position of elements without a source position. */
  public static final EdgPosition NULL_POSITION = new EdgPosition();

  /**
   * The fields are public and mutable. NULL_POSITION is shared, so setting them on it changes it
   * for every user. Null and zero mean no position.
   */
  public File file = null;
  public int line = 0;
  public int column = 0;
  public File origFile = null;
  public int origLine = 0;
  public int origColumn = 0;

  @Override
  public String toString() {
    // Shows only the position, not the original one.
    return file + ":" + line + ":" + column; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
