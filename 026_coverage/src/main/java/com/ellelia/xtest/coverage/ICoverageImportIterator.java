package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;

import java.util.Iterator;

/**
 * Iterator over imported coverage infos that can also report the hash recorded for each imported
 * file.
 */
public interface ICoverageImportIterator extends Iterator<ICoverageInfo>
  {
  /**
   * Returns hash of the file that was imported.
   * @param input Input to get hash for.
   */
  String getImportedFileHash( ITestableInput input );
  }
