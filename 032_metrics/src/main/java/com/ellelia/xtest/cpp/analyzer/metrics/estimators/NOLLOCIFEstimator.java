/*
 * Aggregates LLIMF values from INTERNAL-METRICS-LLIMF outcomes per testable input and reports one
 * METRIC.NOLLOCIF result per input. processMetricRuleOutcomes filters outcomes and adds each value
 * to an AggregatedValuesCollector keyed by input; getResults reads the aggregated value of each
 * input back. A template function contributes only on the first outcome naming it.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used as an estimator to collect all NOLLOCIF results.
 */
public class NOLLOCIFEstimator implements IMetricsEstimator {

  private AggregatedValuesCollector<ITestableInput> _testable2value = new AggregatedValuesCollector<ITestableInput>();
  /**
   * Template function names already counted; released by cleanup.
   */
  private Collection<String> _templates = new HashSet<String>();
  
  private static final String ID = "METRIC.NOLLOCIF";
  
  public NOLLOCIFEstimator() {}
  
  /** 
   * rules to generate metric data
   */
  @Override
  public String[] getMetricRuleIds() {
    return new String[] { "INTERNAL-METRICS-LLIMF" };
  }

  /**
   * Simply collect all data about LLIMF
   */
  @Override
  public void processMetricRuleOutcomes( String sRuleId, ITestableInput input, SourceRange range, String sMessage ){
    // Outcomes of other rules are ignored.
    if( !"INTERNAL-METRICS-LLIMF".equals( sRuleId ) ) {
      return;
    }
    Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );
    String sFunc = CWDataUtil.getParameter( "TEMPLATE_FUNC", cwData );
    // Non-template outcomes need only a FUNC name, so repeated non-template functions all
    // contribute.
    if( CWDataUtil.isEmptyTemplateValue( sFunc ) ) {
      sFunc = CWDataUtil.getRequiredParameter( "FUNC", cwData, sMessage );
      if( sFunc == null ) {
        return;
      }
    }
    else if( _templates.contains( sFunc ) ) {
      return;
    }
    else {
      _templates.add( sFunc );
    }
    // An outcome without an LLIMF value adds nothing, though its template name is already
    // recorded.
    Double value = CWDataUtil.extractValue( cwData, "LLIMF" );
    if( value == null ) {
      return;
    }
    _testable2value.addValue( input, value );
  }
  
  /**
   * Generate results.
   */
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    Iterator<Map.Entry<ITestableInput, EstimatorsUtil.MetricValue>> testablesIterator = _testable2value.entrySet().iterator();
    List<IResult> results = new ArrayList<IResult>();
    while( testablesIterator.hasNext() ) {
      Map.Entry<ITestableInput, EstimatorsUtil.MetricValue> typeValuesEntry = testablesIterator.next();
      Double value = typeValuesEntry.getValue().getValue();
      ITestableInput input = typeValuesEntry.getKey();
      ResultLocation location = new ResultLocation( input, 1 );
      String sItemId = CWDataUtil.generateItemId( location.getTestableInput(), input.getName() );
      MetricsResult result = new MetricsResult( getId(), new MetricsResultItem( location, input.getName(), sItemId ), value );
      // Results that CWDataUtil treats as negative are left out.
      if( CWDataUtil.isNegativeResultValue( result ) ) {
        continue;
      }
      ((List) results).add( result );
    }
    return results;
  }

  /**
   * return id 
   */
  @Override
  public String getId() {
    return ID;       
  }


  @Override
  public void cleanup() {
    // getResults must not run after this.
    _templates = null;
    _testable2value = null;
  }

}
