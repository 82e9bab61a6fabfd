package com.ellelia.xtest.chart.api;

/**
 * Data for the time series charts.
 *
 */
public interface ILineChartData extends IChartData {

  /**
   * @return title for X axis
   */
  public String getXAxisTitle();
  
  /**
   * @return title for Y axis
   */
  public String getYAxisTitle();
  
  /**
   * @return array of X axis values;
   * can be null - no values are supported;
   */
  public String[] getXData();
  
  /**
   * @return array of values for y axis;
   * single array for each series
   */
  public Number[][] getYData();
}
