/*
 * Reports METRIC.NOF as one result with value 1 for each accepted file input in the scope. Rule
 * outcomes play no part: processMetricRuleOutcomes does nothing and getMetricRuleIds requests no
 * rules, so all the work happens in getResults, which walks the scope it is given.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.util.ArrayList;
import java.util.List;

public class NOFEstimator implements IMetricsEstimator {
  private static final String ID = "METRIC.NOF";

  public NOFEstimator() {
    super();
  }

  @Override
  public void processMetricRuleOutcomes( String sRuleId, ITestableInput fileTestableInput,
                                         SourceRange sourceRange, String sMessage ) {
 // do nothing
  }

  @Override
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    List<IResult> result = new ArrayList<IResult>();

    for (ITestableInput testableInput : scope) {
      if(!(testableInput instanceof IFileTestableInput)){// only file inputs are counted
        continue;
      }
      // Inputs rejected by ScopeAttributes.isAccepted add nothing to the result.
      if(ScopeAttributes.isAccepted(testableInput)) {
        IFileTestableInput fileInput = (IFileTestableInput) testableInput;
        // Inputs without a file location are skipped as well; a scope of three accepted files, one
        // of them without a location, yields two results.
        if(fileInput.getFileLocation() != null){
          MetricsResultItem item = new MetricsResultItem(new ResultLocation(testableInput, 1),
              testableInput.getName(), CWDataUtil.generateItemId(testableInput, testableInput.getName()));
          result.add(new MetricsResult(ID, item , 1));
        }
      }
    }
    return result;
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String[] getMetricRuleIds() {
    // An empty array, because this estimator needs no rule outcomes to produce its results.
    return new String[0];
  }

  @Override
  public void cleanup() {
    // nothing to do
  }
}
