package com.ellelia.xtest.coverage.calculators;

import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.internal.calculators.ElementCoverageProduct;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.List;

public interface ICoverageCalculator {

  /**
   * The first parameter is named staticInfos but is typed as dynamic infos; both arrays are merged
   * into one dynamic result.
   */
  public IDynamicCoverageInfo[] merge( IDynamicCoverageInfo[] staticInfos, IDynamicCoverageInfo[] dynamicInfos );

  /**
   * Computes the metric for one element from its static description and its recorded dynamic data.
   */
  public CoverageMetric calculateCoverage( IStaticCoverageInfo cvgInfo, IDynamicCoverageInfo dynamicCvgInfo );

  /**
   * Get statistics for whole coverable object
   * @param coverable coverable object
   * @return CoverageMetric
   */
  public CoverageMetric getStatistics( ICoverable coverable );

  /**
   * Get partial statistics for selected test case identifiers
   * @param coverable coverable object
   * @param testCases test case identifiers
   * @return CoverageMetric
   */
  public CoverageMetric getStatistics( ICoverable coverable, List<TestCaseIdentifier> testCases );
  
  /**
   * Is coverable view visible?
   * 
   * @param coverable coverable object
   * @return true if visible
   */
  public boolean isVisible(ICoverable coverable);
  
  /**
   * Get partial statistics for coverable object
   * @param coverable coverable object
   * @return CoverageMetric
   */
  public CoverageMetric getPartialStatistics( ICoverable coverable );

  /**
   * Get elements covered by selected test case identifiers.
   * @param staticCvgInfo element static coverage info
   * @param dynamicCvgInfo element dynamic coverage info
   * @param testCases test case identifiers
   * @return collection of element coverage products
   */
  public Collection<ElementCoverageProduct> getCoveredElements( IStaticCoverageInfo staticCvgInfo, IDynamicCoverageInfo dynamicCvgInfo, List<TestCaseIdentifier> testCases );

}
