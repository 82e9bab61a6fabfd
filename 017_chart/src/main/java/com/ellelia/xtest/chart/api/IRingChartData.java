package com.ellelia.xtest.chart.api;

/**
 * The interface to be 
 * implemented in order to generate ring chart.
 *
 */
public interface IRingChartData extends IChartData {
  
  /** 
   * @return central text 
   */
  public String getCentralText();
 
  /** 
   * @return text under central text
   */
  public String getBottomText();
  
  /** 
   * @return data for each series
   * each series should be specified in {@link #getSeriesColors()}
   * and {@link #getSeriesNames()} arrays 
   */
  public Number[] getData();
  
  /**
   * @return true - table with series names, color and values should be visible
   */
  public boolean showLegendTable();
  
  /**
   * Returns title for series names column
   * @return series names column title
   */
  public String getSeriesNamesTitle();
  
  /**
   * Returns title for data column 
   * @return data column title
   */
  public String getDataTitle();
}
