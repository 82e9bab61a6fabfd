/*
 * Builds a vertical XY area chart through ChartFactory from the XY series collection in the shared
 * chart parameters, with a legend and no tooltips or URLs. It then restyles the chart with
 * TITLE_FONT, white backgrounds and light grey range grid lines. Unlike the other line chart types
 * here, it applies no custom series colours.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.ILineChartData;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;

class JXYAreaChart extends AbstractJLineChart {

  /**
   * construct JXYAreaChart.
   * @param chartParams_ chart params
   */
  JXYAreaChart( JChartParams chartParams_ ) {
    super( chartParams_ );
  }

  /*
   * @see com.ellelia.xtest.chart.internal.jfreechart.IJFreeChart#getJFreeChart()
   */
  public JFreeChart getJFreeChart() {
    ILineChartData chartData = _chartParams.getChartData();

    JFreeChart chart = ChartFactory.createXYAreaChart( chartData.getTitle(),
                                                       chartData.getXAxisTitle(),
                                                       chartData.getYAxisTitle(),
                                                       _chartParams.getXYSeriesCollection(),
                                                       PlotOrientation.VERTICAL,
                                                       true, false, false );
    chart.setTitle( new TextTitle( chartData.getTitle(), TITLE_FONT ) );
    chart.setBackgroundPaint( Color.white );

    XYPlot plot = chart.getXYPlot();
    // Half-transparent areas let series drawn behind others stay visible where they overlap.
    plot.setForegroundAlpha( 0.5f );
    plot.setBackgroundPaint( Color.white );
    plot.setRangeGridlinePaint( Color.lightGray );

    return chart;
  }

}
