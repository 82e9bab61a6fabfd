package com.ellelia.xtest.common.api.io;

import java.io.File;

/**
 * Reads the code blocks of source files.
 */
public interface ICodeBlockFileInfoBuilder
{
  /** @return code blocks of the file, <code>null</code> if it cannot be read */
  ICodeBlockFileInfo build( File file );
}
