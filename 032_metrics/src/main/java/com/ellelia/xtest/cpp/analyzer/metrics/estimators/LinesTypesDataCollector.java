/*
 * Keeps, for each input, the line-type string sent by the line-types rule, with the "DATA=" prefix
 * removed; a later outcome for the same input replaces the earlier one.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;

import java.util.HashMap;
import java.util.Map;

public class LinesTypesDataCollector implements GlobalCollectorsManager.IDataCollector {

  private Map<ITestableInput, String> _linesData = new HashMap<>();

  public void processMetricsRuleOutcome(ITestableInput input, SourceRange sourceRange, String sMessage) {
    // A message without the prefix is logged as an error and not stored.
    if (sMessage.startsWith(IEstimatorConstants.LINE_TYPES_PARAM_PREFIX)) {
      _linesData.put(input, sMessage.substring(IEstimatorConstants.LINE_TYPES_PARAM_PREFIX.length()));
    } else {
      Logger.getLogger().error("Missing required data in " + IEstimatorConstants.LINE_TYPES_RULE_ID + ":" + sMessage);
    }
  }

  /**
   * Returns null with a warning when no outcome was recorded for the input, so callers must handle
   * null.
   */
  public String getLinesData(ITestableInput input) {
    String sLinesData = _linesData.get(input);
    if (sLinesData == null) {
      Logger.getLogger().warn("Missing " + IEstimatorConstants.LINE_TYPES_RULE_ID + " rule data for " +
          input.getName() + ". Check if there was no cwc timeout.");
    }
    return sLinesData;
  }

  @Override
  public void cleanup() {
    _linesData = null;
  }
}
