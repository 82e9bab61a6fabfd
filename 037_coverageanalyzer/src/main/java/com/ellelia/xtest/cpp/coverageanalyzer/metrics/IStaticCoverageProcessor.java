/*
 * Contract for a processor that handles static coverage for one function, given by name and map
 * data, using shared coverage data.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverageanalyzer.CoverageData;

/**
 * Interface for defining static coverage processors.
 */
public interface IStaticCoverageProcessor {

  public void processStaticeCoverage( CoverageData coverageData, 
                                       String sFuncName, Function funcData );
}
