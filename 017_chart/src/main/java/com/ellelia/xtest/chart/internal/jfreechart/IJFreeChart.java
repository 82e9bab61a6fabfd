package com.ellelia.xtest.chart.internal.jfreechart;

import org.jfree.chart.JFreeChart;

/**
 * 
 * Implemented by objects providing JFreeChart.
 *
 */
public interface IJFreeChart {
  /**
   * Each call builds the chart from the held parameters.
   */
  public JFreeChart getJFreeChart();
}
