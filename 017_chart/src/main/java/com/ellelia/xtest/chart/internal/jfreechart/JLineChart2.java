/*
 * Builds a line chart over a time-based dataset taken from the shared chart parameters. It uses a
 * date axis from the parent class and an integer-ticked value axis that always includes zero. The
 * renderer from getLineRenderer is attached to the plot, then fetched back from plot index 0 so
 * that per-series colours from the chart data can be applied by series index.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.ChartUtil;
import com.ellelia.xtest.chart.api.ILineChartData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.TimeSeriesCollection;

class JLineChart2 extends AbstractJLineChart {

  JLineChart2( JChartParams chartParams_ ) {
    super( chartParams_ );
  }

  /*
   * @see com.ellelia.xtest.chart.internal.jfreechart.IJFreeChart#getJFreeChart()
   */
  public JFreeChart getJFreeChart() {
    ILineChartData chartData = _chartParams.getChartData();
    TimeSeriesCollection dataset = _chartParams.getTimeSeriesCollection();

    DateAxis xAxis = getXAxis( _chartParams );

    NumberAxis y1Axis = new NumberAxis( chartData.getYAxisTitle() );
    y1Axis.setLabelFont( LABEL_FONT );
    y1Axis.setAutoRangeIncludesZero( true );
    // Integer tick units keep the value axis labels on whole numbers.
    y1Axis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );

    XYPlot plot = new XYPlot( dataset, xAxis, y1Axis, getLineRenderer() );
    plot.setBackgroundPaint( Color.white );
    plot.setRangeGridlinePaint( Color.lightGray );

    JFreeChart chart = new JFreeChart( chartData.getTitle(), plot );
    // Replaces the title the constructor created so that TITLE_FONT is used for it.
    chart.setTitle( new TextTitle( chartData.getTitle(), TITLE_FONT ) );
    chart.setBackgroundPaint( Color.white );

    //Set Custom Colors
    StandardXYItemRenderer rendererY1 = (StandardXYItemRenderer)plot.getRenderer( 0 );
    // Colour i is applied to series i; when the array is null or empty the renderer keeps its
    // default series paints.
    String[] asColors = chartData.getSeriesColors();
    Shape shape = rendererY1.getItemShape( 0, 0 );

    if( asColors != null && asColors.length > 0 ) {
      for( int i = 0; i < asColors.length; i++ ) {
        rendererY1.setSeriesPaint( i, JChartParams.convertToColor( asColors[ i ] ) );
        if( ChartUtil.getXDataLength( chartData ) == 1 ) {//only show data point when only has 1 data
          rendererY1.setBaseShape( shape );
        }
      }
    }

    return chart;
  }

  /**
   * Get the line renderer
   * @return StandardXYItemRenderer the renderer to use
   */
  private StandardXYItemRenderer getLineRenderer() {
    // LINES draws only the connecting lines, here with a 1-pixel base stroke.
    StandardXYItemRenderer renderer = new StandardXYItemRenderer( StandardXYItemRenderer.LINES );
    renderer.setBaseStroke( new BasicStroke( 1 ) );

    ChartUtil.getXDataLength( _chartParams.getChartData() );

    return renderer;
  }

}
