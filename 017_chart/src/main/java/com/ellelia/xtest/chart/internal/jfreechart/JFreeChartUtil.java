/*
 * Entry point that picks a chart builder from the runtime type of the chart data, builds the
 * JFreeChart and writes it to a JPEG file.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.ChartException;
import com.ellelia.xtest.chart.api.IChartData;
import com.ellelia.xtest.chart.api.IDualYAxisChartData;
import com.ellelia.xtest.chart.api.ILineChartData;
import com.ellelia.xtest.chart.api.IRingChartData;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class JFreeChartUtil {

  /*
   * Just a utility class, prevents from instantiation.
   */
  private JFreeChartUtil() {}

  /**
   * Dual-axis data is tested before plain line data because it is also passed where ILineChartData
   * is expected, so it would otherwise match the line branch. Any failure, including the
   * unknown-type exception, leaves this method wrapped in a new ChartException.
   */
  public static void generateChart( File imgFile, int imgWidth, int imgHeight, IChartData chartData ) throws ChartException {

    try {
      // Loads the AWT toolkit up front; a failure here is only logged, and chart creation still
      // goes ahead.
      Toolkit.getDefaultToolkit();
    } catch( Throwable thr ) {
      Logger.getLogger().warn( thr );
    }

    try {
      JFreeChart chart = null; // jfc obj
      IJFreeChart chartFactory = null; // abstract chart
      if( chartData instanceof IDualYAxisChartData ) {
        JChartParams params = new JChartParams( (IDualYAxisChartData)chartData );
        chartFactory = new JDualAxisChart2( params, (IDualYAxisChartData)chartData );
      } else if( chartData instanceof ILineChartData ) {
        JChartParams params = new JChartParams( (ILineChartData)chartData );
        chartFactory = new JLineChart2( params );
      } else if( chartData instanceof IRingChartData ) {
        chartFactory = new JRingChart( (IRingChartData)chartData, imgHeight );
      } else {
        throw new ChartException( "Chart data of unknown type received" ); //$NON-NLS-1$
      }

      chart = chartFactory.getJFreeChart();

      saveToFile( imgFile, imgWidth, imgHeight, chart );

    } catch( Throwable thr ) {
      throw new ChartException( thr );
    }
  }

  private static void saveToFile( File imgFile, int imgWidth, int imgHeight, JFreeChart chart ) throws IOException {
    // A quality of 1.0 is the highest JPEG quality.
    ChartUtilities.saveChartAsJPEG( imgFile, 1.0F, chart, imgWidth, imgHeight );
  }

}
