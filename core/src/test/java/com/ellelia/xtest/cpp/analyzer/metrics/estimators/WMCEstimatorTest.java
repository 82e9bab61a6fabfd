package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The weighted methods of a type sum the SCC values of its methods, template methods included.
 */
public class WMCEstimatorTest {

  @Before
  @After
  public void cleanup() {
    GlobalCollectorsManager.getInstance().cleanup();
  }

  @Test
  public void templateMethodsCountForTheirType() {
    ITestableInput input = new SourceFileInput( new File( "a.cpp" ), null );
    WMCEstimator estimator = new WMCEstimator();
    estimator.processMetricRuleOutcomes( "INTERNAL-METRICS-TYPES", input, new SourceRange( 1 ), "CLASS=A<int>;NAMESPACE=ns;TEMPLATE_TYPE=A<T>" );
    estimator.processMetricRuleOutcomes( "INTERNAL-METRICS-METHODS2", input, new SourceRange( 2 ),
      "SIGNATURE=A<int>::f();CLASS=A<int>;TEMPLATE_CLASS=A<T>;TEMPLATE_FUNC=A<T>::f()" );
    estimator.processMetricRuleOutcomes( "INTERNAL-METRICS-METHODS2", input, new SourceRange( 3 ),
      "SIGNATURE=A<int>::g();CLASS=A<int>;TEMPLATE_CLASS=A<T>;TEMPLATE_FUNC=A<T>::g()" );
    estimator.processMetricRuleOutcomes( "INTERNAL-METRICS-CC", input, new SourceRange( 2 ), "TEMPLATE_FUNC=A<T>::f();SCC=3" );
    estimator.processMetricRuleOutcomes( "INTERNAL-METRICS-CC", input, new SourceRange( 3 ), "TEMPLATE_FUNC=A<T>::g();SCC=4" );
    assertEquals( "[METRIC.WMC on A<T>=7.0]", estimator.getResults( Collections.singletonList( input ) ).toString() );
  }
}
