/*
 * Reports METRIC.MCC per function and method, reading the MCC field from the SCC rule's outcomes
 * and keying each value by the FUNC or TEMPLATE_FUNC field name; types, functions and methods data
 * are all required.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class MCCEstimator extends AbstractSingleValueEstimator {

  private static final String ID = IEstimatorConstants.METRIC_ID_PREFIX + "MCC";

  @Override
  protected String[] getRuleIds() {
    // No rule of its own: it consumes the SCC rule's outcomes and reads their MCC field instead of
    // SCC.
    return new String[] { IEstimatorConstants.SCC_RULE_ID };
  }

  @Override
  protected String getValueFieldName() {
    return "MCC";
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  protected String getMethodFieldName() {
    return IEstimatorConstants.CW_DATA_PARAM_FUNC;
  }

  @Override
  protected String getTemplateFieldName() {
    return IEstimatorConstants.CW_DATA_PARAM_TEMPLATE_FUNC;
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
}
