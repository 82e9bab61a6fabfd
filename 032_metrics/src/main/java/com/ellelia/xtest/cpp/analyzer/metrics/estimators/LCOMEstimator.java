/*
 * Computes a per-type LCOM value from the fields each method of the type uses. Outcomes of the
 * LCOM3 methods rule map each method signature to its '@'-separated field names, methods-rule
 * outcomes feed the shared method collector, and all other rules, including the types rule, go to
 * the base class, whose getTypesAndLocations lists the types reported. getResults then builds a
 * TypeData per type from its methods' field lists and turns it into one result. Every outcome must
 * be processed before getResults, and cleanup must come last because it nulls the maps.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LCOMEstimator extends AbstractTypeEstimator {
  /**
   * Method's signature -> list of field names separated by '@'
   */
  private Map<String, String> _lcomMethods = new HashMap<>();
  /**
   * Type name to TypeData, filled in getResults; an existing entry is reused, and because its sets
   * ignore repeats, adding the same methods again leaves the value unchanged.
   */
  private Map<String, TypeData> _type2typeData = new HashMap<>();
  private final FunctionAndMethodsDataCollector _methodsDataCollector = GlobalCollectorsManager.getInstance()
      .getFunctionAndMethodsDataCollector();

  private static final String RULE_ID = "INTERNAL-METRICS-LCOM3_METHODS";
  private static final String ID = IEstimatorConstants.METRIC_ID_PREFIX + "LCOM";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String[] getMetricRuleIds() {
    return new String[] { RULE_ID, IEstimatorConstants.METHODS_RULE_ID, IEstimatorConstants.TYPES_RULE_ID };
  }

  @Override
  public void processMetricRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange,
      String sMessage) {
    if (RULE_ID.equals(sRuleId)) {
      Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
      String sSignature = CWDataUtil.getRequiredParameter(
          IEstimatorConstants.CW_DATA_PARAM_FUNC,
          IEstimatorConstants.CW_DATA_PARAM_TEMPLATE_FUNC,
          cwData,
          sMessage);
      // Only the first stored field list per signature is kept; an outcome without LCOM_VAR_NAMES
      // stores nothing, so a later outcome for the same signature can still supply it.
      if (_lcomMethods.containsKey(sSignature)) {
        return;
      }
      if (sSignature != null) {
        String sVarTypes = CWDataUtil.getRequiredParameter("LCOM_VAR_NAMES", cwData, sMessage);
        if (sVarTypes != null) {
          _lcomMethods.put(sSignature, sVarTypes);
        }
      }

    } else if (IEstimatorConstants.METHODS_RULE_ID.equals(sRuleId)) {
      _methodsDataCollector.processOutcome(sMessage, false);
    } else {
      super.processMetricRuleOutcomes(sRuleId, input, sourceRange, sMessage);
    }

  }

  @Override
  public List<IResult> getResults(Iterable<ITestableInput> scope) {
    List<IResult> results = new ArrayList<>();
    Map<String, ResultLocation> typesAndLocations = getTypesAndLocations();
    for (Map.Entry<String, ResultLocation> typesEntry : typesAndLocations.entrySet()) {
      // The method list for a type comes from the collector filled by methods-rule outcomes, so
      // those must have been processed before this call.
      Collection<String> methods = _methodsDataCollector.getMethodsForType(typesEntry.getKey());
      TypeData typeData = _type2typeData.get(typesEntry.getKey());
      if (typeData == null) {
        typeData = new TypeData();
        _type2typeData.put(typesEntry.getKey(), typeData);
      }
      for (String method : methods) {
        String sFields = _lcomMethods.get(method);
        // A method with no LCOM outcome is logged and skipped, so it does not count toward the
        // type's method total.
        if (sFields == null) {
          Logger.getLogger().warn("Missing data for method " + method + " for type " + typesEntry.getKey());
          continue;
        }
        typeData.addMethodFields(method, sFields);
      }

      double value = typeData.calculateMetric();
      String sItemId = CWDataUtil.generateItemId(typesEntry.getValue().getTestableInput(), typesEntry.getKey());
      MetricsResult result = new MetricsResult(getId(),
          new MetricsResultItem(typesEntry.getValue(), typesEntry.getKey(), sItemId), value);
      // Results that CWDataUtil flags as negative are left out of the list.
      if (CWDataUtil.isNegativeResultValue(result)) {
        continue;
      }
      result.setNamespace(getNamespace(typesEntry.getKey()));
      results.add(result);
    }
    return results;
  }

  /**
   * Inverted index from field name to the signatures of the methods that use it, which yields both
   * the per-field method counts and the set of distinct methods.
   */
  private static class TypeData {

    private final Map<String, Collection<String>> _fields2methods = new HashMap<>();

    public void addMethodFields(String sSignature, String sFields) {
      // A blank field list adds nothing, so such a method is also absent from the method count in
      // calculateMetric.
      if (UString.isEmptyStringTrimmed(sFields)) {
        return;
      }
      String[] asFields = parseFields(sFields);

      for (String sField : asFields) {
        Collection<String> methods = _fields2methods.get(sField);
        if (methods == null) {
          methods = new HashSet<>();
          _fields2methods.put(sField, methods);
        }
        methods.add(sSignature);
      }
    }

    /**
     * Returns (average methods per field - m) / (1 - m), where m counts distinct methods using any
     * field; e.g. field a used by 2 methods and field b by 1, with 3 methods: average 3/2 = 1.5,
     * (1.5 - 3) / (1 - 3) = 0.75. A type with no fields gives 0.
     */
    public double calculateMetric() {
      int fieldsCnt = _fields2methods.size();
      if (fieldsCnt == 0) {
        return 0.0d;
      }
      int fieldMethodsCnt = 0;
      Collection<String> methods = new HashSet<>();
      for (Map.Entry<String, Collection<String>> entry : _fields2methods.entrySet()) {
        fieldMethodsCnt += entry.getValue().size();
        methods.addAll(entry.getValue());
      }
      int methodsCnt = methods.size();
      // With one method the divisor 1 - methodsCnt is zero, so 0 is returned instead; methodsCnt
      // cannot be 0 here because every stored field has at least one method.
      if (methodsCnt == 1) {
        return 0.0d;
      }
      BigDecimal fieldMethodsCntBD = new BigDecimal(fieldMethodsCnt);
      BigDecimal fieldsCntBD = new BigDecimal(fieldsCnt);
      // DECIMAL32 rounds to 7 significant digits, so a quotient such as 4/3 is rounded instead of
      // throwing on a non-terminating decimal.
      BigDecimal avgBd = fieldMethodsCntBD.divide(fieldsCntBD, MathContext.DECIMAL32);
      BigDecimal v1 = avgBd.subtract(new BigDecimal(methodsCnt));
      BigDecimal v2 = new BigDecimal(1 - methodsCnt);
      BigDecimal metricValueBD = v1.divide(v2, MathContext.DECIMAL32);
      return metricValueBD.doubleValue();
    }

    private static String[] parseFields(String sFields) {
      return sFields.split("@");
    }
  }

  @Override
  public void cleanup() {
    _lcomMethods = null;
    _type2typeData = null;
  }
}
