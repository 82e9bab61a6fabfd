/*
 * Reports METRIC.NBD per function and method from the INTERNAL-METRICS-NBD rule, reading its NBD
 * field and keying values by the FUNC or TEMPLATE_FUNC field name; types, functions and methods
 * data are all required.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NBDEstimator extends AbstractSingleValueEstimator {

  private static final String RULE_ID = "INTERNAL-METRICS-NBD";
  private static final String ID = IEstimatorConstants.METRIC_ID_PREFIX + "NBD";

  @Override
  protected String[] getRuleIds() {
    return new String[] { RULE_ID };
  }

  @Override
  protected String getValueFieldName() {
    return "NBD";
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
