/*
 * Builds a dual-axis time-series line chart on a shared date axis. Day-based series from
 * JChartParams are split into a left and a right collection by each series' second-axis flag. Each
 * collection gets its own line renderer, and colors are assigned per renderer in series order.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.ChartUtil;
import com.ellelia.xtest.chart.IChartConsts;
import com.ellelia.xtest.chart.api.IDualYAxisChartData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.TimeSeriesCollection;

class JDualAxisChart2 extends AbstractJDualAxisChart {

  private final static double SHIFT = 0.1D;

  JDualAxisChart2( JChartParams params, IDualYAxisChartData chartData ) {
    super( params, chartData );
  }

  @Override
  public JFreeChart getJFreeChart() {

    IDualYAxisChartData chartData = getDualAxisChartData();
    TimeSeriesCollection[] aDatasets = _chartParams.getDualTimeSeriesCollection();

    //
    // Create the two axis
    //
    DateAxis xAxis = new DateAxis( chartData.getXAxisTitle() );
    xAxis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    xAxis.setVerticalTickLabels( true ); // tilt the labels by 90 degrees
    // A tick falls every getLabelsRange() days, so more than 20 x labels are thinned to about 20
    // tick labels.
    xAxis.setTickUnit( new DateTickUnit( DateTickUnitType.DAY, _chartParams.getLabelsRange(), IChartConsts.DATE_FORMAT_XAXIS_OUTPUT ) );

    NumberAxis y1Axis = new NumberAxis( chartData.getYAxisTitle() );
    y1Axis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    // Unlike the category variant, the left axis fits the data range without being forced to
    // include zero.
    y1Axis.setAutoRangeIncludesZero( false );
    y1Axis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );

    XYPlot plot = new XYPlot( aDatasets[0], xAxis, y1Axis, getLineRenderer() );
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
    // Dataset 1 is mapped to range axis 1, so the right-hand series scale against y2Axis.
    plot.setDataset( 1, aDatasets[1] );
    plot.mapDatasetToRangeAxis( 1, 1 );
    plot.setRangeAxis( 1, y2Axis );
    plot.setRenderer( 1, getLineRenderer() );

    //
    // Set the series colors
    //
    StandardXYItemRenderer rendererY1 = (StandardXYItemRenderer)plot.getRenderer( 0 );
    StandardXYItemRenderer rendererY2 = (StandardXYItemRenderer)plot.getRenderer( 1 );
    String[] asColors = chartData.getSeriesColors();
    if( asColors == null || asColors.length <= 0 ) {
      return chart;
    }
    // The default shape of the first left series is captured once so that both renderers can reuse
    // it.
    Shape shape = rendererY1.lookupSeriesShape( 0 );
    // While i walks the colors in overall order, si1 and si2 give each renderer its own 0-based
    // series index. When the data has exactly one x value, each renderer's base shape is set to
    // the captured shape.
    for( int i = 0, si1 = 0, si2 = 0; i < asColors.length; i++ ) {
      if( !ChartUtil.isSecondAxis( chartData, i ) ) {
        rendererY1.setSeriesPaint( si1, JChartParams.convertToColor( asColors[i] ) );
        si1++;
        if( ChartUtil.getXDataLength( chartData ) == 1 ) {
          rendererY1.setBaseShape( shape );
        }
      } else {
        rendererY2.setSeriesPaint( si2, JChartParams.convertToColor( asColors[i] ) );
        si2++;
        if( ChartUtil.getXDataLength( chartData ) == 1 ) {
          rendererY2.setBaseShape( shape );
        }
      }
    }

    return chart;
  }

  @SuppressWarnings("deprecation")
  private StandardXYItemRenderer getLineRenderer() {
    // The LINES type draws connecting lines without shapes, here with a stroke width of 1.
    StandardXYItemRenderer renderer = new StandardXYItemRenderer( StandardXYItemRenderer.LINES );
    renderer.setBaseStroke( new BasicStroke( 1 ) );
    ChartUtil.getXDataLength( _chartParams.getChartData() );
    return renderer;
  }

}
