/*
 * Reports the CC value per function or method, read from the CC field of INTERNAL-METRICS-CC
 * outcomes and keyed by FUNC, or by TEMPLATE_FUNC for templates. AbstractSingleValueEstimator does
 * the collecting and reporting; this class only supplies the rule id, the field names and the
 * request for type, function and method data.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class CCEstimator extends AbstractSingleValueEstimator {
  private static final String ID = "METRIC.CC"; //$NON-NLS-1$

  public CCEstimator() {
    super();
  }

  @Override
  protected String[] getRuleIds() {
    return new String[]{"INTERNAL-METRICS-CC"}; //$NON-NLS-1$
  }

  @Override
  protected String getValueFieldName() {
    return "CC"; //$NON-NLS-1$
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
  protected String getTemplateFieldName() {
    return "TEMPLATE_FUNC"; //$NON-NLS-1$
  }
}
