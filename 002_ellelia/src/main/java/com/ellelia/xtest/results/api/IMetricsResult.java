package com.ellelia.xtest.results.api;

/**
 * The value of one metric computed for one item (file, class, function ...).
 */
public interface IMetricsResult extends IAttributedResult {

  /**
   * Returns the id of the measured item.
   */
  public String getItemId();

  /**
   * Returns the name of the measured item.
   */
  public String getItemName();

  /**
   * Returns the id of the language of the measured code.
   */
  public String getLanguageId();

  /**
   * Returns the id of the metric.
   */
  public String getMetricId();

  /**
   * Returns the value of the metric.
   */
  public double getMetricValue();

  /**
   * Returns the location of the measured item.
   */
  public IResultLocation getResultLocation();

}
