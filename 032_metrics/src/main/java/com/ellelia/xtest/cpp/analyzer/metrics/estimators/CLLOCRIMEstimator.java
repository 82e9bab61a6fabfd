/*
 * Computes, for each function or method, the ratio of its comment lines to its logical lines. The
 * incoming rule outcomes are routed as follows. FUNCTIONS2 and METHODS2 go to both the shared
 * methods collector and the shared NOLIM collector. TYPES goes to the type collector and
 * LINES_TYPES to the NOLIM collector. LLIMF values are kept in a map keyed by signature.
 * getResults first makes the NOLIM collector calculate, then joins its values with the LLIMF map
 * by signature. Each result is then given a type and a namespace taken from the methods and type
 * collectors.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CLLOCRIMEstimator implements IMetricsEstimator {
  private final TypeDataCollector                           _typeDataCollector;
  private final FunctionAndMethodsDataCollector             _methodsDataCollector;
  private final NOLIMRuleDataCollector                      _nolimDataCollector;
  /**
   * LLIMF value per FUNC or TEMPLATE_FUNC signature. Only the first value seen for a signature is
   * kept.
   */
  private Map<String, Double>                               _nollocimValues;

  private static final String ID = "METRIC.CLLOCRIM"; //$NON-NLS-1$

  public CLLOCRIMEstimator() {
    _typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
    _methodsDataCollector = GlobalCollectorsManager.getInstance().getFunctionAndMethodsDataCollector();
    _nolimDataCollector = GlobalCollectorsManager.getInstance().getNOLIMRuleDataCollector();
    _nollocimValues = new HashMap<String, Double>();
  }

  @Override
  public void processMetricRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange,
    String sMessage ) {
    if( "INTERNAL-METRICS-FUNCTIONS2".equals( sRuleId ) ) { //$NON-NLS-1$
      // The flag is true for FUNCTIONS2 outcomes and false for METHODS2 outcomes; otherwise both
      // feed the same two collectors.
      _methodsDataCollector.processOutcome( sMessage, true );
      _nolimDataCollector.processMetricRuleOutcomes( sRuleId, input, sourceRange, sMessage );
    }
    else if( "INTERNAL-METRICS-METHODS2".equals( sRuleId ) ) { //$NON-NLS-1$
      _methodsDataCollector.processOutcome( sMessage, false );
      _nolimDataCollector.processMetricRuleOutcomes( sRuleId, input, sourceRange, sMessage );
    }
    else if( "INTERNAL-METRICS-TYPES".equals( sRuleId ) ) { //$NON-NLS-1$
      _typeDataCollector.processTypesOutcome( sMessage );
    }
    else if( "INTERNAL-METRICS-LINES_TYPES".equals( sRuleId ) ) { //$NON-NLS-1$
      _nolimDataCollector.processMetricRuleOutcomes( sRuleId, input, sourceRange, sMessage );
    }
    else if( "INTERNAL-METRICS-LLIMF".equals( sRuleId ) ) { //$NON-NLS-1$
      processLLOutcome( input, sourceRange, sMessage );
    }
  }

  private void processLLOutcome( ITestableInput input, SourceRange sourceRange, String sMessage ) {
    Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );
    Double value = CWDataUtil.extractValue( cwData, "LLIMF" ); //$NON-NLS-1$
    if( value == null ) {
      return;
    }
    String sSignature = CWDataUtil.getRequiredParameter( "FUNC", "TEMPLATE_FUNC", cwData, sMessage ); //$NON-NLS-1$//$NON-NLS-2$
    // A repeated signature, for example a template seen in several files, keeps its first value.
    if( sSignature == null || _nollocimValues.containsKey( sSignature ) ) {
      return;
    }
    _nollocimValues.put( sSignature, value );
  }

  @Override
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    List<IResult> results = new ArrayList<IResult>();

    // calculate must run before getValues so that the NOLIM values include all of the collected
    // lines data.
    _nolimDataCollector.calculate();
    Iterator<Map.Entry<String, Double>> nollocimValuesIterator = _nollocimValues.entrySet().iterator();
    Map<String, NOLIMRuleDataCollector.NolimMetricValue> nolimValues = _nolimDataCollector.getValues();
    while( nollocimValuesIterator.hasNext() ) {
      Map.Entry<String, Double> nollocimValuesEntry = nollocimValuesIterator.next();
      String sMethodKey = nollocimValuesEntry.getKey();
      NOLIMRuleDataCollector.NolimMetricValue nolimValue = nolimValues.get( sMethodKey );
      // A signature with a logical-line value but no NOLIM entry is logged as an error and
      // produces no result.
      if( nolimValue == null ) {
        Logger.getLogger().error( "No NOLIM value for " + sMethodKey );
        continue;
      }
      MetricsResultItem resultItem = nolimValue.getMetricsResultItem();
      // Without a result item there is no location or name to report, so the entry is skipped.
      if( resultItem == null ) {
        continue;
      }
      Double nollimValue = nollocimValuesEntry.getValue();
      // Skipping non-positive logical-line counts keeps the ratio from dividing by zero.
      if( nollimValue == null || nollimValue <= 0 ) {
        Logger.getLogger().debug( "CLLOCRIM not calculated, no logical lines in " + sMethodKey );
        continue;
      }

      // For example, 6 comment lines in a method with 24 logical lines gives 0.25.
      double metricValue = nolimValue.getValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI ) / nollimValue;
      MetricsResult result = new MetricsResult( ID, resultItem, metricValue );
      if( CWDataUtil.isNegativeResultValue( result ) ) {
        continue;
      }
      String sType = _methodsDataCollector.getType( result.getItemName() );
      String sNamespace = _methodsDataCollector.getNamespace( result.getItemName() );
      // Namespace fallback: if the methods collector has no namespace for the item but knows its
      // owning type, the namespace is taken from that type in the type collector.
      if( sNamespace == null && sType != null ) {
        sNamespace = _typeDataCollector.getNamespace( sType );
      }
      result.setType( sType );
      result.setNamespace( sNamespace );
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
      "INTERNAL-METRICS-FUNCTIONS2", "INTERNAL-METRICS-TYPES" }; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void cleanup() {
    // The shared collectors are not released here; only this estimator's own map is dropped.
    _nollocimValues = null;
  }

}
