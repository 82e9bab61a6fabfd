/*
 * Configures AbstractSingleValueEstimator to report METRIC.NOLLOCIM from the LLIMF field of
 * INTERNAL-METRICS-LLIMF outcomes, naming items by FUNC or TEMPLATE_FUNC and requesting types,
 * functions and methods data; the base class does the collecting and reporting.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOLLOCIMEstimator extends AbstractSingleValueEstimator {
  
  private static final String ID = "METRIC.NOLLOCIM";
  
  @Override
  protected String[] getRuleIds() {
    return new String[] { "INTERNAL-METRICS-LLIMF" };
  }
  
  @Override
  protected String getValueFieldName() {
    return "LLIMF";
  }
  
  @Override
  public String getId() {
    return ID;
  }
  
  @Override
  protected boolean requireTypesData() {
    return true;
  }
  
  @Override
  protected boolean requireFunctionsData() {
    return true;
  }
  
  @Override
  protected boolean requireMethodsData() {
    return true;
  }
  
  @Override
  protected String getMethodFieldName() {
    return "FUNC";
  }

  @Override
  protected String getTemplateFieldName() {
    return "TEMPLATE_FUNC";
  }
  
}
