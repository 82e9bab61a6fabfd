package com.ellelia.xtest.cpp.api.analyzer;

import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.util.Map;

/**
 * Adds per-rule timeouts on top of the plain client's configuration and enable checks.
 */
public interface ISharedCodeAnalyzerClientWithTimeout extends ISharedCodeAnalyzerClient {
  /**
   * Returns analysis timeout data as a map (rule id -> timeout)
   * In the map:
   * - key(String) is the rule id
   * - value(Integer) is analysis timeout
   * 
   * @param serviceContext Testsuite context
   * @param files files being analyzed
   * @param defaultTimeout default timeout
   * @return returns a map containing rules ids and timeouts that should be used in analysis
   */
  Map<String, Integer> getRuleIds2Time(IResultsServiceContext serviceContext, Map<File, Integer> files, int defaultTimeout);
}
