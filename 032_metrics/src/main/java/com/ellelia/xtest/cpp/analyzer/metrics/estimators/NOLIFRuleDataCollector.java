/*
 * Turns INTERNAL-METRICS-LINES_TYPES rule messages into line counts per input and hands them to
 * estimators. processMetricRuleOutcomes parses one message per input into a MetricValue kept in
 * _values. getResults then builds one MetricsResult per input for the requested value type, and
 * getValue answers a single lookup. cleanup sets the map to null, so every read has to happen
 * before it.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NOLIFRuleDataCollector implements GlobalCollectorsManager.IDataCollector {
  /**
   * Keyed by input; holds the first line data that parsed successfully for each input.
   */
  private Map<ITestableInput, MetricValue> _values = new HashMap<ITestableInput, MetricValue>();

  public void processMetricRuleOutcomes( String sRuleId, ITestableInput fileTestableInput,
                                         SourceRange sourceRange, String sMessage ) {
    if (!"INTERNAL-METRICS-LINES_TYPES".equals( sRuleId )) {
      return;
    }

    if (_values.containsKey( fileTestableInput )) {
      // only the first line types data per input is used
      return;
    }

    // sMessage must be non-null here. A message without the prefix is logged and skipped without
    // storing anything, so a later valid message for the same input can still be recorded.
    if (!sMessage.startsWith( "DATA=" )) {
      Logger.getLogger().error( "Missing DATA= in INTERNAL-METRICS-LINES_TYPES rule message." );
      return;
    }
    // Each remaining character describes one line, so the length of the string is the physical
    // line count.
    String sLineData = sMessage.substring( "DATA=".length() );
    int source_lines = 0;
    int comment_lines = 0;
    int blank_lines = 0;
    int physical_lines = sLineData.length();
    // For DATA=SMCB: S and M give 2 source lines, M and C give 2 comment lines, B gives 1 blank
    // line, and physical is 4. Any other character counts only toward the physical total.
    for (int i = 0; i < sLineData.length(); i++) {
      switch (sLineData.charAt( i )) {
        case 'S':
          source_lines++;
          break;
        case 'M':
          comment_lines++;
          source_lines++;
          break;
        case 'C':
          comment_lines++;
          break;
        case 'B':
          blank_lines++;
          break;
      }
    }
    _values.put( fileTestableInput, new MetricValue( blank_lines, comment_lines, source_lines, physical_lines ) );

  }

  public List<IResult> getResults( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES type, final String sMetricId ) {
    List<IResult> results = new ArrayList<IResult>();
    for (Map.Entry<ITestableInput, MetricValue> valueEntry : _values.entrySet()) {
      ITestableInput testableInput = valueEntry.getKey();
      MetricsResultItem resultItem = new MetricsResultItem( new ResultLocation( testableInput, 1 ),
                                                            testableInput.getName(),
                                                            CWDataUtil.generateItemId( testableInput, testableInput.getName() ) );
      results.add( new MetricsResult( sMetricId, resultItem, valueEntry.getValue().getValue( type ) ) );
    }
    return results;
  }

  /**
   * Returns a view backed by _values rather than a separate set.
   */
  public Set<ITestableInput> getTestables() {
    return _values.keySet();
  }

  /**
   * Returns null, not zero, for an input that has no stored line data.
   */
  public Double getValue( ITestableInput testableInput, IEstimatorConstants.NOLI_METRIC_VALUE_TYPES type ) {
    MetricValue mv = _values.get( testableInput );
    if (mv != null) {
      return mv.getValue( type );
    }
    return null;
  }

  @Override
  public void cleanup() {
    _values = null;
  }

  /**
   * Holds one slot per value type, indexed by enum ordinal; slots the constructor does not set
   * stay 0.
   */
  private static class MetricValue {
    private final double[] _values = new double[IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.values().length];

    public MetricValue(int nobli, int nocli, int nosli, int nopli) {
      _values[IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOBLI.ordinal()] = nobli;
      _values[IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI.ordinal()] = nocli;
      _values[IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOSLI.ordinal()] = nosli;
      _values[IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOPLI.ordinal()] = nopli;
    }

    public double getValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES type ) {
      return _values[type.ordinal()];
    }
  }

}
