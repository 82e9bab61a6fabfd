/*
 * Implements the coverage preprocessor interface with methods that do nothing except log an error,
 * so any call shows up in the log instead of handling coverage data.
 */
package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.ICoveragePreprocessor;

import java.io.IOException;

/**
 * @deprecated Should no longer be called.
 */
@Deprecated
public class CoveragePreprocessor implements ICoveragePreprocessor {

  /** {@inheritDoc} */
  @Deprecated
  public void addResult ( ICoverageInfo coverageInfo ) throws IOException {
    // The coverage info argument is ignored and nothing here throws the declared IOException.
    Logger.getLogger().error( "Deprecated. Should no longer be called." );
  }

  /** {@inheritDoc} */
  @Deprecated
  public void flush() {
    Logger.getLogger().error( "Deprecated. Should no longer be called." );
  }

}
