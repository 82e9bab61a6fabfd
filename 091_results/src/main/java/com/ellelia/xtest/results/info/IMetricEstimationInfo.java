package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 * Standard interface for accessing metric estimation information.
 */
public interface IMetricEstimationInfo extends ILegacyResult {

  /**
   * Result ID string.
   */
  public static final String RESULT_ID = "IMetricEstimationInfo";

  /**
   * Returns the ID of the metric getting estimated.
   */
  public String getMetricId();

  /**
   * Returns the value of the symbol getting estimated.
   */
  public double getValue();
  /**
   * Returns the ID of the language.
   */
  public String getLanguageId();

  /**
   * Returns the symbol ID.
   */
  public String getSymbolId();

  /**
   * Returns the cumulative value.
   */
  public double getSum();

  /**
   * Returns the maximum value.
   */
  public double getMax();

  /**
   * Returns the number of the values used to calculate average, standard deviation and other metrics.
   */
  public int getNumberOfItems();

  /**
   * Returns the standard deviation.
   */
  public double getStandardDeviation();

  /**
   * Returns the average value.
   */
  public double getMean();

  /**
   * Returns the extreme value.
   */
  public Double getExtreme();

  /**
   * Returns <code>true</code> if sum value is available.
   */
  public boolean containsSum();

  /**
   * Returns <code>true</code> if extreme value is available.
   */
  public boolean containsExtreme();

  /**
   * <code>true</code> if contains one of the values ('sum', 'mean', 'standard deviation', 'extreme').
   */
  public boolean isValuesSet();

  /**
   * Color ID.
   */
  public String getColor();

}
