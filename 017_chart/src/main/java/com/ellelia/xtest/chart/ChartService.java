/*
 * Implements the chart service by passing the image file, size and chart data unchanged to
 * JFreeChartUtil, which does all the work.
 */
package com.ellelia.xtest.chart;

import com.ellelia.xtest.chart.api.ChartException;
import com.ellelia.xtest.chart.api.IChartData;
import com.ellelia.xtest.chart.api.IChartService;
import com.ellelia.xtest.chart.internal.jfreechart.JFreeChartUtil;

import java.io.File;

/**
 * Implementation of service for generating charts. 
 *
 */
public final class ChartService implements IChartService {

  /**
   * {@inheritDoc}
   */
  public void generateChart( File imgFile, int imgWidth, int imgHeight, IChartData chartData )
    throws ChartException {
    // Any ChartException thrown here reaches the caller as is.
    JFreeChartUtil.generateChart( imgFile, imgWidth, imgHeight, chartData );
  }
}
