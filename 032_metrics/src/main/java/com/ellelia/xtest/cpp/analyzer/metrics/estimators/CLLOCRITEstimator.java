/*
 * Computes, for each type, the ratio of comment lines to logical lines. The numerator is the NOCLI
 * value of the type body from the NOLIT collector. To it is added the outside-the-type NOCLI of
 * the type's methods from the NOLIM collector, which covers methods defined outside the body. The
 * denominator is the LLIMF logical lines of the type's methods, grouped by type through the
 * methods collector. Rule outcomes are routed to these collectors in processMetricRuleOutcomes.
 * getResults runs both calculate steps, then builds one result per NOLIT entry that has a positive
 * denominator.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CLLOCRITEstimator implements IMetricsEstimator {
  private final TypeDataCollector                           _typeDataCollector;
  private final NOLITRuleDataCollector                      _nolitData;
  private final NOLIMRuleDataCollector                      _nolimData;
  private final FunctionAndMethodsDataCollector             _methodsDataCollector;
  /**
   * LLIMF value per method signature, keeping only the first value seen. It is grouped by type in
   * getResults.
   */
  private Map<String, Double>                               _nollocimValues;

  private static final String                               ID = "METRIC.CLLOCRIT";

  public CLLOCRITEstimator() {
    _typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
    _nolitData = GlobalCollectorsManager.getInstance().getNOLITRuleDataCollector();
    _nolimData = GlobalCollectorsManager.getInstance().getNOLIMRuleDataCollector();
    _methodsDataCollector = GlobalCollectorsManager.getInstance().getFunctionAndMethodsDataCollector();
    _nollocimValues = new HashMap<>();
  }

  @Override
  public void processMetricRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange,
      String sMessage ) {
    // LINES_TYPES has no break after the NOLIM call, so it falls through and also reaches the
    // NOLIT collector. The three TYPE_START_END rules reach only the NOLIT collector.
    switch( sRuleId ) {
    case "INTERNAL-METRICS-LINES_TYPES": //$NON-NLS-1$
      _nolimData.processMetricRuleOutcomes( sRuleId, input, sourceRange, sMessage );
      // lines data is needed by the types collector as well
    case "INTERNAL-METRICS-TYPE_START_END_C": //$NON-NLS-1$
    case "INTERNAL-METRICS-TYPE_START_END_CPP": //$NON-NLS-1$
    case "INTERNAL-METRICS-TYPE_START_END_TEMPL": //$NON-NLS-1$
      _nolitData.processMetricsRuleOutcome( sRuleId, input, sourceRange, sMessage );
      break;
    case "INTERNAL-METRICS-METHODS2": //$NON-NLS-1$
      // The false flag matches how METHODS2 outcomes are passed to this collector elsewhere.
      _methodsDataCollector.processOutcome( sMessage, false );
      _nolimData.processMetricRuleOutcomes( sRuleId, input, sourceRange, sMessage );
      break;
    case "INTERNAL-METRICS-TYPES": //$NON-NLS-1$
      _typeDataCollector.processTypesOutcome( sMessage );
      break;
    case "INTERNAL-METRICS-LLIMF": //$NON-NLS-1$
      processLlimfOutcome( input, sourceRange, sMessage );
      break;
    default:
      // not needed rule
      break;
    }
  }

  private void processLlimfOutcome( ITestableInput input, SourceRange sourceRange, String sMessage ) {
    Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );
    Double value = CWDataUtil.extractValue( cwData, "LLIMF" ); //$NON-NLS-1$
    if( value == null ) {
      return;
    }
    String sSignature = CWDataUtil.getRequiredParameter( "FUNC", "TEMPLATE_FUNC", cwData, sMessage ); //$NON-NLS-1$//$NON-NLS-2$
    // A repeated signature, for example a template reported from several files, keeps its first
    // value.
    if( sSignature == null || _nollocimValues.containsKey( sSignature ) ) {
      return;
    }
    _nollocimValues.put( sSignature, value );
  }

  @Override
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    // Both collectors must finish calculating before their values are read below.
    _nolitData.calculate();
    _nolimData.calculate();
    List<NOLITRuleDataCollector.NolitMetricValue> nolitValues = _nolitData.getValues();
    // Groups the per-signature LLIMF values under the owning type of each method, using the
    // methods collector to map each signature to its type.
    AggregatedValuesCollector<String> typeValues = EstimatorsUtil.aggregateFunctionValuesByType( _nollocimValues,
        _methodsDataCollector );
    List<IResult> results = new ArrayList<IResult>();
    for( NOLITRuleDataCollector.NolitMetricValue nolitValue : nolitValues ) {
      String sType = nolitValue.getMetricsResultItem().getItemName();
      // collect data from methods outside of the type body
      List<NOLIMRuleDataCollector.NolimMetricValue> nolimValues = _nolimData.getValuesForType( sType,
          _methodsDataCollector );
      double noclitValue = nolitValue.getValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI );
      for( NOLIMRuleDataCollector.NolimMetricValue nolimValue : nolimValues ) {
        noclitValue += nolimValue.getOutsideTypeValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI );
      }
      EstimatorsUtil.MetricValue nollitValue = typeValues.getValue( sType );
      // A type without a positive logical-line total is skipped, which also keeps the ratio from
      // dividing by zero.
      if( nollitValue == null || nollitValue.getValue() <= 0 ) {
        Logger.getLogger().debug( "CLLOCRIT not calculated, no logical lines in " + sType ); //$NON-NLS-1$
        continue;
      }
      // Continuing the example, 15 comment lines over 60 logical lines gives 0.25.
      double metricValue = noclitValue / nollitValue.getValue();

      MetricsResultItem resultItem = nolitValue.getMetricsResultItem();
      MetricsResult result = new MetricsResult( ID, resultItem, metricValue );
      if( CWDataUtil.isNegativeResultValue( result ) ) {
        continue;
      }
      // The namespace is looked up by type name in the type collector.
      result.setNamespace( _typeDataCollector.getNamespace( sType ) );
      results.add( result );
    }
    return results;
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String[] getMetricRuleIds() {
    return new String[] { "INTERNAL-METRICS-LLIMF", "INTERNAL-METRICS-LINES_TYPES", "INTERNAL-METRICS-METHODS2", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "INTERNAL-METRICS-TYPES", "INTERNAL-METRICS-TYPE_START_END_C", "INTERNAL-METRICS-TYPE_START_END_CPP", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "INTERNAL-METRICS-TYPE_START_END_TEMPL" }; //$NON-NLS-1$
  }

  @Override
  public void cleanup() {
    _nollocimValues = null;
  }

}
