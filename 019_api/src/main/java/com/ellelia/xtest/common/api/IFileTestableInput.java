package com.ellelia.xtest.common.api;

import java.io.File;

/**
 * Testable input which is a file.
 */
public interface IFileTestableInput extends IAttributedTestableInput
{
  /** @return the file */
  File getFileLocation();

  /** @return encoding of the file contents */
  String getEncoding();
}
