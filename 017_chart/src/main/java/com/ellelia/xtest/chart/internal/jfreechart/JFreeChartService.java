/*
 * Renders chart data into a JPEG file: it picks a dual-axis or single-axis builder from the data's
 * runtime type, lets it build the chart and saves it at the requested size.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.ChartException;
import com.ellelia.xtest.chart.api.IChartData;
import com.ellelia.xtest.chart.api.IChartService;
import com.ellelia.xtest.chart.api.IDualYAxisChartData;
import com.ellelia.xtest.chart.api.ILineChartData;

import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Implementation of the chart service based on JFreeChart library.
 */
public final class JFreeChartService implements IChartService {

  /**
   * @see com.ellelia.xtest.chart.api.IChartService#generateChart(java.io.File, int, int, IChartData)
   */
  public void generateChart( File imgFile, int imgWidth, int imgHeight, IChartData chartData ) throws ChartException {
    try {
      JFreeChart chart = null;
      // Every input is cast to ILineChartData, dual-axis data included, so data of another type
      // throws here and ends up as a ChartException.
      JChartParams params = new JChartParams( (ILineChartData)chartData );

      IJFreeChart chartFactory = null;
      // Dual-axis data is checked first; any other data gets the single-axis builder.
      if( chartData instanceof IDualYAxisChartData ) {
        chartFactory = new JDualAxisChart2( params, (IDualYAxisChartData)chartData );
      } else {
        chartFactory = new JLineChart2( params );
      }
      chart = chartFactory.getJFreeChart();

      saveToFile( imgFile, imgWidth, imgHeight, chart );

    } catch( Throwable t ) {
      // Any failure, runtime exceptions and errors included, leaves as a ChartException carrying
      // the original as its cause.
      throw new ChartException( t );
    }
  }

  private static void saveToFile( File imgFile, int imgWidth, int imgHeight, JFreeChart chart ) throws IOException {
    // A quality of 1.0f is the highest JPEG quality.
    ChartUtilities.saveChartAsJPEG( imgFile, 1.0f, chart, imgWidth, imgHeight );
  }
}
