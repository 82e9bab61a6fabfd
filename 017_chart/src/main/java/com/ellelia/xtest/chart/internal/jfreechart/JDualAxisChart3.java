/*
 * Builds a dual-axis chart with the left series drawn as stacked areas and the right series as
 * thick lines, both over the date axis that AbstractJLineChart supplies. The series reach each
 * side through the table datasets from JChartParams, split by ChartUtil.isSecondAxis.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.ChartUtil;
import com.ellelia.xtest.chart.api.IDualYAxisChartData;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.DefaultTableXYDataset;

class JDualAxisChart3 extends AbstractJDualAxisChart {

  private final static double SHIFT = 0.1D;

  JDualAxisChart3( JChartParams params, IDualYAxisChartData chartData ) {
    super( params, chartData );
  }

  @Override
  public JFreeChart getJFreeChart() {
    IDualYAxisChartData chartData = getDualAxisChartData();
    // Table datasets are used because the stacked area renderer draws from a TableXYDataset, in
    // which all series share the same x values.
    DefaultTableXYDataset[] aDatasets = _chartParams.getDualTableXYDataset();

    DateAxis x_axis = AbstractJLineChart.getXAxis( _chartParams );
    NumberAxis y1Axis = new NumberAxis( chartData.getYAxisTitle() );
    y1Axis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    y1Axis.setAutoRangeIncludesZero( false );
    y1Axis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );

    // Renderer index 0 stacks the left series on top of one another.
    XYPlot plot = new XYPlot( aDatasets[0], x_axis, y1Axis, getStackedAreaRenderer() );
    plot.setBackgroundPaint( Color.white );
    plot.setRangeGridlinePaint( Color.lightGray );

    //
    // Create the chart
    //
    JFreeChart chart = getChart( plot );

    //
    // Create the second axis and set it to the second series (line renderer).
    //
    NumberAxis y2Axis = getNumberAxis( SHIFT );
    // Dataset 1 goes to range axis 1 with a plain line renderer, so the right series are not
    // stacked.
    plot.setDataset( 1, aDatasets[1] );
    plot.mapDatasetToRangeAxis( 1, 1 );
    plot.setRangeAxis( 1, y2Axis );
    plot.setRenderer( 1, getLineRenderer() );

    //
    // Set the series colors
    //
    StackedXYAreaRenderer rendererY1 = (StackedXYAreaRenderer)plot.getRenderer( 0 );
    StandardXYItemRenderer rendererY2 = (StandardXYItemRenderer)plot.getRenderer( 1 );
    String[] asColors = chartData.getSeriesColors();
    if( asColors == null || asColors.length <= 0 ) {
      return chart;
    }
    // The counters si1 and si2 index each renderer's own series, while i follows the colors in
    // overall series order.
    for( int i = 0, si1 = 0, si2 = 0; i < asColors.length; i++ ) {
      if( !ChartUtil.isSecondAxis( chartData, i ) ) {
        rendererY1.setSeriesPaint( si1, JChartParams.convertToColor( asColors[i] ) );
        si1++;
      } else {
        rendererY2.setSeriesPaint( si2, JChartParams.convertToColor( asColors[i] ) );
        si2++;
      }
    }

    return chart;
  }

  private static StandardXYItemRenderer getLineRenderer() {
    StandardXYItemRenderer renderer = new StandardXYItemRenderer();
    // The right-axis lines use a stroke width of 6.
    renderer.setBaseStroke( new BasicStroke( 6 ) );
    return renderer;
  }

  private static StackedXYAreaRenderer getStackedAreaRenderer() {
    StackedXYAreaRenderer renderer = new StackedXYAreaRenderer();
    return renderer;
  }
}
