package com.ellelia.xtest.common.api;

/**
 * Testable input which knows its lines and their hashes.
 */
public interface ITestableInputWithLines extends ITestableInput
{
  /** @return number of lines */
  int getLineCount();

  /** @return hash of the line (1-based) */
  int getLineHash( int iLine );

  /** @return hashes of the lines (1-based) */
  int[] getLineHashesOf( int[] aiLines );
}
