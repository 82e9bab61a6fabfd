package com.ellelia.xtest.common.api.io;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;

/**
 * Hashes and line counts of files.
 */
public interface IFileInfoService extends IParasoftService
{
  /** @return hash of the file contents */
  int getFileHash( File file );

  /** @return number of lines of the file */
  int getLineCount( File file );

  /** @return hash of the line (1-based) of the file */
  int getLineHash( File file, int iLineNumber );

  /** @return hashes of the lines (1-based) of the file */
  int[] getLineHashesOf( File file, int[] aiLineNumbers );

  /** @return a new builder of the code blocks of files */
  ICodeBlockFileInfoBuilder createCodeBlockFileInfoBuilder();

  /**
   * Factory of the file info service.
   */
  interface Factory extends IParasoftServiceFactory<IFileInfoService, IParasoftServiceContext>
  {
  }
}
