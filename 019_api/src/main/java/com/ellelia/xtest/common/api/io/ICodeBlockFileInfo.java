package com.ellelia.xtest.common.api.io;

import java.util.Map;
import java.util.Set;

/**
 * Code blocks of a file.
 */
public interface ICodeBlockFileInfo
{
  /**
   * @param sMethodDeclaration declaration of the method
   * @param aiExecutableLinesOut executable lines of the method
   * @return hash of the whole method, or -1 if it is not found
   */
  int getMethodFullHash( String sMethodDeclaration, int[] aiExecutableLinesOut );

  /**
   * @param refMethodInfoMap hashes of the methods as they were
   * @return the methods whose hash differs now
   */
  Set<String> findModifiedMethods( Map<String, Integer> refMethodInfoMap );

  /** @return the innermost block holding the line */
  ICodeBlockInfo findCodeBlock( int iLineNo );
}
