package com.ellelia.xtest.chart.api;

/**
 * Data for the time series charts with 2 Y axis.
 *
 */
public interface IDualYAxisChartData extends ILineChartData {
  /**
   * @return title for the second Y axis
   */
  public String getY2AxisTitle();
  
  /**
   * @return amount of series on the second axis
   */
  public int getAmountSecondAxisSeries();
  
  /**
   * Gets the index of the first series which is for the second Y value axis.
   * If index equals -1 then the last series are considered to be on the second Y value axis.
   * Index of series is 1 based.
   * 
   * @return index of the first series which is for the second Y axis
   */
  public int getSecondAxisDataStart();
}
