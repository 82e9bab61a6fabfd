/*
 * Reports METRIC.IDOC by giving its base class one rule id, the ID field that carries each value,
 * and the CLASS and TEMPLATE_TYPE field names that tie a value to a type; types data is required.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class IDOCEstimator extends AbstractSingleValueEstimator {

  private static final String RULE_ID = "INTERNAL-METRICS-ID";
  private static final String ID = IEstimatorConstants.METRIC_ID_PREFIX + "IDOC";

  @Override
  protected String[] getRuleIds() {
    return new String[] { RULE_ID };
  }

  @Override
  protected String getValueFieldName() {
    return "ID";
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
  protected String getTypeFieldName() {
    return IEstimatorConstants.CW_DATA_PARAM_CLASS;
  }

  @Override
  protected String getTemplateFieldName() {
    return IEstimatorConstants.CW_DATA_PARAM_TEMPLATE_TYPE;
  }
}
