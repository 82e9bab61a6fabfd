/*
 * Counts the distinct method signatures of each class and reports them as METRIC.NOMIT, one result
 * per type. Type outcomes go to AbstractTypeEstimator, which supplies each type's location and
 * namespace; method outcomes fill a map from class name to a set of signatures. getResults walks
 * the known types, so a type with no methods reports 0, while methods of a class never seen in a
 * types outcome produce no result.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NOMITEstimator extends AbstractTypeEstimator {

  /**
   * Class name to the distinct signatures seen; a repeated signature counts once. Released by
   * cleanup.
   */
  private Map<String, Set<String>> _methodsCounter = new HashMap<String, Set<String>>();
  
  /** 
   * Metric id 
   */
  private static final String ID="METRIC.NOMIT";

  private static final String METHODS_RULE_ID="INTERNAL-METRICS-METHODS2";
  private static final String TYPES_RULE_ID="INTERNAL-METRICS-TYPES";
  
  
 
    public NOMITEstimator() {
  }

  /**
   * Passes types outcomes to the base estimator and collects the distinct method
   * signatures of each class from INTERNAL-METRICS-METHODS2 outcomes.
   */
  @Override
  public void processMetricRuleOutcomes( String sRuleId, ITestableInput input, SourceRange range, String sMessage ){
    if( TYPES_RULE_ID.equals( sRuleId ) ) {
      super.processMetricRuleOutcomes( sRuleId, input, range, sMessage );
    }
    else if( METHODS_RULE_ID.equals( sRuleId ) ) {
      processMethodsOutcome( input, range, sMessage );
    }
  }
  
  private void processMethodsOutcome( ITestableInput input, SourceRange range, String sMessage ) {
    Map<String, String> parameters = CWDataUtil.parseCWData( sMessage );
    String sClass = CWDataUtil.getRequiredParameter( "CLASS", "TEMPLATE_CLASS", parameters, sMessage );
    String sSignature = CWDataUtil.getRequiredParameter( "SIGNATURE", "TEMPLATE_FUNC", parameters, sMessage );
    // Class and signature each come from one of two fields; an outcome without a class name adds
    // nothing.
    if( sClass != null ) {
      Set<String> testableStats = _methodsCounter.get( sClass );
      if( testableStats == null ) {
        testableStats = new HashSet<String>();
        _methodsCounter.put( sClass, testableStats );
      }
      testableStats.add( sSignature );
    }
  }
  
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    List<IResult> results = new ArrayList<IResult>();
    Map<String, ResultLocation> typesAndLocations = getTypesAndLocations();
    for( Map.Entry<String, ResultLocation> typesEntry : typesAndLocations.entrySet() ) {
      Set<String> methods = _methodsCounter.get( typesEntry.getKey() );
      // Types without collected methods report zero rather than being skipped.
      int methodsCnt = methods != null ? methods.size() : 0;
      // Item id and location come from the type's declaration, not from its methods.
      String sItemId = CWDataUtil.generateItemId( typesEntry.getValue().getTestableInput(), typesEntry.getKey() );
      MetricsResult result = new MetricsResult( getId(), new MetricsResultItem( typesEntry.getValue(), typesEntry.getKey(), sItemId ), methodsCnt );
      if( CWDataUtil.isNegativeResultValue( result ) ) {
        continue;
      }
      result.setNamespace( getNamespace( typesEntry.getKey() ) );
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

  /** {@inheritDoc} */
  @Override
  public String[] getMetricRuleIds() {
    return new String[] { METHODS_RULE_ID, TYPES_RULE_ID };
  }

  @Override
  public void cleanup() {
    // Only the method map is released; getResults must not run afterwards.
    _methodsCounter = null;
  }
}
