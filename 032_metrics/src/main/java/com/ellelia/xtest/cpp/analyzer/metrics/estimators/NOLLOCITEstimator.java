/*
 * Reports METRIC.NOLLOCIT per type by combining three rule streams. INTERNAL-METRICS-TYPES
 * outcomes feed the shared type collector and record where each type is declared,
 * INTERNAL-METRICS-METHODS2 outcomes feed the shared methods collector, and INTERNAL-METRICS-LLIMF
 * outcomes store an LLIMF value for each function name. getResults hands the function values and
 * methods data to EstimatorsUtil.aggregateFunctionValuesByType and emits one result per type with
 * a known location. Outcomes may arrive in any order, since nothing is combined before getResults.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collect data and estimate NOLLOCIT metric value.
 */

public class NOLLOCITEstimator implements IMetricsEstimator {

  /**
   * Shared through GlobalCollectorsManager, so other estimators may feed the same collectors;
   * cleanup leaves them alone.
   */
  private final TypeDataCollector _typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
  private final FunctionAndMethodsDataCollector _methodsDataCollector = GlobalCollectorsManager.getInstance().getFunctionAndMethodsDataCollector();
  /**
   * Keyed by function name only, so a later outcome for the same name replaces the earlier value.
   */
  private Map<String, Double> _llimData = new HashMap<String, Double>();
  /**
   * Type name to the location of its latest INTERNAL-METRICS-TYPES outcome.
   */
  private Map<String, ResultLocation> _type2Location = new HashMap<String, ResultLocation>();
  
   
  public NOLLOCITEstimator() {
  }
  

  @Override
  public void processMetricRuleOutcomes( String sRuleId, ITestableInput input, SourceRange range, String sMessage ) {
    if( "INTERNAL-METRICS-TYPES".equals( sRuleId ) ) {
      _typeDataCollector.processTypesOutcome( sMessage );
      Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );
      String sType = CWDataUtil.getRequiredParameter( "CLASS", "TEMPLATE_TYPE", cwData, sMessage );
      if( sType != null ) {
        _type2Location.put( sType, new ResultLocation( input, range ) );
      }
    }
    else if( "INTERNAL-METRICS-METHODS2".equals( sRuleId ) ) {
      _methodsDataCollector.processOutcome( sMessage, false );
    }
    else if( "INTERNAL-METRICS-LLIMF".equals( sRuleId ) ) {
      processMetricRuleOutcomesInternal( sRuleId, input, range, sMessage );
    }
  }
  
  /**
   * Outcomes lacking a function name or an LLIMF value are dropped.
   */
  public void processMetricRuleOutcomesInternal( String sRuleId, ITestableInput input, SourceRange range, String sMessage ){
    Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );
    String sFunc = CWDataUtil.getRequiredParameter( "FUNC", "TEMPLATE_FUNC", cwData, sMessage );
    if( sFunc == null ) {
      return;
    }
    Double value = CWDataUtil.extractValue( cwData, "LLIMF" );
    if( value == null ) {
      return;
    }
    _llimData.put( sFunc, value );
  }
  
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    // Function values are grouped under the type owning each function, as known to the methods
    // collector.
    AggregatedValuesCollector<String> typeValues = EstimatorsUtil.aggregateFunctionValuesByType( _llimData, _methodsDataCollector );
    Iterator<Map.Entry<String, EstimatorsUtil.MetricValue>> typeValuesIterator = typeValues.entrySet().iterator();
    List<IResult> results = new ArrayList<IResult>();
    while( typeValuesIterator.hasNext() ) {
      Map.Entry<String, EstimatorsUtil.MetricValue> typeValuesEntry = typeValuesIterator.next();
      Double value = typeValuesEntry.getValue().getValue();
      String sType = typeValuesEntry.getKey();
      String sNamespace = _typeDataCollector.getNamespace( sType );
      ResultLocation location = _type2Location.get( sType );
      // Types with values but no recorded declaration are skipped, since a result needs a
      // location.
      if( location == null ) {
        continue;
      }
      String sItemId = CWDataUtil.generateItemId( location.getTestableInput(), sType );
      MetricsResult result = new MetricsResult( getId(), new MetricsResultItem( location, sType, sItemId ), value );
      if( CWDataUtil.isNegativeResultValue( result ) ) {
        continue;
      }
      result.setNamespace( sNamespace );
      ((List) results).add( result );
    }
    return results;
  }

  /** {@inheritDoc} */
  @Override
  public String[] getMetricRuleIds() {
    return new String[] { "INTERNAL-METRICS-LLIMF", "INTERNAL-METRICS-METHODS2", "INTERNAL-METRICS-TYPES" };
  }

  /**
   * returns id 
   */
  @Override
  public String getId() {
    return ID;       
  }


  @Override
  public void cleanup() {
    // Only the local maps are released; getResults must not run afterwards.
    _llimData = null;
    _type2Location = null;
  }
  
  private static final String ID = "METRIC.NOLLOCIT";
}
