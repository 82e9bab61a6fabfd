/*
 * Configures AbstractSingleValueEstimator to report METRIC.NOMCIM from the NOMCIM field of
 * INTERNAL-METRICS-NOMCIM outcomes. Items are named by FUNC, or by TEMPLATE_FUNC for template
 * functions, and the base class is asked to gather types, functions and methods data. All
 * collecting and reporting logic lives in the base class.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

/** Estimator for the METRIC.NOMCIM metric. */
public class NOMCIMEstimator extends AbstractSingleValueEstimator {

  // PUBLIC METHODS
  //

  /** {@inheritDoc} */
  @Override
  public String getId() { return _METRIC_ID; }

  // ABSTRACT METHODS
  //

  /** {@inheritDoc} */
  @Override
  protected String[] getRuleIds() { return new String[]{ _RULE_ID }; }

  /** {@inheritDoc} */
  @Override
  protected String getValueFieldName() { return "NOMCIM"; }

  /** {@inheritDoc} */
  @Override
  protected String getMethodFieldName() { return "FUNC"; }

  /** {@inheritDoc} */
  @Override
  protected String getTemplateFieldName() { return "TEMPLATE_FUNC"; }

  /** {@inheritDoc} */
  @Override
  protected boolean requireTypesData() { return true; }

  /** {@inheritDoc} */
  @Override
  protected boolean requireFunctionsData() { return true; }

  /** {@inheritDoc} */
  @Override
  protected boolean requireMethodsData() { return true; }

  // PRIVATE CONSTANTS
  //

  private static final String _RULE_ID = "INTERNAL-METRICS-NOMCIM";
  private static final String _METRIC_ID = "METRIC.NOMCIM";

}
