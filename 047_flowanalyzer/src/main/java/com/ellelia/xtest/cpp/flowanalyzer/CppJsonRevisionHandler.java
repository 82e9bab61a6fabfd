package com.ellelia.xtest.cpp.flowanalyzer;

import com.ellelia.xtest.flowanalysis.cfg.repository.JsonRevisionHandler;
import com.ellelia.xtest.results.api.IResultsServiceContext;

/**
 * Revisions of the graphs stored for the C/C++ files: the hash of the source file.
 */
public class CppJsonRevisionHandler extends JsonRevisionHandler {

  /**
   * Adds no behavior; all revision handling is inherited.
   */
  public CppJsonRevisionHandler( IResultsServiceContext context ) {
    super( context );
  }
}
