package com.ellelia.xtest.cpp.analyzer.metrics;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * One metric rule finding for a testable at a line, used as input to the metric estimators.
 */
public interface IMetricsCWData {

   /**
    * Passed unchanged to the estimators together with the rule id, testable and line.
    */
   public String getMessage();

   public ITestableInput getTestable();

   public String getRuleId();

   /**
    * The line alone becomes the SourceRange handed to the estimators.
    */
   public int getLine();
}
