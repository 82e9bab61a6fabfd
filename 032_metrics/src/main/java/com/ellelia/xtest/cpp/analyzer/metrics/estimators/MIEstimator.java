/*
 * Computes a maintainability index for each type. Outcomes are routed by rule id: types outcomes
 * record a result item per type, methods outcomes feed both the method collector and the
 * line-count collector, line-types outcomes feed the line-count collector, and SCC and Halstead
 * outcomes store one value per function signature. getResults averages the per-function values by
 * type through the method collector, derives average lines of code and a comment ratio from the
 * line counts, and combines the four into one number per type. Outcomes must all arrive before
 * getResults, and cleanup nulls the maps afterwards.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MIEstimator implements IMetricsEstimator {

  private final TypeDataCollector _typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
  private final FunctionAndMethodsDataCollector _methodsDataCollector = GlobalCollectorsManager
      .getInstance()
      .getFunctionAndMethodsDataCollector();
  private final NOLIMRuleDataCollector _nolimDataCollector = GlobalCollectorsManager.getInstance()
      .getNOLIMRuleDataCollector();

  /**
   * Function signature to its SCC value; the first valid outcome per signature wins.
   */
  private Map<String/*signature*/, Double> _signature2sccValue = new HashMap<>();

  /**
   * Function signature to its Halstead volume; only finite volumes are stored, and the first one
   * per signature wins.
   */
  private Map<String/*signature*/, Double> _signature2halasteadValue = new HashMap<>();

  /**
   * Type name to the result item built from its first types outcome, which supplies location and
   * item id.
   */
  private Map<String/*type*/, MetricsResultItem> _type2resultItem = new HashMap<>();

  private static final String HALSTEAD_RULE_ID = IEstimatorConstants.HALSTEAD_RULE_ID;
  private static final String ID = IEstimatorConstants.METRIC_ID_PREFIX + "MI";

  public MIEstimator() {
    // nothing to do
  }

  @Override
  public void processMetricRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange,
      String sMessage) {
    // Methods outcomes go to both collectors because per-type line counts are grouped by method;
    // outcomes of other rule ids are ignored.
    if (IEstimatorConstants.METHODS_RULE_ID.equals(sRuleId)) {
      _methodsDataCollector.processOutcome(sMessage, false);
      _nolimDataCollector.processMetricRuleOutcomes(sRuleId, input, sourceRange, sMessage);
    } else if (IEstimatorConstants.TYPES_RULE_ID.equals(sRuleId)) {
      processTypeOutcome(input, sourceRange, sMessage);
    } else if (IEstimatorConstants.LINE_TYPES_RULE_ID.equals(sRuleId)) {
      _nolimDataCollector.processMetricRuleOutcomes(sRuleId, input, sourceRange, sMessage);
    } else if (IEstimatorConstants.SCC_RULE_ID.equals(sRuleId)) {
      processSccOutcome(sMessage);
    } else if (HALSTEAD_RULE_ID.equals(sRuleId)) {
      processHalsteadOutcome(sMessage);
    }

  }

  private void processTypeOutcome(ITestableInput input, SourceRange sourceRange, String sMessage) {
    // Forwarded first, so the type collector sees every outcome, including those for types already
    // recorded here.
    _typeDataCollector.processTypesOutcome(sMessage);
    Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
    String sType = CWDataUtil.getRequiredParameter(
        IEstimatorConstants.CW_DATA_PARAM_CLASS,
        IEstimatorConstants.CW_DATA_PARAM_TEMPLATE_TYPE,
        cwData,
        sMessage);
    if (sType == null || _type2resultItem.containsKey(sType)) {
      return;//no rule data or already processed
    }
    MetricsResultItem resultItem = new MetricsResultItem(
        new ResultLocation(input, sourceRange),
        sType,
        CWDataUtil.generateItemId(input, sType));
    _type2resultItem.put(sType, resultItem);
  }

  private void processHalsteadOutcome(String sMessage) {//NOSONAR
    Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);

    String sFunc = CWDataUtil.getRequiredParameter(
        IEstimatorConstants.CW_DATA_PARAM_FUNC,
        IEstimatorConstants.CW_DATA_PARAM_TEMPLATE_FUNC,
        cwData,
        sMessage);
    // A null, NaN or infinite volume is not stored, so a later outcome for the same signature can
    // still supply a value.
    if (sFunc == null || _signature2halasteadValue.containsKey(sFunc)) {
      return;//no rule data or already processed, we take only the first entry
    }
    Double N1 = CWDataUtil.extractValue(cwData, IEstimatorConstants.CW_DATA_PARAM_HALSTEAD_N1);
    Double N2 = CWDataUtil.extractValue(cwData, IEstimatorConstants.CW_DATA_PARAM_HALSTEAD_N2);
    Double eta1 = CWDataUtil.extractValue(cwData, IEstimatorConstants.CW_DATA_PARAM_HALSTEAD_ETA1);
    Double eta2 = CWDataUtil.extractValue(cwData, IEstimatorConstants.CW_DATA_PARAM_HALSTEAD_ETA2);
    Double value = HalsteadEstimatorUtil.getVolume(N1, N2, eta1, eta2);
    if (value == null || value.isNaN() || value.isInfinite()) {
      return;
    }
    _signature2halasteadValue.put(sFunc, value);

  }

  private void processSccOutcome(String sMessage) {
    Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
    // Outcomes without a readable SCC value are dropped before the signature is even looked up.
    Double value = CWDataUtil.extractValue(cwData, "SCC");
    if (value == null) {
      return;
    }
    String sFunc = CWDataUtil.getRequiredParameter(
        IEstimatorConstants.CW_DATA_PARAM_FUNC,
        IEstimatorConstants.CW_DATA_PARAM_TEMPLATE_FUNC,
        cwData,
        sMessage);
    if (sFunc == null || _signature2sccValue.containsKey(sFunc)) {
      return;
    }
    _signature2sccValue.put(sFunc, value);
  }

  @Override
  public List<IResult> getResults(Iterable<ITestableInput> scope) {
    List<IResult> results = new ArrayList<>();
    AggregatedValuesCollector<String> halsteadAggregated = EstimatorsUtil.aggregateFunctionValuesByType(
        _signature2halasteadValue,
        _methodsDataCollector);
    AggregatedValuesCollector<String> sccAggregated = EstimatorsUtil.aggregateFunctionValuesByType(
        _signature2sccValue,
        _methodsDataCollector);
    Iterator<Map.Entry<String, MetricsResultItem>> typesIterator = _type2resultItem.entrySet().iterator();
    // Line data must be calculated before getValuesForType is queried inside the loop.
    _nolimDataCollector.calculate();

    while (typesIterator.hasNext()) {
      List<String> missingValueMetrics = new ArrayList<>();
      Map.Entry<String, MetricsResultItem> typeEntry = typesIterator.next();
      List<NOLIMRuleDataCollector.NolimMetricValue> nolimValues = _nolimDataCollector.getValuesForType(
          typeEntry.getKey(),
          _methodsDataCollector);
      double locAvg = averageLinesOfCode(nolimValues);
      double cmr = averageCmr(nolimValues);

      // A type with no SCC or Halstead data uses 0 for that average and is named in the warning
      // logged below.
      EstimatorsUtil.MetricValue sccMetricValue = sccAggregated.getValue(typeEntry.getKey());
      double sccAvg = 0;
      if (sccMetricValue != null) {
        sccAvg = sccMetricValue.getAverage();
      } else {
        missingValueMetrics.add(IEstimatorConstants.SCC_RULE_ID);
      }
      EstimatorsUtil.MetricValue halsteadMetricValue = halsteadAggregated.getValue(typeEntry.getKey());
      double halsteadAvg = 0;
      if (halsteadMetricValue != null) {
        halsteadAvg = halsteadMetricValue.getAverage();
      } else {
        missingValueMetrics.add(HALSTEAD_RULE_ID);
      }
      // MI = 171 - 5.2 ln(avgHV) - 0.23 avgSCC - 16.2 ln(avgLOC) + 50 sin(sqrt(2.46 CMR)); e.g.
      // avgHV 100, avgSCC 4, avgLOC 20, CMR 0.25 gives 171 - 23.95 - 0.92 - 48.53 + 35.31 =
      // 132.91.
      double mi = 171d - 5.2d * log(halsteadAvg) - 0.23d * sccAvg
          - 16.2d * log(locAvg) + 50d * Math.sin(Math.sqrt(2.46d * cmr));
      MetricsResult result = new MetricsResult(ID, typeEntry.getValue(), mi);
      result.setNamespace(_typeDataCollector.getNamespace(typeEntry.getKey()));
      results.add(result);
      Logger.getLogger().debug("METRIC.MI:TYPE:" + typeEntry.getKey());
      Logger.getLogger().debug("METRIC.MI:avgHV  = " + halsteadAvg + " (P1=" + 5.2d * log(halsteadAvg) + ')');
      Logger.getLogger().debug("METRIC.MI:avgSCC = " + sccAvg + " (P2=" + 0.23d * sccAvg + ')');
      Logger.getLogger().debug("METRIC.MI:avgLOC = " + locAvg + " (P3=" + 16.2d * log(locAvg) + ')');
      Logger.getLogger().debug("METRIC.MI:CMR    = " + cmr + " (P4=" + 50d * Math.sin(Math.sqrt(2.46d * cmr)) + ')');
      Logger.getLogger().debug("METRIC.MI:MI     = " + mi);
      // The list holds at most the two defaults, so this warns whenever either default was used.
      if (missingValueMetrics.size() > 0 && missingValueMetrics.size() < 3) {
        Logger.getLogger()
            .warn("METRIC.MI: assuming default value for metrics " + UString.join(",", missingValueMetrics));
      }
    }

    return results;
  }

  /**
   * Natural log that yields 0 instead of -Infinity for 0 or NaN for negatives, so a missing
   * average of 0 drops its term from the formula.
   */
  private static double log(double d) {
    double result = Math.log(d);
    return !(Double.isInfinite(result) || Double.isNaN(result)) ? result : 0d;
  }

  /**
   * Averages NOCLI / (NOPLI - NOBLI) over values that have a result item; e.g. NOPLI 30, NOBLI 10,
   * NOCLI 5 gives 5 / 20 = 0.25. A value with no non-blank lines still counts, adding 0.
   */
  private static double averageCmr(List<NOLIMRuleDataCollector.NolimMetricValue> values) {
    if (values.size() == 0) {
      return 0d;
    }
    double result = 0d;
    int cnt = 0;
    for (NOLIMRuleDataCollector.NolimMetricValue value : values) {
      if (value.getMetricsResultItem() != null) {
        double loc = value.getValue(IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOPLI)
            - value.getValue(IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOBLI);
        result += loc > 0d ? value.getValue(IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI) / loc : 0d;
        cnt++;
      }
    }
    return cnt > 0 ? result / cnt : 0d;
  }

  /**
   * Averages NOPLI - NOBLI over values that have a result item; values without one are neither
   * summed nor counted.
   */
  private static double averageLinesOfCode(List<NOLIMRuleDataCollector.NolimMetricValue> values) {
    if (values.size() == 0) {
      return 0d;
    }
    double result = 0d;
    int cnt = 0;
    for (NOLIMRuleDataCollector.NolimMetricValue value : values) {
      if (value.getMetricsResultItem() != null) {
        result += value.getValue(IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOPLI)
            - value.getValue(IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOBLI);
        cnt++;
      }
    }
    return cnt > 0 ? result / cnt : 0d;
  }

  @Override
  public String getId() {
    return ID;
  }

  /**
   * These five ids match the branches in processMetricRuleOutcomes.
   */
  @Override
  public String[] getMetricRuleIds() {
    return new String[] { IEstimatorConstants.LINE_TYPES_RULE_ID, IEstimatorConstants.SCC_RULE_ID, HALSTEAD_RULE_ID,
        IEstimatorConstants.METHODS_RULE_ID, IEstimatorConstants.TYPES_RULE_ID };
  }

  /**
   * Only this estimator's maps are nulled; the collectors come from GlobalCollectorsManager and
   * are left as they are.
   */
  @Override
  public void cleanup() {
    _signature2halasteadValue = null;
    _signature2sccValue = null;
    _type2resultItem = null;
  }
}
