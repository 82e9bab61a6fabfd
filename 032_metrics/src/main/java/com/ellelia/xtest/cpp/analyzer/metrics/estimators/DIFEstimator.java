/*
 * Reports the DIF metric per function or method from INTERNAL-METRICS-DIF outcomes, keyed by FUNC,
 * or by TEMPLATE_FUNC for templates. AbstractSingleValueEstimator does the collecting and
 * reporting, using the rule id, field names and data requirements given here.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class DIFEstimator extends AbstractSingleValueEstimator {
  private static final String RULE_ID = "INTERNAL-METRICS-DIF"; //$NON-NLS-1$
  private static final String ID      = "METRIC.DIF"; //$NON-NLS-1$

  public DIFEstimator() {
    super();
  }

  @Override
  protected String[] getRuleIds() {
    return new String[]{RULE_ID};
  }

  @Override
  protected String getValueFieldName() {
    // The value is read from the NIF field, not from a field named after the metric.
    return "NIF"; //$NON-NLS-1$
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  protected String getMethodFieldName() {
    return "FUNC"; //$NON-NLS-1$
  }

  @Override
  protected String getTemplateFieldName() {
    return "TEMPLATE_FUNC"; //$NON-NLS-1$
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
