/*
 * Builds a time series line chart through ChartFactory from the time series collection in the
 * shared chart parameters, then restyles it. The title is replaced to use TITLE_FONT, both
 * backgrounds are white with light grey range grid lines, and any series colours from the chart
 * data are applied by index to the factory's renderer.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.ILineChartData;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;

class JTimeSeriesChart extends AbstractJLineChart {

  JTimeSeriesChart( JChartParams chartParams_ ) {
    super( chartParams_ );
  }

  /*
   * @see com.ellelia.xtest.chart.internal.jfreechart.IJFreeChart#getJFreeChart()
   */
  public JFreeChart getJFreeChart() {
    ILineChartData chartData = _chartParams.getChartData();

    // The three flags turn the legend on and tooltips and URLs off.
    JFreeChart chart = ChartFactory.createTimeSeriesChart( chartData.getTitle(),
                                                           chartData.getXAxisTitle(),
                                                           chartData.getYAxisTitle(),
                                                           _chartParams.getTimeSeriesCollection(), true, false, false );
    chart.setTitle( new TextTitle( chartData.getTitle(), TITLE_FONT ) );
    chart.setBackgroundPaint( Color.white );

    XYPlot plot = chart.getXYPlot();
    plot.setBackgroundPaint( Color.white );
    plot.setRangeGridlinePaint( Color.lightGray );

    // Set Custom Colors
    XYItemRenderer renderer = plot.getRenderer();
    // A null or empty colour array leaves the factory's default series paints in place.
    String[] asColors = chartData.getSeriesColors();
    if( asColors != null && asColors.length > 0 ) {
      for( int i = 0; i < asColors.length; i++ ) {
        renderer.setSeriesPaint( i, JChartParams.convertToColor( asColors[i] ) );
      }
    }

    return chart;
  }

}
