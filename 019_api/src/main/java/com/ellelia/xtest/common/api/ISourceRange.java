package com.ellelia.xtest.common.api;

/**
 * Range of the source: from the start line and offset in it, to the end line and offset in it.
 * Lines are 1-based.
 */
public interface ISourceRange
{
  int getStartLine();

  int getStartLineOffset();

  int getEndLine();

  int getEndLineOffset();

  /** @return offset of the range from the start of the file, -1 if not known */
  default int getOffset()
  {
    // Implementations that track only lines and offsets keep -1, so callers must check before
    // using it.
    return -1;
  }

  /** @return length of the range in characters, -1 if not known */
  default int getLength()
  {
    return -1;
  }
}
